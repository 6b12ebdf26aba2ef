package mk.app.service.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * True for an open cursor that holds at least one row. The cursor's position is left as it is.
     */
    public static boolean isAvailable(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
    }

    public static String getDateTimestamp(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Decodes the picture at a content or file URI (or a plain path), scaled down by a power of two
     * so that it still covers reqWidth x reqHeight. A size of 0 keeps the full picture. Returns
     * null when the picture can't be read.
     */
    public static Bitmap decodeSampledBitmapFromUri(String uri, Context context, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, context, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(uri, context, options);
    }

    private static Bitmap decode(String uri, Context context, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            Uri parsed = Uri.parse(uri);
            if (parsed.getScheme() == null) {
                in = new FileInputStream(uri);
            } else {
                in = context.getContentResolver().openInputStream(parsed);
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "can't decode " + uri + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
