/*
 * Starts the system package installer for an APK file, choosing the URI form by SDK level. Also
 * reports whether a given Activity class is on top while the app is in the foreground, using the
 * state kept by ActivityController.
 */
package com.garvefen.hp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.garvefen.hp.controller.ActivityController;

import java.io.File;

/**
 * 应用安装相关
 */
public class AppUtils {

    /**
     * 与清单中 GenericFileProvider 的 authority 一致
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.garvefen.hp.common.GenericFileProvider";

    private AppUtils() {
    }

    /**
     * 打开系统安装界面安装 apk；Android 7.0 起通过 FileProvider 提供 content:// 地址
     */
    public static void installApp(Context context, String apkPath) {
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 应用在前台，且本应用最上层的 Activity 就是 className（完整类名）
     */
    public static boolean isForeground(Context context, String className) {
        ActivityController controller = ActivityController.getInstance();
        Activity top = controller.currentActivity();
        // top != null is tested before getClass, so an empty activity stack returns false instead
        // of throwing.
        return controller.isForeground() && top != null && top.getClass().getName().equals(className);
    }
}
