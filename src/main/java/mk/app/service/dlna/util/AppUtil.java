package mk.app.service.dlna.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import mk.app.service.util.SysUtil;
import mk.app.service.util.Util;

public class AppUtil {
    private static final String TAG = AppUtil.class.getSimpleName();

    /**
     * Decoded pictures by URI, so that a picture shown again is not decoded again.
     */
    private static final LruCache<String, Bitmap> sImageCache = new LruCache<String, Bitmap>(16);

    public static void toastMessageShort(Context context, String message) {
        SysUtil.toastMessageShort(context, message);
    }

    public static String getPrefString(String key, String defValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setPrefString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String getRealPathFromUri(Context context, String uri, String mimeType) {
        return getRealPathFromURI(context, Uri.parse(uri), mimeType);
    }

    /**
     * A file URI gives its path, a content URI the _data column of its row in the media store, a
     * URI with no scheme is taken as a path. Returns null when no path is found.
     */
    public static String getRealPathFromURI(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri.toString();
        }
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (Util.isAvailable(cursor)) {
                cursor.moveToFirst();
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "no path for " + uri + " (" + mimeType + "): " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Shows the picture at uri in view, decoded at the view's size; the fallback (may be null) is
     * shown when the picture can't be decoded.
     */
    public static void loadImageUriFromCache(ImageView view, Uri uri, Bitmap fallback) {
        String key = uri.toString();
        Bitmap bitmap = sImageCache.get(key);
        if (bitmap == null) {
            bitmap = Util.decodeSampledBitmapFromUri(key, view.getContext(), view.getWidth(), view.getHeight());
            if (bitmap != null) {
                sImageCache.put(key, bitmap);
            }
        }
        if (bitmap == null) {
            bitmap = fallback;
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
