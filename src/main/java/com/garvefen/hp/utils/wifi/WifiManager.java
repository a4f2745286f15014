/*
 * Connects the device to one Wi-Fi network by SSID and keeps it there, reporting integer state
 * codes to a static ConWifiStateListener on the main thread. outConnectTo stops earlier work and
 * either reports success at once or calls connectTo. connectTo branches on adapter state: it waits
 * in worker MyThreads while Wi-Fi switches, enables it when off, and when on connects and polls
 * until the target has an IP. Success starts an ErrorDetectThread that reconnects whenever the
 * device leaves the network. stop is the shared teardown for workers, timeouts and the guard
 * thread.
 */
package com.garvefen.hp.utils.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.garvefen.hp.utils.wifi.iinterface.ConWifiStateListener;

import java.util.ArrayList;
import java.util.List;

import static android.net.wifi.WifiManager.WIFI_STATE_DISABLED;
import static android.net.wifi.WifiManager.WIFI_STATE_DISABLING;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLED;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLING;
import static android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN;

/**
 * wifi管理类，连接成功后，开启保护线程（ErrorDetectThread）监测当前连接的wifi
 */
public class WifiManager {

    private static final String TAG = "MyWifiManager";
    /**
     * Single shared instance, created by the first getWifiManager call.
     */
    private static WifiManager wifiManager;
    /**
     * Negative codes report failures and positive codes report progress; all of them reach the
     * listener through postState.
     */
    public static final int STATE_E_OPEN_WIFI_ERROR = -1;
    public static final int STATE_E_CONNECT_FAILED = -2;
    public static final int STATE_E_WIFI_BE_CLOSED = -3;
    public static final int STATE_E_AP_BE_CHANGE = -4;

    /**
     * Posted when enabling Wi-Fi is refused within one second; connectTo still goes on to wait for
     * the adapter afterwards.
     */
    public static final int STATE_NO_PERMISSION_OR_3X = -5;
    public static final int STATE_WIFI_ENABLE = 10;
    public static final int STATE_WIFI_DISABLE = 11;
    public static final int STATE_CONNECT_SUCCESS = 12;

    private Context context;
    /**
     * Static, so one listener serves every caller; each setOnConWifiStateListener call replaces
     * it.
     */
    private static ConWifiStateListener conWifiStateListener;
    /**
     * Handler on the main looper that delivers states, runs delayed retries and fires the connect
     * timeout.
     */
    private Handler handler;
    /**
     * Message id of the connect timeout; removed on success and by stop.
     */
    private static final int CONNECT_FAILED_TIME_WHAT = 999;
    /**
     * Workers started by connectTo. MyThread adds itself here on construction, and stop flags and
     * clears them; both sides synchronize on the list itself.
     */
    private final List<MyThread> runingThreads = new ArrayList<>();
    /**
     * Target of the attempt in progress, null when idle; connectTo compares against it to detect a
     * switch to another SSID.
     */
    private String connectWifiSsid = null;
    /**
     * 20 000 ms after the final connectWifi call, the timeout message reports
     * STATE_E_CONNECT_FAILED and stops everything.
     */
    private int maxConTimesOut = 20 * 1000; //连接超时的最大时间
    /**
     * Guard thread for the joined network; assigned after a successful connect and cleared by
     * stop.
     */
    private ErrorDetectThread errorCheckThread;
    /**
     * The disabled-state worker adds 100 per poll and gives up once the count exceeds this, at 15
     * 100, which is the 151st poll.
     */
    private int openWifiMaxWaitTime = 15 * 1000; //开启WiFi的最大等待时间


