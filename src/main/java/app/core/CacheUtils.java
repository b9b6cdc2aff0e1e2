/*
 * Measures and deletes cache directories by walking them recursively, and formats the combined
 * internal and external cache size as text. Both walks check the shared volatile threadStop flag
 * before each entry, so another thread can stop a long scan. The call that sees the flag resets it
 * and returns early.
 */
package app.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 系统缓存大小查询与清理
 */
public class CacheUtils {

    /* 置为 true 时中止正在进行的遍历（中止后自动复位） */
    public static volatile boolean threadStop;

    /**
     * 递归删文件夹
     *
     * @param dir 要删除的文件夹
     * @return 是否删除成功
     */
    public static boolean deleteRecursive(File dir) {
        // Children go first because File.delete fails on a non-empty directory; a plain file skips
        // the loop and is deleted directly.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (threadStop) {
                    // Stopping resets the flag and reports failure, which each enclosing level
                    // passes straight up.
                    threadStop = false;
                    return false;
                }
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * 得到文件夹的大小
     *
     * @param dir 文件对象
     * @return 文件夹大小
     */
    public static long getDirSize(File dir) {
        long size = 0;
        try {
            // If dir is null or cannot be listed, the exception is caught below and the size
            // counted so far is returned, so a missing external cache counts as 0.
            File[] flist = dir.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (threadStop) {
                    threadStop = false;
                    return 0;
                }
                if (flist[i].isDirectory()) {
                    size = size + getDirSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 得到缓存的大小
     *
     * @return 缓存字节数与格式化后的大小文本
     */
    public static String[] getCacheSizes(Context context) {
        long cacheSize = getDirSize(context.getCacheDir());
        // The external cache is added only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize = cacheSize + getDirSize(context.getExternalCacheDir());
        }
        double size = cacheSize;
        String formatted;
        if (size == 0.0) {
            formatted = "0B";
        } else if (size < 1024.0) {
            // Concatenating a double keeps one decimal place, so 512 bytes gives "512.0B".
            formatted = size + "B";
        } else {
            // Units are tried in turn: 1536 bytes is 1.5 KB, shown as "1.5KB" after half-up
            // rounding to one place; the GB and TB cases round to two places.
            double kiloBytes = size / 1024.0;
            double megaBytes = kiloBytes / 1024.0;
            if (megaBytes < 1.0) {
                formatted = new BigDecimal(Double.toString(kiloBytes)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double gigaBytes = megaBytes / 1024.0;
                if (gigaBytes < 1.0) {
                    formatted = new BigDecimal(Double.toString(megaBytes)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    double teraBytes = gigaBytes / 1024.0;
                    if (teraBytes < 1.0) {
                        formatted = new BigDecimal(Double.toString(gigaBytes)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        formatted = new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }
        // Element 0 is the raw byte count and element 1 the formatted text.
        return new String[]{String.valueOf(cacheSize), formatted};
    }

}
