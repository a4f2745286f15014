package com.garvefen.hp;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the crash-report service under the host: its SDK would report to its own servers, which no test may
 * reach, so starting it does nothing here. The app's own crash handling (CrashHandler) still runs.
 */
@Implements(CrashReport.class)
public class ShadowCrashReport {

    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean debug,
                                          CrashReport.UserStrategy strategy) {
    }
}
