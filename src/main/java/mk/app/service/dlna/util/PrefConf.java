/*
 * Keeps the DLNA service settings in static fields that mirror one private SharedPreferences file,
 * so the whole process shares a single copy. initPreferences must run first: it opens the file and
 * fills every field, and later reads come from the fields without touching the file. Each setter
 * updates its field and writes the key back with a synchronous commit through mPrefs, so any
 * setter that reaches a write relies on initPreferences having set mPrefs. Keys and defaults live
 * in the nested Defs interface.
 */
package mk.app.service.dlna.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class PrefConf {
    /**
     * Key names and default values shared by the reads in initPreferences and the writes in the
     * setters; changing a key string leaves values stored under the old key unread.
     */
    public interface Defs {
        String PREFS_NAME = "mk.app.service.dlna_preferences";
        String NETWORK_INTERFACE = "network_interface";
        String SERVER_HOSTNAME = "hostname";
        String DEVICE_NAME = "dlna_friendlyname";
        String DLNA_ENABLE = "dlna_enable";
        String VIDEO_ENABLE = "media_permission_video";
        String IMAGE_ENABLE = "media_permission_pictures";
        String AUDIO_ENABLE = "media_permission_music";
        String MEDIA_SYNC = "media_sync";
        String SERVER_PORT = "server_port";
        String KEY_UUID = "uuid";

        String FROYO_PREFS_NAME = "mk.app.service.dlna.services_preferences";

        String DEF_DEVICE_NAME = "WiFi Media Server";
        int DEFAULT_SERVER_PORT = 5017;
    }

    /**
     * Set once by initPreferences; a non-null value is what marks the settings as loaded.
     */
    private static SharedPreferences mPrefs = null;
    private static SharedPreferences froyoPrefs = null;

    /**
     * These initializers match the defaults used when a key is absent, so values read before
     * initPreferences equal those of an empty file.
     */
    private static boolean dlnaShare = false;
    private static boolean videoShare = true;
    private static boolean imageShare = true;
    private static boolean audioShare = true;
    private static boolean mediaSync = false;

    private static String deviceName = Defs.DEF_DEVICE_NAME;
    private static String networkInterface = "";
    private static String hostname = "";
    private static String keyuuid = "";
    private static int serverport = Defs.DEFAULT_SERVER_PORT;

    /**
     * Context from the first initPreferences call, returned by getContext; null until then.
     */
    private static Context mContext = null;

    public static void initPreferences(Context context) {
        // Only the first call loads anything; later calls, even with a different Context, leave
        // mPrefs and the cached values as they are.
        if (mPrefs == null) {
            mContext = context;
            // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
            mPrefs = context.getSharedPreferences(Defs.PREFS_NAME, 0);

            // the old preferences file is checked for, but loading
            // the configuration from it is disabled
            checkHaveOldFile(Defs.FROYO_PREFS_NAME);
            final boolean have_old_file = false;
            if (have_old_file) {
                froyoPrefs = context.getSharedPreferences(
                        Defs.FROYO_PREFS_NAME, 0);
                boolean dlnaShare = froyoPrefs.getBoolean(Defs.DLNA_ENABLE,
                        false);
                boolean videoShare = froyoPrefs.getBoolean(Defs.VIDEO_ENABLE,
                        true);
                boolean imageShare = froyoPrefs.getBoolean(Defs.IMAGE_ENABLE,
                        true);
                boolean audioShare = froyoPrefs.getBoolean(Defs.AUDIO_ENABLE,
                        true);
                boolean mediaSync = froyoPrefs.getBoolean(Defs.MEDIA_SYNC,
                        false);
                String deviceName = froyoPrefs.getString(Defs.DEVICE_NAME,
                        getDefaultDeviceName());
                String networkInterface = froyoPrefs.getString(
                        Defs.NETWORK_INTERFACE, "");
                String hostname = froyoPrefs.getString(Defs.SERVER_HOSTNAME,
                        "");
                String keyuuid = froyoPrefs.getString(Defs.KEY_UUID, "");
                int serverport = froyoPrefs.getInt(Defs.SERVER_PORT,
                        Defs.DEFAULT_SERVER_PORT);
                setDlnaShare(dlnaShare);
                setVideoShare(videoShare);
                setImageShare(imageShare);
                setAudioShare(audioShare);
                setMediaSync(mediaSync);
                setDeviceName(deviceName);
                setServerPort(serverport);
                if (networkInterface != null) {
                    setNetworkInterface(networkInterface);
                }
                if (hostname != null) {
                    setHostName(hostname);
                }
                if (keyuuid != null) {
                    setKeyUUID(keyuuid);
                }
            }
            // Every key is read with the same default as its field initializer, so a missing file
            // or key yields port 5017, the default device name, empty strings, sharing on for
            // video, images and audio, and off for DLNA and media sync.
            dlnaShare = mPrefs.getBoolean(Defs.DLNA_ENABLE, false);
            videoShare = mPrefs.getBoolean(Defs.VIDEO_ENABLE, true);
            imageShare = mPrefs.getBoolean(Defs.IMAGE_ENABLE, true);
            audioShare = mPrefs.getBoolean(Defs.AUDIO_ENABLE, true);
            mediaSync = mPrefs.getBoolean(Defs.MEDIA_SYNC, false);
            deviceName = mPrefs.getString(Defs.DEVICE_NAME,
                    getDefaultDeviceName());
            networkInterface = mPrefs.getString(Defs.NETWORK_INTERFACE, "");
            hostname = mPrefs.getString(Defs.SERVER_HOSTNAME, "");
            keyuuid = mPrefs.getString(Defs.KEY_UUID, "");
            serverport = mPrefs.getInt(Defs.SERVER_PORT,
                    Defs.DEFAULT_SERVER_PORT);
        }
    }

    /**
     * Builds the path of the named preferences XML file under the data directory of the
     * mk.app.service.dlna.services package and reports whether that file exists.
     */
    private static boolean checkHaveOldFile(String froyoPrefsName) {
        String path = "/data/data/mk.app.service.dlna.services/shared_prefs/"
                + froyoPrefsName + ".xml";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the Context stored by the first initPreferences call, or null before it.
     */
    public static Context getContext() {
        return mContext;
    }

    public static String getDefaultDeviceName() {
        return Defs.DEF_DEVICE_NAME;
    }

    public static boolean getDlnaShare() {
        return dlnaShare;
    }

    public static boolean getVideoShare() {
        return videoShare;
    }

    public static boolean getImageShare() {
        return imageShare;
    }

    public static boolean getAudioShare() {
        return audioShare;
    }

    public static boolean getMediaSync() {
        return mediaSync;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getNetworkInterface() {
        return networkInterface;
    }

    public static String getHostName() {
        return hostname;
    }

    public static int getServerPort() {
        return serverport;
    }

    public static String getKeyUUID() {
        return keyuuid;
    }

    /**
     * Writes only when the value changes, so repeated calls with the same value cost no disk
     * commit; the other boolean setters and setServerPort follow the same rule.
     */
    public static void setDlnaShare(boolean value) {
        if (dlnaShare != value) {
            dlnaShare = value;
            setSharedPref(Defs.DLNA_ENABLE, value);
        }
    }

    public static void setVideoShare(boolean value) {
        if (videoShare != value) {
            videoShare = value;
            setSharedPref(Defs.VIDEO_ENABLE, value);
        }
    }

    public static void setImageShare(boolean value) {
        if (imageShare != value) {
            imageShare = value;
            setSharedPref(Defs.IMAGE_ENABLE, value);
        }
    }

    public static void setAudioShare(boolean value) {
        if (audioShare != value) {
            audioShare = value;
            setSharedPref(Defs.AUDIO_ENABLE, value);
        }
    }

    public static void setMediaSync(boolean value) {
        if (mediaSync != value) {
            mediaSync = value;
            setSharedPref(Defs.MEDIA_SYNC, value);
        }
    }

    /**
     * Null or blank input is ignored, so a stored name can never be cleared to empty through this
     * method; a non-blank value is stored untrimmed, for example " TV " keeps its spaces, and it
     * is written even when unchanged. The other string setters follow the same rule.
     */
    public static void setDeviceName(String value) {
        if (null != value && !value.trim().equals("")) {
            deviceName = value;
            setSharedPref(Defs.DEVICE_NAME, value);
        }
    }

    public static void setNetworkInterface(String value) {
        if (null != value && !value.trim().equals("")) {
            networkInterface = value;
            setSharedPref(Defs.NETWORK_INTERFACE, value);
        }
    }

    public static void setHostName(String value) {
        if (null != value && !value.trim().equals("")) {
            hostname = value;
            setSharedPref(Defs.SERVER_HOSTNAME, value);
        }
    }

    public static void setServerPort(int value) {
        if (serverport != value) {
            serverport = value;
            setSharedPref(Defs.SERVER_PORT, value);
        }
    }

    public static void setKeyUUID(String value) {
        if (null != value && !value.trim().equals("")) {
            keyuuid = value;
            setSharedPref(Defs.KEY_UUID, value);
        }
    }

    /**
     * A new Editor per call, so each setSharedPref writes exactly one key.
     */
    private static SharedPreferences.Editor getEditor() {
        SharedPreferences.Editor ed = mPrefs.edit();
        return ed;
    }

    private static void setSharedPref(String key, boolean value) {
        SharedPreferences.Editor ed = getEditor();
        ed.putBoolean(key, value);
        // commit() writes to disk synchronously and blocks the caller until it finishes, unlike
        // apply().
        ed.commit();
    }

    private static void setSharedPref(String key, int value) {
        SharedPreferences.Editor ed = getEditor();
        ed.putInt(key, value);
        ed.commit();
    }

    @SuppressWarnings("unused")
    private static void setSharedPref(String key, long value) {
        SharedPreferences.Editor ed = getEditor();
        ed.putLong(key, value);
        ed.commit();
    }

    private static void setSharedPref(String key, String value) {
        SharedPreferences.Editor ed = getEditor();
        ed.putString(key, value);
        ed.commit();
    }
}
