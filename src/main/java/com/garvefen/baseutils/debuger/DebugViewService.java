/*
 * Holds the App's settings for the debug overlay in static fields, which DebugDialog reads through
 * the package-private getters. While the service runs, it shows a DebugView in a system overlay
 * window. onCreate adds the view only when drawing over other apps is allowed, and onDestroy
 * removes it only if it was added. The service cannot be bound, so onBind returns null.
 */
package com.garvefen.baseutils.debuger;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 调试悬浮窗服务：运行时在屏幕上放一个可拖动的 DebugView，点一下打开 DebugDialog。
 * The App configures it once through the static setters before the service starts.
 */
public class DebugViewService extends Service {

    private static int sIcon;
    /**
     * The field starts as an empty array and setSelects replaces null with one, so readers never
     * get null.
     */
    private static String[] sSelects = new String[0];
    private static DebugUtils.CrashFileController sCrashFileController;

    private WindowManager mWindowManager;
    private DebugView mDebugView;

    /**
     * 悬浮窗的图标
     */
    public static void setIcon(int icon) {
        sIcon = icon;
    }

    /**
     * 调试对话框列出的可选类型
     */
    public static void setSelects(String[] selects) {
        sSelects = selects == null ? new String[0] : selects;
    }

    public static void setCrashFileController(DebugUtils.CrashFileController crashFileController) {
        sCrashFileController = crashFileController;
    }

    static String[] getSelects() {
        return sSelects;
    }

    static DebugUtils.CrashFileController getCrashFileController() {
        return sCrashFileController;
    }

    /**
     * Without the permission to draw over other apps nothing is shown and the service stops.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mDebugView = new DebugView(this);
        // The value 0 means setIcon was never given an icon, so no image is set here.
        if (sIcon != 0) {
            mDebugView.setImageResource(sIcon);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps,
        // and earlier versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE sends key input to the window underneath while the overlay still
        // receives its own touches.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager.addView(mDebugView, params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The view is null when onCreate stopped early for lack of permission, and in that case
        // there is nothing to remove.
        if (mDebugView != null) {
            mWindowManager.removeView(mDebugView);
            mDebugView = null;
        }
        super.onDestroy();
    }
}
