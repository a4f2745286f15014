/*
 * Reads the screen size from the application's display metrics and writes bitmaps to disk as WEBP
 * files. saveMyBitmap builds a path in the sensor directory for a given time, while saveDhrBitmap
 * takes a full path. Both go through writeWebp, which creates missing parent folders, compresses
 * the bitmap and closes the stream.
 */
package com.garvefen.hp.utils;

import android.graphics.Bitmap;

import com.garvefen.hp.XJKApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 屏幕尺寸与心电图片保存
 */
public class ScreenUtil {

    /**
     * 心电图片的 WEBP 压缩质量
     */
    private static final int WEBP_QUALITY = 100;

    private ScreenUtil() {
    }

    public static int getScreenWidth() {
        // Pixel size of the current display metrics, taken from the application's resources rather
        // than from an Activity's.
        return XJKApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return XJKApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 把心电图片以 WEBP 存到该时间对应的传感器目录：getSensorPath(time)/name.webp。
     * 上传成功后调用方会把文件名中的 webp 改成 xjkpic。
     */
    public static File saveMyBitmap(Bitmap bitmap, long time, String name) throws IOException {
        File file = new File(FileUtils.getSensorPath(time) + File.separator + name + ".webp");
        writeWebp(bitmap, file);
        return file;
    }

    /**
     * 把 DHR 图片以 WEBP 格式存到 filePath（调用方给出的 .xjkpic 路径）
     */
    public static void saveDhrBitmap(Bitmap bitmap, String filePath) throws IOException {
        writeWebp(bitmap, new File(filePath));
    }

    private static void writeWebp(Bitmap bitmap, File file) throws IOException {
        File parent = file.getParentFile();
        // exists() is checked first because mkdirs() returns false for a directory that is already
        // there, which would otherwise raise the IOException.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A false result from compress becomes an IOException, so a caller never gets a File
            // for an image that was not written; the finally block still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.WEBP, WEBP_QUALITY, out)) {
                throw new IOException("compress failed: " + file);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
