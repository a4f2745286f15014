/*
 * Runs the phone side of the socket link to JKWear and JKCare watches, from connect to disconnect.
 * A connect request is deferred through the main-looper BTHandler to ConnectManager, whose
 * onConnected callback starts a BTClient; the client's open callback sends auth, and received
 * bytes pass through the ECG-finder and decoder threads into MessageDecoder. Its onDecoded either
 * queues file packets for a dedicated consumer thread or parses other packets and posts them on
 * EventBus. This class subscribes to several of those packets to drive the session: auth results,
 * watch info (state 301, time and settings sync, compatibility check) and sleep state. Outgoing
 * packets go through send, which shares mLock with the client's closed callback; a heartbeat and a
 * 6 s no-data watchdog run on their own thread and depend on device type, version, sleep and
 * foreground state.
 */
package com.garvefen.hp.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.app.todo.SyncRemindService;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.BTClient;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.connect.ConnectManager;
import com.garvefen.hp.bt.decode.MessageDecoder;
import com.garvefen.hp.bt.packet.AdornPacket;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.BTFileBean;
import com.garvefen.hp.bt.packet.BTSysMSG;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.DeviceCompatiblePacket;
import com.garvefen.hp.bt.packet.FileBodyPacket;
import com.garvefen.hp.bt.packet.FilePacket;
import com.garvefen.hp.bt.packet.FileTotalPacket;
import com.garvefen.hp.bt.packet.HeartBeatPacket;
import com.garvefen.hp.bt.packet.HeartRatePacket;
import com.garvefen.hp.bt.packet.HistorySensorPacket;
import com.garvefen.hp.bt.packet.JKCWIFIPacket;
import com.garvefen.hp.bt.packet.JkWearFileProgressPacket;
import com.garvefen.hp.bt.packet.LightScreenPacket;
import com.garvefen.hp.bt.packet.LightScreenResponsePacket;
import com.garvefen.hp.bt.packet.NetSelectPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenResponsePacket;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.PacemakerPacket;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.PairUsingPacket;
import com.garvefen.hp.bt.packet.PedometerPacket;
import com.garvefen.hp.bt.packet.PhoneFindPacket;
import com.garvefen.hp.bt.packet.PowerPacket;
import com.garvefen.hp.bt.packet.PpgFileListMsg;
import com.garvefen.hp.bt.packet.ResponsePacket;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.bt.packet.SleepPacket;
import com.garvefen.hp.bt.packet.SyncEcgPacket;
import com.garvefen.hp.bt.packet.UpdateFinishPacket;
import com.garvefen.hp.bt.packet.UpdatePacket;
import com.garvefen.hp.bt.packet.WatchAFPacket;
import com.garvefen.hp.bt.packet.WatchAskPhoneUpgradePacket;
import com.garvefen.hp.bt.packet.WatchFileEndPacket;
import com.garvefen.hp.bt.packet.WatchFileHead;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchUpdateFailPacket;
import com.garvefen.hp.bt.packet.WatchVersionInfoPacket;
import com.garvefen.hp.bt.packet.WatchWifiConnectionPacket;
import com.garvefen.hp.bt.packet.WatchWifiDeletePacket;
import com.garvefen.hp.bt.packet.WatchWifiEndResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiListPacket;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiSetPwdPacket;
import com.garvefen.hp.bt.packet.WatchWifiStopSearchResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiStopSerachPacket;
import com.garvefen.hp.bt.packet.WatchWifiSuccessResponsePacket;
import com.garvefen.hp.bt.packet.wifi.WatchDownloadStatePacket;
import com.garvefen.hp.bt.packet.wifi.WatchOpenWifiSuccess;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.DeviceNotCompatible;
import com.garvefen.hp.entity.FilterMessage;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.RefreshStep;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.manufacturer.WatchDebugSettingsPacket;

import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton reached through getInstance; besides the decoder, connect and background callbacks it
 * implements, it is an EventBus subscriber to BTStateEvent and to packet types that onDecoded and
 * the file-data thread post.
 */
public class BTController implements MessageDecoder.OnDecodeListener, ConnectManager.OnConnectListener, ActivityController.OnAppBackgroundStateChange {
    public static final String TAG = "BTController";

    /**
     * Static cache shared by all callers: getCurrentDevice and getCurrentDeviceType read its
     * watchInfoPacket, which receivedWatchInfo sets and statusChanged clears on any state below
     * 301; onConnected switches its deviceType.
     */
    private static final XJKDevice XJK_DEVICE = new XJKDevice(XJKDevice.XJK_DEVICE_JKWEAR);

    /**
     * Replaced by startBtSocket and set to null under mLock by the client's closed callback; send,
     * sendOneByteDataOnEcgTimeout and onDecoded read it under the same lock.
     */
    private BTClient mBtClient;
    private final MessageDecoder mMessageDecoder;
    private final ConnectManager mManager;
    private final BTHandler mBTHandler;


    /**
     * Set false in onConnected and true on the first AuthPacket; sendAuthCommand and the state-106
     * timeout both skip their work once it is true.
     */
    private boolean isAuthSuccess;//认证是否成功
    /**
     * Last auth status handled; onConnected sets -11, which no case in receivedAuth matches, so
     * the first AuthPacket of a session is handled and repeats of the same status are ignored.
     */
    private int mAuthState;


    private static final int MSG_AUTH_TIME_OUT = 1;

    /**
     * Guards mBtClient across the decoder thread, the file-data thread and the main thread.
     */
    private final Object mLock;
    private Thread mFileDataThread = null;

    /**
     * handleHeartBeat enables heartbeat and watchdog for a JKWear only when heartRateApkVersion is
     * at least the min and below the max, e.g. 59 passes while 58 and 9000 do not.
     */
    int jkwearHeartBeatMin = 0x3b;
    int jkwearHeartBeatMax = 0x2328;
    int jkcareHeartBeatMin = 0x3b;
    int jkcareHeartBeatMax = 0x2328;

    /**
     * Each received chunk pushes the watchdog back by this delay, so it fires only after 6 s with
     * no data at all.
     */
    private final int DISCONNECT_NO_DATA_RECEIVED = 6000;  // 6s
    private final int HEART_BEAT_PERIOD = 1000;  // 1000ms

