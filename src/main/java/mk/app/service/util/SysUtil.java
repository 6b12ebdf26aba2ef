/*
 * Reads and writes values in the app's default shared preferences, looks up package info through
 * the PackageManager and shows toasts; every method is static and keeps no state of its own,
 * taking the Context it needs from the caller.
 */
package mk.app.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Shared-preference, package and toast helpers. Preferences live in the app's default preference
 * file.
 */
public class SysUtil {

    /**
     * Every preference helper goes through this one lookup, so all of them read and write the same
     * preference file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static long getPrefLong(String key, long defValue, Context context) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void setPrefLong(String key, long value, Context context) {
        // commit() writes the change before returning, so a value read right after this call
        // already sees it.
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static boolean getPrefBoolean(String key, boolean defValue, Context context) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setPrefBoolean(String key, boolean value, Context context) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns the versionName of this app's package, or an empty string when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be unset in the manifest, which gives null here; that case also
            // becomes an empty string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPackageExists(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra detail; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void toastMessageShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void toastMessageLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
