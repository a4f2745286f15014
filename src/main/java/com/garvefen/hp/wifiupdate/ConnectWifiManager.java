/*
 * Drives the phone's Wi‑Fi to join one chosen access point and later undoes that. A singleton
 * keeps the shared state: connection state, target SSID, flags read by background threads, a
 * snapshot of the earlier connection and one listener. The usual order is getResConInfo to save
 * the current Wi‑Fi, registerWifiEnableListener, wifiEnable to register the receiver and switch
 * the radio on, then connectWifi. WifiStateBroadcast reacts to connectivity broadcasts by
 * reporting the connected IP, retrying the target SSID or reporting a change. wifiRestore or
 * wifiNotRestore ends the session by unregistering the receiver and removing saved networks whose
 * SSID starts with "JK".
 */
package com.garvefen.hp.wifiupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.List;

public class ConnectWifiManager {

    public static final String TAG = ConnectWifiManager.class.getName();

    private static ConnectWifiManager manager;


    private ConnectWifiManager() {
        // The two raw action strings are the ones onReceive tests; the filter is built once and
        // reused on every registration in wifiEnable.
        intentFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; field initialisers
     * read XJKApplication, so the application must exist before the first call.
     */
    public static synchronized ConnectWifiManager getInstance() {
        if (manager == null) {
            manager = new ConnectWifiManager();
        }
        return manager;
    }


    /**
     * STATE_CON is set only by the receiver after it matches the IP; the restore methods and the
     * wifiChanged path set STATE_DIS_CON again.
     */
    public static final int STATE_CON = 1;
    public static final int STATE_DIS_CON = 2;

    //当前连接状态
    private int state = STATE_DIS_CON;


    /**
     * Target SSID: connectWifi stores it as passed, and while it is non-empty and not connected
     * the receiver keeps retrying it.
     */
    private String connectedWifiSsid = "";
    /**
     * True when this class asked for Wi‑Fi to be switched on; the connect thread then waits 5 s so
     * the radio can settle first.
     */
    private boolean isNowOpenWifi = false;
    /**
     * Set from outside through setSystemIsRequestPermission; the polling thread in wifiEnable
     * waits while it is true.
     */
    private boolean sysIsReqPermission = false;
    /**
     * True from wifiEnable or connectWifi until a restore call; clearing it ends the polling loop.
     */
    private boolean isConnectiong = false;
    /**
     * resEnable and resWifiInfo hold the snapshot from getResConInfo that wifiRestore returns to.
     */
    private boolean resEnable = false;
    private WifiInfo resWifiInfo = null;

    private WifiStateListener wifiStateListener;
    private Context context = XJKApplication.getInstance().getApplicationContext();
    private WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    /**
     * A single receiver instance, so unregisterReceiver gets the same object that registerReceiver
     * was given.
     */
    private WifiStateBroadcast broadcast = new WifiStateBroadcast();
    private IntentFilter intentFilter;

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void registerWifiEnableListener(WifiStateListener wifiStateListener) {
        this.wifiStateListener = wifiStateListener;
    }

    public boolean checkWifiIsEnable() {
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (wifiEnabled) {
            XJKLog.i("wifi info", "wifi已开启");
        } else {
            XJKLog.i("wifi info", "wifi未开启");
        }
        return wifiEnabled;
    }

    /**
     * Returns true when Wi‑Fi is already on (the listener gets enable(true) at once) or when the
     * enable request is accepted (enable(true) then comes from the WIFI_STATE_ENABLED broadcast).
     * When the request is refused it returns false and starts a poller that reports the outcome
     * later.
     */
    public boolean wifiEnable() {
        isConnectiong = true;
        try {
            // Exceptions are swallowed so that a failed registration does not stop Wi‑Fi from
            // being enabled.
            context.registerReceiver(broadcast, intentFilter);
        } catch (Exception e) {
        }
        if (checkWifiIsEnable()) {
            isNowOpenWifi = false;
            if (wifiStateListener != null) {
                wifiStateListener.enable(true);
            }
            XJKLog.i("wifi info", "wifi早已打开");
            return true;
        }
        boolean b = wifiManager.setWifiEnabled(true);
        if (b) {
            XJKLog.i("wifi info", "请求打开wifi成功");
            isNowOpenWifi = true;
        } else {
            XJKLog.i("wifi info", "请求打开wifi失败");

            // 等待系统权限请求框消失后再检查wifi是否已打开
            ThreadPoolUtils.execute(() -> {
                try {
                    // Polls every 1 s, or every 1.5 s while the permission flag is set, until
                    // isConnectiong is cleared. On the first pass with the flag clear it reports
                    // enable(false) only if Wi‑Fi is neither enabled nor enabling, then ends.
                    // Example: the dialog is dismissed after 3 s, so the check runs on about the
                    // fourth pass.
                    while (isConnectiong) {
                        Thread.sleep(1000);

                        if (sysIsReqPermission) {
                            XJKLog.i("wifi info", "用户还没有点击确定或者取消");
                            Thread.sleep(500);
                        } else {
                            XJKLog.i("wifi info", "权限请求框消失，验证wifi");
                            // WIFI_STATE_ENABLING counts as success, so a radio that is still
                            // starting up is not reported as refused.
                            if (!checkWifiIsEnable() && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                                XJKLog.i("wifi info", "wifi未打开（用户没给权限）");
                                if (wifiStateListener != null) {
                                    wifiStateListener.enable(false);
                                }
                            } else {
                                XJKLog.i("wifi info", "wifi打开成功");
                            }
                            return;
                        }
                    }
                } catch (Exception e) {

                }
            });
            // Set even though the request returned false, so a following connectWifi still waits 5
            // s for the radio.
            isNowOpenWifi = true;
        }
        return b;
    }


    /**
     * Ends the session without bringing back the earlier network: it stops the poller, unregisters
     * the receiver, resets state and removes the "JK" networks.
     */
    public void wifiNotRestore() {
        isConnectiong = false;
        try {
            context.unregisterReceiver(broadcast);
        } catch (Exception e) {
        }
        state = STATE_DIS_CON;
        removeWifi();
    }

    public void setSystemIsRequestPermission(boolean b) {
        this.sysIsReqPermission = b;
        XJKLog.i("wifi info", "设置正在权限请求状态：" + this.sysIsReqPermission);
    }

    /**
     * Disables the current network if its unquoted SSID starts with "JK", then removes every saved
     * configuration with that prefix and logs each removeNetwork result; getConfiguredNetworks can
     * return null, hence the check.
     */
    private void removeWifi() {
        if (wifiManager.getConnectionInfo().getSSID() != null) {
            String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
            if (ssid.startsWith("JK")) {
                wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
            }
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                String ssid = config.SSID.replaceAll("\"", "");
                if (ssid.startsWith("JK")) {
                    XJKLog.i("wifi info", "移除wifi：" + wifiManager.removeNetwork(config.networkId));
                }
            }
        }
    }

