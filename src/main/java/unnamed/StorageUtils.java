package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The device's internal storage, which every device has, so this is never null.
     */
    public static StorageInfo getInternalStorage(Context context) {
        return read(context.getFilesDir());
    }

    /**
     * Removable storage such as an SD card, or null when none is mounted.
     */
    public static StorageInfo getExternalStorage() {
        if (Environment.isExternalStorageRemovable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return read(Environment.getExternalStorageDirectory());
        }
        return null;
    }

    private static StorageInfo read(File path) {
        StatFs stat = new StatFs(path.getPath());
        return new StorageInfo(stat.getAvailableBytes(), stat.getTotalBytes());
    }

    /**
     * Bytes in the largest whole unit with one decimal, for example 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