    private WifiManager(Context context) {
        this.context = context;
        // Built on the context's main looper, so every posted state and the timeout run on the UI
        // thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CONNECT_FAILED_TIME_WHAT:
                        logi("con wifi timeout !!");
                        // Timeout reached without an IP on the target network: report failure and
                        // tear down every worker.
                        postState(STATE_E_CONNECT_FAILED);
                        stop();
                        break;
                }
            }
        };
    }

    private static final void logi(String msg) {
        if (!"release".equals("release"))
            Log.i(TAG, "" + msg);
    }

    /**
     * Lazy singleton; the context from the first call is kept, and contexts passed on later calls
     * are ignored.
     */
    public static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = new WifiManager(context);
        }
        return wifiManager;
    }


    /**
     * 连接wifi
     *
     * @param ssid
     */
    public boolean outConnectTo(final String ssid) {
        stop(); //每次连接，先结束前面所有线程
        // Shortcut only when Wi-Fi is on and the current SSID is the target. WifiInfo reports
        // SSIDs wrapped in double quotes, so target abc is compared as "abc" with the quotes.
        if (WifiFunctions.getWifiState(context) == WIFI_STATE_ENABLED) {
            WifiInfo nowConnectedWifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
            if (getWifiInfoSsid(nowConnectedWifiInfo).equals("\"" + ssid + "\"")) { //已经连接了目标wifi
                logi("con wifi is be con!");
                // Success is still delivered 500 ms later with this as the token, so a stop in
                // between removes it through removeCallbacksAndMessages(this).
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        connectWifiSsid = ssid;
                        // Reuse a running guard thread instead of starting a second one.
                        if (errorCheckThread == null) {
                            errorCheckThread = new ErrorDetectThread(ssid);//保护线程
                            errorCheckThread.start();
                        }
                        postState(STATE_CONNECT_SUCCESS);
                    }
                }, this, SystemClock.uptimeMillis() + 500);
                return true;
            }
        }

        return connectTo(ssid);
    }


    /**
     * 连接wifi
     *
     * @param ssid
     */
    private boolean connectTo(final String ssid) {

        // When the target changes mid-attempt, stop everything and retry after 500 ms on the
        // handler; stop has cleared connectWifiSsid, so the retry takes the normal path.
        if (connectWifiSsid != null && !ssid.equals(connectWifiSsid)) {
            stop();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectTo(ssid);
                }
            }, 500);
            return true;
        }

        // Recorded before the branch, so the recursive calls made by workers for the same SSID
        // pass the check above.
        connectWifiSsid = ssid;

        // Each waiting branch returns true at once; true only means an attempt was started, and
        // the outcome arrives through postState.
        switch (WifiFunctions.getWifiState(context)) {
            case WIFI_STATE_DISABLING: { //正在关闭
                // Poll every 100 ms until the adapter reports DISABLED, then re-enter connectTo,
                // which takes the DISABLED branch. There is no time limit; only stop ends the
                // wait.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        while (!stop) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            if (!stop && WifiFunctions.getWifiState(context) == WIFI_STATE_DISABLED) {
                                boolean r = connectTo(ssid);
                                logi("open wlan recursive = " + r);
                                return;
                            }
                        }
                    }
                }).start();
                return true;
            }

            case WIFI_STATE_DISABLED: {
                // enableWifi is timed: a refusal within 1000 ms is reported as
                // STATE_NO_PERMISSION_OR_3X and the wait below still runs, while a refusal after
                // more than 1000 ms fails the attempt and returns false.
                long startTime = System.currentTimeMillis();
                boolean enableWifi = WifiFunctions.enableWifi(context);
                long endTime = System.currentTimeMillis();
                // 开启wifi很快返回失败，视为没有权限
                if (!enableWifi && endTime - startTime <= 1000) {
                    postState(STATE_NO_PERMISSION_OR_3X);
                } else if (!enableWifi && endTime - startTime > 1000) {
                    postState(STATE_E_OPEN_WIFI_ERROR);
                    stop();
                    return false;
                }
                logi("open wifi = " + enableWifi);

                // Poll every 100 ms for ENABLED, then re-enter connectTo for the ENABLED branch; i
                // counts the milliseconds waited against openWifiMaxWaitTime.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (!stop) {
                            if (WifiFunctions.getWifiState(context) == WIFI_STATE_ENABLED) {
                                boolean r = connectTo(ssid);
                                logi("open wifi recursive1 = " + r);
                                return;
                            }
                            i += 100;
                            if (i > openWifiMaxWaitTime) {
                                logi("user not open wifi! timeout");
                                postState(STATE_E_OPEN_WIFI_ERROR);
                                stop();
                                return;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }).start();
                return true;
            }

            case WIFI_STATE_ENABLING: { //正在开启
                // Same wait as the DISABLING case, but for ENABLED, and likewise without a time
                // limit.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        while (!stop) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            if (!stop && WifiFunctions.getWifiState(context) == WIFI_STATE_ENABLED) {
                                boolean r = connectTo(ssid);
                                logi("open wifi recursive3 = " + r);
                                return;
                            }
                        }
                    }
                }).start();
                return true;
            }

            case WIFI_STATE_ENABLED: {
                postState(STATE_WIFI_ENABLE);
                logi("wifi is enabled ,do connection");
                //开启wifi后
                WifiConfiguration wifiCon = WifiFunctions.isExistWifiRssi(context, ssid);
                if (wifiCon == null) {
                    wifiCon = WifiFunctions.createWifi(context, ssid);
                    logi("create wifi");
                }
                logi("connect wifi id = " + wifiCon.networkId);
                boolean connectResult = WifiFunctions.connectWifi(context, wifiCon);
                logi("connectWifi:" + wifiCon.SSID + " result:" + connectResult);

                // The configuration is passed as obj[0], so the worker can replace it while its
                // network id stays invalid.
                new MyThread(new MyRunable<WifiConfiguration>(wifiCon) {
                    @Override
                    public void run() {
                        // 网络id无效时重新创建配置，最多尝试5次
                        int i = 0;
                        // networkId -1 is treated as invalid, and the configuration is recreated
                        // once a second. The counter is checked after the sleep, so the fifth
                        // failed attempt, about 5 s in, reports STATE_E_CONNECT_FAILED.
                        while (!stop && obj[0].networkId == -1) {
                            if (WifiFunctions.getWifiState(context) != WIFI_STATE_ENABLED) {
                                postState(STATE_E_WIFI_BE_CLOSED);
                                stop();
                                return;
                            }
                            obj[0] = WifiFunctions.createWifi(context, ssid);
                            logi("first connect wifi id = -1");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            if (++i == 5 && obj[0].networkId == -1) {
                                logi("create wifi error !!");
                                postState(STATE_E_CONNECT_FAILED);
                                stop();
                                return;
                            }
                        }

                        // 系统正在连接wifi时，先断开系统的连接
                        int waitCount = 5;
                        // Up to 5 one-second polls. If any network is reported, target or not, it
                        // is disconnected, the worker waits one more second and moves on; if none
                        // appears in 5 polls, it moves on as well.
                        while (!stop) {
                            if (WifiFunctions.getWifiState(context) != WIFI_STATE_ENABLED) {
                                postState(STATE_E_WIFI_BE_CLOSED);
                                stop();
                                return;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            WifiInfo nowConnectedWifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                            if (nowConnectedWifiInfo != null) {
                                if (getWifiInfoSsid(nowConnectedWifiInfo).equals("\"" + ssid + "\"")) {
                                    logi("at the time , system connecting my wifi , i need kill the task!");
                                    logi("kill system task = " + WifiFunctions.disconnection(context));
                                } else {
                                    logi("run: system connecting wifi = " + getWifiInfoSsid(WifiFunctions.getNowConnectedWifiInfo(context)));
                                    logi("kill system task = " + WifiFunctions.disconnection(context));
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            if (--waitCount == 0) {
                                logi("run: system not connecting wifi!");
                                break;
                            }
                        }

                        // Skip the final connect if stop ran during the waits above.
                        if (stop) return;
                        boolean reconnectResult = WifiFunctions.connectWifi(context, obj[0]);
                        // The timeout is armed only now, so the 20 s cover the final connect and
                        // the polling, not the setup before it.
                        Message message = handler.obtainMessage(CONNECT_FAILED_TIME_WHAT);
                        handler.sendMessageDelayed(message, maxConTimesOut);
                        logi("connect wifi state = " + reconnectResult);

                        // Counts polls that found a different network with a real name.
                        int otherWifiCount = 0;
                        while (!stop) {
                            if (WifiFunctions.getWifiState(context) != WIFI_STATE_ENABLED) {
                                postState(STATE_E_WIFI_BE_CLOSED);
                                stop();
                                return;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            WifiInfo nowConnectedWifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                            if (nowConnectedWifiInfo != null) {
                                String cty = getConnectivityName();
                                // Accept a match on either WifiInfo's SSID or the active network's
                                // extra info, both compared in quoted form.
                                if (getWifiInfoSsid(nowConnectedWifiInfo).equals("\"" + ssid + "\"")
                                        || (cty != null && cty.equals("\"" + ssid + "\""))) {
                                    // An IP of 0 means no address yet; polling continues until one
                                    // is assigned or the timeout fires.
                                    if (nowConnectedWifiInfo.getIpAddress() != 0) {
                                        handler.removeMessages(CONNECT_FAILED_TIME_WHAT);
                                        logi("connected " + getWifiInfoSsid(nowConnectedWifiInfo) + " success !  ip: = " + nowConnectedWifiInfo.getIpAddress());
                                        postState(STATE_CONNECT_SUCCESS);
                                        // Connected with an address: cancel the timeout, report
                                        // success and start the guard thread for this SSID.
                                        errorCheckThread = new ErrorDetectThread(ssid);//保护线程
                                        errorCheckThread.start();
                                        return;
                                    }
                                    logi("is connected , but ip is 0 , wait ...");
                                    continue;
                                }
                                // Placeholder names are not counted as another network. On a real
                                // other network, connectWifi is called again and the worker waits
                                // 1 s; the seventh such sighting, with the count already at 6,
                                // fails the attempt.
                                if (!"<unknown ssid>".equals(getWifiInfoSsid(nowConnectedWifiInfo))
                                        && !"0x".equals(getWifiInfoSsid(nowConnectedWifiInfo))
                                        && !"wifi".equals(getWifiInfoSsid(nowConnectedWifiInfo))) {
                                    if (otherWifiCount > 5) {
                                        logi("connect to wifi error! max num !");
                                        postState(STATE_E_CONNECT_FAILED);
                                        stop();
                                        return;
                                    }
                                    otherWifiCount++;
                                    logi("connected to other wifi , ssid = " + getWifiInfoSsid(nowConnectedWifiInfo));
                                    logi("connect wifi state = " + WifiFunctions.connectWifi(context, obj[0]));
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ignored) {
                                    }
                                    continue;
                                }
                                logi("connecting...    f1:" + getWifiInfoSsid(nowConnectedWifiInfo) + "     f2:" + cty + "    ");
                            }
                        }
                    }
                }).start();
                return true;
            }

            // An unknown adapter state fails at once and returns false after stop; any unlisted
            // state returns false through default without calling stop.
            case WIFI_STATE_UNKNOWN:
                logi("error WIFI_STATE_UNKNOWN");
                postState(STATE_E_OPEN_WIFI_ERROR);
                stop();
                return false;

            default:
                return false;
        }
    }

    /**
     * Never returns null: a missing info or SSID maps to "<unknown ssid>", which the polling loop
     * treats as no named network.
     */
    private String getWifiInfoSsid(WifiInfo info) {
        if (info != null) {
            String ssid = info.getSSID();
            if (ssid == null) ssid = "<unknown ssid>";
            return ssid;
        } else {
            return "<unknown ssid>";
        }
    }

    /**
     * Returns the active network's extra info when it is Wi-Fi and connected, otherwise an empty
     * string; it never returns null.
     */
    private String getConnectivityName() {
        String ssid = null;
        ConnectivityManager conMan = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            ssid = netInfo.getExtraInfo();
        }
        if (ssid == null) ssid = "";
        return ssid;
    }


    public static void setOnConWifiStateListener(ConWifiStateListener listener) {
        conWifiStateListener = listener;
    }

    /**
     * Falls back to a do-nothing listener so postState needs no null check; that listener stays
     * installed until setOnConWifiStateListener replaces it.
     */
    private static ConWifiStateListener getOnConWifiStateListener() {
        if (conWifiStateListener == null) {
            conWifiStateListener = new ConWifiStateListener() {
                @Override
                public void onState(int state) {

                }
            };
        }
        return conWifiStateListener;
    }

    /**
     * Posting to the main handler runs listener calls on the UI thread, in the order the states
     * were posted.
     */
    private void postState(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getOnConWifiStateListener().onState(state);
            }
        });
    }


    /**
     * Teardown shared by every path: it cancels the timeout and any delayed success posted with
     * this token, clears the target SSID, flags every registered worker, empties the list and ends
     * the guard thread. Workers exit at their next stop check, not at once.
     */
    public void stop() {
        logi("WifiManager：停止时调用栈");
        new Throwable().printStackTrace();
        handler.removeMessages(CONNECT_FAILED_TIME_WHAT);
        handler.removeCallbacksAndMessages(this);
        connectWifiSsid = null;
        // Synchronized with MyThread's constructor, which adds to the same list.
        synchronized (runingThreads) {
        for (int i = 0; i < runingThreads.size(); i++) {
            MyThread thread = runingThreads.get(i);
            if (thread != null) {
                thread.runnable.stop = true;
                if (thread.isInterrupted()) {
                    thread.interrupt();
                }
            }
        }
        runingThreads.clear();
        }
        if (errorCheckThread != null) {
            errorCheckThread.exitProtect();
            if (errorCheckThread.isInterrupted()) {
                errorCheckThread.interrupt();
            }
            errorCheckThread = null;
        }
        logi("All be stopped !");
    }

    /**
     * Base for worker bodies. stop is volatile, so a flag set from another thread is seen by the
     * polling loop; obj carries optional per-worker data such as the configuration.
     */
    private abstract class MyRunable<T> implements Runnable {
        volatile boolean stop = false;
        T[] obj;

        @SafeVarargs
        MyRunable(T... obj) {
            this.obj = obj;
        }
    }

    /**
     * Registers itself in runingThreads when constructed, before start, so stop can reach it; the
     * name includes the list size at that moment.
     */
    private class MyThread extends Thread {
        MyRunable runnable;

        MyThread(MyRunable runable) {
            super(runable);
            this.runnable = runable;
            synchronized (runingThreads) {
                runingThreads.add(this);
                setName("wifi_manager-thread-" + (runingThreads.size()));
            }
        }
    }


    /**
     * Guards a joined network by checking every 400 ms that Wi-Fi is on and the current SSID is
     * the protected one. If Wi-Fi is off, it reports STATE_E_WIFI_BE_CLOSED and stops everything.
     * If the device is on another network or none, it disconnects, disables that network, calls
     * connectTo and ends.
     */
    private class ErrorDetectThread extends Thread {
        /**
         * Set by exitProtect; the loop reads it before each round.
         */
        private boolean exit = false;
        private String protectSsid;

        ErrorDetectThread(String protectSsid) {
            this.protectSsid = protectSsid;
            this.setName("wifi-ErrorCheckThread:" + this.getId());
        }

        @Override
        public void run() {
            logi("error detect thread be start");
            // Any exception, including an interrupted sleep, ends the guard after its stack trace
            // is printed.
            try {
                protect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void protect() throws Exception {
            while (!exit) {
                if (WifiFunctions.getWifiState(context) != WIFI_STATE_ENABLED) {
                    postState(STATE_E_WIFI_BE_CLOSED);
                    WifiManager.this.stop();
                    break;
                }

                WifiInfo nowConnectedWifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                String cty = getConnectivityName();

                if (nowConnectedWifiInfo != null)
                    logi("check : " + getWifiInfoSsid(nowConnectedWifiInfo) + "     cty:" + cty);


                if ((nowConnectedWifiInfo == null) || !getWifiInfoSsid(nowConnectedWifiInfo).equals("\"" + protectSsid + "\"")) {
                    //关闭当前连接的wifi
                    WifiFunctions.disconnection(context);
                    if (nowConnectedWifiInfo != null) {
                        // Disabling the stray network's configuration keeps the system from
                        // joining it again on its own.
                        android.net.wifi.WifiManager wman = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean isdisconnect = wman.disableNetwork(nowConnectedWifiInfo.getNetworkId());
                        logi("disableNetwork " + nowConnectedWifiInfo.getNetworkId() + " ssid: " + getWifiInfoSsid(nowConnectedWifiInfo) + " result " + isdisconnect);
                    }
                    // Runs connectTo on this guard thread while connectWifiSsid still holds
                    // protectSsid, so no restart is scheduled; a successful reconnect assigns a
                    // new guard thread, and this one breaks out.
                    connectTo(protectSsid);
                    break;
                }
                Thread.sleep(400);
            }
            logi("error detect thread be stop !!");
        }

        void exitProtect() {
            this.exit = true;
        }

    }

}
