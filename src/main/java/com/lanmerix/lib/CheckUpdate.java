/*
 * Downloads update metadata for the current version code, caches it as update.json in the app's
 * data directory, and parses that cache into static fields read by HaveUpdate and GetUpdateInfo.
 * The constructor sets the cache path and current version, and CheckUpdateFromServer runs the
 * download and parse on a new thread. The static getters return defaults until that thread
 * finishes, and nothing signals completion. Parsing always reads the cache, so a failed download
 * can still report an update cached by an earlier run.
 */
package com.lanmerix.lib;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CheckUpdate {
    private static final String TAG = "CheckUpdate";
    /**
     * Static but set by the constructor, so every instance shares it and the last one constructed
     * decides the path.
     */
    private static String mSavePath ;

    private static int currentVersion;
    private static int jsonVersion;
    /**
     * Holds one of the Update_Type_* values below, and stays 0 unless the run sets it.
     */
    private static int UPDATE_TYPE = 0;

    private static String UPDATE_INFO_CN = "";
    private static String UPDATE_INFO_EN = "";
    private static String UPDATE_INFO_JA = "";
    private static String UPDATE_INFO_KO = "";
    private static String UPDATE_INFO_TR = "";
    private static String UPDATE_INFO_TW = "";

    private Runnable CheckUpdateThread = new Runnable()
    {
        public void run()
        {
            CheckUpdateRunnable();
        }
    };
    

    public CheckUpdate(ApplicationInfo appinfo, int version)
    {
        mSavePath = appinfo.dataDir+ File.separator +"update.json";

        currentVersion = version;
    }

    private static final int Update_Type_NetError = -1;
    private static final int Update_Type_NoNew = 0;
    private static final int Update_Type_Normal= 1;
    private static final int Update_Type_Force = 2;
    

    private static final String CheckUpdateUrlGoogle = "https://www.gameupdates.example/Games/EW6/Upgrade/Google/";

    
    public void CheckUpdateFromServer()
    {
        new Thread(CheckUpdateThread).start();
    }

    private void CheckUpdateRunnable()
    {
        InputStream dis = null;
        HttpsURLConnection conn = null;
        try {
            // The base URL ends in "/", so version 10 requests ".../Google/?v=10".
            String versionUrl = "?v=" + currentVersion;
            URL request = new URL(CheckUpdateUrlGoogle + versionUrl);
            conn = (HttpsURLConnection) request.openConnection();

            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // A 3000 ms connect or read timeout throws into the catch and marks a network error.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();
            dis = conn.getInputStream();  
  
            // convertStreamToString rethrows read errors, so a partly read body goes to the catch
            // and is never cached.
            String jsonString = convertStreamToString(dis);
            if (jsonString != null) {
                File file = new File(mSavePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                try (FileOutputStream fos = new FileOutputStream(mSavePath)) {
                    fos.write(jsonString.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This can still be overwritten below if the cached file describes a newer version.
            UPDATE_TYPE = Update_Type_NetError;
        } finally {
            if (conn != null)
            {
                conn.disconnect();
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Parse the cached update info, which may be left over from an earlier run.
        File file = new File(mSavePath);
        // A missing file skips parsing and leaves every static field as it was.
        if (file.exists() && file.isFile()) {
            String json = getFileContent(mSavePath);
            try {
                JSONObject jObject = new JSONObject(json);
                jsonVersion = jObject.getInt("version");
                // With currentVersion 10, a cached {"version":12,"type":2} sets UPDATE_TYPE to 2,
                // while a cached version of 10 or lower keeps the earlier value, whether 0 or -1.
                if (jsonVersion > currentVersion) {
                    UPDATE_TYPE = jObject.getInt("type");
                }

                // Each key is required. A missing one throws, which leaves the strings before it
                // set and the ones after it unchanged, while UPDATE_TYPE, set above, still stands.
                UPDATE_INFO_CN = jObject.getString("cn");
                UPDATE_INFO_EN = jObject.getString("en");
                UPDATE_INFO_JA = jObject.getString("ja");
                UPDATE_INFO_KO = jObject.getString("ko");
                UPDATE_INFO_TR = jObject.getString("tr");
                UPDATE_INFO_TW = jObject.getString("tw");
   
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the version in Tradplus, this rethrows IOException so the caller treats a failed read
     * as a network error.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Reads the file as UTF-8 and joins lines without separators. A missing or unreadable file
     * gives "" or the part read so far.
     */
    private static String getFileContent(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Both -1 (network error) and 0 (no update) give false.
     */
    public static boolean HaveUpdate() {
        if (UPDATE_TYPE == Update_Type_Normal || UPDATE_TYPE == Update_Type_Force)
            return true;
        return false;
    }

    /**
     * Codes other than the five listed, "en" included, fall back to English. A null language
     * throws NullPointerException from the string switch. Every result is "" until a parse
     * succeeds.
     */
    public static String GetUpdateInfo(String language) {
        String info;
        switch (language) {
            case "cn":
                info = UPDATE_INFO_CN;
                break;
            case "ja":
                info = UPDATE_INFO_JA;
                break;
            case "ko":
                info = UPDATE_INFO_KO;
                break;
            case "tr":
                info = UPDATE_INFO_TR;
                break;
            case "tw":
                info = UPDATE_INFO_TW;
                break;
            default:
                info = UPDATE_INFO_EN;
                break;
        }
        return info;
    }
}
