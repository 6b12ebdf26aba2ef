/*
 * Records analytics through one lazily created FirebaseAnalytics instance held in a static field.
 * Each logEvent method builds a Bundle of string parameters and passes it to saveLogEvent. Most of
 * these stamp the current time as formatted by Util.getDateTimestamp. The note methods set user
 * properties through setUserProperty instead. Both paths go through getAgent, so the instance is
 * created on the first call of either kind, using the context given then, and is reused afterward.
 */
package mk.app.service.dlna;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import mk.app.service.sense.IAnalysisCollector;
import mk.app.service.util.Util;

public class AnalysisHelper implements IAnalysisCollector {

    /**
     * Stays cached for the life of the process once set; only getAgent writes it.
     */
    private static FirebaseAnalytics FirebaseAgent;

    /**
     * Synchronized so that threads racing on the first call share a single check-and-assign. Later
     * calls return the cached instance whatever context they pass.
     */
    private static synchronized FirebaseAnalytics getAgent(Context context) {
        if (FirebaseAgent == null) {
            FirebaseAgent = FirebaseAnalytics.getInstance(context);
        }
        return FirebaseAgent;
    }

    public static void logEventBoot(Context context) {
        // Uses Firebase's predefined app-open event; the LOCATION parameter carries the language
        // string from Util.getLanguage, not a place.
        String event = FirebaseAnalytics.Event.APP_OPEN;

        Bundle bundle = new Bundle();
        String startDateValue = Util.getDateTimestamp(System.currentTimeMillis());
        String locationValue = Util.getLanguage();

        bundle.putString(FirebaseAnalytics.Param.START_DATE, startDateValue);
        bundle.putString(FirebaseAnalytics.Param.LOCATION, locationValue);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventLeave(Context context) {
        // Event and Param are unqualified here, so these custom names come from types visible to
        // this class, not from FirebaseAnalytics.Event and FirebaseAnalytics.Param.
        String event = Event.LEAVE_APP;

        Bundle bundle = new Bundle();
        String occurTimeValue = Util.getDateTimestamp(System.currentTimeMillis());

        bundle.putString(Param.OCCUR_TIME, occurTimeValue);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventShutdown(Context context) {
        String event = Event.SHUTDOWN_APP;

        Bundle bundle = new Bundle();
        String occurTimeValue = Util.getDateTimestamp(System.currentTimeMillis());

        bundle.putString(Param.OCCUR_TIME, occurTimeValue);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventUseFunction(Context context, String functionName) {
        String event = Event.USE_FUNCTION;

        Bundle bundle = new Bundle();
        String occurTimeValue = Util.getDateTimestamp(System.currentTimeMillis());

        bundle.putString(Param.OCCUR_TIME, occurTimeValue);
        bundle.putString(Param.FUNCTION_NAME, functionName);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventLeaveFunction(Context context, String functionName) {
        String event = Event.LEAVE_FUNCTION;

        Bundle bundle = new Bundle();
        String occurTimeValue = Util.getDateTimestamp(System.currentTimeMillis());

        bundle.putString(Param.OCCUR_TIME, occurTimeValue);
        bundle.putString(Param.FUNCTION_NAME, functionName);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventAccessSource(Context context, String sourceType, String folder) {
        // The source type goes into ITEM_CATEGORY and the folder into ITEM_LOCATION_ID;
        // logEventOpenItem reuses the same two keys for the same values.
        String event = FirebaseAnalytics.Event.VIEW_ITEM_LIST;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, sourceType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, folder);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventOpenItem(Context context, String title, String sourceType, String folder, String mimeType, String path) {
        String event = FirebaseAnalytics.Event.VIEW_ITEM;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, sourceType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, folder);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, mimeType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, path);

        saveLogEvent(context, event, bundle);
    }

    public static void logEventSearch(Context context, String folder, String mimeType, String keywords) {
        String event = FirebaseAnalytics.Event.SEARCH;

        Bundle bundle = new Bundle();
        // Here ITEM_CATEGORY holds the folder, not a source type as in the other item events.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, folder);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, mimeType);
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, keywords);

        saveLogEvent(context, event, bundle);
    }

    /**
     * Shared sink for every event method above; it is public, so callers can also log any event
     * name and bundle directly.
     */
    public static void saveLogEvent(Context context, String event, Bundle bundle) {
        getAgent(context).logEvent(event, bundle);
    }

    public static void noteUserLanguage(Context context) {
        String language = Util.getLanguage();
        setUserProperty(context, UserProfile.LANGUAGE, language);
    }

    public static void noteUserMediaAmount(Context context, int mediaAmount) {
        // User properties are set as strings here, so the count becomes decimal text, e.g. 42
        // becomes "42".
        String amountString = String.valueOf(mediaAmount);
        setUserProperty(context, UserProfile.MEDIA_AMOUNT, amountString);
    }

    public static void noteUserPhoneDevice(Context context) {
        // Joins five Build fields with dots, so brand, product, model, display id and manufacturer
        // come out as "brand.product.model.display.manufacturer".
        String mobileDevice = Build.BRAND + "."
                + Build.PRODUCT + "."
                + Build.MODEL + "."
                + Build.DISPLAY + "."
                + Build.MANUFACTURER;
        setUserProperty(context, UserProfile.PHONE_MODEL, mobileDevice);
    }

    public static void setUserProperty(Context context, String key, String value) {
        getAgent(context).setUserProperty(key, value);
    }

}
