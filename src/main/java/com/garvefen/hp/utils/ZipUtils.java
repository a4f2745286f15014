/*
 * Packs one or more files into a single zip archive written at zipDir/fileName. The public zip
 * prepares the target folder and opens a ZipOutputStream over a CRC32-checked FileOutputStream.
 * For each source file it takes the parent folder as a base path and hands it to the private
 * recursive zip. The private zip strips that base from the file's absolute path to name the entry,
 * then copies the bytes in 1024-byte chunks. The output stream is closed in a finally block, which
 * completes the archive.
 */
package com.garvefen.hp.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩工具
 *
 */
public class ZipUtils {


    /**
     * @param basePath 压缩文件目录或者文件之前的路径，这个参数主要是为了得到文件压缩后的文件名.例如要压缩文件夹/home/aaa/aa，则basePath值为/home/aaa。
     * @param file     如果是文件则直接压缩，如果是文件夹则循环把该文件夹下面的所有文件递归压缩
     */
    private static void zip(String basePath, File file, ZipOutputStream out)
            throws Exception {
        if (null == file) {
            return;
        }
        if (file.isFile()) {
            byte[] buf = new byte[1024];
            String path = file.getAbsolutePath();
            // 去掉basePath前缀，得到压缩包内的文件名
            if (path.indexOf(basePath) != -1) {
                int len = basePath.length();
                // The extra File.separator length also drops the slash after the base. For
                // example, with base "/home/aaa" (9 chars) and path "/home/aaa/aa/x.txt",
                // substring(10) gives the entry "aa/x.txt".
                path = path.substring(len + File.separator.length());
            }
            ZipEntry zipEntry = new ZipEntry(path);
            out.putNextEntry(zipEntry);
            int len = 0;
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(file));
            try {
                // read returns up to 1024 bytes per call and -1 at end of file, so the last
                // partial chunk is written with its true length.
                while (-1 != (len = in.read(buf, 0, 1024))) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The input file is closed even if writing to the archive throws.
                in.close();
            }
            // Each entry must be closed before the next putNextEntry starts another.
            out.closeEntry();
        } else {
            File[] files = file.listFiles();
            // Folders recurse with the same basePath, so nested files keep their path relative to
            // that base.
            for (int i = 0; i < files.length; i++) {
                files[i].getAbsolutePath().indexOf(file.getAbsolutePath());

                zip(basePath, files[i], out);
            }
        }
    }

    /**
     * 压缩一个或多个文件<br>
     *
     * @param srcPaths ：压缩一个或者多个文件路径，每个路径最后的文件名会被保留在压缩文件内.
     *                 <br>不支持文件夹，传入文件夹会抛出异常。
     * @param zipDir   ：把文件压缩到zipDir文件夹内,这里应该写一个路径，不能直接写成一个zip文件，会报错。
     * @param fileName ：保存的压缩文件名。
     */
    public static void zip(String[] srcPaths, String zipDir, String fileName)
            throws Exception {
        // 文件输出流
        ZipOutputStream out = null;
        try {
            File zipDirFile = new File(zipDir);
            // Creates the folder and any missing parents so the FileOutputStream below can open
            // the archive.
            if (!zipDirFile.exists() || !zipDirFile.isDirectory()) {
                zipDirFile.mkdirs();
            }
            String zipPath = zipDir + File.separator + fileName;
            // 创建ZIP
            File zipFile = new File(zipPath);
            // An archive with the same name is removed before a new one is written.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            out = new ZipOutputStream(new CheckedOutputStream(
                    new FileOutputStream(zipPath), new CRC32()));
            for (String srcPath : srcPaths) {
                File sourceFile = new File(srcPath);
                // A folder aborts the whole call; entries already written for earlier paths stay
                // and are closed in finally.
                if (sourceFile.isDirectory()) {// 判断是否是文件夹
                    throw new Exception(
                            "zipPath must not be the child directory of srcPath.");
                }
                if (sourceFile.isFile()) {
                    // The parent folder becomes the base, so only the file name goes in the
                    // archive: "/data/a/b.txt" gives base "/data/a" and entry "b.txt".
                    srcPath = sourceFile.getAbsolutePath();
                    int index = srcPath.lastIndexOf(File.separator);
                    if (index != -1) {
                        srcPath = srcPath.substring(0, index);
                    }
                }
                zip(srcPath, sourceFile, out);
                out.flush();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing writes the archive's central directory; a failure here is only printed, not
            // rethrown.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sample run that zips two fixed files into a folder on drive E.
     */
    public static void main(String[] args) {
        try {
            ZipUtils.zip(new String[]{"E:\\zip-test\\wall.jpg", "E:\\zip-test\\20180228_164832.data"},"E:\\tmp","11111.zip");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
