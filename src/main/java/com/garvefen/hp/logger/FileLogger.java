/*
 * Writes log lines to a per-day text file through a producer/consumer pipeline. Each level method
 * calls out(), which can echo the message to logcat, formats a timestamped line and puts it on a
 * blocking queue. A lazily started background thread drains the queue into a StringBuilder and
 * calls write() once more than 1024 characters are pending. write(), flush() and the day-rollover
 * step all hold this object's monitor, which guards the builder and the lazily opened output
 * stream. flush() drains whatever is still queued and writes it at once, and out() calls it itself
 * while the app is in the background.
 */
package com.garvefen.hp.logger;

import android.util.Log;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class FileLogger implements Logger {

    /**
     * The fields are time, level, tag and message, so e("Net", "timeout") yields a line like
     * "<time>/ E/Net: timeout" ending in CRLF.
     */
    private static final String FORMAT = "%s/ %s/%s: %s\r\n";

    private final SimpleDateFormat mLoggerFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final SimpleDateFormat mFileNameFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.getDefault());

    /**
     * When true, out() also sends each message to logcat: Log.e for level E and Log.i for every
     * other level.
     */
    private final boolean mIsPrint;

    /**
     * Volatile so that the unlocked first check in getOutputStream sees a stream published under
     * the lock. Null means the next write opens the file for the current date.
     */
    private volatile FileOutputStream mOutputStream;

    /**
     * Day number counted from the epoch after an eight-hour shift; 0 means no message has been
     * logged yet.
     */
    private long currentDay;

    /**
     * out() fills this queue, and the writer thread or flush() drains it. sb holds the drained
     * text until write() emits it, and it is only touched while holding this logger's monitor.
     */
    private final LinkedBlockingQueue<String> buffer = new LinkedBlockingQueue<>();
    private StringBuilder sb = new StringBuilder();

    /**
     * Consumer loop: it blocks on the queue, appends each message under the logger lock and writes
     * once more than 1024 characters are pending, so small messages are batched. An interrupt ends
     * the loop.
     */
    private final Thread thread = ThreadPoolUtils.getThread(() -> {
        try {
            while (true) {
                String s = buffer.take();
                synchronized (FileLogger.this) {
                    if (s != null) {
                        sb.append(s);
                    } else {
                        break;
                    }
                    if (sb.length() > 1024) {
                        write();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    });

    /**
     * Emits all pending text in one write and then replaces sb, so the text is dropped when no
     * stream can be opened or the write fails. In release builds with encryption enabled, the
     * UTF-8 bytes go through DataEncrypt.encryptObject first, and a null result writes nothing.
     */
    private synchronized void write() {
        if (sb.length() == 0) {
            return;
        }
        FileOutputStream outputStream = getOutputStream();
        if (outputStream != null) {
            try {
                byte[] bytes = null;
                if (Config.isRelease() && XJKApplication.enableEncypt) {
                    byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
                    boolean debug = XJKApplication.debug;
                    bytes = DataEncrypt.encryptObject(3, b, "");
                } else {
                    bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                }
                if (bytes != null) {
                    outputStream.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sb = new StringBuilder();
    }

    /**
     * Package-private; the debug flag alone decides whether messages are echoed to logcat.
     */
    FileLogger(boolean debug) {
        mIsPrint = debug;
    }

    public FileLogger() {
        this(false);
    }

    /**
     * Lazily opens log-yyyyMMdd.txt under FileUtils.getLogPath() in append mode, named by the date
     * when it is opened. Returns null when the file neither exists nor can be created, or when
     * opening fails.
     */
    private FileOutputStream getOutputStream() {
        if (mOutputStream == null) {
            synchronized (this) {
                if (mOutputStream == null) {
                    String path = FileUtils.getLogPath();
                    File file = new File(path + File.separator + "log-" +
                            mFileNameFormat.format(System.currentTimeMillis()) + ".txt");
                    try {
                        if (file.exists() || file.createNewFile()) {
                            mOutputStream = new FileOutputStream(file, true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mOutputStream != null) {
                            try {
                                mOutputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        mOutputStream = null;
                    }
                }
            }
        }
        return mOutputStream;
    }

    /**
     * Formats one line and queues it; the file itself is only written by write().
     */
    private void out(String level, String tag, String msg) {
        if (mIsPrint) {
            if ("E".equals(level)) {
                Log.e(tag, "" + msg);
            } else {
                Log.i(tag, "" + msg);
            }
        }
        synchronized (this) {
            // The writer thread is started on first use, and the check runs under the lock so two
            // callers cannot both start it.
            if (!thread.isAlive() && !thread.isInterrupted()) {
                thread.start();
            }
        }
        LogManager.checkLogSpace();
        String time;
        // SimpleDateFormat is not thread-safe, so formatting is serialized on the formatter
        // itself.
        synchronized (mLoggerFormat) {
            time = mLoggerFormat.format(System.currentTimeMillis());
        }
        String message = String.format(Locale.getDefault(), FORMAT,
                time,
                level, tag, msg);
        try {
            // Adding eight hours before dividing by a day's milliseconds puts the rollover at
            // midnight UTC+8. For example, at 16:00 UTC the sum crosses into the next day number.
            long day = (System.currentTimeMillis() + 8 * 60 * 60 * 1000) / (24 * 60 * 60 * 1000);
            if (currentDay == 0) {
                currentDay = day;
            } else if (day != currentDay) {
                currentDay = day;
                synchronized (this) {
                    write();
                    try {
                        mOutputStream.close();
                    } catch (Exception e) {
                    }
                    mOutputStream = null;
                }
            }
            synchronized (this) {
                buffer.put(message);
            }
            // While ActivityController reports the app as in the background, each message is
            // flushed at once instead of waiting for the 1024-character batch.
            if (ActivityController.isAppToBack()) {
                flush();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void v(String tag, String msg) {
        out("V", tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        out("D", tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        out("I", tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        out("W", tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        out("E", tag, msg);
    }

    @Override
    public void flush() {
        synchronized (this) {
            String s;
            while ((s = buffer.poll()) != null) {
                sb.append(s);
            }
            write();
        }
    }
}