    public boolean setWifiEnable(boolean enable) {
        return wifiManager.setWifiEnabled(enable);
    }


    /**
     * When Wi‑Fi was on and a connection was saved, it re-enables that network id and then removes
     * the "JK" networks. Otherwise it removes them and switches Wi‑Fi on. The snapshot is cleared
     * in both branches, so a second call takes the else branch.
     */
    public void wifiRestore() {
        isConnectiong = false;
        try {
            context.unregisterReceiver(broadcast);
        } catch (Exception e) {
        }
        state = STATE_DIS_CON;
        if (resEnable && resWifiInfo != null) {
            wifiManager.getConnectionInfo();
            XJKLog.i("wifi info", "要恢复到的wifi：" + resWifiInfo.getSSID());
            wifiManager.enableNetwork(resWifiInfo.getNetworkId(), true);
            removeWifi();
            resWifiInfo = null;
        } else {
            removeWifi();
            wifiManager.setWifiEnabled(true);
            resWifiInfo = null;
            XJKLog.i("wifi_info", "wifiRestore 无法恢复到之前的wifi。res_enable：" + resEnable + " res_wifiInfo " + resWifiInfo);
        }
    }

    /**
     * A network id of -1 means WifiInfo has no current network.
     */
    public boolean isConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1;
    }

    public WifiInfo getConnectedWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Must run before connecting, because wifiRestore only uses what this call saved.
     */
    public void getResConInfo() {
        resEnable = wifiManager.isWifiEnabled();
        resWifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * 连接到指定wifi
     */
    public Thread conWifiThread;

    /**
     * Returns false only when Wi‑Fi is off; otherwise it returns true at once and the join happens
     * on a background thread, with the result arriving through the receiver. While a thread is
     * running, later calls only update connectedWifiSsid, because that thread uses the ssid and
     * pwd of the call that started it.
     */
    public boolean connectWifi(String ssid, String pwd) {
        isConnectiong = true;
        this.connectedWifiSsid = ssid;
        if (!checkWifiIsEnable()) {
            return false;
        }
        if (conWifiThread == null) {
            conWifiThread = ThreadPoolUtils.getThread(() -> {
                if (isNowOpenWifi) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }

                // Drops any current link first, so enableNetwork starts from a disconnected radio.
                boolean b = wifiManager.disconnect();
                XJKLog.i("wifi\u00a0info", "不管三七二十一先取消wifi连接：" + b);

                int netId;
                // Saved configurations store the SSID in quotes, so the name is wrapped before the
                // lookup.
                WifiConfiguration wifiConfig = isExist("\"" + ssid + "\"");
                if (wifiConfig == null) {
                    XJKLog.i("wifi\u00a0info", "不存在此wifi，创建");
                    wifiConfig = create(ssid, pwd);
                    netId = wifiManager.addNetwork(wifiConfig);
                } else {
                    netId = wifiConfig.networkId;
                    XJKLog.i("wifi\u00a0info", "存在此wifi，直接连接");
                }

                boolean enabled = wifiManager.enableNetwork(netId, true);
                XJKLog.i("wifi\u00a0info", "wifi:" + wifiConfig.SSID + "    netId:" + netId + "   连接:" + enabled);
                if (!enabled) {
                    // When enabling fails, reconnect lets the system fall back to one of its saved
                    // networks.
                    wifiManager.reconnect();
                    XJKLog.i("wifi\u00a0info", "连接到指定wifi失败");
                } else {
                    XJKLog.i("wifi\u00a0info", "连接到指定wifi成功");
                }
                // Clearing the field lets the next connectWifi start a new thread.
                conWifiThread = null;
            });
            conWifiThread.start();
        }
        return true;
    }

    //创建WIFI配置
    private WifiConfiguration create(String ssid, String password) {
        // Returns a saved configuration when one exists. Otherwise it builds an open network when
        // the password is empty, or WPA‑PSK with a quoted passphrase. Example: ssid "abc",
        // password "" gives SSID "\"abc\"" with KeyMgmt.NONE.
        WifiConfiguration cachedConfig = isExist("\"" + ssid + "\"");
        if (cachedConfig != null) {
            XJKLog.i("wifi\u00a0info", "使用旧WIFI数据");
            return cachedConfig;
        }

        WifiConfiguration config = new WifiConfiguration();
        // The bit sets are cleared so that only the key-management bit set below is active.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";

        if (StringUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        return config;
    }


    //判断指定WIFI是否已经配置好,依据WIFI的SSID,返回其配置
    private WifiConfiguration isExist(String SSID) {
        // Exact string comparison, so the caller must supply the quotes; the first match is
        // returned, and a null list gives null.
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals(SSID)) {
                    return existingConfig;
                }
            }
        }
        return null;
    }


    /**
     * enable reports the radio state, isMyAp decides whether an SSID is the target, connected
     * passes the phone's IP once joined, and wifiChanged reports loss of the target link.
     */
    public interface WifiStateListener {
        void enable(boolean enabled);

        boolean isMyAp(String ssid);

        void connected(String ip);

        void wifiChanged();
    }

    public class WifiStateBroadcast extends BroadcastReceiver {

        /**
         * Acts only when the active network is a connected Wi‑Fi network. On the target AP it
         * marks the link connected once the IP check matches; on another network it retries the
         * target; after a connection it reports the change. Wi‑Fi state broadcasts are handled
         * separately below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String aciton = intent.getAction();
            XJKLog.i("wifi_info", "================>>>>   " + aciton);

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(aciton)) {
                boolean constate = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                XJKLog.i("wifi_info", "EXTRA_NO_CONNECTIVITY:" + constate);
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager.getActiveNetworkInfo() != null) {
                    if (connectivityManager.getActiveNetworkInfo().isConnected()) {
                        if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String ip = HttpServiceManager.intToIpAddr(wifiInfo.getIpAddress());
                            // isMyAp gets the SSID still in quotes as WifiInfo returns it, and
                            // state must not already be STATE_CON, so connected is reported once
                            // per link.
                            if (state != STATE_CON && wifiStateListener.isMyAp(wifiManager.getConnectionInfo().getSSID())) {
                                String myip = HttpServiceManager.intToIpAddr(wifiInfo.getIpAddress());
                                String selfIp = HttpServiceManager.getLocalIpStr(context);
                                if (myip.equals(selfIp)) {
                                    //连接成功
                                    if (wifiStateListener != null) {
                                        XJKLog.i("wifi_info", "成功连接到手表热点");
                                        // From here connectedWifiSsid holds the SSID taken from
                                        // WifiInfo, without its quotes.
                                        connectedWifiSsid = wifiInfo.getSSID().replaceAll("\"", "");
                                        wifiStateListener.connected(HttpServiceManager.intToIpAddr(wifiInfo.getIpAddress()));
                                        state = STATE_CON;
                                    }
                                }
                            } else if (state != STATE_CON && !StringUtils.isEmpty(connectedWifiSsid)) {
                                // The retry passes an empty password, so it works through the
                                // saved configuration or as an open network.
                                XJKLog.i("wifi_info", "连接到的不是我要连接的热点，再次切换");
                                connectWifi(connectedWifiSsid, "");
                            } else if (state == STATE_CON) {
                                // Going back to STATE_DIS_CON lets a later broadcast on the target
                                // AP report connected again.
                                wifiStateListener.wifiChanged();
                                state = STATE_DIS_CON;
                            }
                            XJKLog.i("wifi_info", "wifiInfo:" + (wifiInfo == null ? "null" : wifiInfo.getSSID()) + "   state:" + (state == STATE_CON ? "STATE_CON" : "STATE_DIS_CON") + "   ip:" + ip);
                        }
                    }
                }

            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(aciton)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                // Fires on each ENABLED broadcast, so the listener can receive enable(true) more
                // than once.
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    XJKLog.i("wifi_info", "wifi 已经打开");
                    if (wifiStateListener != null) {
                        wifiStateListener.enable(true);
                    }
                }
                // A disabled radio during a connection is reported, but state stays STATE_CON
                // here.
                if (state == STATE_CON) {
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        if (wifiStateListener != null) {
                            XJKLog.i("wifi_info", "升级过程中wifi被关闭");
                            wifiStateListener.wifiChanged();
                        }
                    }
                }
            }
        }
    }
}
