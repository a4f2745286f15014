package com.garvefen.hp.logger;

import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 日志空间管理：日志目录中 FileLogger 写的 log-yyyyMMdd.txt 文件总大小超过上限时，
 * 从最旧的一天开始删除，直到低于上限。当天正在写的文件不删。
 */
public class LogManager {

    /**
     * 日志文件总大小上限：100 MB
     */
    private static final long MAX_LOG_SIZE = 100L * 1024 * 1024;

    /**
     * 每写一行日志都会调用 checkLogSpace，实际检查最多每分钟一次
     */
    private static final long CHECK_INTERVAL = 60 * 1000;

    private static long sLastCheckTime;

    private LogManager() {
    }

    public static void checkLogSpace() {
        synchronized (LogManager.class) {
            long now = System.currentTimeMillis();
            if (now - sLastCheckTime < CHECK_INTERVAL) {
                return;
            }
            sLastCheckTime = now;
        }
        File[] logs = new File(FileUtils.getLogPath()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && name.startsWith("log-") && name.endsWith(".txt");
            }
        });
        if (logs == null || logs.length < 2) {
            return;
        }
        long total = 0;
        for (File log : logs) {
            total += log.length();
        }
        if (total <= MAX_LOG_SIZE) {
            return;
        }
        // 文件名含日期 yyyyMMdd，按名称排序即按日期从旧到新
        Arrays.sort(logs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (int i = 0; i < logs.length - 1 && total > MAX_LOG_SIZE; i++) {
            long length = logs[i].length();
            if (logs[i].delete()) {
                total -= length;
            }
        }
    }
}
