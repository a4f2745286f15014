/*
 * Catches exceptions that no thread handled: it prints and logs the exception, writes its stack
 * trace to a timestamped .elog file, asks ActivityController to clear all, relaunches MainActivity
 * and kills the process. init installs one instance as the process-wide default handler and keeps
 * the handler it replaced. uncaughtException does the recovery on a new thread while the crashing
 * thread waits 1.5 seconds, then hands the same exception to that earlier handler.
 */
package com.garvefen.hp;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * error log sourcer
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final String TAG = "CrashHandler";


    // CrashHandler instance
    private static CrashHandler mCrashHandler;
    //context
    private Context mContext;

    //default system error handle
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    /**
     * make sure only has one CrashHandler in Application
     */
    private CrashHandler(Context context) {
        // The replaced default handler is read before this one is installed; swapping these two
        // lines would store this instance instead and make the later delegation call itself.
        mContext = context;
        //obtain default system error handler
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // set crash handler as the default handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * install CrashHandler as the default uncaught exception handler
     *
     * @param context
     */
    public static void init(Context context) {
        // Only the first call builds the handler and keeps its context; later calls are ignored,
        // so the handler is never installed twice or chained to itself.
        if (mCrashHandler == null) {
            mCrashHandler = new CrashHandler(context);
        }
    }

    @Override
    public void uncaughtException(Thread t, final Throwable ex) {
        ex.printStackTrace();
        XJKLog.e(TAG,ex.toString());
        if (t != null) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    showDialog();
                    saveFile(ex);
                    ActivityController.getInstance().clearAll();
                    Intent intent=new Intent (mContext,  MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());

                    Looper.loop();
                }
            }.start();
            try {
                // Gives the recovery thread up to 1.5 seconds before the earlier handler runs; if
                // that thread kills the process sooner, the delegation below never happens.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                XJKLog.e(TAG,e.toString());
            }
            //after the file is saved, execute system error handler
            mUncaughtExceptionHandler.uncaughtException(t, ex);
        } else {
            // A null thread skips recovery and goes straight to the saved handler.
            mUncaughtExceptionHandler.uncaughtException(t, ex);
        }
    }

    /**
     * currently shows nothing
     */
    private void showDialog() {
    }

    /**
     * save the stack trace of the error to a file
     *
     * @param throwable
     */
    protected void saveFile(Throwable throwable) {
        File file;
        PrintWriter printWriter = null;
        try {
            file=createELogFile(System.currentTimeMillis());
            Log.i(TAG, "exception file:" + file.getAbsolutePath());
            file.createNewFile();
            // FileWriter opens without append, so a second crash within the same second replaces
            // the earlier trace in the same file.
            printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            throwable.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException e) {
            // A failed write is only printed, so recovery still goes on to clear activities,
            // relaunch and kill the process.
            e.printStackTrace();
        }

    }


    /**
     * 创建ELog文件
     *
     * @param time
     * @return
     * @throws IOException
     */
    public static File createELogFile(long time) throws IOException {
        Date date = new Date(time);
        // The pattern yields eight date digits, an underscore and six time digits, read in the
        // device's default time zone; ".elog" is added below.
        String dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(date);

        File dir = new File(FileUtils.getLogPath());
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException();
            }
        }
        File file = new File(dir, File.separator + dateFormat + ".elog");
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
