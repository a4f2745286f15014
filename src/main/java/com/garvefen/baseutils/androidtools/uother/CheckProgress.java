/*
 * Finds the name of the current process by matching this process's pid against the running app
 * processes that the ActivityManager reports.
 */
package com.garvefen.baseutils.androidtools.uother;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * @Description 检查进程的工具类
 */

public class CheckProgress {


    /**
     * 获取进程名字。
     */
    public static String getProgressName(Application application) {
        // Stays empty when the system returns no process list or no entry carries this pid, so
        // callers get an empty string rather than null.
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        return processName;
    }
}