    /**
     * Bound to its own "HeartBeat" HandlerThread, so heartbeat sends and watchdog checks do not
     * wait on the main thread.
     */
    private final Handler mHeartBeatHandler;
    private final Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            // Returning without reposting ends the self-rescheduling chain;
            // onAppBackgroundStateChange(false) or a SleepPacket with sleep false starts it again.
            if (ActivityController.isAppToBack()) { //切换到后台不发送心跳包
                return;
            }
            int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
            if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR || deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
                send(new HeartBeatPacket((byte) 1));
                XJKLog.d(TAG, "send HeartBeatPacket 发送心跳包");
                // Reposts itself every second, so the single post made by receivedWatchInfo keeps
                // heartbeats flowing until the callback is removed, the app goes to background or
                // the device type changes.
                mHeartBeatHandler.postDelayed(this, HEART_BEAT_PERIOD);
            }
        }
    };
    private final Runnable disconnectNoDataReceived = new Runnable() {

        @Override
        public void run() {
            XJKLog.i(TAG, "超时6s未收到任何数据");

            // Only a current JKWear that is not flagged as sleeping is disconnected, and only in
            // the foreground; any other device or a sleeping watch is just logged.
            if (!ActivityController.isAppToBack()) {  // 将断连逻辑限制在前台运行
                XJKLog.i(TAG, "超时6s未收到任何数据，当前处于前台运行");
                WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
                boolean isJKwearConnected = (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR)
                        && ((watchInfoPacket != null) && (!watchInfoPacket.deviceIsSleep));
                if (isJKwearConnected) {
                    disconnect();
                    XJKLog.i(TAG, "超时6s未收到任何数据，当前处于前台运行，断开JKWear蓝牙");

                } else {
                    XJKLog.i(TAG, "超时6s未收到任何数据，当前设备不在这里处理断开蓝牙，设备类型："
                            + XJKDeviceManager.getManager().getCurrentDeviceType() + " 是否休眠："
                            + ((watchInfoPacket != null) ? (Object) watchInfoPacket.deviceIsSleep : "已断开"));
                }
            }
        }
    };

    public ConnectManager getConnectManager() {
        return mManager;
    }

    /**
     * Numeric session state: set from every BTStateEvent in statusChanged and directly to 301 on
     * watch info and 0 on release, disconnect and socket close. connect, stopUnConpleteConnect,
     * the update methods and the auth timeout compare against it.
     */
    private int mBtState = 0;

    // 获取当前手表信息
    public WatchInfoPacket getCurrentDevice() {
        return XJK_DEVICE.watchInfoPacket;
    }

    // 0 未识别设备， JKWEAR 1, JKCARE 2, RXD0 3, SIDA 4
    public int getCurrentDeviceType() {
        // Falls back to the BLE controller's device when no socket-side info is cached.
        // Contains-checks run before prefix checks, so an id "RXD-JKC1" counts as JKCare; no info,
        // or an id matching none of the patterns, gives XJK_DEVICE_NO_DEVICE.
        WatchInfoPacket watchInfoPacket = this.getCurrentDevice();
        if (watchInfoPacket == null) {
            watchInfoPacket = BLEController.getController().getCurrentDevice();
        }
        if (watchInfoPacket != null) {
            String deviceId = watchInfoPacket.id;
            if (deviceId.contains("JKW") || deviceId.contains("JK3")) {
                return XJKDevice.XJK_DEVICE_JKWEAR;
            } else if (deviceId.contains("JKC")) {
                return XJKDevice.XJK_DEVICE_JKCARE;
            } else {
                if (deviceId.startsWith("RXD") || deviceId.startsWith("R02")|| deviceId.startsWith("R00")) {
                    return XJKDevice.XJK_DEVICE_TXJ_RXD;
                } else if (deviceId.startsWith("TX3") || deviceId.startsWith("JKA")) {
                    return XJKDevice.XJK_DEVICE_TXJ3_RXD;
                }
            }
        }
        return XJKDevice.XJK_DEVICE_NO_DEVICE;
    }

    /**
     * -1 until connect stores the caller's type; it goes into auth packets and BTStateEvents and
     * is reset to 0 right after the 301 event is posted.
     */
    private int mConnectType = -1;

    public void releaseBeforeConnect() {
        mManager.stop(true);
    }

    /**
     * Abandons only a connection still below state 205, e.g. 106 while waiting for auth; at 205 or
     * above it does nothing.
     */
    public void stopUnConpleteConnect() {
        if (getBtState() < 205) {
            mManager.stop(true);
            mManager.notifyConnectState(0);
        }
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation ensures that happens once.
     */
    private static class Create {
        private final static BTController INSTANCE = new BTController();
    }

    /**
     * Starts the heartbeat, decoder and ECG-finder HandlerThreads before creating the handlers
     * bound to their loopers, builds the decoder and connect manager with this as listener, puts
     * timeouts on the main looper and launches the file-data consumer thread.
     */
    private BTController() {

        HandlerThread thread = new HandlerThread("HeartBeat");
        thread.start();
        mHeartBeatHandler = new Handler(thread.getLooper());

        mLock = new Object();
        EventBus.getDefault().register(this);
        ActivityController.getInstance().onAppBackgroundStateChangeListener.addListener(this);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mDecoderHandler = new Handler(mHandlerThread.getLooper());
        mEcgFindHandlerThread = new HandlerThread("ECG-finder");
        mEcgFindHandlerThread.start();
        mEcgFindHandler = new Handler(mEcgFindHandlerThread.getLooper());
        mMessageDecoder = new MessageDecoder(this);
        mManager = new ConnectManager(this);
        mBTHandler = new BTHandler(Looper.getMainLooper());
        mFilterMessage = new FilterMessage();
        initFileDataThread();
    }

    /**
     * Registers on EventBus only if not already registered; the background-state listener is added
     * on every call.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ActivityController.getInstance().onAppBackgroundStateChangeListener.addListener(this);
    }

    public static BTController getInstance() {
        return Create.INSTANCE;
    }

    public BluetoothDevice getConnectedDevice() {
        return mManager.getDevice();
    }


    @Override
    public void onConnected(BluetoothSocket bluetoothSocket) {
        // Called by ConnectManager once the socket is up. A connecting device that is neither
        // JKWear nor JKCare is released instead of used; otherwise the cached type is set, auth is
        // reset so sendAuthCommand will send, and a client is started on the socket.
        if (XJKDeviceManager.getManager().getConnectingType() != XJKDevice.XJK_DEVICE_JKWEAR &&
                XJKDeviceManager.getManager().getConnectingType() != XJKDevice.XJK_DEVICE_JKCARE) {
            releaseCurrentDevice();
            XJKLog.i("多设备连接切换", "最后连接的设备不是JKWear或者JKCare，释放连接");
            return;
        }
        int connectingType = XJKDeviceManager.getManager().getConnectingType();
        if (XJKDevice.XJK_DEVICE_JKCARE == connectingType) {
            XJK_DEVICE.deviceType = XJKDevice.XJK_DEVICE_JKCARE;
        } else {
            XJK_DEVICE.deviceType = XJKDevice.XJK_DEVICE_JKWEAR;
        }
        XJKDeviceManager.getManager().setCurrentDevice(connectingType);
        isAuthSuccess = false;
        mAuthState = -11;//默认值 需要重先发送认证
        startBtSocket(bluetoothSocket);
    }

    @Override
    public void onStateChange(int btState) {
        // Every state is broadcast with the current connect type; only negative states also cancel
        // heartbeat and watchdog, and only where handleHeartBeat allows them for the current
        // device.
        EventBus.getDefault().post(new BTStateEvent(btState, mConnectType));
        if (btState < 0) {
            WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
            if (handleHeartBeat(watchInfoPacket)) {
                mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
            }
        }
    }

    /**
     * Decides per device type whether a received type is dropped; connect turns its filter off and
     * receivedCompatibleId turns it on when the watch reports an incompatible id.
     */
    private final FilterMessage mFilterMessage;

    /**
     * Compatibility-exchange bookkeeping: whether a DeviceCompatiblePacket arrived and how many
     * retry timer fires have occurred; connect, release, both disconnects and socket close reset
     * both.
     */
    static boolean mIsReceivedPacket = false;
    private static int mCurrentTimes = 0;

    @Override
    public void onDecoded(byte type, short idx, byte[] packetBytes) {
        if (XJKApplication.debug) {
            if ((type == 20) || (type == 22)) {
                // Debug logging reads the first three payload bytes as a big-endian 24-bit number,
                // e.g. 0x01 0x02 0x03 gives 66051.
                int point = ((packetBytes[0] & 0xff) << 16) | ((packetBytes[1] & 0xff) << 8) | (packetBytes[2] & 0xff);
                XJKLog.i(TAG, "数据包 type=" + type + " idx=" + idx + " length=" + packetBytes.length + " point=" + point);
            }
        }
        boolean filterMsg = false;
        int currentDeviceType = getCurrentDeviceType();
        if (currentDeviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
            filterMsg = mFilterMessage.filterRecvJkwear(type);
        } else if (currentDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            filterMsg = mFilterMessage.filterRecvJkcare(type);
        }
        if (!filterMsg) {
            try {
                if (type == 20) {
                    XJKLog.d(TAG,"onDecode -------");
                    // Type 20 is parsed here only to inspect the file type; the raw bytes are
                    // queued and parsed again by the file-data thread, which is what posts the
                    // packet. A parse that yields no FilePacket is not queued.
                    BasePacket packet = processPacket(type, packetBytes, idx);
                    if (packet instanceof FilePacket) {
                        FilePacket filePacket = (FilePacket) packet;
                        // A file type 3 header with transmitStatus 0 empties everything still
                        // queued, so its data is not processed behind older file packets.
                        if (filePacket.fileType == 3) {
                            if (filePacket.transmitStatus == 0) {
                                XJKLog.w("实时ECG优化", "收到实时ECG开始，清空数据队列:" + mAllDataQueue.size());
                                mAllDataQueue.clear();
                            }
                        }
                        // 处于实时ECG紧急阶段时，非实时ECG文件直接丢弃。
                        if (mInEcgEmergence && filePacket.fileType != 3) {
                            return;
                        }
                        // The deque is unbounded, so put does not block the decoder; FileData
                        // copies the payload, so later changes to packetBytes do not reach the
                        // queued entry.
                        mAllDataQueue.put(new FileData(type, packetBytes, idx));
                        synchronized (mLock) {
                            if (mBtClient != null) {
                                mBtClient.setCurrentType(type);
                            }
                        }
                    }
                } else if (type == 22) {
                    // 处于实时ECG紧急优化阶段，直接丢弃这些数据
                    if (mInEcgEmergence) return;
                    mAllDataQueue.put(new FileData(type, packetBytes, idx));
                    synchronized (mLock) {
                        if (mBtClient != null) {
                            mBtClient.setCurrentType(type);
                        }
                    }
                } else {
                    XJKLog.d(TAG,"onDecode======");
                    BasePacket packet = processPacket(type, packetBytes, idx);
                    synchronized (mLock) {
                        if (packet != null && mBtClient != null) {
                            mBtClient.setCurrentType(type);
                            EventBus.getDefault().post(packet);
                        }
                    }
                }
            } catch (Exception e) {
                XJKLog.e(TAG, "onDecoded: " + e.getLocalizedMessage() + " type=" + type + " bytes=" + Arrays.toString(packetBytes));
            }
        } else {
            XJKLog.w(TAG, "过滤消息：" + type);
        }
    }


    /**
     * Creates the consumer once and starts it only if it is not alive; mIsRunning is set before
     * start so the loop is entered.
     */
    void initFileDataThread() {
        if (mFileDataThread == null) {
            mFileDataThread = ThreadPoolUtils.getThread(new Runnable() {
                @Override
                public void run() {
                    while (mIsRunning) {
                        try {
                            // take blocks until an entry arrives, so the thread idles without
                            // polling; entries are parsed in queue order, keeping file packets in
                            // arrival order.
                            FileData fileData = mAllDataQueue.take();
                            // While the emergency flag is set, entries whose type is 3 are
                            // discarded here as well.
                            if (mInEcgEmergence && fileData.type == 3) {
                                continue;
                            }
                            if (XJKApplication.debug) {
                                Log.i(TAG, "从队列中解析消息对象:" + fileData.type);
                            }
                            BasePacket packet = processPacket(fileData.type, fileData.bytes, fileData.index);
                            if (packet != null && mBtClient != null) {
                                EventBus.getDefault().post(packet);
                            }
                        } catch (InterruptedException e) {
                            mIsRunning = false;
                            mAllDataQueue.clear();
                            XJKLog.i("实时ECG优化", "处理文件消息线程退出");
                        } catch (Exception e) {
                            XJKLog.i("实时ECG优化","处理文件消息发生异常" + e.getLocalizedMessage());
                        }
                    }
                }
            });
        }
        if (!mFileDataThread.isAlive()) {
            mIsRunning = true;
            mFileDataThread.start();
        }
    }

    /**
     * The compatibility check is resent at most this many times; the two ids below are BTHandler
     * message codes alongside MSG_AUTH_TIME_OUT and RECONNECT_MSG.
     */
    private static final int MAX_COUNTS_TIME_OUT_COMPATIBLE_MSG = 10;
    private static final int RESEND_AUTH_WHEN_NO_RESPOND = 3;
    private static final int MSG_DEVICE_COMPATIBLE_ID_TIME_OUT = 2;

    /**
     * One queued received packet: its packet type, a private copy of the payload and its sequence
     * index widened to int.
     */
    static class FileData {
        int type;
        byte[] bytes;
        int index;

        public FileData(byte type, byte[] bytes, short index) {
            this.type = type;
            this.bytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
            this.index = index;
        }
    }

    /**
     * If no AuthPacket arrives within 5 s of state 106, BTHandler disconnects with -101 unless the
     * state has reached 301 by then.
     */
    private static final long TIME_OUT_AUTH_MSG = 5000;

    /**
     * Priority 1 makes this run before default-priority main-thread subscribers of BTStateEvent,
     * so mBtState and the cache are updated before they react.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void statusChanged(BTStateEvent btStateEvent) {
        // Any state below 301, negatives and the auth states 201 and 205 included, clears the
        // cached watch info, so getCurrentDevice returns null until the next WatchInfoPacket.
        if (btStateEvent.state < 301) {
            XJK_DEVICE.watchInfoPacket = null;
        }
        XJKLog.i(TAG, "蓝牙状态 " + btStateEvent);
        mBtState = btStateEvent.state;
        // The client's open callback posts 106; the auth timer is armed only if auth has not
        // already succeeded.
        if (btStateEvent.state == 106) {
            if (!isAuthSuccess) {
                mBTHandler.sendEmptyMessageDelayed(MSG_AUTH_TIME_OUT, TIME_OUT_AUTH_MSG);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCompatibleId(DeviceCompatiblePacket deviceCompatiblePacket) {
        // Either side can start the exchange: any packet stops the retry timer, and a request from
        // the watch (type 0) is answered with type 1.
        mBTHandler.removeMessages(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT);
        if (deviceCompatiblePacket.type == 0) {
            send(new DeviceCompatiblePacket((byte) 1, (short) 1));
        }
        mIsReceivedPacket = true;
        // A compatibleId other than 1 raises DeviceNotCompatible and switches the receive filter
        // on for the rest of the session.
        if (deviceCompatiblePacket.compatibleId != 1) {
            EventBus.getDefault().post(new DeviceNotCompatible(deviceCompatiblePacket.compatibleId));
            mFilterMessage.setFilter(true);
        }
    }

    @Subscribe
    public void receivedAuth(AuthPacket authPacket) {
        mBTHandler.removeMessages(MSG_AUTH_TIME_OUT);
        mBTHandler.removeMessages(RESEND_AUTH_WHEN_NO_RESPOND);
        isAuthSuccess = true;
        XJKLog.d(TAG, "收到AuthPacket 取消认证超时 packet  " + authPacket);
        if (mAuthState == authPacket.msgStatus) return;
        mAuthState = authPacket.msgStatus;
        // -4 is posted unless a case replaces it: status 0 gives 205, status 1 gives 201 unless
        // msgType is 2 (watch-side unbind, posts -4), status 2 posts -4 and status 3 posts -5.
        // Unknown statuses post nothing but are still stored in mAuthState.
        int state = -4;
        switch (authPacket.msgStatus) {
            case 0:
                state = 205;
                if (authPacket.msgType == 0) {
                    XJKLog.i(TAG, "手表同意");
                } else {
                    XJKLog.i(TAG, "手表同意  ?????");
                }

                break;
            case 1:
                if (authPacket.msgType == 2) {
                    XJKLog.i(TAG, "手表解除绑定");
                    // Unbinds the last bound id and resets watch upgrade state; unBind falls back
                    // to a saved id when this one is empty.
                    String id = SharedUtils.getString("last_bind_device");
                    unBind(id, 0);
                    WatchUpgradeManager.getInstance().forceResetUpdate();
                } else {
                    XJKLog.i(TAG, "等待手表同意");
                    state = 201;
                }
                break;
            case 2:
                XJKLog.i(TAG, "手表拒绝绑定");
                BTController.getInstance().disconnect();
                break;
            case 3:
                state = -5;
                BTController.getInstance().disconnect();
                XJKLog.i(TAG, "绑定失败");
                break;
            default:
                XJKLog.i(TAG, "其他状态");
                return;
        }
        // The event carries the packet's msgType, not mConnectType.
        EventBus.getDefault().post(new BTStateEvent(state, authPacket.msgType));
    }


    private void syncToWatch() {
        // The Config checks run in the order shown and the first true one wins, e.g. a release
        // build selects NET_RELEASE even if a later flag is also true. Inner beta sends host, port
        // and version instead of a single selector byte.
        int netType;
        if (Config.isRelease()) {
            netType = NET_RELEASE;
        } else if (Config.isBetaExternal() || Config.isBetaExternalRe()) {
            netType = NET_BETA_EXTERNAL;
        } else if (Config.isManufacturer() || DebugController.beProducMode) {
            netType = NET_MANUFACTURER;
        } else if (Config.isBetaInner()) {
            netType = NET_BETA_INNER;
        } else if (Config.isRegister()) {
            netType = NET_REGISTER;
        } else {
            netType = NET_DEFAULT;
        }
        if (!Config.isBetaInner()) {
            send(new NetSelectPacket((byte) netType));
        } else {
            sendInnerServerUrl();
        }
        // After the server choice, the watch gets an UpdatePacket and the app's current foreground
        // or background state; then the remind service starts and the sync time is stored.
        send(new UpdatePacket(0L, null, 1));
        send(new SleepPacket(ActivityController.isAppToBack()));
        SyncRemindService.startRemindService(XJKApplication.getInstance().getApplicationContext(), 3);
        SharedUtils.putLong("sync_watch_time", System.currentTimeMillis());

    }

    private void sendInnerServerUrl() {
        try {
            String url = Config.URL();
            //去掉协议头后解析出ip和端口
            String baseUrl = url.replaceAll("http://|https://", "");
            int lastIndex = baseUrl.lastIndexOf(":");
            String ipStr = baseUrl.substring(0, lastIndex);
            String portStr = url.substring(url.lastIndexOf(":") + 1, url.length());
            portStr = portStr.replace("/", "");
            String[] data = ipStr.split("\\.");
            int ip0 = Integer.parseInt(data[0]) & 0xff;
            int temp = ip0 << 24;
            int ip1 = Integer.parseInt(data[1]) & 0xff;
            int ip2 = Integer.parseInt(data[2]) & 0xff;
            temp = temp | (ip1 << 16) | (ip2 << 8);
            int ip3 = Integer.parseInt(data[3]) & 0xff;
            temp = temp | ip3;
            // A port above 32767 is out of range for parseShort and throws, so nothing is sent.
            short port = Short.parseShort(portStr);
            int version = 0;
            String versionUrl = HttpConfig.getVersionUrl();
            if (!TextUtils.isEmpty(versionUrl)) {
                versionUrl = versionUrl.toLowerCase();
                versionUrl = versionUrl.replace("v", "");
                data = versionUrl.split("\\.");
                int temp1 = Integer.parseInt(data[0]) & 0xff;
                version = temp1 << 24;
                int temp2 = Integer.parseInt(data[1]) & 0xff;
                version = version | (temp2 << 16);
                int temp3 = Integer.parseInt(data[2]) & 0xff;
                version = version | (temp3 << 8);
                int temp4 = Integer.parseInt(data[3]) & 0xff;
                version = version | temp4;
            }
            send(new NetSelectPacket(NET_BETA_INNER, temp, port, version));
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "发送内网服务器出异常" + e.getLocalizedMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedWatchInfo(WatchInfoPacket watchInfoPacket) {
        XJKLog.i(TAG, "收到手表信息" + JsonUtils.toJson(watchInfoPacket));
        LocalModel.putDeviceInfo(watchInfoPacket);
        SharedUtils.putString("last_bind_device", watchInfoPacket.id);
        XJK_DEVICE.watchInfoPacket = watchInfoPacket;
        // The MAC is stored with the device id as key, only when DeviceInfo does not consider it
        // invalid.
        if (!DeviceInfo.isValueInvalid(watchInfoPacket.mac)) {
            SharedUtils.putString(watchInfoPacket.id, watchInfoPacket.mac);
            XJKLog.d(TAG, "save device mac name = " + watchInfoPacket.id + " mac = " + watchInfoPacket.mac + "lines = 489");
        }
        mBtState = 301;
        EventBus.getDefault().post(new BTStateEvent(301, mConnectType));
        // Reset only after posting, so the 301 event still carries the type given to connect.
        mConnectType = 0;
        syncNetTime(watchInfoPacket, 3);
        syncToWatch();
        if (getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR) {
            // A JKWear below version 47 is reported incompatible at once without asking the watch;
            // from 47 the request is sent with a 5 s retry timer.
            if ((XJK_DEVICE.watchInfoPacket == null) || (XJK_DEVICE.watchInfoPacket.heartRateApkVersion < 47)) {
                EventBus.getDefault().post(new DeviceNotCompatible((short) 0));
            } else {
                send(new DeviceCompatiblePacket((byte) 0, (short) 1));
                mBTHandler.sendEmptyMessageDelayed(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT, 5000);
            }
        }
        // Removing before posting keeps one chain of each timer even if watch info arrives twice.
        if (handleHeartBeat(watchInfoPacket)) {
            mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
            mHeartBeatHandler.postDelayed(heartBeatRunnable, HEART_BEAT_PERIOD);
            mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
            mHeartBeatHandler.postDelayed(disconnectNoDataReceived, DISCONNECT_NO_DATA_RECEIVED);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedSleep(SleepPacket sleepPacket) {
        WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
        if (handleHeartBeat(watchInfoPacket)) {
            if (!sleepPacket.sleep) {
                mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
                mHeartBeatHandler.postDelayed(heartBeatRunnable, HEART_BEAT_PERIOD);
                mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                mHeartBeatHandler.postDelayed(disconnectNoDataReceived, DISCONNECT_NO_DATA_RECEIVED);
            } else {
                if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR) {
                    mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
                    mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                }
            }
        }
        if (watchInfoPacket != null) {
            watchInfoPacket.deviceIsSleep = sleepPacket.sleep;
        }
    }

    /**
     * Uses XJKDeviceManager's device type, not getCurrentDeviceType. JKCare is always allowed,
     * JKWear only within the version range; null info or any other type returns false.
     */
    boolean handleHeartBeat(WatchInfoPacket watchInfoPacket) {
        if (watchInfoPacket != null) {
            int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
            if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
                return ((watchInfoPacket.heartRateApkVersion >= jkwearHeartBeatMin)
                        && (watchInfoPacket.heartRateApkVersion < jkwearHeartBeatMax));
            } else if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void onAppBackgroundStateChange(boolean isBackground) {
        WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
        if (handleHeartBeat(watchInfoPacket)) {
            if (!isBackground) {
                mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
                mHeartBeatHandler.postDelayed(heartBeatRunnable, HEART_BEAT_PERIOD);
                mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                mHeartBeatHandler.postDelayed(disconnectNoDataReceived, DISCONNECT_NO_DATA_RECEIVED);
            } else {
                if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR) {
                    mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
                    mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                }
            }
        }
    }

    /**
     * Last wrapped bytes of type 2 and type 121 packets, stored by send for connection
     * diagnostics.
     */
    public static byte[] sendAuthDataType2;//连接中的原始校验码
    public static byte[] sendAuthDataType25;//设置wifi中原始校验码
    /**
     * Sequence number shared by every sent packet; being a short, it wraps from 32767 to -32768.
     */
    private static short idx = 0;//发送包序号

    private BasePacket processPacket(int type, byte[] packetBytes, int idx) {

        BasePacket packet = null;
        if (XJKApplication.debug) {
            Log.d("packet type = ", "" + type);
        }
        switch (type) {
            case PacketType.WATCH_DEBUG_SETTING:
                packet = new WatchDebugSettingsPacket(packetBytes);
                break;
            case PacketType.JKC_WIFI:
                packet = new JKCWIFIPacket(packetBytes);
                break;
            case PacketType.PPG_FILE_LIST:
                packet = new PpgFileListMsg(packetBytes);
                break;
            case PacketType.SYNC_TXJ_NUMBER:
                packet = new PairUsingPacket(packetBytes);
                break;
            case PacketType.WATCH_AF_REPORT:
                packet = new WatchAFPacket(packetBytes);
                break;
            case PacketType.JKWEAR_FILE_PROGRESS:  //jkwear
                packet = new JkWearFileProgressPacket(packetBytes);
                break;
            case PacketType.WATCH_FILE_TOTAL:
                packet = new FileTotalPacket(packetBytes);
                break;
            case PacketType.WATCH_COMPATIBLE_ID:
                packet = new DeviceCompatiblePacket(packetBytes);
                break;
            case PacketType.NOTIFY_WATCH_UPGRADE:
                packet = new NotifyWatchUpgradePacket(packetBytes);
                break;
            case PacketType.WATCH_ASK_PHONE_UPGRADE:
                packet = new WatchAskPhoneUpgradePacket(packetBytes);
                break;
            case PacketType.WATCH_SYNC_ECG: {
                packet = new SyncEcgPacket(packetBytes);
                break;
            }
            case PacketType.WATCH_PEDOMETER:
                packet = new PedometerPacket(packetBytes);
                break;
            case PacketType.WATCH_FIND_PHONE:
                packet = new PhoneFindPacket(packetBytes);
                break;
            case PacketType.WATCH_SEND_OTA:
                packet = new SendOTAPacket(packetBytes);
                break;
            case PacketType.WATCH_UPDATE_FAIL:
                packet = new WatchUpdateFailPacket(packetBytes);
                break;
            case PacketType.WATCH_FILE_END:
                XJKLog.i(TAG, "----收到文件结束消息");
                packet = new WatchFileEndPacket(packetBytes);
                break;
            case PacketType.FILE_HEAD_TYPE:
                packet = new WatchFileHead(packetBytes, idx);
                break;
            case PacketType.FILE_DATA_TYPE:
                packet = new BTFileBean(packetBytes, idx);
                break;
            case PacketType.SYS_SN_TYPE:
                packet = new BTSysMSG(packetBytes);
                break;
            case PacketType.AUTHENTICATION:

                packet = new AuthPacket(packetBytes);
                XJKLog.i("BTController", "收到原始认证  type=" + ((AuthPacket) packet).msgType + "    status=" + ((AuthPacket) packet).msgStatus);
                break;
            case PacketType.CONFIG:
                packet = new ConfigPacket(packetBytes);
                XJKLog.e(TAG, "手表配置：" + packet.toString());
                // Config is stored under the last bound id; with none stored it is returned but
                // not saved.
                String lastBindDevice = SharedUtils.getString("last_bind_device");
                if (!TextUtils.isEmpty(lastBindDevice)) {
                    ((ConfigPacket) packet).setId(lastBindDevice);
                    LocalModel.putWatchConfig((ConfigPacket) packet);
                } else {
                    XJKLog.e(TAG, "processPacket:设备连接状态异常，无法保存配置信息");
                }
                break;
            case PacketType.POWER:
                packet = new PowerPacket(packetBytes);
                break;
            case PacketType.HEART_RATE:
                packet = new HeartRatePacket(packetBytes);
                break;
            case PacketType.SLEEP:
                packet = new SleepPacket(packetBytes);
                if (XJKApplication.debug) {
                    Log.i(TAG, "SLEEP:" + packet.toString());
                }
                break;
            case PacketType.WATCH_INFO:
                packet = new WatchInfoPacket(packetBytes);
                break;
            case PacketType.WATCH_SENSOR:
                try {
                    // The toast names the device-specific host when a bound id exists, otherwise
                    // the default string; any failure is logged and no packet is returned.
                    String host = XJKApplication.getInstance().getString(R.string.jk_watch_host);
                    String deviceId = SharedUtils.getString("last_bind_device");
                    if (!TextUtils.isEmpty(deviceId)) {
                        int type1 = XJKDevice.getDeviceTypeById(deviceId);
                        host = XJKDevice.getNameByDeviceType(type1, host);
                    }
                    ToastUtils.show(XJKApplication.getInstance().getApplicationContext(),
                            XJKApplication.getInstance().getString(R.string.check_device_need_upload__please_open_network_and_upload_content,
                                    host));
                } catch (Exception e) {
                    XJKLog.e(TAG, e.getLocalizedMessage());
                }
                break;
            case PacketType.WATCH_FILE:
                packet = new HistorySensorPacket(packetBytes);
                break;
            case PacketType.WATCH_FILE_HEAD:
                try {
                    String host = XJKApplication.getInstance().getString(R.string.jk_watch_host);
                    String deviceId = SharedUtils.getString("last_bind_device");
                    if (!TextUtils.isEmpty(deviceId)) {
                        int type1 = XJKDevice.getDeviceTypeById(deviceId);
                        host = XJKDevice.getNameByDeviceType(type1, host);
                    }
                    ToastUtils.show(XJKApplication.getInstance().getApplicationContext(),
                            XJKApplication.getInstance().getString(R.string.check_device_need_upload__please_open_network_and_upload_content,
                                    host));
                } catch (Exception e) {
                    XJKLog.e(TAG, e.getLocalizedMessage());
                }
                break;
            case PacketType.FILE_HEAD:
                packet = new FilePacket(packetBytes);
                XJKLog.e(TAG, "解析文件头Packet:" + ((FilePacket) packet).fileType + packet.toString());
                break;
            case PacketType.FILE_BODY:
                packet = new FileBodyPacket(packetBytes);
                break;
            case PacketType.POINT_HR:
                packet = new HeartBeatPacket(packetBytes);
                break;
            case PacketType.WATCH_RESPONSE:
                packet = new ResponsePacket(packetBytes);
                break;
            case PacketType.WATCH_VERSION_INFO:
                packet = new WatchVersionInfoPacket(packetBytes);
                break;
            case PacketType.LIGHT_SCREEN:
                LightScreenResponsePacket screenResponsePacket = new LightScreenResponsePacket(packetBytes);
                SharedUtils.putBoolean("key_light_screen", screenResponsePacket.canLight);
                packet = screenResponsePacket;
                XJKLog.i(TAG, "收到翻腕亮屏状态");

                break;
            case PacketType.CLOSE_NIGHT_LIGHT_SCREEN:
                NightCloseLightScreenResponsePacket screenResponsePacket1 = new NightCloseLightScreenResponsePacket(packetBytes);
                SharedUtils.putBoolean("key_night_close_light_screen", screenResponsePacket1.isClose);
                byte startTime = screenResponsePacket1.startTime;
                byte endTime = screenResponsePacket1.endTime;
                // A start of -1 leaves the stored quiet hours unchanged; otherwise hours are
                // zero-padded, e.g. 7 and 22 become "07:00" and "22:00".
                if (startTime != -1) {
                    SharedUtils.putString("key_dont_disrupt_start", (startTime >= 10 ? String.valueOf(startTime) : "0" + startTime) + ":00");
                    SharedUtils.putString("key_dont_disrupt_end", (endTime >= 10 ? String.valueOf(endTime) : "0" + endTime) + ":00");
                }
                packet = screenResponsePacket1;
                XJKLog.i(TAG, "收到夜间关闭翻腕亮屏状态" + screenResponsePacket1.isClose + " " + startTime + " " + endTime);

                break;
            case PacketType.UPDATE_FINISH:
                packet = new UpdateFinishPacket(packetBytes);
                break;
            case PacketType.ADORN_DRY: //配饰烘干状态
                AdornPacket adornPacket = new AdornPacket(packetBytes);
                SharedUtils.putBoolean("key_adorn_dry", adornPacket.isOn());
                packet = adornPacket;
                break;
            case PacketType.WATCH_OPEN_WIFI_SUCCESS:
                packet = new WatchOpenWifiSuccess(packetBytes);
                break;
            case PacketType.WATCH_DOWNLOAD_STATE:
                packet = new WatchDownloadStatePacket(packetBytes);
                break;
            case PacketType.WATCH_WIFI_CONNECTION:
                packet = new WatchWifiConnectionPacket();
                XJKLog.i(TAG, "----收到wifi连接请求消息");
                break;
            case PacketType.WATCH_WIFI_LIST:
                packet = new WatchWifiListResponsePacket(packetBytes);
                XJKLog.i(TAG, "----收到wifi列表");
                String log1 = TAG + "----------------in bt";
                String log2 = "";
                // Builds a space-separated decimal dump of the payload for the log only.
                for (int i = 0; i < packetBytes.length; i++) {
                    log2 += packetBytes[i] + " ";
                }
                XJKLog.d(log1, new String(packetBytes));
                XJKLog.d(log1, log2);
                break;
            case PacketType.WATCH_WIFI_LIST_END:
                packet = new WatchWifiEndResponsePacket();
                XJKLog.i(TAG, "----收到wifi列表結束消息");
                break;
            case PacketType.WATCH_WIFI_STOP_SEARCH:
                packet = new WatchWifiStopSearchResponsePacket();
                XJKLog.i(TAG, "----收到停止搜索wifi信息");
                break;
            case PacketType.WATCH_WIFI_SET_SUCCESS:
                packet = new WatchWifiSuccessResponsePacket(packetBytes);
                XJKLog.i(TAG, "----收到wifi連接結果信息");
                // isWifiConnectionFinish is only ever set to true here, when the result arrives
                // while WifiConnectionActivity is not in front.
                String currentActivityName = ActivityController.getInstance().currentActivity()
                        .getComponentName().getShortClassName();
                if (!currentActivityName.contains("WifiConnectionActivity")) {
                    isWifiConnectionFinish = true;
                }
                break;
            default:
                break;
        }
        return packet;
    }

    private void startBtSocket(BluetoothSocket socket) {
        // One client at a time: an alive one is destroyed first. Its callbacks drive the session:
        // open starts auth, received feeds the decoder and closed resets the session state.
        if (mBtClient != null && mBtClient.isAlive()) {
            Log.i(TAG, "startBTSocket:destroy client");
            mBtClient.destroy();
        }
        mBtClient = new BTClient(socket, new BTClient.BTSocketListener() {
            @Override
            public void closed() {
                // The client is cleared under the lock first, so later send calls find none; then
                // decoder, queue, ECG search and compatibility counters are reset, the manager
                // stopped, states 0 and -2 posted and every pending BTHandler message, delayed
                // connect included, dropped.
                synchronized (mLock) {
                    mBtClient = null;
                }
                mMessageDecoder.reset();
                mAllDataQueue.clear();
                mCurrentIndex = 0;
                mIsReceivedPacket = false;
                XJKDeviceManager.getManager().mIsBinding = false;
                XJKDeviceManager.getManager().mIsSwitching = false;
                mCurrentTimes = 0;
                mManager.stop(true);
                mBtState = 0;
                onStateChange(0);
                XJKLog.d(TAG, "SOCKET CLOSE");
                mBTHandler.removeCallbacksAndMessages(null);
                EventBus.getDefault().post(new BTStateEvent(-2, mConnectType));
                WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
                if (handleHeartBeat(watchInfoPacket)) {
                    mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                    mHeartBeatHandler.removeCallbacks(heartBeatRunnable);
                }
            }

            @Override
            public void open() {
                XJKLog.d(TAG, " open 监听");
                // Posting 106 arms statusChanged's 5 s auth timeout; auth goes out now and once
                // more after 2 s if no AuthPacket has arrived.
                EventBus.getDefault().post(new BTStateEvent(106, mConnectType));
                sendAuthCommand();
                // 手表无响应时重发认证
                mBTHandler.sendEmptyMessageDelayed(RESEND_AUTH_WHEN_NO_RESPOND, RESPOND_INTERVAL);
            }

            @Override
            public void received(byte[] data) {
                WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
                // Any incoming bytes, whatever their content, push the watchdog back 6 s.
                if (handleHeartBeat(watchInfoPacket)) {
                    mHeartBeatHandler.removeCallbacks(disconnectNoDataReceived);
                    mHeartBeatHandler.postDelayed(disconnectNoDataReceived, DISCONNECT_NO_DATA_RECEIVED);
                }
                if (XJKApplication.debug) {
                    long currentTime = System.currentTimeMillis();
                    int diff = (int) (currentTime - mLastreceivedTime);
                    if (diff > 200) {//测试逻辑
                        XJKLog.e("Debug_ecg", "btcontroller received bytes.length: " + data.length + " time diff " +
                                diff);
                    }
                    mLastreceivedTime = currentTime;
                }
                // Chunks pass through the ECG-finder thread to the decoder thread; both handlers
                // run posts first in, first out, so decode sees chunks in arrival order and always
                // on one thread.
                mEcgFindHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mMessageDecoder.decode(data);
                            }
                        });
                    }
                });

            }
        });
        mBtClient.open();
    }

    /**
     * Delay before the single auth resend; RECONNECT_MSG carries the device for the delayed
     * connect.
     */
    private static final long RESPOND_INTERVAL = 2000L;
    private static final int RECONNECT_MSG = 11;

    /**
     * 发送认证
     */
    private void sendAuthCommand() {
        // Sends only until the first AuthPacket arrives, carrying the stored user id and the
        // connect type.
        if (!isAuthSuccess) {
            send(new AuthPacket(SharedUtils.getString("key_user_id"), mConnectType, 0));
        }
    }

    /**
     * Selector bytes for NetSelectPacket, chosen in syncToWatch.
     */
    private static final byte NET_RELEASE = 0;
    private static final byte NET_BETA_EXTERNAL = 1;
    private static final byte NET_MANUFACTURER = 2;
    public static final byte NET_BETA_INNER = 3;
    private static final byte NET_DEFAULT = 4;
    private static final byte NET_REGISTER = 5;
    /**
     * Lets only one delete request run across unBind and unForceBind; each onNext or onError path
     * clears it.
     */
    private static boolean isUnBounding = false;
    private long mLastreceivedTime = 0;

    /**
     * Scratch space for the ECG-start search, 74 bytes of one candidate packet; mCurrentIndex
     * counts how many are filled.
     */
    byte[] mEcgBuffer = new byte[74];
    byte mCurrentIndex = 0;

    /**
     * While true, onDecoded drops non-ECG file headers and all type 22 data, and the file thread
     * skips entries of type 3; isExistEcgPacket sets it on a match.
     */
    public static boolean mInEcgEmergence = false;
    /**
     * Unbounded queue from the decoder thread to the file-data thread; cleared on a real-time ECG
     * start, socket close and consumer exit.
     */
    public LinkedBlockingDeque<FileData> mAllDataQueue = new LinkedBlockingDeque<>();
    boolean mIsRunning = false;
    HandlerThread mHandlerThread;
    Handler mDecoderHandler;
    HandlerThread mEcgFindHandlerThread;
    Handler mEcgFindHandler;

    // 在接收数据中查找实时ECG开始数据包，跨包的数据暂存在mEcgBuffer中
    private boolean isExistEcgPacket(byte[] bytes) {
        try {
            // A partial candidate left from the previous chunk is prepended, so a packet split
            // across chunks is examined whole.
            if (mCurrentIndex != 0) {
                byte[] merged = new byte[mCurrentIndex + bytes.length];
                System.arraycopy(mEcgBuffer, 0, merged, 0, mCurrentIndex);
                System.arraycopy(bytes, 0, merged, mCurrentIndex, bytes.length);
                mCurrentIndex = 0;
                bytes = merged;
            }
            int pos = 0;
            while (pos < bytes.length) {
                if (mCurrentIndex != 0) {
                    if (bytes.length >= 74 - mCurrentIndex) {
                        System.arraycopy(bytes, 0, mEcgBuffer, mCurrentIndex, 74 - mCurrentIndex);
                        if (mEcgBuffer[0] == 126 && mEcgBuffer[1] == 127) {
                            pos += 74;
                            pos -= mCurrentIndex;
                        }
                        continue;
                    }
                    System.arraycopy(bytes, 0, mEcgBuffer, mCurrentIndex, bytes.length);
                    pos += bytes.length;
                    continue;
                }
                int lengthPos = pos + 2;
                // A candidate starts with bytes 126, 127; with 74 bytes available, bytes 6, 7 and
                // 8 must be 20, 0 and 3, the two bytes after the payload -128 and -127, and the
                // checksum must match.
                if (lengthPos <= bytes.length && bytes[pos] == 126) {
                    int secondPos = pos + 1;
                    if (bytes[secondPos] == 127) {
                        if (bytes.length - pos >= 74) {
                            int length = bytes[lengthPos] & 0xff00 | bytes[pos + 3] & 0xff;
                            byte packetType = bytes[pos + 6];
                            byte subType = bytes[pos + 7];
                            byte fileType = bytes[pos + 8];
                            int endPos = pos + length;
                            byte tail1 = bytes[endPos + 8];
                            byte tail2 = bytes[endPos + 9];
                            if (tail1 == -128 && tail2 == -127) {
                                if (packetType == 20 && subType == 0 && fileType == 3) {
                                    endPos += 7;
                                    byte checkSum = bytes[endPos];
                                    System.arraycopy(bytes, pos, mEcgBuffer, mCurrentIndex, length + 10);
                                    length += 6;
                                    if (checkSum == Utils.calcCheckSum(mEcgBuffer, 0, length)) {
                                        mCurrentIndex = 0;
                                        XJKLog.i(TAG, "紧急数据筛选找到实时ECG开始数据包");
                                        mInEcgEmergence = true;
                                        return true;
                                    }
                                    continue;
                                }
                                pos = endPos + 10;
                                mCurrentIndex = 0;
                                continue;
                            }
                            mCurrentIndex = 0;
                            pos = secondPos;
                            continue;
                        }
                        // Fewer than 74 bytes left after a header: the tail is stashed in
                        // mEcgBuffer for the next call.
                        System.arraycopy(bytes, pos, mEcgBuffer, mCurrentIndex, bytes.length - pos);
                        mCurrentIndex = (byte) (bytes.length - pos);
                        pos += mCurrentIndex;
                        continue;
                    }
                }
                // A lone 126 as the final byte is kept, since its 127 may start the next chunk.
                if (pos == bytes.length - 1 && bytes[pos] == 126) {
                    mEcgBuffer[mCurrentIndex] = bytes[pos];
                    mCurrentIndex++;
                    pos++;
                    continue;
                }
                pos++;
                mCurrentIndex = 0;
            }
        } catch (Exception e) {
            XJKLog.i(TAG, "紧急数据筛选出现异常:" + e.getLocalizedMessage());
        }
        return false;
    }

    // 逐字节匹配实时ECG开始数据包
    private boolean isExistEcgPacketBk(byte[] bytes) {
        // Byte-by-byte matcher with mCurrentIndex as position: 0 needs 126, 1 needs 127, 6 needs
        // 20, 7 needs 0, and a wrong byte resets to 0 and is dropped. A non-3 at position 8
        // restarts the match with that byte stored as the new first byte.
        for (int i = 0; i < bytes.length; i++) {
            boolean matched;
            switch (mCurrentIndex) {
                case 0:
                    matched = bytes[i] == 126;
                    break;
                case 1:
                    matched = bytes[i] == 127;
                    break;
                case 6:
                    matched = bytes[i] == 20;
                    break;
                case 7:
                    matched = bytes[i] == 0;
                    break;
                case 8:
                    if (bytes[i] != 3) {
                        mCurrentIndex = 0;
                    }
                    matched = true;
                    break;
                default:
                    matched = true;
                    break;
            }
            if (!matched) {
                mCurrentIndex = 0;
                continue;
            }
            if (mCurrentIndex < mEcgBuffer.length) {
                mEcgBuffer[mCurrentIndex] = bytes[i];
                mCurrentIndex++;
            } else if (mCurrentIndex == mEcgBuffer.length) {
                // Once 74 bytes are held, the next byte triggers the check: length from bytes 2
                // and 3 big-endian, checksum over the first length+6 bytes against byte length+7.
                // Either way the match restarts, and the triggering byte is not stored.
                int length = (mEcgBuffer[2] & 0xff) << 8 | mEcgBuffer[3] & 0xff;
                if (mEcgBuffer[length + 7] == Utils.calcCheckSum(mEcgBuffer, 0, length + 6)) {
                    mCurrentIndex = 0;
                    return true;
                }
                mCurrentIndex = 0;
            }
        }
        return false;
    }

    /**
     * Bound to the main looper, so auth timeout, compatibility retries, auth resend and the
     * delayed connect all run on the main thread.
     */
    private class BTHandler extends Handler {

        BTHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_TIME_OUT:
                    // A timeout that fires after watch info (301 or above) is ignored; otherwise
                    // the link is dropped with -101, which onStateChange posts.
                    if (getInstance().getBtState() >= 301) {
                        XJKLog.i(TAG, "认证超时消息被我返回");
                    } else {
                        XJKLog.i(TAG, "认证超时");
                        getInstance().disconnect(-101);
                    }
                    break;
                case MSG_DEVICE_COMPATIBLE_ID_TIME_OUT:
                    // Counts every fire: with mCurrentTimes 0 to 9 it resends and rearms for 5 s,
                    // at 10 it only logs, so at most 10 resends follow the first request.
                    if (mCurrentTimes >= MAX_COUNTS_TIME_OUT_COMPATIBLE_MSG) {
                        XJKLog.i(TAG, "检查版本配套超时到达最大次数");
                    } else {
                        XJKLog.i(TAG, "检查版本配套超时,是否收到对端消息:" + mIsReceivedPacket);
                        DeviceCompatiblePacket deviceCompatiblePacket = new DeviceCompatiblePacket((byte) 0, (short) 1);
                        getInstance().send(deviceCompatiblePacket);
                        sendEmptyMessageDelayed(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT, 5000);
                    }
                    mCurrentTimes++;
                    break;
                case RESEND_AUTH_WHEN_NO_RESPOND:
                    // Not rearmed, so this path resends auth at most once.
                    sendAuthCommand();
                    break;
                case RECONNECT_MSG:
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    // The device stored by connect 500 ms earlier.
                    mManager.start(device);
                    break;
                default:
                    break;
            }
        }
    }

    public int getBtState() {
        return mBtState;
    }

    private void printThreadStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            XJKLog.i(TAG, "printThreadStackTrace：" + stackTrace[i].toString());
        }
    }

    /**
     * @param device   bluetoothDevice
     * @param type     连接类型
     * @param deviceId 设备id
     */
    public void connect(BluetoothDevice device, int type, String deviceId) {
        XJKLog.i(TAG, "蓝牙连接 " + device.getName() + ">" + device.getAddress() + " type=" + type + " ,btStatus = " + getInstance().getBtState());
        if (getInstance().getBtState() > 0 && getInstance().getBtState() < 301) {
            XJKLog.i(TAG, "蓝牙连接 正在连接或已经连接，拒绝！" + getInstance().getBtState());
            return;
        }
        int deviceTypeById = XJKDevice.getDeviceTypeById(deviceId);
        XJKDeviceManager.getManager().setConnecting(deviceTypeById);
        XJKDeviceManager.getManager().releaseCurrentDevice();
        mConnectType = type;
        mFilterMessage.setFilter(false);
        mBTHandler.removeMessages(MSG_AUTH_TIME_OUT);
        mBTHandler.removeMessages(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT);
        mBTHandler.removeMessages(RESEND_AUTH_WHEN_NO_RESPOND);
        mCurrentIndex = 0;
        mIsReceivedPacket = false;
        mCurrentTimes = 0;
        SharedUtils.putString("last_bind_device", deviceId);
        mBTHandler.removeMessages(RECONNECT_MSG);
        Message message = Message.obtain();
        message.what = RECONNECT_MSG;
        message.obj = device;
        mBTHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Lighter than disconnect: the client is not destroyed, binding flags are kept and no state is
     * posted; onConnected uses it to drop a device of the wrong type.
     */
    public void releaseCurrentDevice() {
        mBTHandler.removeMessages(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT);
        mCurrentIndex = 0;
        mIsReceivedPacket = false;
        mCurrentTimes = 0;
        mManager.stop(true);
        mBtState = 0;
    }

    /**
     * Destroying the client makes its closed callback run the full reset and post -2; here the
     * manager is stopped and state 0 set and posted.
     */
    public void disconnect() {
        Log.i(TAG, "disconnect");
        mBTHandler.removeMessages(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT);
        mCurrentIndex = 0;
        mIsReceivedPacket = false;
        XJKDeviceManager.getManager().mIsBinding = false;
        XJKDeviceManager.getManager().mIsSwitching = false;

        mCurrentTimes = 0;
        if (mBtClient != null) {
            mBtClient.destroy();
        }
        mManager.stop(true);
        mBtState = 0;
        onStateChange(0);
    }

    /**
     * Like disconnect, but posts the given state and leaves mBtState to be updated when
     * statusChanged receives it.
     */
    public void disconnect(int state) {
        Log.i(TAG, "disconnect:" + state);
        mBTHandler.removeMessages(MSG_DEVICE_COMPATIBLE_ID_TIME_OUT);
        XJKDeviceManager.getManager().mIsBinding = false;
        XJKDeviceManager.getManager().mIsSwitching = false;
        mCurrentIndex = 0;
        mIsReceivedPacket = false;
        mCurrentTimes = 0;
        if (mBtClient != null) {
            mBtClient.destroy();
        }
        mManager.stop(true);
        onStateChange(state);
    }

    /**
     * Clears local upgrade and step data at once, then asks the server to delete the binding. An
     * empty id falls back to the id saved by an earlier failed request; with neither, only local
     * data is cleared.
     */
    public void unBind(String id, final int state) {
        //清除状态数据
        SharedUtils.putLong("notifywatchupgrade_time", 0L);
        SharedUtils.putString("load_upgrade_module_list", "");
        SharedUtils.putString("key_pedometer", "");
        EventBus.getDefault().post(new RefreshStep());
        XJKLog.d(TAG, "修改手表升级状态为false");
        SharedUtils.putBoolean("watch_has_new_version", false);
        EventBus.getDefault().post(new WatchNewVersion(false));
        SharedUtils.putString("watch_ota_user_choose", null);
        XJKLog.d("LinkWatchActivity: ----------------------- deviceId = ", id);
        String userId = SharedUtils.getString("key_user_id");
        if (!TextUtils.isEmpty(id)) {
            LocalModel.clearDeviceInfo(id);
        } else {
            id = SharedUtils.getString("KEY_NET_UNBOUND_FAIL_SAVE_ID");
        }
        final String finalDeviceId = id;
        if (!StringUtils.isEmpty(id)) {
            if (isUnBounding) return;
            isUnBounding = true;
            // Saved before the request, so a failed or interrupted request leaves the id for the
            // next call to retry.
            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", id);
            // subscribeOn without observeOn, so the callbacks run on an io scheduler thread.
            HttpEngine.api().deleteBoundWatch(id).subscribeOn(Schedulers.io())
                    .subscribe(new ResourceObserver<Result<String>>() {
                        @Override
                        public void onNext(Result<String> result) {

                            switch (result.code) {
                                // 10000 falls through to 10034 and 10035, so all three clear local
                                // data, send an unbind AuthPacket (type 2) with state to the watch
                                // and report success; any other code reports failure and keeps the
                                // saved id.
                                case 10000:
                                    XJKLog.i("LocalModel", "手表解绑成功");
                                case 10034:
                                case 10035:
                                    SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                                    LocalModel.clearDeviceInfo(finalDeviceId);
                                    SharedUtils.putString("last_bind_device", null);
                                    SharedUtils.putString("last_unbind_device", finalDeviceId);
                                    send(new AuthPacket(userId, 2, state));
                                    EventBus.getDefault().post(new UnBoundWatchStatusEvent(true));
                                    break;
                                default:
                                    EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                                    isUnBounding = false;
                                    return;
                            }
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                            isUnBounding = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                            isUnBounding = false;
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    //id  被解绑的设备
    //bindtype  绑定模式
    //newBindDevice  强制绑定的新设备
    public void unForceBind(String id, int bindtype, String newBindDevice) {
        SharedUtils.getString("key_user_id");
        if (!TextUtils.isEmpty(id)) {
            LocalModel.clearDeviceInfo(id);
        } else {
            //上次解绑失败，会保存上次已经不绑定的设备
            id = SharedUtils.getString("KEY_NET_UNBOUND_FAIL_SAVE_ID");
        }
        final String finalDeviceId = id;
        if (!StringUtils.isEmpty(id)) {
            if (isUnBounding) return;
            isUnBounding = true;
            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", id);
            HttpEngine.api().deleteBoundWatch(id).subscribeOn(Schedulers.io())
                    .subscribe(new ResourceObserver<Result<String>>() {
                        @Override
                        public void onNext(Result<String> result) {

                            switch (result.code) {
                                case 10000:
                                    XJKLog.i("LocalModel", "手表解绑成功");
                                case 10034:
                                case 10035:
                                    SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                                    LocalModel.clearDeviceInfo(finalDeviceId);
                                    SharedUtils.putString("last_bind_device", newBindDevice);
                                    EventBus.getDefault().post(new UnBoundWatchStatusEvent(true));
                                    break;
                                default:
                                    EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                                    isUnBounding = false;
                                    LocalModel.syncAllBoundWatches();
                                    return;
                            }
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                            isUnBounding = false;
                            LocalModel.syncAllBoundWatches();
                        }

                        @Override
                        public void onError(Throwable e) {
                            EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                            isUnBounding = false;
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Each update and wifi method refuses below state 105 and returns false; true only means the
     * packet reached send, which still drops it when there is no client or the type is not allowed
     * for the current device.
     */
    public boolean updatePacemakerState(int state) {
        if (getBtState() < 105) {
            return false;
        }
        send(new PacemakerPacket(state));
        return true;
    }

    public boolean updateScreenState(boolean isOn) {
        if (getBtState() < 105) {
            return false;
        }
        send(new LightScreenPacket(isOn));
        return true;
    }

    public boolean updateAdornState(boolean isOn) {
        if (getBtState() < 105) {
            return false;
        }
        send(new AdornPacket(isOn));
        return true;
    }

    public boolean updateNightScreenState(boolean isClose, int startTime, int endTime) {
        if (getBtState() < 105) {
            return false;
        }
        send(new NightCloseLightScreenPacket(isClose, startTime, endTime));
        return true;
    }

    public boolean connectionWifi() {
        if (getBtState() < 105) {
            return false;
        }
        XJKLog.d(TAG, "发送wifi连接消息");
        send(new WatchWifiConnectionPacket());
        return true;
    }

    public boolean updateWifiList() {
        if (getBtState() < 105) {
            return false;
        }
        send(new WatchWifiListPacket());
        return true;
    }

    //wifi连接
    public boolean setWifiPsw(int encryption, String ssid, byte[] ssidEx, String pwd) {
        if (getBtState() < 105) {
            return false;
        }
        send(new WatchWifiSetPwdPacket(encryption, ssid, ssidEx, pwd));
        return true;
    }

    //停止搜索wifi
    public boolean stopSearchWifi() {
        if (getBtState() < 105) {
            return false;
        }
        XJKLog.d(TAG, "---------------------- 停止搜索WIFI");
        send(new WatchWifiStopSerachPacket());
        return true;
    }

    //删除连接过的wifi
    public boolean deleteWifi(String ssid) {
        if (getBtState() < 105) {
            return false;
        }
        send(new WatchWifiDeletePacket(ssid));
        return true;
    }

    public boolean isWifiConnectionFinish;

    public void send(BasePacket basePacket) {
        // Holding mLock across the null check and put keeps the closed callback from clearing the
        // client in between. Filtered or client-less packets are dropped without error, and only
        // packets that pass the filter consume a sequence index.
        synchronized (mLock) {
            if (mBtClient != null) {
                if (basePacket.getType() == -110) {
                    XJKLog.d(TAG, "天气包发送" + basePacket.toString());
                }
                int currentDeviceType = getCurrentDeviceType();
                if (!FilterMessage.canSendMsg(basePacket.getType(), currentDeviceType)) {
                    XJKLog.i(TAG, "过滤消息不发送，设备类型：" + currentDeviceType + " 消息类型：" + basePacket.getType());
                    return;
                }
                if (XJKApplication.debug) {
                    XJKLog.i(TAG, "发送 " + basePacket.getType() + " " + basePacket.toString());
                }
                byte[] bytes = basePacket.wrapPacket(idx++);
                if (basePacket.getType() == 2) {
                    sendAuthDataType2 = bytes;
                    XJKLog.i(TAG, "用于定位蓝牙连接问题  mBTClient.put 包类型（连接）: " + basePacket.getType() + " " + sendAuthDataType2);
                } else if (basePacket.getType() == 121) {
                    sendAuthDataType25 = bytes;
                    XJKLog.i(TAG, "用于定位蓝牙连接问题  mBTClient.put 包类型（设置WIFI）: " + basePacket.getType() + " " + sendAuthDataType25);
                }
                mBtClient.put(bytes);
            } else {
                if (basePacket.getType() == -110) {
                    XJKLog.d(TAG, "天气包请求失败 BTClient null");
                }
            }
        }
    }

    public void sendOneByteDataOnEcgTimeout() {
        synchronized (mLock) {
            // Forwarded only to a client that is alive; otherwise the call does nothing.
            if (mBtClient != null && mBtClient.isAlive()) {
                mBtClient.sendOneByteDataOnEcgTimeout();
            }
        }
    }

    public void syncNetTime(WatchInfoPacket watchInfoPacket, int tryTimes) {
        // Runs on the thread pool. The info is copied by re-reading its bytes, stamped with server
        // time and the analysis-result preference (default 1), and sent. A -1 server time gives up
        // without retry; an exception retries with one try fewer, so tryTimes 3 allows up to four
        // attempts.
        ThreadPoolUtils.execute(() -> {
            try {
                byte[] bytes = watchInfoPacket.read();
                WatchInfoPacket infoPacket = new WatchInfoPacket(bytes);
                long time = LocalModel.getServerTimeStamp();
                int isShowAnlaysisResult = SharedUtils.getInt("key_is_show_analysis_result", 1);
                if (time != -1) {
                    infoPacket.systemTime = time;
                    infoPacket.check = isShowAnlaysisResult;
                    send(infoPacket);
                    XJKLog.d(TAG, "同步网络时间成功");
                } else {
                    XJKLog.d(TAG, "同步网络时间失败：获取服务器时间失败");
                }
            } catch (Exception e) {
                XJKLog.d(TAG, "同步网络时间出错tryTimes:" + tryTimes + " " + e.toString());
                if (tryTimes > 0) {
                    syncNetTime(watchInfoPacket, tryTimes - 1);
                }
            }
        });
    }
}
