/*
 * Reports game progress to the AppsFlyer SDK as named in-app events. Each static method maps an
 * integer from the game to one event name from the nested constant set. It puts that integer into
 * a fresh single-entry map under the same name and sends it through
 * AppsFlyerLib.getInstance().trackEvent, using the context from EW6Activity.GetContext(). It then
 * writes a log line through ecLogUtil, which prints only when debug mode is on. Integers the
 * mapping does not recognize send nothing, and since the methods share no state they can be called
 * in any order.
 */
package com.lanmerix.lib;

import com.appsflyer.AppsFlyerLib;
import com.lanmerix.android.ew6.EW6Activity;

import java.util.HashMap;
import java.util.Map;

public class ecAppFly
{
    /**
     * Event names sent to AppsFlyer. Most methods also use the constant as the key of the value
     * map, so changing one string changes both the event name and its parameter name in the
     * reported data.
     */
    public interface AFInAppEventCustomType
    {
        String CAMPAIGN_CHAPTER_1               = "campaign_chapter_1";
        String CAMPAIGN_CHAPTER_2               = "campaign_chapter_2";
        String CAMPAIGN_CHAPTER_3               = "campaign_chapter_3";
        String CAMPAIGN_CHAPTER_4               = "campaign_chapter_4";
        String CAMPAIGN_CHAPTER_5               = "campaign_chapter_5";
        String CAMPAIGN_CHAPTER_6               = "campaign_chapter_6";
        String CAMPAIGN_CHAPTER_7               = "campaign_chapter_7";
        String CAMPAIGN_CHAPTER_8               = "campaign_chapter_8";
        String CAMPAIGN_CHAPTER_9               = "campaign_chapter_9";
        String CAMPAIGN_CHAPTER_10              = "campaign_chapter_10";
        String CONQUER_CHAPTER_1                = "conquer_chapter_1";
        String CONQUER_CHAPTER_2                = "conquer_chapter_2";
        String CONQUER_CHAPTER_3                = "conquer_chapter_3";
        String CONQUER_CHAPTER_4                = "conquer_chapter_4";
        String PRINCESS_ISABELA                 = "princess_isabela";
        String PRINCESS_KATRINE                 = "princess_katrine";
        String PRINCESS_ARIEL                   = "princess_ariel";
        String PRINCESS_SAKURAKO                = "princess_sakurako";
        String PRINCESS_LAN                     = "princess_lan";
        /**
         * Event name used by AppFlyFinishMissions, whose map key is the separate literal "mission"
         * instead of this constant.
         */
        String MISSIONS                         = "missions";
        /**
         * Used by AppFlyGetRewarded, the one event here that is sent without a value map.
         */
        String UPLAD                            = "uplad";
    }

