package com.lanmerix.lib;

public class ecLogUtil
{

    /**
     * Off by default, so every message gated on it is silent until SetDebugMode(true) is called.
     */
    private static boolean showLog                      = false;

    public static void SetDebugMode(boolean b)
    {
        showLog = b;
    }

    /**
     * @brief Log info to console.
     * @brief The message is only shown in debug mode; the throwable's message is always shown.
     */
    public static void ecLogInfo(String ecModuleName,String ecMsg, Throwable t)
    {
        if (showLog) System.out.println("Info | " + ecModuleName + " | " + ecMsg);
        // Runs regardless of showLog and calls t.getMessage() directly, so t must not be null; the
        // output may read "null" when the throwable carries no message.
        System.out.println("Info | " + ecModuleName + " | " + "Throwable: " + t.getMessage());
    }
    public static void ecLogInfo(String ecModuleName,String ecMsg)
    {
        if (showLog) System.out.println("Info | " + ecModuleName + " | " + ecMsg);
    }

    /**
     * @brief Log error to console.
     * @brief The message is only shown in debug mode; the throwable's message is always shown.
     */
    public static void ecLogError(String ecModuleName,String ecMsg, Throwable t)
    {
        if (showLog) System.out.println("Error | " + ecModuleName + " | " + ecMsg);
        // Same rule as the info variant: printed even outside debug mode, and t must be non-null.
        System.out.println("Error | " + ecModuleName + " | " + "Throwable: " + t.getMessage());
    }
    public static void ecLogError(String ecModuleName,String ecMsg)
    {
        if (showLog) System.out.println("Error | " + ecModuleName + " | " + ecMsg);
    }


    /**
     * @brief Log debug message to console.
     * @brief The message is only shown in debug mode; the throwable's message is always shown.
     */
    public static void ecLogDebug(String ecModuleName,String ecMsg, Throwable t)
    {
        if (showLog) System.out.println("Debug | " + ecModuleName + " | " + ecMsg);
        // Same rule as the info variant: printed even outside debug mode, and t must be non-null.
        System.out.println("Debug | " + ecModuleName + " | " + "Throwable: " + t.getMessage());
    }
    public static void ecLogDebug(String ecModuleName,String ecMsg)
    {
        if (showLog) System.out.println("Debug | " + ecModuleName + " | " + ecMsg);
    }
}
