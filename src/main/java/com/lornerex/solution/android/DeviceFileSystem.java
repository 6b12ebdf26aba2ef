package com.lornerex.solution.android;

/**
 * The device's file-system roots that the storage managers read.
 */
public class DeviceFileSystem {
    private String externalStorageRoot;

    public DeviceFileSystem() {
    }

    public void setExternalStorageRoot(String root) {
        externalStorageRoot = root;
    }

    public String getExternalStorageRoot() {
        return externalStorageRoot;
    }
}