    /**
     * Picks the chapter event by testing the id against ten closed, non-overlapping ranges in
     * order, so the first match wins and the rest are skipped. For example, 21005 falls in
     * 21001–21010, so campaign_chapter_3 is sent with {campaign_chapter_3: 21005}. Ids in the
     * gaps, such as 11009 or 12005, and anything below 11001 or above 52006, send nothing.
     */
    public static void AppFlyGetCampaign(int campaignvalue)
    {
        // A new map is built on each call, so no value from an earlier event carries over.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        if(campaignvalue >= 11001 && campaignvalue <= 11008)
        {
            // The raw id, not the chapter number, is the reported value.
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_1, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_1, eventValues);
            // Logged with an empty message, so the printed line carries only the event name, and
            // only when ecLogUtil debug mode is on.
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_1, "");
        }
        else if(campaignvalue >= 12001 && campaignvalue <= 12004)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_2, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_2, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_2, "");
        }
        else if(campaignvalue >= 21001 && campaignvalue <= 21010)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_3, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_3, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_3, "");
        }
        else if(campaignvalue >= 22001 && campaignvalue <= 22005)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_4, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_4, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_4, "");
        }
        else if(campaignvalue >= 31001 && campaignvalue <= 31010)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_5, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_5, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_5, "");
        }
        else if(campaignvalue >= 32001 && campaignvalue <= 32005)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_6, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_6, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_6, "");
        }
        else if(campaignvalue >= 41001 && campaignvalue <= 41012)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_7, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_7, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_7, "");
        }
        else if(campaignvalue >= 42001 && campaignvalue <= 42006)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_8, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_8, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_8, "");
        }
        else if(campaignvalue >= 51001 && campaignvalue <= 51012)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_9, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_9, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_9, "");
        }
        else if(campaignvalue >= 52001 && campaignvalue <= 52006)
        {
            eventValues.put(AFInAppEventCustomType.CAMPAIGN_CHAPTER_10, campaignvalue);
            AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CAMPAIGN_CHAPTER_10, eventValues);
            ecLogUtil.ecLogInfo(AFInAppEventCustomType.CAMPAIGN_CHAPTER_10, "");
        }
        else
        {
            // Reached for unmatched ids; the map is still empty at this point, and no event is
            // sent or logged.
            eventValues.clear();
        }
    }

    /**
     * Sends conquer_chapter_N for values 1 to 4, with the value itself under the same key; for
     * example, 3 gives {conquer_chapter_3: 3}. Any other value, including 0 and negatives, sends
     * nothing.
     */
    public static void AppFlyGetConquer(int conquer)
    {
        // Logged before the switch, so every value, matched or not, appears in the debug log.
        ecLogUtil.ecLogInfo("CONQUERID", conquer + "");
        Map<String, Object> eventValues = new HashMap<String, Object>();
        switch (conquer) {
            case 1:
                eventValues.put(AFInAppEventCustomType.CONQUER_CHAPTER_1, conquer);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CONQUER_CHAPTER_1, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.CONQUER_CHAPTER_1, "");
                break;
            case 2:
                eventValues.put(AFInAppEventCustomType.CONQUER_CHAPTER_2, conquer);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CONQUER_CHAPTER_2, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.CONQUER_CHAPTER_2, "");
                break;
            case 3:
                eventValues.put(AFInAppEventCustomType.CONQUER_CHAPTER_3, conquer);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CONQUER_CHAPTER_3, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.CONQUER_CHAPTER_3, "");
                break;
            case 4:
                eventValues.put(AFInAppEventCustomType.CONQUER_CHAPTER_4, conquer);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.CONQUER_CHAPTER_4, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.CONQUER_CHAPTER_4, "");
                break;
            default:
                eventValues.clear();
                break;
        }
    }

    /**
     * Sends the missions event for any integer with no range check, so no value is rejected.
     * Unlike the other methods, the map key is "mission" rather than the event name.
     */
    public static void AppFlyFinishMissions(int mission)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("mission", mission);

        AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.MISSIONS, eventValues);
        // The log line names only "mission"; the number itself is not printed.
        ecLogUtil.ecLogInfo("mission", "");
    }

    /**
     * Maps five exact ids, 1001, 1601, 1701, 1801 and 1901, to one event each; for example, 1701
     * sends princess_ariel with {princess_ariel: 1701}. Nearby ids such as 1702 match no case and
     * send nothing.
     */
    public static void AppFlyGetPrincess(int princessValue)
    {
        // Printed for every call in debug mode, so unmatched ids can still be spotted in the log.
        ecLogUtil.ecLogInfo("princess", princessValue + "");
        Map<String, Object> eventValues = new HashMap<String, Object>();
        switch (princessValue) {
            case 1001:
                eventValues.put(AFInAppEventCustomType.PRINCESS_ISABELA, princessValue);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.PRINCESS_ISABELA, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.PRINCESS_ISABELA, "");
                break;
            case 1601:
                eventValues.put(AFInAppEventCustomType.PRINCESS_KATRINE, princessValue);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.PRINCESS_KATRINE, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.PRINCESS_KATRINE, "");
                break;
            case 1701:
                eventValues.put(AFInAppEventCustomType.PRINCESS_ARIEL, princessValue);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.PRINCESS_ARIEL, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.PRINCESS_ARIEL, "");
                break;
            case 1801:
                eventValues.put(AFInAppEventCustomType.PRINCESS_SAKURAKO, princessValue);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.PRINCESS_SAKURAKO, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.PRINCESS_SAKURAKO, "");
                break;
            case 1901:
                eventValues.put(AFInAppEventCustomType.PRINCESS_LAN, princessValue);
                AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.PRINCESS_LAN, eventValues);
                ecLogUtil.ecLogInfo(AFInAppEventCustomType.PRINCESS_LAN, "");
                break;
            default:
                eventValues.clear();
                break;
        }
    }
    /**
     * Takes no argument and checks no condition, so every call sends the uplad event, passing null
     * in place of a value map.
     */
    public static void AppFlyGetRewarded()
    {
        AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), AFInAppEventCustomType.UPLAD, null);
        ecLogUtil.ecLogInfo(AFInAppEventCustomType.UPLAD, "");
    }
}
