/*
 * Provides file helpers: the PDF report path for a patient, an MD5 checksum of a file, and guide
 * video names chosen by an AdInfo news type. The report directory is created on demand before its
 * path is returned. The two name methods share one news-type mapping and differ only in the .temp
 * or .mp4 suffix.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.utils.FileDirUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * For patientID "p1" the result is the pdfReport directory's absolute path plus "/p1.pdf".
     */
    public static String getPdfReportFilePath(String patientID) {
        File filesDir = FileDirUtils.getDirFile("pdfReport");
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        String url = "/" + patientID + ".pdf";
        return filesDir.getAbsolutePath() + url;
    }

    /**
     * 获取文件的md5码
     */
    public static String getFileMd5(File file) {
        // Streams the file through MD5 in 1024-byte chunks, so the whole file is never held in
        // memory. Any failure, including a missing file, prints the stack trace and returns null,
        // and the stream is closed in finally either way.
        FileInputStream fis = null;
        String md5 = null;
        try {
            fis = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int len;
            byte[] buffer = new byte[1024];

            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Signum 1 keeps the digest non-negative. The hex string is zero-padded to 32
            // characters.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            md5 = String.format("%032x", bigInt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    public static String getUserGuideVideoPath() {
        return FileDirUtils.getDirFilePath("video", false);
    }

    /**
     * Types 4 to 10 map to fixed names. A null info gives an empty name, and every other type,
     * including values below 4, falls through to the charge name.
     */
    public static String getUserGuideVideoTempName(AdInfo info) {
        if (info == null) {
            return "";
        }
        if (info.getNewsType() == 4) {
            return "txj_bind.temp";
        } else if (info.getNewsType() == 5) {
            return "txj_wear.temp";
        } else if (info.getNewsType() == 6) {
            return "txj_check_wear.temp";
        } else if (info.getNewsType() == 7) {
            return "txj_start.temp";
        } else if (info.getNewsType() == 8) {
            return "jkware_measure.temp";
        } else if (info.getNewsType() == 9) {
            return "jkware_start.temp";
        } else if (info.getNewsType() == 10) {
            return "jkware_bind.temp";
        } else {
            return "jkware_charge.temp";
        }
    }

    /**
     * Uses the same type mapping as getUserGuideVideoTempName with .mp4 in place of .temp; keep
     * both chains in step when adding a type.
     */
    public static String getUserGuideVideoFileName(AdInfo info) {
        if (info == null) {
            return "";
        }
        if (info.getNewsType() == 4) {
            return "txj_bind.mp4";
        } else if (info.getNewsType() == 5) {
            return "txj_wear.mp4";
        } else if (info.getNewsType() == 6) {
            return "txj_check_wear.mp4";
        } else if (info.getNewsType() == 7) {
            return "txj_start.mp4";
        } else if (info.getNewsType() == 8) {
            return "jkware_measure.mp4";
        } else if (info.getNewsType() == 9) {
            return "jkware_start.mp4";
        } else if (info.getNewsType() == 10) {
            return "jkware_bind.mp4";
        } else {
            return "jkware_charge.mp4";
        }
    }

}
