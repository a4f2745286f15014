/*
 * Defines integer codes for pairing, connection, authentication and sync states, and maps most of
 * them to localized text for display. Positive codes mark progress and negative ones failures or
 * interruptions. The texts are read from the application's resources once, when the class is first
 * loaded.
 */
package com.garvefen.hp.bt;

import android.support.v4.util.SparseArrayCompat;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

/**
 * 链接状态
 */
public class BTStatus {

    /**
     * 取消配对
     */
    public static final int IDLE = 0;

    /**
     * 配对中
     */
    public static final int BONDING = 1;

    /**
     * 已配对
     */
    public static final int BONDED = 2;

    /**
     * 配对失败
     */
    public static final int BOND_FAILED = -1;

    /**
     * 连接中
     */
    public static final int CONNECTING = 104;

    /**
     * 连接已建立
     */
    public static final int CONNECTED = 105;

    /**
     * 蓝牙socket已开启
     */
    public static final int SOCKET_OPENED = 106;

    /**
     * 等待对方同意保持连接
     */
    public static final int HOLDAGREE = 107;

    /**
     * 等待手环的请求
     */
    public static final int AUTH_WAIT = 201;

    /**
     * 验证成功，可以开始同步
     */
    public static final int AUTH_SUCCESS = 205;

    /**
     * 同步成功
     */
    public static final int SYNC_SUCCESS = 301;

    /**
     * 同步失败
     */
    public static final int SYNC_FAILED = -6;

    /**
     * socket已关闭
     */
    public static final int SOCKET_CLOSED = -2;

    /**
     * 连接失败
     */
    public static final int CONNECT_FAILED = -3;

    /**
     * 手环拒绝连接
     */
    public static final int AUTH_REFUSE = -4;

    /**
     * 认证失败
     */
    public static final int AUTH_FAILED = -5;

    /**
     * 用户解除绑定
     */
    public static final int WATCH_UNBIND = -7;

    /**
     * 手环端回复超时
     */
    public static final int WATCH_MSG_BACK_TIMESOUT = -101;

    /**
     * 网络错误
     */
    public static final int INTERNET_ERROR = -102;

    /**
     * Sparse int-keyed map from status code to display text, filled by the static block.
     */
    private static SparseArrayCompat<String> map = new SparseArrayCompat<>();

    static {
        // Runs during class initialization, so XJKApplication.getInstance() must already return
        // the application when BTStatus is first touched, and the texts stay in the locale active
        // then. Keys are appended out of ascending order, which SparseArrayCompat handles by
        // falling back to an ordered insert.
        map.append(BONDING, XJKApplication.getInstance().getString(R.string.pairing));
        map.append(BONDED, XJKApplication.getInstance().getString(R.string.pairing_success));
        map.append(BOND_FAILED, XJKApplication.getInstance().getString(R.string.pairing_failed));
        map.append(CONNECTING, XJKApplication.getInstance().getString(R.string.connectioning));
        // CONNECTED reuses the connecting text, so the two cannot be told apart by text alone.
        map.append(CONNECTED, XJKApplication.getInstance().getString(R.string.connectioning));
        map.append(SOCKET_OPENED, XJKApplication.getInstance().getString(R.string.communicate_with_watch));
        // SOCKET_CLOSED, CONNECT_FAILED and AUTH_FAILED all map to the same failure text.
        map.append(SOCKET_CLOSED, XJKApplication.getInstance().getString(R.string.connectioned_failed));
        map.append(CONNECT_FAILED, XJKApplication.getInstance().getString(R.string.connectioned_failed));
        map.append(AUTH_WAIT, XJKApplication.getInstance().getString(R.string.wait_for_watch_agree));
        map.append(AUTH_REFUSE, XJKApplication.getInstance().getString(R.string.watch_refuse_connection));
        map.append(AUTH_FAILED, XJKApplication.getInstance().getString(R.string.connectioned_failed));
        map.append(AUTH_SUCCESS, XJKApplication.getInstance().getString(R.string.syncing));
        map.append(SYNC_SUCCESS, XJKApplication.getInstance().getString(R.string.sync_success));
        map.append(SYNC_FAILED, XJKApplication.getInstance().getString(R.string.sync_failed));
        map.append(WATCH_UNBIND, XJKApplication.getInstance().getString(R.string.watch_unbind));
        map.append(WATCH_MSG_BACK_TIMESOUT, XJKApplication.getInstance().getString(R.string.watch_reply_timeout));
        map.append(INTERNET_ERROR, XJKApplication.getInstance().getString(R.string.wlan_error));
    }

    /**
     * Returns null for codes without an entry, such as IDLE and HOLDAGREE. Codes sharing a value
     * share one text.
     */
    public static String getDesc(int type) {
        // For example, getDesc(-3) and getDesc(-5) both return the connectioned_failed text.
        return map.get(type);
    }
}
