/*
 * Wraps Android runtime permission requests behind a callback that reports either success or one
 * of four refusal codes. Every requestPermission overload funnels into the array form. That form
 * refuses an empty list, reports success at once when all permissions are held, and otherwise may
 * show a message dialog before doRequestPermission asks the system through RxPermissions. The last
 * request time of each permission is kept in SharedPreferences opened by init, and a permission
 * asked for again within two days is refused without a prompt.
 */
package com.garvefen.hp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.garvefen.hp.logger.XJKLog;

/**
 * 权限处理工具 ，仅用于处理动态权限申请
 * 暂不需要申请权限的请在 {@link #requestPermission(FragmentActivity, String, CharSequence, boolean, CallBack)}
 * 中直接执行回调， 注意不要与本类的回调{@link CallBack#refuse(int)}冲突
 * 例如蓝牙权限
 */

public final class PermissionUtil {

    private static final String TAG = "PermissionUtil";
    private static final String SP_NAME = "sp_permission_util";
    /**
     * Null until init runs; while it is null, doRequestPermission neither checks nor records
     * request times, so no two-day limit applies.
     */
    private static SharedPreferences sp;
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which is two days; the product fits in an int
     * before it is widened to long.
     */
    private static final long PERMISSION_REQUEST_MIN_GAP = 2 * 24 * 60 * 60 * 1000;
    private PermissionUtil() {
        throw new RuntimeException("no, you cant new this!");
    }

    public static void init(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public interface CallBack {
        /**
         * 授权成功
         */
        void granted();

        /**
         * 失败的情况可能有：
         * - 用户拒绝
         * - 用户点击取消
         * - 申请参数非法
         * - 两次申请间隔过短
         */
        default void refuse(int code) {
            XJKLog.e(TAG, "权限申请被拒 code = " + code);
        }
    }

    /**
     * 用户拒绝了权限申请
     */
    public static final int REFUSE_CODE_USER = 2;
    /**
     * 用户点击了暂不使用
     */
    public static final int REFUSE_CODE_CANCEL = 1;
    /**
     * 申请的权限为空
     */
    public static final int REFUSE_CODE_EMPTY = 8;

    /**
     * 两次请求时间间隔小于{@link #PERMISSION_REQUEST_MIN_GAP}
     */
    public static final int REFUSE_CODE_TIME = 4;


    /**
     * 申请单个权限
     */
    public static void requestPermission(FragmentActivity activity, String permission, CallBack callBack) {
        requestPermission(activity, permission, null, false, callBack);
    }

    /**
     * 申请单个权限
     */
    public static void requestPermission(FragmentActivity activity, String permission, CharSequence message, boolean needCancelButton, CallBack callBack) {
        requestPermission(activity, new String[]{permission}, message, needCancelButton, callBack);
    }

    /**
     * 申请一组权限
     */
    public static void requestPermission(FragmentActivity activity, String[] permissions, CallBack callBack) {
        requestPermission(activity, permissions, null, false, callBack);
    }

    /**
     * 申请一组权限，需要全部同意才算授权成功，任意权限被拒都算失败
     *
     * @param activity         上下文
     * @param permissions      要申请的权限
     * @param message          提示的信息，为空时不提示
     * @param needCancelButton 是否需要取消按钮
     * @param callBack         回调
     */
    public static void requestPermission(FragmentActivity activity, String[] permissions, CharSequence message, boolean needCancelButton, CallBack callBack) {
        // callBack is used without a null check on this path and on the already-granted path, so
        // it must be non-null for those cases.
        if (permissions == null || permissions.length == 0) {
            callBack.refuse(REFUSE_CODE_EMPTY);
            return;
        }
        // When everything is already granted, no dialog appears and no request time is stored.
        if (checkAllPermissions(activity, permissions)) {
            callBack.granted();
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            // The dialog cannot be closed by back or outside taps, so with needCancelButton false
            // the only way out is the positive button, which always goes on to the request.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("确定", (dialog, which) -> doRequestPermission(activity, permissions, callBack));
            if (needCancelButton) {
                builder.setNegativeButton("暂不使用", (dialog, which) -> {
                    if (callBack != null) {
                        callBack.refuse(REFUSE_CODE_CANCEL);
                    }
                    dialog.dismiss();
                });
            }
            builder.show();
        } else {
            doRequestPermission(activity, permissions, callBack);
        }
    }

    /**
     * 检测多个权限是否都已授权
     */
    public static boolean checkAllPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array yields true.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测是否已授权
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openBluetooth() {

    }

    public static void showSysPermissionSetting(Context context) {
        Intent intent;
        // Tries the launch intents of the two listed packages in order and opens the first one
        // that resolves; only when neither does is this app's system details screen opened, with
        // NEW_TASK so a non-Activity context works.
        intent = context.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
        if (intent != null) {
            context.startActivity(intent);
            return;
        }
        intent = context.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
        if (intent != null) {
            context.startActivity(intent);
            return;
        }
        intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    private static void doRequestPermission(FragmentActivity activity, String[] permissions, CallBack callBack) {
        long curTime = System.currentTimeMillis();
        if (sp != null) {
            // 同时有多个权限申请时，应该给错误信息
            for (String p : permissions) {
                // A permission never requested reads 0, so the gap equals the current epoch time
                // and passes. A permission asked for again one day later gives 86,400,000 <
                // 172,800,000, which refuses the whole group with REFUSE_CODE_TIME, even if only
                // one member is recent.
                if (curTime - sp.getLong(p, 0) < PERMISSION_REQUEST_MIN_GAP) {
                    if (callBack != null) {
                        callBack.refuse(REFUSE_CODE_TIME);
                    }
                    return;
                }
            }
            // Times are saved for every permission in the group before the system prompt and
            // whatever its outcome, so a denial also starts the two-day wait.
            SharedPreferences.Editor editor = sp.edit();
            for (String p : permissions) {
                editor.putLong(p, curTime);
            }
            editor.apply();
        }
        new RxPermissions(activity)
                .request(permissions)
                .subscribe(granted -> {
                    if (callBack != null) {
                        if (granted) {
                            callBack.granted();
                        } else {
                            callBack.refuse(REFUSE_CODE_USER);
                        }
                    }
                });
    }
}
