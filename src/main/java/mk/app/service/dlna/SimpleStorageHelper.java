/*
 * Gives BaseStorageManager fixed answers for this app. Inner storage counts as permitted and
 * external storage does not. Labels and icons come from app resources through the context that the
 * base class holds.
 */
package mk.app.service.dlna;

import android.content.Context;

import com.lornerex.solution.android.DeviceFileSystem;

import mk.app.service.data.BaseStorageManager;
import mk.app.service.dlna.services.R;

public class SimpleStorageHelper extends BaseStorageManager {

    public SimpleStorageHelper(Context context, DeviceFileSystem dfs) {
        super(context, dfs);
    }

    /**
     * Both permission answers are constants rather than runtime checks, so they stay the same
     * whatever permissions the device grants.
     */
    @Override
    protected boolean hasInnerStoragePermission() {
        return true;
    }

    @Override
    protected boolean hasExternalStoragePermission() {
        return false;
    }

    @Override
    protected String getInnerStorageLabel() {
        return mContext.getString(R.string.title_internal_storage);
    }

    @Override
    protected String getExternalStorageLabel() {
        return mContext.getString(R.string.title_external_storage);
    }

    @Override
    protected int getInnerStorageIcon() {
        return R.drawable.storage_internal;
    }

    @Override
    protected int getExternalStorageIcon() {
        return R.drawable.storage_ext_sd_card;
    }
}
