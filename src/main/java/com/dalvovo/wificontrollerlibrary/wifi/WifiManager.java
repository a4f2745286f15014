/*
 * Drives the device's Wi-Fi to one requested SSID and keeps it there, reporting progress to a
 * single static listener through integer state codes. A caller gets the shared instance, calls
 * outConnectTo, and connectTo then branches on the current Wi-Fi radio state, starting a worker
 * thread that polls until the radio is enabled, the network is configured and the SSID is joined
 * with an IP address. Every worker is registered in runingThreads and carries a volatile stop
 * flag, so stop() can end them all, clear the target SSID and cancel pending handler work. Once
 * connected, an ErrorDetectThread watches the link and calls connectTo again if the device drifts
 * to another network. State callbacks and the connection timeout run on the main looper through
 * one Handler.
 */
package com.dalvovo.wificontrollerlibrary.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.dalvovo.wificontrollerlibrary.wifi.iInterface.ConWifiStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * WifiManager  供外部调用的类
 *
 * 可指定SSID名，从当前状态开始，至连接成功，采用各种方法保证连接该SSID成功
 */



public class WifiManager {
    private static final String TAG = "MyWifiManager";

    /**
     * Negative codes are failures, and positive codes are progress or success; each one reaches
     * the listener through postState.
     */
    public static final int STATE_E_OPEN_WIFI_ERROR = -1;
    public static final int STATE_E_CONNECT_FAILED = -2;
    public static final int STATE_E_WIFI_BE_CLOSED = -3;
    public static final int STATE_E_AP_BE_CHANGE = -4;
    public static final int STATE_NO_PERMISSION_OR_3X = -5;
    public static final int STATE_WIFI_ENABLE = 10;
    public static final int STATE_WIFI_DISABLE = 11;
    public static final int STATE_CONNECT_SUCCESS = 12;
    /**
     * Holds every worker thread created since the last stop(); MyThread adds itself here, and
     * access is synchronized on the list because workers, the main thread and the watchdog all
     * touch it.
     */
    private final List<MyThread> runingThreads = new ArrayList<>();
    private static WifiManager wifiManager = null;
    private static ConWifiStateListener conWifiStateListener = null;
    private Context context;
    private String connectWifiSSID = null;
    private Handler handler;
    /**
     * Delay, in milliseconds, before message 999 fires and the attempt is reported as
     * STATE_E_CONNECT_FAILED.
     */
    private int maxConTimesOut = 20 * 1000;//连接超时时间
    /**
     * Budget in milliseconds for the radio to reach enabled after an enable request; the polling
     * loop adds 100 per pass, so it gives up once the counter reaches 15100.
     */
    private int openWifiMaxWaitTime = 15 * 1000;//等待用户打开WIFI的时间
    /**
     * Watchdog started after a successful connection; it is null while no connection is being
     * protected.
     */
    private ErrorDetectThread errorCheckThread;


