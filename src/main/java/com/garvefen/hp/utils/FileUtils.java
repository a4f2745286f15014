/*
 * Builds storage paths under one app root folder, offers small file read, write, copy, rename and
 * delete helpers, and runs a background cleanup of old files. getRootDir resolves the root through
 * FileDirUtils; the get*Path methods also create their folder, while the get*Directory methods
 * only build the path string. deleteOverdueFile runs at most once per DateUtils time stamp, which
 * it keeps in SharedUtils. It passes each folder to one of the two deleteDirectoryKeepOneMonth
 * overloads. Both overloads first call clearZeroSizeFile and then remove files through
 * deleteSingleFileKeepOneMonth, which enforces the 30-day age rule.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Format for the per-day sensor folder. The year is printed unpadded, and month and day are
     * zero-padded to two digits, so month 3, day 5 gives "sensor/<year>0305".
     */
    private static final String SENSOR_DATE = "sensor" + File.separator + "%d%02d%02d";

    /**
     * Same day layout as SENSOR_DATE, but placed under "sensor_data", the folder that
     * getPPGDirectory cleans.
     */
    private static final String PPG_DATE = "sensor_data" + File.separator + "%d%02d%02d";

    /**
     * Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000. The long literal
     * keeps the product from overflowing int.
     */
    private static final long MONTH_TIME_MAILLIS = 1000L * 60 * 60 * 24 * 30;

    /** 获取运行时文件根目录 */
    public static String getRootDir() {
        // Returns the path only if it already exists or mkdirs could create it; otherwise it
        // returns null.
        String rootDirStr = FileDirUtils.getDirFilePath(null, false);
        if (mkdirs(rootDirStr)) {
            return rootDirStr;
        }
        return null;
    }

    /** 下载目录 */
    public static String getDownloadPath() {
        // Each call creates the folder if it is missing; the mkdirs result is ignored and the path
        // is returned either way.
        String downDir = getRootDir() + File.separator + "down";
        mkdirs(downDir);
        return downDir;
    }

    /** temp目录 */
    public static String getTempPath() {
        String tempDir = getRootDir() + File.separator + "temp";
        mkdirs(tempDir);
        return tempDir;
    }

    /** pdf目录 */
    public static String getPDFPath() {
        String pdfDir = getRootDir() + File.separator + "pdf";
        mkdirs(pdfDir);
        return pdfDir;

    }

    /**
     * 获取临时图片文件路径
     *
     * @return 临时文件路径
     */
    @NonNull
    public static synchronized String getTempImage() {
        // The random UUID makes every call return a new, unused file name inside the temp folder;
        // the file itself is not created.
        return getTempPath() + File.separator + UUID.randomUUID() + ".jpg";
    }

    /**
     * 获取临时WebP图片文件路径
     *
     * @return 临时文件路径
     */
    @NonNull
    public static synchronized String getTempImageWebp() {
        return getTempPath() + File.separator + UUID.randomUUID() + ".xjkpic";
    }

    /**
     * 获取临时WebP图片文件路径
     *
     * @return 临时文件路径
     */
    @NonNull
    public static synchronized String getTempWebpPath() {
        return getTempPath() + File.separator + UUID.randomUUID() + ".webp";
    }

    /**
     * 获取临时PDF文件路径
     *
     * @return 临时PDF文件路径
     */
    @NonNull
    public static synchronized String getTempPDFPath() {
        // Unlike the other temp helpers, this returns only a separator plus a UUID name, with no
        // folder in front of it.
        return File.separator + UUID.randomUUID() + ".pdf";
    }

    /**
     * 获取珊瑚骨传感器数据文件夹
     *
     * @param currentTimeMillis 日期
     * @return 文件夹路径
     */
    public static String getSensorPath(long currentTimeMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        // Calendar.MONTH counts from 0, so 1 is added; month index 2 with day 5 formats as "0305"
        // after the year.
        String path = String.format(Locale.getDefault(), SENSOR_DATE, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        String sensorTemp = getRootDir() + File.separator + path;
        mkdirs(sensorTemp);
        return sensorTemp;
    }

    /**
     * 获取珊瑚骨PPG数据文件夹
     *
     * @param currentTimeMillis 日期
     * @return 文件夹路径
     */
    public static String getPPGPath(long currentTimeMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        // Same date formatting as getSensorPath, but the folder is rooted at "sensor_data".
        String path = String.format(Locale.getDefault(), PPG_DATE, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        String sensorTemp = getRootDir() + File.separator + path;
        mkdirs(sensorTemp);
        return sensorTemp;
    }

    /**
     * 获取all_dat数据文件夹
     *
     * @param currentTimeMillis 日期
     * @return 文件夹路径
     */
    public static String getAllDatPath(long currentTimeMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        String path = String.format(Locale.getDefault(), "all_dat", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        String all_dat = getRootDir() + File.separator + path;
        mkdirs(all_dat);
        return all_dat;
    }

    /**
     * 获取日志文件路径
     *
     * @return 文件路径
     */
    @NonNull
    public static String getLogPath() {
        String logDir = getRootDir() + File.separator + "log";
        mkdirs(logDir);
        return logDir;
    }

    /**
     * 获取骨传感器存储数据的目录
     *
     * @return 文件路径
     */
    public static String getSensorPath() {
        String sensorPath = getRootDir() + File.separator + "sensor";
        mkdirs(sensorPath);
        return sensorPath;
    }

    /**
     * 获取传感器缓存数据的目录
     *
     * @return 数据缓存路径
     */
    public static String getSensorCachePath() {
        String path = getRootDir() + File.separator + "sensorCache";
        mkdirs(path);
        return path;
    }

    /**
     * 创建目录
     *
     * @param filepath 文件路径
     * @return true 创建成功.
     */
    public static boolean mkdirs(@NonNull String filepath) {
        // Any existing path counts as success, whether it is a file or a directory; only a failed
        // mkdirs on a missing path returns false and logs.
        File file = new File(filepath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                XJKLog.i(TAG, "创建目录失败 " + filepath);
                return false;
            }
        }
        return true;
    }

    /**
     * 判断文件是否存在
     *
     * @param filepath 文件路径
     * @return true 文件存在.
     */
    public static boolean checkFileExists(String filepath) {
        // A null path gives false instead of throwing.
        return filepath != null && new File(filepath).exists();
    }

    /**
     * 获取安全的文件名
     *
     * @param fileName 文件名
     * @return 安全的文件名
     */
    public static String safeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // FAT16, FAT32, NTFS文件名非法字符
        if (isIllegalFileName(fileName)) {
            return fileName;
        }

        // This point is reached only when isIllegalFileName returned false. The eight characters /
        // \ < > * ? | " are then removed; for example, "a/b?.txt" becomes "ab.txt". A name that is
        // already free of them is returned unchanged one line above.
        String filteredFileName = fileName.replace("/", "");
        filteredFileName = filteredFileName.replace("\\", "");
        filteredFileName = filteredFileName.replace("<", "");
        filteredFileName = filteredFileName.replace(">", "");
        filteredFileName = filteredFileName.replace("*", "");
        filteredFileName = filteredFileName.replace("?", "");
        filteredFileName = filteredFileName.replace("|", "");
        filteredFileName = filteredFileName.replace("\"", "");
        return filteredFileName;
    }

    /**
     * 判断文件名是否合法
     *
     * @param fileName 文件名
     * @return <code>true</code> 合法
     * <code>false</code> 非法
     */
    public static boolean isIllegalFileName(String fileName) {
        // Returns true only for a non-null, non-empty name that contains none of / \ < > * ? | ".
        // The + quantifier makes "" return false.
        return fileName != null && fileName.matches("[^/\\\\<>*?|\"]+");
    }

    /**
     * 根据文件路径获取其文件名
     *
     * @param path 文件路径
     * @return 文件名
     */
    public static String fileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        // Backslashes are turned into forward slashes first, so both separators are handled:
        // "a\\b/c.txt" yields "c.txt".
        path = path.replace("\\", "/");
        // With no slash the whole string is the name. A trailing slash yields an empty name.
        int pos = path.lastIndexOf("/");
        String fileName = path;
        if (pos != -1) {
            fileName = path.substring(pos + 1);
        }
        return fileName;
    }

    /**
     * 文件拷贝
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @return true 拷贝成功.
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        // An existing target is deleted only when the source also exists. Otherwise the target's
        // parent folders are created so the output stream can open.
        boolean result;
        // 如果目标文件存在就删除目标文件
        if (targetFile.exists() && sourceFile.exists()) {
            targetFile.delete();
        } else {
            // 如果目标文件的上级目录不存在就创建相应目录
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
        }
        // A missing source returns false without writing anything.
        if (!sourceFile.exists()) {
            result = false;
        } else {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(sourceFile);
                fos = new FileOutputStream(targetFile);
                // Copies in 100 KB chunks (102,400 bytes), writing only the readCount bytes filled
                // on each pass.
                byte[] bytes = new byte[1024 * 100];
                int readCount;
                while ((readCount = fis.read(bytes)) != -1) {
                    fos.write(bytes, 0, readCount);
                }
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {
                // Both streams are closed whatever the outcome; errors raised by close are
                // ignored, so they never change the result.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return result;
    }

    /**
     * Read a file into a byte array
     *
     * @param imagePath the path of the file to read
     * @return the byte array content of a file
     */
    public static byte[] inputStreamToByte(String imagePath) {
        FileInputStream fis = null;
        try {
            // Reads one byte per call and buffers the whole file in memory. Any exception,
            // including a missing file, returns null.
            fis = new FileInputStream(imagePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int c;
            while ((c = fis.read()) != -1) {
                bos.write(c);
            }
            fis.close();
            byte[] buffer = bos.toByteArray();
            bos.close();
            return buffer;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStream(fis);
        }

    }

    //***********************************清理文件*******************************************************//


    /**
     * 删除过期的文件
     */
    public static void deleteOverdueFile() {
        // The cleanup runs on a new background thread, so the caller is not blocked by file I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DateUtils dateUtils = new DateUtils();
                    // The stamp saved after the last full cleanup; an empty value means no cleanup
                    // has finished yet.
                    final String timeStr = SharedUtils.getString("key_del_overdue_file_time");
                    // The current stamp comes from DateUtils format 7. Cleanup runs only when it
                    // differs from the saved one, so repeated calls with the same stamp do
                    // nothing.
                    String nowTimeStr = dateUtils.getTimeString(System.currentTimeMillis(), 7);

                    //本地存储的日期与当前日期不一致时清理文件
                    if (TextUtils.isEmpty(timeStr) || !nowTimeStr.equals(timeStr)) {

                        // An int argument selects the count-based overload. The newest 20 file
                        // groups in the sensor folder are kept, and older groups are removed only
                        // if they are also more than 30 days old.
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getSeneorDirectory(), 20);
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getTempDirectory(), null);
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getLogDirectory(), null);
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getLogDataDirectory(), null);
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getSensorCachePath(), null);


                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getShareDirectory(), null);//分享文件夹
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getCacheDirectory(), null);//缓存文件夹
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getDownDirectory(), null);//下载文件夹
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getPDFDirectory(), null);//pdf文件夹
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getPedometerDirectory(), null);//计步文件夹
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getPPGDirectory(), null);//PPG文件夹
                        // Cleans the app cache folder by age but skips its "xjkpic" subfolder,
                        // which the next line handles with the count-based overload.
                        FileUtils.deleteDirectoryKeepOneMonth(XJKApplication.getInstance().getBaseContext().getCacheDir().getPath(), "xjkpic");
                        // Keeps the 40 newest files in the xjkpic cache folder, plus any newer
                        // than 30 days.
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getDataDataXjkpicPath(), 40);
                        FileUtils.deleteDirectoryKeepOneMonth(FileUtils.getDataDataXjkPDFPath(), 40);


                        //自己放在/data/data目录下的文件
                        FileUtils.deleteDirectoryKeepOneMonth(XJKApplication.getInstance().getBaseContext().getDir("bugly", Context.MODE_PRIVATE).getPath(), null);//崩溃文件
                        FileUtils.deleteDirectoryKeepOneMonth(XJKApplication.getInstance().getApplicationContext().getExternalFilesDir("Download").getParent(), null);
                        FileUtils.deleteDirectoryKeepOneMonth(XJKApplication.getInstance().getApplicationContext().getExternalCacheDir().getPath(), null);


                        // Removes loose image and text files that sit directly in the root folder
                        // after the subfolders are handled.
                        FileUtils.clearRoot();


                        // The stamp is saved only when every step above finished without an
                        // exception. Otherwise the next call runs the full cleanup again.
                        SharedUtils.putString("key_del_overdue_file_time", nowTimeStr);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "清理过期文件发生异常：" + e.getLocalizedMessage());
                }
            }
        }).start();

    }

    /**
     * 保留一个月，即删除30天前（根据文件修改时间，默认修改时间是文件创建时间）的文件夹
     *
     * @return true is success otherwise false
     */
    public static boolean deleteDirectoryKeepOneMonth(String dir, String excludeDirName) {
        // A trailing separator is added so the path keeps one consistent form; the String overload
        // does not test the path text afterwards.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Holds the result of the last file or subfolder handled, and decides whether dir itself
        // is then deleted.
        boolean flag = true;
        //清理大小为0的文件
        FileUtils.clearZeroSizeFile(dir);


        //获取排序之后的文件移除
        List<File> fileList = Arrays.asList(dirFile.listFiles());
        // Sorts the direct children oldest first by modification time. A file younger than 30 days
        // makes deleteSingleFileKeepOneMonth return false, which breaks the loop, so every file
        // after it is left alone.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() == o2.lastModified()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // 删除一个月之前与空文件夹
        for (File file : fileList) {
            //删除文件
            if (file.isFile()) {
                // Returns false for a file that is too new as well as for a failed delete, so
                // either one stops the scan.
                flag = deleteSingleFileKeepOneMonth(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
            //删除目录 && 排除文件（例如：崩溃文件不删除）
            else if (file.isDirectory() && !StringUtils.equals(file.getName(), excludeDirName)) {
                // The excluded name is checked only against dir's direct children; nested calls
                // pass null, so deeper folders with that name are still cleaned.
                flag = deleteDirectoryKeepOneMonth(file.getAbsolutePath(), null);
                if (!flag) {
                    continue;
                }
            }
        }
        // When the loop ended on a kept file, dir cannot be empty, so the method returns false
        // without trying to delete it.
        if (!flag) {
            XJKLog.d(TAG, "删除目录失败！");
            return false;
        }
        // 删除当前空目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectoryKeepOneMonth: 删除目录" + dir + "成功！");
            return true;
        } else {
            XJKLog.d(TAG, "删除目录：" + dir + "失败！");
            return false;
        }
    }

    /**
     * Flattens a tree into its regular files by depth-first recursion. Directories are never
     * added, so empty ones contribute nothing. A null or missing dir gives an empty list, and a
     * plain file gives a list holding just that file.
     */
    public static List<File> listDir(File dir) {
        List<File> files = new ArrayList<>();
        if (dir == null) {
            return files;
        }
        if (!dir.exists()) {
            return files;
        }
        if (!dir.isDirectory()) {
            files.add(dir);
            return files;
        }
        File[] files1 = dir.listFiles();
        if (files1 != null) {
            for (File file : files1) {
                if (file.isDirectory()) {
                    files.addAll(listDir(file));
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * 删除保留文件
     *
     * @return true is success otherwise false
     */
    public static boolean deleteDirectoryKeepOneMonth(String dir, int interval) {
        // Unlike the String overload, this one keeps files by count, grouped by recency, and
        // always returns true for an existing folder.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        File dirFile = new File(dir);
        if (!(dirFile.exists() && dirFile.isDirectory())) {
            return false;
        }


        //清理大小为0的文件
        FileUtils.clearZeroSizeFile(dir);


        //获取排序之后的文件移除
        List<File> fileList = FileUtils.listDir(dirFile);
        if (fileList != null && fileList.size() > 0) {
            // Sorts every file in the whole tree newest first, so index 1 is the most recently
            // modified file or group.
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long diff = o1.lastModified() - o2.lastModified();
                    if (diff > 0) {
                        return -1;
                    } else if (diff < 0) {
                        return 1;
                    }
                    return 0; //相等为0
                }

            });
        }

        // index counts file groups seen so far, in newest-first order. Only groups whose index is
        // greater than interval may be deleted.
        int index = 0;
        // The base name of the current group. In a sensor folder, later files whose names contain
        // it belong to the same group.
        String lastName = null;
        for (int i = 0; i < fileList.size(); i++) {

            File file = fileList.get(i);

            if (!file.isDirectory()) {
                // True when the path contains "sensor" followed by a separator. The folder from
                // getSeneorDirectory matches because of the separator added above; "sensor_data"
                // does not, so there each file counts alone.
                if (dir.contains("sensor" + File.separator)) {
                    if (TextUtils.isEmpty(lastName)) {
                        index++;
                        lastName = file.getName();
                        if (lastName.contains(".")) {
                            // The name holds no separator, so the substring starts at 0 and stops
                            // at the last dot: "a.dat" becomes "a", and "a.dat.bak" becomes
                            // "a.dat".
                            lastName = lastName.substring(lastName.lastIndexOf(File.separator) + 1, lastName.lastIndexOf("."));
                        }
                    } else {
                        // The name is compared only with the current group. Sorted newest first,
                        // x.bin, x.txt, y.bin give x.bin index 1, x.txt index 1 (same group), and
                        // y.bin index 2.
                        if (!file.getName().contains(lastName)) {
                            index++;
                            lastName = file.getName();
                            if (lastName.contains(".")) {
                                lastName = lastName.substring(lastName.lastIndexOf(File.separator) + 1, lastName.lastIndexOf("."));
                            }
                        } else {
                            // Later files of the same group share its index and are checked for
                            // deletion here.
                            if (index > interval) {
                                deleteSingleFileKeepOneMonth(file.getAbsolutePath());
                            }
                            continue;
                        }
                    }
                } else {
                    index++;
                }

                // With interval 20, the 21st group and older become candidates.
                // deleteSingleFileKeepOneMonth still keeps any of them younger than 30 days.
                if (index > interval) {
                    //删除文件
                    deleteSingleFileKeepOneMonth(file.getAbsolutePath());
                }

            }

        }

        // Only empty folders directly under dirFile are removed, and dirFile itself stays.
        FileUtils.clearEmptyDir(dirFile);

        // Returns true whatever was deleted, once dir exists and is a directory.
        return true;
    }

    /**
     * 移除目录下的空文件夹
     *
     * @param dir 目录
     */
    private static void clearEmptyDir(File dir) {
        List<File> fileList = new ArrayList<>();
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            return;
        }

        if (!dir.isDirectory()) {
            return;
        }
        // Only one level is checked. A child that is empty, or whose listing is null, is deleted;
        // a child holding only empty folders survives this pass.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] childFiles = file.listFiles();
                    if (childFiles == null || childFiles.length == 0) {
                        String filePath = file.getAbsolutePath();
                        boolean isDel = file.delete();
                        XJKLog.i(TAG, "删除空目录:" + isDel + " " + filePath);
                    }
                }
            }
        }
    }

    /**
     * 获取私有空间缓存目录
     *
     * @return 缓存目录
     */
    @NonNull
    public static String getDataDataXjkpicPath() {
        // Only builds the path; the folder is not created here.
        return XJKApplication.getInstance().getBaseContext().getCacheDir() + File.separator + "xjkpic";
    }

    /**
     * 获取私有空间PDF缓存目录
     *
     * @return PDF缓存目录
     */
    @NonNull
    public static String getDataDataXjkPDFPath() {
        return XJKApplication.getInstance().getBaseContext().getCacheDir() + File.separator + "xjkpdf";
    }

    /**
     * 删除单个文件
     *
     * @param sPath 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */

    private static boolean deleteSingleFileKeepOneMonth(String sPath) {
        // Returns true only when a file was actually deleted. A missing path, a directory, or a
        // file 30 days old or younger all return false. For example, a file modified 31 days ago
        // is 2,678,400,000 ms old, which exceeds 2,592,000,000, so it is deleted. The time > 0
        // test keeps any file whose modification time is in the future.
        boolean flag = false;
        File file = new File(sPath);
        //如果文件的修改日期一个月之前，进行删除操作，否则不删除
        long time = System.currentTimeMillis() - file.lastModified();
        // 判断目录或文件是否存在
        if (file.exists() && file.isFile() && (time > 0 && time - MONTH_TIME_MAILLIS > 0)) {
            // 路径为文件且不为空则进行删除
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFileKeepOneMonth: 删除单个文件" + sPath + "成功！");
                flag = true;
            } else {
                XJKLog.d(TAG, "删除单个文件" + sPath + "失败！");
                return flag;
            }
        }
        return flag;
    }

    /**
     * temp目录
     *
     * @return temp目录
     */
    public static String getTempDirectory() {
        // The get*Directory methods only build a path. The leaf folder is not created, so a
        // missing folder makes the cleanup call return false and do nothing.
        return getRootDir() + File.separator + "temp";
    }

    /**
     * 骨传感器
     *
     * @return sensor目录
     */
    @NonNull
    public static String getSeneorDirectory() {
        // Same path as getSensorPath() but without creating the folder; the method name is used as
        // spelled.
        return FileUtils.getRootDir() + File.separator + "sensor";
    }

    /**
     * log自动打印
     *
     * @return log
     */
    @NonNull
    public static String getLogDirectory() {
        return FileUtils.getRootDir() + File.separator + "log";
    }

    /**
     * log自动打印
     *
     * @return log
     */
    @NonNull
    public static String getLogDataDirectory() {
        return FileUtils.getRootDir() + File.separator + "log_data";
    }

    /**
     * 分享文件
     *
     * @return 分享
     */
    @NonNull
    public static String getShareDirectory() {
        return FileUtils.getRootDir() + File.separator + "share";
    }

    /**
     * 缓存目录
     */
    @NonNull
    public static String getCacheDirectory() {
        return FileUtils.getRootDir() + File.separator + "cache";
    }

    /**
     * 下载目录
     */
    @NonNull
    public static String getDownDirectory() {
        return FileUtils.getRootDir() + File.separator + "down";
    }

    /**
     * pdf存放目录
     *
     * @return pdf目录
     */
    @NonNull
    public static String getPDFDirectory() {
        return FileUtils.getRootDir() + File.separator + "pdf";
    }

    /**
     * 计步文件目录
     *
     * @return 计步文件目录
     */
    @NonNull
    public static String getPedometerDirectory() {
        return FileUtils.getRootDir() + File.separator + "pedometer";
    }

    /**
     * 获取ppg数据目录
     *
     * @return ppg数据目录
     */
    @NonNull
    public static String getPPGDirectory() {
        return FileUtils.getRootDir() + File.separator + "sensor_data";
    }


    /**
     * A null argument is ignored, and an IOException from close is printed instead of thrown.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 清理文件夹里面大小为0 到了24分钟且不在写数据中
     *
     * @param dir 目录
     */
    public static void clearZeroSizeFile(String dir) {
        List<File> fileList;
        try {
            // The separator is appended before the File is built, matching the form used by the
            // two cleanup overloads.
            if (!dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }
            File dirFile = new File(dir);
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return;
            }
            // Walks the whole tree. A zero-length file is deleted only if it was last modified
            // more than 24 minutes ago (1,440,000 ms), so a file that was just created and is
            // still being written is spared.
            fileList = listDir(dirFile);
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                if (!file.isDirectory()) {
                    //大小为0.且不是写文件的 就删除
                    if (file.length() == 0 && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 1000) {
                        String path = file.getAbsolutePath();
                        boolean isDe = file.delete();
                        XJKLog.i(TAG, "删除文件：" + path + " ," + isDe);
                    }
                }

            }

            //移除空目录
            clearEmptyDir(dirFile);


        } catch (Exception e) {
            // Any exception is logged and swallowed, so a cleanup caller continues even when this
            // step fails.
            e.printStackTrace();
            XJKLog.i(TAG, "清除大小为0的文件发生异常" + e.getLocalizedMessage());
        }
    }

    /**
     * 清除根目录文件 部分文件
     */
    private static void clearRoot() {

        try {
            // Only files directly in the root are checked, and the names are matched as plain
            // substrings. For example, "a.webp.tmp" contains "webp" and would be deleted.
            String dir = FileUtils.getRootDir();
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                return;
            }
            File[] files = dirFile.listFiles();
            for (File file : files) {
                if (file.isFile() && (file.getName().contains("webp") || file.getName().contains("xjkpic") || file.getName().contains(".txt"))) {
                    String path = file.getAbsolutePath();

                    boolean isDel = file.delete();
                    XJKLog.i(TAG, "删除文件：" + path + " ," + isDel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "清除根目录的文件发生异常" + e.getLocalizedMessage());
        }

    }

    /**
     * 删除单个文件
     *
     * @param filePathName 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String filePathName) {
        // Null or empty input returns false before any File is built.
        if (TextUtils.isEmpty(filePathName)) {
            return false;
        }
        return deleteSingleFile(new File(filePathName));
    }

    /**
     * 删除单个文件
     *
     * @param file 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(File file) {
        // Only an existing regular file is deleted; a directory or a missing path gives false.
        boolean flag = false;
        // 判断目录或文件是否存在
        if (file.exists() && file.isFile()) {
            // 路径为文件且不为空则进行删除
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param sPath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String sPath) {
        // Recursive delete: each child file or folder is removed first, and the first failure
        // stops the walk and returns false, leaving what was not yet reached.
        if (TextUtils.isEmpty(sPath)) {
            return false;
        }
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
            // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        // A partly deleted tree returns false here, and the directory itself is not removed.
        if (!flag) {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 如果文件不存在，进行创建
     *
     * @param filename 文件名
     * @return 是否创建了
     */
    public static boolean createFileIfNotExsits(String filename) {
        File file = new File(filename);
        return createFileIfNotExsits(file);
    }

    /**
     * 如果文件不存在，进行创建
     *
     * @param file 文件
     * @return 是否创建了
     */
    public static boolean createFileIfNotExsits(File file) {
        // Any existing path, including a directory, returns true without creating anything.
        if (file.exists()) {
            return true;
        }
        // Missing parent folders are created first, because createNewFile cannot create them.
        File dir = file.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        try {
            // Returns false if the file appeared between the exists check and this call, or if an
            // IOException occurs.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 重命名文件
     *
     * @param oldPath 旧文件路径
     * @param newPath 新文件路径
     * @return true 重命名成功.
     */
    public static boolean renameFile(String oldPath, String newPath) {

        // A missing source returns false, and the target's parent folders are created when needed.
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            return false;
        }

        File newFile = new File(newPath);
        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }

        // Returns File.renameTo's result, which is false whenever the platform refuses the move.
        return oldFile.renameTo(newFile);
    }

    public static String readFileToString(File file) throws IOException {
        // Decoded as UTF-8. A missing file yields "" because readFileToBytes returns an empty
        // array for it.
        byte[] buf = readFileToBytes(file);
        return new String(buf, StandardCharsets.UTF_8);
    }

    public static byte[] readFileToBytes(File file) throws IOException {
        // A missing file returns an empty array instead of throwing. Other read errors do
        // propagate, and the stream is always closed in finally.
        if (!file.exists()) {
            return new byte[0];
        }
        FileInputStream fis = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                bos.write(buf, 0, readNum);
            }
            return bos.toByteArray();
        } finally {
            fis.close();
        }
    }

    public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
        // Creates or truncates the file; the parent folder must already exist, or opening throws.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    public static void writeStringToFile(String str, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        // Encodes the string as UTF-8. Closing the writer flushes its buffer and also closes the
        // underlying file stream.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
        try {
            writer.write(str);
        } finally {
            writer.close();
        }
    }

}
