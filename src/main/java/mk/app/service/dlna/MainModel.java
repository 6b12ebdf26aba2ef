/*
 * Throttles full-screen ads by storing when the last one was shown in a preference and comparing
 * the elapsed time with AppDefine's period.
 */
package mk.app.service.dlna;

import android.content.Context;

import mk.app.service.dlna.config.AppDefine;
import mk.app.service.util.SysUtil;

public class MainModel {

    public static boolean isShowFullScreenAd(Context context) {
        // Defaults to 0 when no ad has been recorded, so elapsed equals the current epoch time and
        // the first check passes.
        long last = SysUtil.getPrefLong("pref_last_ads_display",
                0L, context);

        long now = System.currentTimeMillis();
        long elapsed = now - last;

        // at most one full screen ad every 10 minutes
        return elapsed > AppDefine.NO_FULL_SCREEN_ADS_PERIOD;
    }

    public static void notifyShownFullScreenAd(Context context) {
        SysUtil.setPrefLong("pref_last_ads_display", System.currentTimeMillis(), context);
    }
}
