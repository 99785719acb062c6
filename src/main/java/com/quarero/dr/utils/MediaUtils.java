/*
 * Helpers for locally cached media files: they build and parse the names used for downloads, check
 * for finished and partial downloads, clean up partial files, measure and format sizes and
 * durations, and ask the media scanner to index files. A finished download lives at base + time +
 * "_tima_" + name. A partial one carries an extra ".tmp" suffix, and cleanTmps removes those.
 */
package com.quarero.dr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.dr.eyes.medialist.beans.MediaItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaUtils {
    /**
     * Joins time and name in local file names, and parseNameAndTime splits on it.
     */
    private static final String SEPARATOR = "_tima_";
    /**
     * Shared formatter that always shows two decimals; formatFileSize replaces it on every call.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.00");
    public static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared formatter for FORMAT_DATE, used by both parseLongTime and parseStringTime.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE);

    /**
     * localPathBase is joined as is, so it must end with a path separator for the file to land
     * inside that folder. Base "/m/", time 1500 and name "a.mp4" give "/m/1500_tima_a.mp4".
     */
    public static String buildLocalPath(String localPathBase, MediaItem mi) {
        return localPathBase + mi.time + SEPARATOR + mi.name;
    }

    /**
     * 清理包含这个后缀名的文件 “.tmp”
     */
    public static void cleanTmps(String localPathBase) {
        File localPath = new File(localPathBase);

        // Only direct children of the folder are checked, so .tmp files in subfolders remain.
        // Delete results are ignored.
        if (localPath.exists()) {
            File[] files = localPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".tmp");
                }
            });
            if (files != null && files.length != 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    public static void deleteFolder(File path) {
        // listFiles returns null for a missing path, a non-directory or on an I/O error, and then
        // there is nothing to delete. Only the contents are deleted, never the folders themselves.
        File[] filelist = path.listFiles();
        if (filelist == null) {
            return;
        }
        for (File file : filelist) {
            if (file.isFile()) {
                file.delete();
            } else {
                deleteFolder(file);
            }
        }
    }

    public static String durationToString(long duration) {
        String strDuration = "00:01";
        // Anything under one second, including zero and negative values, shows as "00:01".
        if (duration < 1000) {
            return strDuration;
        }
        // For example, 125000 ms is 125 s, so minute 2 and second 5 give "02:05". A count of 100
        // minutes or more prints three digits, with no hour part.
        int totalSeconds = (int) (duration / 1000);
        int minute = totalSeconds / 60;
        int second = totalSeconds % 60;
        StringBuffer sb = new StringBuffer();

        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute);
        sb.append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        strDuration = sb.toString();
        return strDuration;
    }

    /**
     * 整个文件夹的大小
     */
    public static long folderSize(File file) {
        long size = 0;
        // Recurses into subfolders and sums file lengths. A path that is not a readable folder
        // contributes 0.
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File fi : fileList) {
                if (fi.isFile()) {
                    Log.d("Vkrun", "file:" + fi.getAbsolutePath() + ",size:" + fi.length());
                    size = size + fi.length();
                } else {
                    Log.d("Vkrun", "folder:" + fi.getAbsolutePath());
                    size = size + folderSize(fi);
                }
            }
        }

        return size;
    }

    public static String formatFileSize(long size) {
        String fileSize = "0KB";

        if (size <= 0) {
            return fileSize;
        }

        decimalFormat = new DecimalFormat("#.00");
        double kbSize = 1024;
        double mbSize = kbSize * 1024;
        double gbSize = mbSize * 1024;

        // Each unit is a power of 1024, shown with two decimals: 512 gives "512.00B", 1536 gives
        // "1.50K" and 3145728 gives "3.00M".
        if (size < kbSize) {
            fileSize = decimalFormat.format((double) size) + "B";
        } else if (size < mbSize) {
            fileSize = decimalFormat.format(size / kbSize) + "K";
        } else if (size < gbSize) {
            fileSize = decimalFormat.format(size / mbSize) + "M";
        } else {
            fileSize = decimalFormat.format(size / gbSize) + "G";
        }

        return fileSize;
    }

    public static String getDownloadedPath(MediaItem mi, String localPathBase) {
        String localPath = buildLocalPath(localPathBase, mi);
        File localFile = new File(localPath);

        // Returns the path only when the completed file exists, otherwise null.
        localPath = localFile.exists() ? localPath : null;

        return localPath;
    }

    public static boolean hasDownloadCache(MediaItem mi, String localPathBase) {
        // A partial download is the final path with ".tmp" appended, the same suffix that
        // cleanTmps deletes.
        String localPath = buildLocalPath(localPathBase, mi) + ".tmp";

        File cacheFile = new File(localPath);

        return cacheFile.exists();
    }

    public static boolean isDownloaded(MediaItem mi, String localPathBase) {
        String localPath = buildLocalPath(localPathBase, mi);

        File localFile = new File(localPath);

        return localFile.exists();
    }

    public static String parseLongTime(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * A "#" in the name takes precedence over the separator. For "1500_tima_a.mp4" the result is
     * ["1500", "a.mp4"], with the time first. Empty or null input returns null.
     */
    public static String[] parseNameAndTime(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        if (fileName.contains("#")) {
            return fileName.split("#");
        }
        return fileName.split(SEPARATOR);
    }

    public static long parseStringTime(String time) {
        if (TextUtils.isEmpty(time))
            return -1;
        // -1 stands for empty or unparseable text.
        long result = -1;
        try {
            result = dateFormat.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void sort(List<MediaItem> mediaItemList) {
        // Relies on MediaItem's natural ordering and sorts the list in place.
        Collections.sort(mediaItemList);
    }

    public static void updateMediaStorage(Context context, File localFile) {
        // Asks the media scanner to index this one file so that media apps can list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(localFile));
        context.sendBroadcast(intent);
    }

    public static void updateMediaStorage(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            updateMediaStorage(context, new File(path));
        }
    }
}