    private WifiManager(Context context) {
        this.context = context;

        // Bound to the main looper, so listener callbacks and the timeout handling run on the UI
        // thread and keep their posting order.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 999 is the connection timeout that the enabled-state worker schedules;
                // it is removed on success and in stop(), so it only fires when no success arrives
                // in time.
                if (msg.what == 999) {
                    logi("con wifi timeout !!");
                    postState(STATE_E_CONNECT_FAILED);
                    stop();
                }
            }
        };
    }


    private static final void logi(String str) {
        //release 构建下不输出日志
        if (!"release".equals("release")) {
            Log.i(TAG, "" + str);
        }

    }

    /**
     * Lazily creates the single instance; only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = new WifiManager(context);
        }
        return wifiManager;
    }

    /**
     * Public entry point that resets every earlier attempt first, which also clears
     * connectWifiSSID, so connectTo never meets a leftover SSID when reached from here.
     */
    public boolean outConnectTo(final String ssid) {
        stop();
        // State 3 is WIFI_STATE_ENABLED; WifiInfo quotes the SSID, so the requested name is
        // wrapped in double quotes before comparing.
        if (WifiFunctions.getWifiState(context) == 3
                && getWifiInfoSSID(WifiFunctions.getNowConnectedWifiInfo(context)).equals("\"" + ssid + "\"")) {
            logi("con wifi is be con!");
            // The runnable is posted with this as its token, so stop() can cancel it through
            // removeCallbacksAndMessages(this) during the 500 ms delay.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    connectWifiSSID = ssid;
                    // Starts a watchdog only when none exists, so repeated calls for an already
                    // joined SSID do not stack watchdogs.
                    if (errorCheckThread == null) {
                        errorCheckThread = new ErrorDetectThread(ssid);
                        errorCheckThread.start();
                    }
                    postState(STATE_CONNECT_SUCCESS);
                }
            }, this, SystemClock.uptimeMillis() + 500);
            return true;
        }
        return connectTo(ssid);
    }

    /**
     * 连接指定ＳＳＩＤ的WIFI，并保证该ＳＳＩＤ的连接成功
     * 多次调用时，若ＳＳＩＤ与前次不一样，则会停止当前所有执行中的连接线程，尝试连接新的ＳＳＩＤ
     *
     * @param ssid 要连接的SSID
     * @return 是否成功开始连接
     */
    private boolean connectTo(final String ssid) {
        // A different SSID is already being pursued: everything is stopped, which nulls
        // connectWifiSSID, and the call is repeated after 500 ms so that it then passes this
        // check.
        if (!(connectWifiSSID == null || ssid.equals(connectWifiSSID))) {
            stop();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectTo(ssid);
                }
            }, 500);
            return true;
        }
        connectWifiSSID = ssid;

        // Each radio state gets its own path; the transitional states wait on a thread and
        // re-enter connectTo once the state settles, so the old worker ends as the new one starts.
        switch (WifiFunctions.getWifiState(context)) {
            case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
                // While the radio is turning off, the worker polls every 100 ms for state 1
                // (WIFI_STATE_DISABLED) and then re-enters, which leads into the disabled branch
                // that turns Wi-Fi back on.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        while (!stop) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (!stop && WifiFunctions.getWifiState(context) == 1) {
                                logi("open wlan recursive = " + connectTo(ssid));
                                return;
                            }
                        }
                    }
                }).start();
                break;

            case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
                // While the radio is turning on, the worker polls every 100 ms for state 3
                // (WIFI_STATE_ENABLED) and then re-enters, which leads into the enabled branch.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        while (!stop) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (!stop && WifiFunctions.getWifiState(context) == 3) {
                                logi("open wifi recursive3 = " + connectTo(ssid));
                                return;
                            }
                        }
                    }
                }).start();
                break;

            case android.net.wifi.WifiManager.WIFI_STATE_DISABLED: {
                boolean isOpen = true;
                long openTime = System.currentTimeMillis();
                // The time an enable request takes decides the outcome: a failure within 1000 ms
                // only reports STATE_NO_PERMISSION_OR_3X and still waits, in case the user turns
                // Wi-Fi on by hand, while a slower failure ends the attempt and returns false.
                if (!WifiFunctions.enableWifi(context)) {
                    long a = System.currentTimeMillis() - openTime;
                    if (a <= 1000) {//调用返回不足１秒即失败，视为无权限或被系统拦截
                        isOpen = false;
                        postState(STATE_NO_PERMISSION_OR_3X);
                    } else {
                        postState(STATE_E_OPEN_WIFI_ERROR);
                        stop();
                        return false;
                    }
                }
                logi("open wifi = " + isOpen);
                // Polls the radio state until it is enabled, then re-enters connectTo; it checks
                // before sleeping, so an immediate enable is seen on the first pass.
                new MyThread(new MyRunable<Void>() {
                    @Override
                    public void run() {
                        int a = 0;
                        while (!stop) {
                            if (WifiFunctions.getWifiState(context) == 3) {
                                logi("open wifi recursive1 = " + connectTo(ssid));
                                return;
                            }
                            a += 100;
                            if (a > openWifiMaxWaitTime) {
                                logi("user not open wifi! timeout");
                                postState(STATE_E_OPEN_WIFI_ERROR);
                                stop();
                                return;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                            }
                        }
                    }
                }).start();

            }
            break;

            // The radio is on: an existing configuration for the SSID is reused or a new one is
            // created, a first connect is requested, and the worker below confirms the result.
            case android.net.wifi.WifiManager.WIFI_STATE_ENABLED: {
                postState(STATE_WIFI_ENABLE);
                logi("wifi is enabled ,do connection");
                WifiConfiguration localWifiConfiguration = WifiFunctions.isExistWifiRssi(context, ssid);
                if (localWifiConfiguration == null) {
                    localWifiConfiguration = WifiFunctions.createWifi(context, ssid);
                    logi("create wifi");
                }
                logi("connect wifi id = " + localWifiConfiguration.networkId);
                final boolean connectSuccess = WifiFunctions.connectWifi(context, localWifiConfiguration);
                logi("connectWifi:" + localWifiConfiguration.SSID + " result:" + connectSuccess);
                final WifiConfiguration finalLocalWifiConfiguration = localWifiConfiguration;
                // The configuration travels in obj[0] so the worker can replace it when it has to
                // recreate it.
                new MyThread(new MyRunable<WifiConfiguration>(finalLocalWifiConfiguration) {
                    @Override
                    public void run() {
                        {
                            int p = 0;
                            // A networkId of -1 means the configuration was not registered; it is
                            // recreated once per second and the attempt fails after the fifth try
                            // still at -1.
                            while (!stop && obj[0].networkId == -1) {
                                if (WifiFunctions.getWifiState(context) != android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                                    postState(STATE_E_WIFI_BE_CLOSED);
                                    stop();
                                    return;
                                }
                                obj[0] = WifiFunctions.createWifi(context, ssid);
                                logi("first connect wifi id = -1");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                p++;
                                if (p == 5 && obj[0].networkId == -1) {
                                    logi("create wifi error !!");
                                    postState(STATE_E_CONNECT_FAILED);
                                    stop();
                                    return;
                                }
                            }


                            // Waits up to five one-second passes for the system to start its own
                            // automatic connection; if one appears it is dropped, even when it
                            // targets this SSID, so that the forced connect below starts from a
                            // known idle state.
                            int countOfWifiIsIdle = 5;
                            while (!stop) {
                                if (WifiFunctions.getWifiState(context) != android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                                    postState(STATE_E_WIFI_BE_CLOSED);
                                    stop();
                                    return;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                } //休眠1秒，等待系统的WIFI自动切换结束
                                //预防有些系统，切换WIFI时系统自动尝试上次连接，我们的连接会断开
                                WifiInfo wifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                                if (wifiInfo != null) {
                                    if (getWifiInfoSSID(wifiInfo).equals("\"" + ssid + "\"")) {
                                        logi("at the time , system connecting my wifi , i need kill the task!");
                                        logi("kill system task = " + WifiFunctions.disconnection(context));
                                    } else {
                                        logi("run: system connecting wifi = " + getWifiInfoSSID(WifiFunctions.getNowConnectedWifiInfo(context)));
                                        logi("kill system task = " + WifiFunctions.disconnection(context));
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                countOfWifiIsIdle--;
                                if (countOfWifiIsIdle == 0) {
                                    logi("run: system not connecting wifi!");
                                    break;
                                }
                            }

                            // The stop flag is checked again because stop() may have run during
                            // the sleeps above; without this, a stopped attempt would still force
                            // a connect and schedule a timeout.
                            if (stop) return;
                            boolean result = WifiFunctions.connectWifi(context, obj[0]);//强制连接到当前要求的wifi

                            // Arms the connection timeout only now, so the time spent creating the
                            // configuration and waiting for idle is not counted against
                            // maxConTimesOut.
                            final Message msg = handler.obtainMessage(999);
                            handler.sendMessageDelayed(msg, maxConTimesOut);//发送超时消息
                            logi("connect wifi state = " + result);
                            int reConnectWifiCount = 0;
                            // Polls every 100 ms for success; any exit from this loop other than
                            // stop or timeout ends in either success or failure.
                            while (!stop) {
                                if (WifiFunctions.getWifiState(context) != android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                                    postState(STATE_E_WIFI_BE_CLOSED);
                                    stop();
                                    return;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                WifiInfo wifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                                if (wifiInfo != null) {
                                    String f2 = getConnectivityName();
                                    // A match is accepted from either WifiInfo or the active
                                    // network's extra info, since one may carry the SSID before
                                    // the other does.
                                    if (getWifiInfoSSID(wifiInfo).equals("\"" + ssid + "\"")
                                            || (f2 != null && f2.equals("\"" + ssid + "\""))) {
                                        // Associated without an address yet, so it keeps waiting;
                                        // if no address arrives, message 999 ends the attempt.
                                        if (wifiInfo.getIpAddress() == 0) {
                                            logi("is connected , but ip is 0 , wait ...");
                                            continue;
                                        }
                                        handler.removeMessages(999);
                                        logi("connected " + getWifiInfoSSID(wifiInfo) + " success !  ip: = " + wifiInfo.getIpAddress());
                                        postState(STATE_CONNECT_SUCCESS);
                                        // Starts a fresh watchdog for this SSID once an IP address
                                        // is present, after the timeout has been removed.
                                        errorCheckThread = new ErrorDetectThread(ssid);
                                        errorCheckThread.start();
                                        return;
                                    } else if (getWifiInfoSSID(wifiInfo).equals("<unknown ssid>")//这些值表示尚未取得有效的SSID，继续等待
                                            || getWifiInfoSSID(wifiInfo).equals("0x")
                                            || getWifiInfoSSID(wifiInfo).equals("wifi")
                                            ) {
                                        logi("connecting...    f1:" + getWifiInfoSSID(wifiInfo) + "     f2:" + f2 + "    ");
                                        continue;
                                    }
                                    // The counter is checked before it is incremented, so six
                                    // reconnects run (counts 0 to 5) and the seventh sighting of a
                                    // foreign SSID fails the attempt.
                                    if (reConnectWifiCount > 5) {
                                        logi("connect to wifi error! max num !");
                                        postState(STATE_E_CONNECT_FAILED);
                                        stop();
                                        return;
                                    }
                                    reConnectWifiCount++;
                                    logi("connected to other wifi , ssid = " + getWifiInfoSSID(wifiInfo));
                                    logi("connect wifi state = " + WifiFunctions.connectWifi(context, obj[0]));
                                    try {
                                        Thread.sleep(1000);//连接wifi需要一定耗时
                                    } catch (InterruptedException e) {
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }).start();
            }
            break;

            // An unknown radio state cannot be acted on, so the attempt is ended and false is
            // returned.
            case android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN:
                logi("error WIFI_STATE_UNKNOWN");
                postState(STATE_E_OPEN_WIFI_ERROR);
                stop();
                return false;

            default:
                return false;
        }
        return true;
    }


    /**
     * @param wifiInfo 手机已连接的WIFI信息
     *
     * @return SSID，无法获取时为 &lt;unknown ssid&gt;
     */
    private String getWifiInfoSSID(WifiInfo wifiInfo) {
        // Returns the SSID as WifiInfo gives it, which may be quoted, and substitutes the
        // "<unknown ssid>" marker when either the info or its SSID is null, so callers can call
        // equals without a null check.
        String str = null;
        if (wifiInfo != null) {
            str = wifiInfo.getSSID();

        }
        return str == null ? "<unknown ssid>" : str;
    }

    /**
     * 当前连接网络 名称
     */
    private String getConnectivityName() {
        // Reads the extra info of the active network, but only while it is a connected Wi-Fi
        // network (type 1 is TYPE_WIFI); in every other case it returns an empty string, never
        // null.
        String connectivityName = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == 1) {
            NetworkInfo.State wifiState = activeNetwork.getState();
            if (wifiState == NetworkInfo.State.CONNECTED) connectivityName = activeNetwork.getExtraInfo();
        }

        return connectivityName == null ? "" : connectivityName;
    }

    /**
     * The listener is static, so it is shared by the instance and stays in place across stop()
     * calls.
     */
    public static void setOnConWifiStateListener(ConWifiStateListener h) {
        conWifiStateListener = h;
    }

    /**
     * Installs a do-nothing listener when none is set, so postState never calls through a null
     * reference.
     */
    private static ConWifiStateListener getOnConWifiStateListener() {
        if (conWifiStateListener == null)
            conWifiStateListener = new ConWifiStateListener() {
                @Override
                public void onState(int state) {

                }
            };
        return conWifiStateListener;
    }

    /**
     * Defers delivery to the main looper, so the listener runs on the UI thread whichever thread
     * reports the state.
     */
    private void postState(final int i) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getOnConWifiStateListener().onState(i);
            }
        });
    }

    /**
     * Safe to call from worker threads and from the watchdog; it ends the current attempt
     * completely, and a later outConnectTo or connectTo starts from a clean state.
     */
    public void stop() {
        logi("WifiManager：停止时调用栈");
        // Prints the calling stack on each stop so the caller that ended an attempt can be traced
        // in the output.
        new Throwable().printStackTrace();
        handler.removeMessages(999);//清除超时消息
        // Removes the delayed success post made by outConnectTo, which carries this instance as
        // its token.
        handler.removeCallbacksAndMessages(this);
        connectWifiSSID = null;
        synchronized (runingThreads) {
        for (int i = 0; i < runingThreads.size(); i++) {
            MyThread line = runingThreads.get(i);
            if (line != null) {
                // Workers leave their loops the next time they check the flag, so each one ends
                // within about one of its sleep intervals.
                line.runnable.stop = true;
                if (line.isInterrupted()) line.interrupt();
            }
        }
        runingThreads.clear();
        }
        // The watchdog is told to leave its loop and the reference is dropped, so a later success
        // can start a new one.
        if (errorCheckThread != null) {
            ((ErrorDetectThread) errorCheckThread).exitProtect();
            if (errorCheckThread.isInterrupted())
                errorCheckThread.interrupt();
            errorCheckThread = null;
        }

        logi("All be stopped !");
    }

    /**
     * Base for worker bodies: obj holds the varargs passed in as a mutable slot, and stop is
     * volatile so that a write from stop() on another thread is seen by the polling loop.
     */
    private abstract class MyRunable<T> implements Runnable {
        T[] obj;
        volatile boolean stop = false;

        @SafeVarargs
        MyRunable(T... obj) {
            this.obj = obj;
        }
    }


    /**
     * Registers itself in runingThreads as soon as it is constructed, before it starts, so stop()
     * can reach it even if it has not run yet.
     */
    private class MyThread extends Thread {
        MyRunable runnable;

        MyThread(MyRunable runnable) {
            super(runnable);
            this.runnable = runnable;
            synchronized (runingThreads) {
                runingThreads.add(this);
                // The name uses the list size after adding, so numbering restarts after each
                // stop() clears the list.
                setName("wifi_manager-thread-" + runingThreads.size());
            }
        }
    }


    /**
     * Watchdog for an established connection: every 400 ms it checks that the radio is still on
     * and that the current SSID is the protected one, and it exits after handling the first
     * problem it finds.
     */
    private class ErrorDetectThread extends Thread {
        private String protectSSID;
        private boolean exit = false;

        ErrorDetectThread(String ssid) {
            this.protectSSID = ssid;
            setName("wifi-" + "ErrorCheckThread:" + getId());
        }

        @Override
        public void run() {
            logi("error detect thread be start");
            try {
                // Any exception from polling or sleeping is printed and ends the watchdog without
                // restarting it.
                protect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        private void protect() throws Exception {
            while (!exit) {
                // The radio being switched off ends the whole session through the outer stop(),
                // which also sets this thread's exit flag.
                if (WifiFunctions.getWifiState(context) != android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                    postState(STATE_E_WIFI_BE_CLOSED);
                    WifiManager.this.stop();
                    break;
                }
                WifiInfo wifiInfo = WifiFunctions.getNowConnectedWifiInfo(context);
                String f2 = getConnectivityName();
                if (wifiInfo != null) {
                    logi("check : " + getWifiInfoSSID(wifiInfo) + "     cty:" + f2);

                }
                // A missing WifiInfo counts the same as a foreign SSID: the link is dropped, and
                // the foreign network is also disabled so that the system does not rejoin it at
                // once.
                if (wifiInfo == null || !getWifiInfoSSID(wifiInfo).equals("\"" + protectSSID + "\"")) {
                    WifiFunctions.disconnection(context);
                    if (wifiInfo != null) {
                        android.net.wifi.WifiManager wifiManager1 = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean succ = wifiManager1.disableNetwork(wifiInfo.getNetworkId());
                        logi("disableNetwork " + wifiInfo.getNetworkId() +
                                " ssid: " + getWifiInfoSSID(wifiInfo) + " result " + succ);
                    }

                    // Re-enters connectTo with the protected SSID; connectWifiSSID still holds
                    // that SSID at this point, so the mismatch branch is skipped and a fresh
                    // attempt starts, whose success creates a new watchdog.
                    connectTo(protectSSID);
                    break;
                } else {
                    Thread.sleep(400);
                }
            }
            logi("error detect thread be stop !!");
        }

        void exitProtect() {
            exit = true;
        }
    }


}
