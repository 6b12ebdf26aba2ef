/*
 * Holds a Context and logs its own creation; enumerate writes only start and end log lines, and
 * the static UsbReceiver logs the action of each broadcast it receives.
 */
package mk.app.service.dlna.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UsbList {
    private static final String TAG = "UsbList";

    private Context mCtx;

    /**
     * Static, so one receiver object is shared by every UsbList.
     */
    public static BroadcastReceiver UsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive Action:" + action);
        }

    };

    public UsbList(Context ctx) {
        mCtx = ctx;
        Log.i(TAG, "new UsbList");
    }

    public void enumerate() {

        Log.i(TAG, "enumerate USB devices");

        Log.i(TAG, ">>>> End of enumerating USB devices");
    }

}
