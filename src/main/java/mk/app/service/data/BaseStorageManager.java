package mk.app.service.data;

import android.content.Context;

import com.lornerex.solution.android.DeviceFileSystem;

import java.io.File;
import java.util.ArrayList;

import mk.app.service.system.SystemStorageInfo;

/**
 * Reports the internal storage (the app's own data volume) and the external storage root of the
 * DeviceFileSystem. Sizes are read only where the permission members allow; otherwise they stay 0.
 */
public abstract class BaseStorageManager {
    protected Context mContext;
    private DeviceFileSystem mFileSystem;

    public BaseStorageManager(Context context, DeviceFileSystem dfs) {
        mContext = context;
        mFileSystem = dfs;
    }

    protected abstract boolean hasInnerStoragePermission();

    protected abstract boolean hasExternalStoragePermission();

    protected abstract String getInnerStorageLabel();

    protected abstract String getExternalStorageLabel();

    protected abstract int getInnerStorageIcon();

    protected abstract int getExternalStorageIcon();

    /**
     * Index 0 is the internal storage, index 1 the external storage.
     */
    public ArrayList<SystemStorageInfo> getStorageInfoList() {
        ArrayList<SystemStorageInfo> list = new ArrayList<SystemStorageInfo>();
        list.add(buildInfo(mContext.getFilesDir().getAbsolutePath(), hasInnerStoragePermission(),
                getInnerStorageLabel(), getInnerStorageIcon()));
        list.add(buildInfo(mFileSystem.getExternalStorageRoot(), hasExternalStoragePermission(),
                getExternalStorageLabel(), getExternalStorageIcon()));
        return list;
    }

    private SystemStorageInfo buildInfo(String root, boolean readable, String label, int icon) {
        SystemStorageInfo info = new SystemStorageInfo();
        info.rootPath = root;
        info.label = label;
        info.iconResId = icon;
        if (readable && root != null) {
            File volume = new File(root);
            info.capacityBytes = volume.getTotalSpace();
            info.freeSpaceBytes = volume.getUsableSpace();
        }
        return info;
    }
}
