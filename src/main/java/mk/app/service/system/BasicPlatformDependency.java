package mk.app.service.system;

import android.content.Context;
import android.os.Environment;

/**
 * What the app asks of the platform: storage roots and runtime permissions.
 */
public abstract class BasicPlatformDependency {

    public abstract String getExternalStorageRootPath(Context context);

    /**
     * Returns true when a permission request was started; its answer arrives through
     * onSystemPermissionsResult.
     */
    public abstract boolean requestSystemPermission();

    public abstract int getFileBecomeInvalidLatency();

    public abstract void onSystemPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public String getExternalStorageRoot(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
