/*
 * Finds the name of the current process by matching its own pid among the running app processes.
 */
package com.dalvovo.baseutils.AndroidTools.uOther;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

/**
 * @Description: 获取进程名
 **/
public class CheckProgress {
    public static String getProgressName(Application application){
        int pid = android.os.Process.myPid();
        // Stays empty when the list is null or no entry has this pid, so callers get an empty
        // string rather than null.
        String process = "";
        ActivityManager mActivityManager = (ActivityManager) application.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager.getRunningAppProcesses() != null){
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    process = appProcess.processName;
                    break;
                }
            }
        }
        return process;
    }
}
