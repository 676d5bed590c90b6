package tv.bitx.util;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * Common utility class for file operations.
 * 
 */
public final class Files
{
    private Files()
    {
        // Prevent instantiation.
    }
    
    /**
     * Returns the free space (in bytes) available in the given folder.
     */
    public static long getFreeSpace(File folder)
    {
        long result = 0;
        try
        {
            StatFs stats = new StatFs(folder.getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                result = ((long) stats.getAvailableBlocks()) * stats.getBlockSize();
            }
            else
            {
                result = stats.getAvailableBytes();
            }
        }
        catch (Exception ex)
        {
            BitXLog.w(BitXLog.STORAGE_RESOLVE_TAG, "Exception during query free space.", ex);
        }
        return result;
    }
}
