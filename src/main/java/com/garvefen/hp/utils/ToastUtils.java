/*
 * Shows toast messages, replacing any toast shown before with a fresh one. The public methods
 * funnel into a private show that drops null contexts and empty messages and, for an Activity,
 * moves the work onto its UI thread. When the app's notifications are turned off, showSystemToast
 * first routes Toast's static notification service through a proxy, then shows the toast. mToast
 * holds the last toast so the next call can cancel it. iNotificationManagerObj caches the real
 * service once the proxy is installed.
 */
package com.garvefen.hp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.garvefen.hp.logger.XJKLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ToastUtils {

    private static final String TAG="ToastUtils";

    private static Toast mToast;
    private static Object iNotificationManagerObj;

    private ToastUtils() {

    }

    /**
     * The plain show uses the long duration.
     */
    public static void show(final Context context, final String msg) {
        showLong(context, msg);
    }

    public static void showShort(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        // Other contexts run on the calling thread, which Toast requires to have a Looper.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(context, msg, duration, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            });
        } else {
            show(context, msg, duration, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    private static void show(final Context context, final String msg, final int duration, final int gravity) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        nonreusableToast(context, msg, duration);
    }

    @Deprecated
    private static void reusableToast(final Context context, final String msg, final int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(context, null, duration);
        }
        mToast.setDuration(duration);
        mToast.setText(msg);
        //如果当前应用被系统禁止toast则用代理的
        if(isNotificationEnabled(context)){
            mToast.show();
        }else{
            showSystemToast(mToast);
        }
    }

    private static void nonreusableToast(final Context context, final String msg, final int duration) {
        // Cancelling the previous toast first makes a new message replace the old one at once
        // instead of queueing behind it.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(context, msg, duration);
        //如果当前应用被系统禁止toast则用代理的
        if(isNotificationEnabled(context)){
            mToast.show();
        }else{
            showSystemToast(mToast);
        }
    }

    /**
     * 判断是否禁用通知权限
     */
    private static boolean isNotificationEnabled(Context context){
        // Uses the app-wide notification switch reported by NotificationManagerCompat to pick the
        // display path.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 反射代理toast，最后加了个show
     */
    private static void showSystemToast(Toast toast) {
        try {
            // getService and sService are hidden members of Toast, reached by reflection. Any
            // failure here is logged, and the toast is still shown by the second try block.
            Method getServiceMethod = Toast.class.getDeclaredMethod("getService");
            getServiceMethod.setAccessible(true);
            // The proxy is set up once per process. Because sService is static, every later toast
            // goes through it, whether or not notifications are enabled.
            if(iNotificationManagerObj == null){
                iNotificationManagerObj = getServiceMethod.invoke(null);
                Class iNotificationManagerCls = Class.forName("android.app.INotificationManager");
                Object iNotificationManagerProxy = Proxy.newProxyInstance(toast.getClass().getClassLoader(), new Class[]{iNotificationManagerCls}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // For the two enqueue calls, the first argument, the package name passed
                        // to the service, is replaced with "android". All calls, changed or not,
                        // are then forwarded to the real service.
                        if("enqueueToast".equals(method.getName()) || "enqueueToastEx".equals(method.getName())){
                            args[0] = "android";
                        }
                        return method.invoke(iNotificationManagerObj, args);
                    }
                });
                Field sServiceField = Toast.class.getDeclaredField("sService");
                sServiceField.setAccessible(true);
                sServiceField.set(null, iNotificationManagerProxy);
            }
        } catch (Exception e) {
            XJKLog.i(TAG,"显示系统toast出错:"+e.toString());
        }
        try{
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据手机品牌判断是否需要复用Toast
     */
    private static boolean reuse(){
        boolean reuse = true;
        String model = Build.BRAND.toLowerCase();
        switch (model){
            case "huawei":
            case "honor":
            case "xiaomi":
                reuse = false;
                break;
            case "samsung":
            case "vivo":
            case "oppo":
            case "360":
            case "meizu":
            case "oneplus":
            case "nokia":
            default:
                reuse = true;
                break;
        }

        return reuse;
    }
}
