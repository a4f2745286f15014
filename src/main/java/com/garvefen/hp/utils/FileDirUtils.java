/*
 * Names app storage subfolders and resolves them to directory paths. getDirFilePath first asks for
 * the app-specific external files directory of that name. When the platform returns null for it,
 * the method falls back to a folder of the same name under internal files storage and creates it.
 * It returns the absolute path, with a trailing separator by default. The suffix checks look only
 * at the last path segment for a dot.
 */
package com.garvefen.hp.utils;

import android.text.TextUtils;

import com.garvefen.hp.XJKApplication;

import java.io.File;

public final class FileDirUtils {
    /*默认下载文件路径
     * /Android/data/packagename/files/down
     * */
    public static final String PATH_DOWNLOAD = "down";
    public static final String PATH_TXT = "txt";
    public static final String PATH_ALL_DAT = "all_dat";
    public static final String PATH_PDF = "pdf";

    public static final String PATH_SENSOR = "sensor";
    public static final String PATH_DHR = "dhrFile";
    public static final String PATH_PEDOMETER = "pedometer";
    public static final String PATH_GIF = "gif";
    /*缓存文件夹*/
    public static final String PATH_CACHE = "cache";

    public static final String PATH_TEMP = "temp";

    public static final String PATH_SHARE = "share";

    public static final String PATH_VIDEO = "video";

    public static final String PATH_SENSOR_DATA = "sensor_data";

    public static final String PATH_LOG = "log";

    public static final String PATH_LOG_DATA = "log_data";

    public static final String PATH_CRASH = "crash";
    /*log缓存*/
    public static final String PATH_LOG_CACHE = "log_cache";
    /*Sensor缓存*/
    public static final String PATH_SENSOR_CACHE = "sensorCache";


    public static final String PATH_PDF_REPORT = "pdfReport";

    public static String getDirFilePath(String fileName) {
        return getDirFilePath(fileName, true);
    }

    public static String getDirFilePath(String fileName, boolean haveSeparator) {
        File dir = getDirFile(fileName);
        if (dir == null) {
            dir = new File(XJKApplication.getInstance().getFilesDir(), fileName);
            // The mkdirs result is not checked, so the path is returned whether or not the folder
            // could be created.
            dir.mkdirs();
        }

        // For example, "cache" gives the absolute folder path followed by a separator, ready for a
        // file name to be appended.
        if (haveSeparator) return dir.getAbsolutePath() + File.separator;
        return dir.getAbsolutePath();
    }

    public static File getDirFile(String name) {
        // getExternalFilesDir creates the folder when needed and returns null when shared storage
        // is not available.
        return XJKApplication.getInstance().getExternalFilesDir(name);
    }

    public static boolean noHaveSuffixName(String path) {
        // Null or empty paths give false in both checks, so for them noHaveSuffixName is not the
        // opposite of haveSuffixName.
        if (TextUtils.isEmpty(path)) return false;

        File file = new File(path);
        String fileName = file.getName();
        // A dot anywhere in the last segment counts, so "a.tar.gz" and ".hidden" have a suffix,
        // while "a.b/file" does not.
        return !fileName.contains(".");
    }

    public static boolean haveSuffixName(String path) {
        if (TextUtils.isEmpty(path)) return false;

        File file = new File(path);
        String fileName = file.getName();
        return fileName.contains(".");
    }

}
