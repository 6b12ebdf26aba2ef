/*
 * Supplies Android-specific behaviour for external storage access: on API 23 and above it checks
 * the read and write external storage permissions against the held activity, asks the system only
 * for read access, and later routes the result callback to a listener. requestSystemPermission
 * starts the flow, and the framework's permission result must then be passed to
 * onSystemPermissionsResult, which matches the request code and reports a grant or a rejection.
 * The activity and listener are set only by the two-argument constructor, and both permission
 * paths use them.
 */
package mk.app.service.dlna.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import mk.app.service.system.BasicPlatformDependency;

public class PlatformDependencyHelper extends BasicPlatformDependency {
	private final String TAG = PlatformDependencyHelper.class.getSimpleName();

	/**
	 * Request codes passed to requestPermissions and matched in onSystemPermissionsResult; only
	 * the read code is ever sent from this class.
	 */
	public static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 801;
	public static final int PERMISSIONS_REQUEST_WRITE_EXT_STORAGE = 910;
	private Activity mActivity;

	public interface ConfigurationUpdateListener {
		public void onPermissionRejected(String permission);
		public void onReadExtStorageGranted();
		public void onWriteExtStorageGranted();
	}

	private ConfigurationUpdateListener mConfigListener;
	
	public PlatformDependencyHelper() {
		super();
	}

	public PlatformDependencyHelper(Activity activity, ConfigurationUpdateListener listener) {
		super();
		mActivity = activity;
		mConfigListener = listener;
	}

	private Activity getActivity() {
		return mActivity;
	}

	private ConfigurationUpdateListener getConfigListener() {
		return mConfigListener;
	}
	
	@Override
	public String getExternalStorageRootPath(Context context) {
		// Below API 23 no root path is given and null is returned; otherwise the inherited
		// getExternalStorageRoot decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? null : getExternalStorageRoot(context);
	}

	@Override
	public boolean requestSystemPermission() {
		// To call checkSelfPermission requires android API version >= 23
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? false : requestGrantSystemPermission();
	}

	@Override
	public int getFileBecomeInvalidLatency() {
		return 0;
	}

	@Override
	public void onSystemPermissionsResult(int requestCode, String[] permissions,
										  int[] grantResults) {
		boolean isRetrieveStorage = false;
		Log.d(TAG, "requestCode:" + requestCode);
		for (String permission : permissions) {
			Log.d(TAG, "permission:" + permission);
		}
		for (int result : grantResults) {
			Log.d(TAG, "result:" + result);
		}
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_EXT_STORAGE: {
				// A grant requires a non-empty result array whose first entry is
				// PERMISSION_GRANTED; a cancelled request arrives with empty arrays and so is
				// treated as a rejection.
				isRetrieveStorage = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// If request is cancelled, the result arrays are empty.
				if (isRetrieveStorage) {
					getConfigListener().onReadExtStorageGranted();
					// permission was granted
					for (String permission : permissions) {
						Log.d(TAG, "permission:" + permission);
					}
				} else {
					// permission denied
					getConfigListener().onPermissionRejected(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
			break;
			case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE:
			{
				isRetrieveStorage = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (isRetrieveStorage) {
					getConfigListener().onWriteExtStorageGranted();
					// permission was granted
					for (String permission : permissions) {
						Log.d(TAG, "permission:" + permission);
					}
				} else {
					// permission denied
					getConfigListener().onPermissionRejected(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
			break;
			// Results carrying any other request code are ignored, so no listener call is made.
			default:
				break;
		}
	}

	// To call checkSelfPermission requires android API version >= 23
	private boolean requestGrantSystemPermission() {
		Log.i(TAG, "requestSystemPermission");
		boolean isReadExtGranted = (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		boolean isWriteExtGranted = (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		Log.i(TAG, "isReadExtGranted:" + isReadExtGranted + ", isWriteExtGranted:" + isWriteExtGranted);
		// Only the read permission is requested here
		boolean isNeedRequest = !(isReadExtGranted);

		if (!isReadExtGranted) {
			boolean shouldAskReadExtStorage = ActivityCompat
					.shouldShowRequestPermissionRationale(getActivity(),
							Manifest.permission.READ_EXTERNAL_STORAGE);
			// Both branches make the same request; the rationale check only adds a log line.
			if (shouldAskReadExtStorage) {
				Log.i(TAG, "shouldShowRequestPermission");
				requestReadExternal(getActivity());
			} else {
				requestReadExternal(getActivity());
			}
		}
		return isNeedRequest;
	}

	private void requestReadExternal(Activity activity) {
		Log.i(TAG, "request Read External");
		// The result comes back asynchronously through the activity, which must hand it to
		// onSystemPermissionsResult with this request code for the listener to be told.
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				PERMISSIONS_REQUEST_READ_EXT_STORAGE);
	}
}
