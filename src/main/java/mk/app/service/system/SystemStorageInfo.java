package mk.app.service.system;

/**
 * Sizes, label and icon of one storage volume.
 */
public class SystemStorageInfo {
    public String label;
    public int iconResId;
    public String rootPath;
    public long capacityBytes;
    public long freeSpaceBytes;
}
