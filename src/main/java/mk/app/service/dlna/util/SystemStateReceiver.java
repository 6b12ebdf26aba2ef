/*
 * Broadcast receiver that logs each action it gets and, once the device finishes booting, starts
 * MediaSyncService; media scanner start and finish broadcasts are matched but start nothing.
 */
package mk.app.service.dlna.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mk.app.service.dlna.provider.MediaSyncService;

public class SystemStateReceiver extends BroadcastReceiver {
    final String TAG = SystemStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // start a silent media sync after boot
            Intent launch = new Intent(ctx, MediaSyncService.class);
            // Marks the boot-time start with extra_silent_sync set to true, which MediaSyncService
            // can read from the intent.
            launch.putExtra("extra_silent_sync", true);
            ctx.startService(launch);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {

        }
    }
}
