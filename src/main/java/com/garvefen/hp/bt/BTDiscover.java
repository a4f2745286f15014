/*
 * Runs repeated Bluetooth device discovery, either classic discovery or BLE scanning, from one
 * process-wide instance, and hands each found device to every registered Listener. A call to
 * discover cancels any scan in progress, registers the listener unless a matching one is already
 * present, starts one round and posts a timeout to a main-looper Handler. When a round ends, by
 * timeout or by the system's discovery-finished broadcast, the remaining round count is
 * decremented. While that count stays above zero and the adapter is enabled, a new round starts;
 * otherwise every listener gets its finished callback and is dropped. A listener whose onDiscover
 * returns true is finished and removed at once.
 */
package com.garvefen.hp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ReflectUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 发现BT，BLE
 */
public class BTDiscover {
    public static final String TAG = "BTDiscover";

    /**
     * Chooses the path in discover and in later rounds: 0 runs classic discovery, any other value
     * runs BLE scanning.
     */
    private int mDiscoverType;
    /**
     * Listener from the latest discover call; nextListener reuses it when a round is restarted.
     */
    private Listener mListener;
    /**
     * Rounds left for BLE and classic scans; each is set from the times argument and decremented
     * when a round of its kind ends.
     */
    private int mBleTimes;
    private int mBtTimes;
    /**
     * Set by discover and cleared only by cancelDiscoverAll, both under the instance lock.
     */
    private boolean isDiscover;
    private boolean debugBleScan = false;

    /**
     * Message codes for the round timeouts; cancelDiscoverAll clears both through
     * removeCallbacksAndMessages.
     */
    private final static int DISCOVER_BLE_TIMEOUT = 1000;
    private final static int DISCOVER_BT_TIMEOUT = 1001;

    /**
     * Runs on the main looper, so restarts triggered by timeouts happen on the main thread. With
     * times 3, the first timeout leaves 2 and rescans, the second leaves 1 and rescans, and the
     * third reaches 0 and finishes, giving three rounds in all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DISCOVER_BLE_TIMEOUT:
                    XJKLog.i(TAG, "Handler:BLE扫描完毕");
                    // Stops both scan kinds, clears pending messages and unregisters the receiver
                    // before the next round starts.
                    cancelDiscoverAll();
                    //重新开启扫描
                    if (--mBleTimes > 0 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {//只有蓝牙开启才继续执行下一次
                        XJKLog.i(TAG, "Handler:扫描第：" + mBleTimes + "次");
                        discover(mDiscoverType, nextListener(), mBleTimes, false);
                    } else {
                        // 1 selects the BLE finished callbacks in onFinish.
                        onFinish(1);
                    }
                    break;
                case DISCOVER_BT_TIMEOUT:
                    XJKLog.i(TAG, "Handler:BT扫描完毕");
                    cancelDiscoverAll();
                    //重新开启扫描
                    if (--mBtTimes > 0 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {//只有蓝牙开启才继续执行下一次
                        XJKLog.i(TAG, "Handler:扫描第：" + mBtTimes + "次");
                        discover(mDiscoverType, nextListener(), mBtTimes, false);
                    } else {
                        // 0 selects the classic finished callbacks in onFinish.
                        onFinish(0);
                    }
                    break;
            }
            return true;
        }
    });


    /**
     * Holder class: the JVM creates the single instance when Creator is first used, which
     * getBtDiscover triggers.
     */
    static class Creator {
        private static BTDiscover mBTDiscover = new BTDiscover();
    }

    /**
     * Private so getBtDiscover is the only way to the instance; the receiver built here is
     * registered only while a classic round runs.
     */
    private BTDiscover() {
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (XJKApplication.debug) {
                    XJKLog.i(TAG, "Receiver:action" + intent.getAction());
                }

                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // A missing RSSI extra gives -1.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1);

                    // Rough distance-like figure from RSSI: 10 raised to (|rssi| - 59) / 25. For
                    // rssi -84 this is 10^1 = 10, for -59 it is 1, and weaker signals give larger
                    // values.
                    double power = Math.pow(10.0,
                            (double) (Math.abs(rssi) - 59)
                                    / 25.0);

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (XJKApplication.debug) {
                        XJKLog.i(TAG, "Receiver:经典蓝牙发现设备 " +
                                "address=" + device.getAddress() +
                                " name=" + device.getName() +
                                "\t  rssi=" + rssi + "\t   power=" + power);
                    }
                    onDiscoverBt(device, rssi, power);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    // The system broadcast ends a classic round alongside the two-minute timeout,
                    // and both paths decrement mBtTimes.
                    XJKLog.i(TAG, "Receiver:扫描完毕1");
                    //重新开启扫描
                    if (--mBtTimes > 0 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {//只有蓝牙开启才继续执行下一次
                        discover(mDiscoverType, nextListener(), mBtTimes, false);
                    } else {
                        onFinish(0);
                    }
                }
            }
        };
    }

    public static BTDiscover getBtDiscover() {
        return Creator.mBTDiscover;
    }

    public boolean isDiscover() {
        return isDiscover;
    }

    /**
     * 开始扫描蓝牙设备
     *
     * @param type      扫描蓝牙状态
     * @param listener  返回扫描实例
     * @param times     扫描的次数，若扫描结束未发现设备，则自动开始延续扫描
     */
    public void discover(int type, Listener listener, int times, boolean debugBleScan) {
        // Locks the instance so a concurrent discover or cancelDiscoverAll cannot interleave with
        // start-up.
        synchronized (this) {

            if (isDiscover) {
                // Stops the current round first, so a new call restarts scanning instead of
                // running two scans.
                cancelDiscoverAll();
            }
            isDiscover = true;
            // A listener matching an existing entry under
            // ReflectUtils.isSameClassOrInnerClassFromSameParent is not added, but it still
            // becomes mListener below.
            if (addListener(listener)) {
                XJKLog.i(TAG, "当前正在发现设备");
            }

            mDiscoverType = type;
            if (mDiscoverType == 0) {
                discoverCommon(listener, times);
            } else {
                discoverBle(listener, times,debugBleScan);
            }
        }
    }

    private void discoverCommon(Listener listener, int times) {
        // Drops any earlier classic timeout so only one is pending; the round is cut off after
        // 120000 ms (two minutes) if the broadcast has not ended it first.
        handler.removeMessages(DISCOVER_BT_TIMEOUT);
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        XJKLog.i(TAG, "开始扫描第：" + times + "次");
        handler.sendEmptyMessageDelayed(DISCOVER_BT_TIMEOUT, 120000L);
        mBtTimes = times;
        // Registered for every round; cancelDiscoverAll unregisters it, and discover calls that
        // first whenever a scan is marked running.
        XJKApplication.getInstance().registerReceiver(mBroadcastReceiver, mIntentFilter);
        mListener = listener;

        // The boolean result of startDiscovery is only logged; the timeout is already posted
        // either way.
        boolean start = mBtAdapter.startDiscovery();
        XJKLog.i(TAG, "开始扫描设备=" + start);
    }

    private void discoverBle(Listener listener, int times,boolean debugBleScan) {
        handler.removeMessages(DISCOVER_BLE_TIMEOUT);
        // BLE rounds last 30000 ms, and with no system broadcast for their end, only this timeout
        // advances them.
        handler.sendEmptyMessageDelayed(DISCOVER_BLE_TIMEOUT, 30000L);
        mBleTimes = times;
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mListener = listener;

        // Results arrive through mLeScanCallback.
        mBtAdapter.startLeScan(mLeScanCallback);
    }

    public void cancelDiscoverAll() {
        synchronized (this) {
            // Does nothing when no scan is marked running, so repeated calls have no further
            // effect.
            if (isDiscover) {
                isDiscover = false;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Both scan kinds are stopped, whichever one is running.
                adapter.stopLeScan(mLeScanCallback);
                XJKLog.i(TAG, "取消扫描BLE on API:" + Build.VERSION.SDK_INT);

                boolean cancel = adapter.cancelDiscovery();
                XJKLog.i(TAG, "取消扫描BT=" + cancel);

                // A null token removes every pending message, both timeouts included.
                handler.removeCallbacksAndMessages(null);

                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, for example after a BLE-only round; it is logged
                    // and ignored.
                    XJKApplication.getInstance().unregisterReceiver(mBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    XJKLog.i(TAG, "cancelDiscoverAll:Receiver not registered");
                }
            }

        }
    }

    /**
     * Returns true when an entry already matches the given listener, in which case nothing is
     * added.
     */
    private boolean addListener(Listener listener) {
        for (Listener mLi : mListenerList) {
            if (ReflectUtils.isSameClassOrInnerClassFromSameParent(
                    mLi, listener)) {
                return true;
            }
        }
        mListenerList.add(listener);
        return false;
    }

    /**
     * Picks the listener for the next round: mListener while it is still registered or the list is
     * empty, else the first remaining entry.
     */
    private Listener nextListener() {
        if (mListenerList.isEmpty() || mListenerList.contains(mListener)) {
            return mListener;
        }
        return mListenerList.get(0);
    }

    /**
     * 移除监听
     *
     * @param listener 监听器
     */
    public void removeListenser(Listener listener) {
        //本类中在这里移除订阅数据
        for (Listener listener1 : mListenerList) {
            // Matches by identity; CopyOnWriteArrayList lets the loop remove entries while it
            // iterates over its snapshot.
            if (listener1 == listener) {
                mListenerList.remove(listener1);
            }
        }

        // Removing the last listener stops all scanning.
        if (mListenerList.size() == 0) {
            XJKLog.i(TAG, "removeListenser:取消扫描");
            cancelDiscoverAll();
        }
    }

    @Deprecated
    public void removeDiscoverListener() {
    }

    /**
     * Unlike removeListenser, this never cancels scanning when the list becomes empty.
     */
    public void removeDiscoverListener(Listener listener) {
        //本类中在这里移除订阅数据
        mListenerList.remove(listener);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            double power = Math.pow(10.0,
                    (double) (Math.abs(rssi) - 59)
                            / 25.0);

            // The int RSSI is narrowed to short to fit Listener.onDiscover.
            onDiscoverBle(device, (short) rssi, power);
        }
    };

    /**
     * Copy-on-write list, so the callbacks can remove entries while iterating and other threads
     * can add entries during delivery.
     */
    private final CopyOnWriteArrayList<Listener> mListenerList = new CopyOnWriteArrayList<>();


    /**
     * 蓝牙发现的广播接收者
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * 广播过滤器
     */
    private IntentFilter mIntentFilter = new IntentFilter();

    /**
     * 反馈单个设备发现的监听器
     */
    public interface Listener {
        /**
         * 返回一个事件完成的实例
         *
         * @param device        蓝牙设备详细信息
         * @param rssi          蓝牙设备的rssi（dB）
         * @param estimatePower 根据rssi做的预估功率
         * @return true：发现设备    false:继续发现设备
         */
        boolean onDiscover(BluetoothDevice device, short rssi, double estimatePower);

        /**
         * Called after a listener accepts a BLE device, or when BLE rounds run out.
         */
        void onFinishedBle();

        /**
         * Called after a listener accepts a classic device, or when classic rounds run out.
         */
        void onFinishedBt();
    }

    /**
     * Synchronized on the instance, sharing its lock with discover and cancelDiscoverAll.
     */
    private synchronized void onDiscoverBle(BluetoothDevice device, short rssi, double input) {
        for (Listener listener : mListenerList) {
            if (listener.onDiscover(device, rssi, input)) {
                listener.onFinishedBle();
                boolean remove = mListenerList.remove(listener);
                XJKLog.i(TAG, "onDiscoverBLE:找到设备 remove:" + remove + " listener:" + listener);
            }
        }

        // Stops only the LE scan and its timeout; isDiscover stays set until cancelDiscoverAll
        // runs.
        if (mListenerList.size() == 0) {
            XJKLog.i(TAG, "onDiscoverBLE:取消扫描");
            handler.removeMessages(DISCOVER_BLE_TIMEOUT);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.stopLeScan(mLeScanCallback);
        }
    }

    private void onDiscoverBt(BluetoothDevice device, short rssi, double input) {
        for (Listener listener : mListenerList) {
            if (listener.onDiscover(device, rssi, input)) {
                listener.onFinishedBt();
                boolean remove = mListenerList.remove(listener);
                XJKLog.i(TAG, "onDiscoverBT:找到设备 remove:" + remove + " listener:" + listener);
            }
        }

        if (mListenerList.size() == 0) {
            XJKLog.i(TAG, "onDiscoverBT:取消扫描");
            // Here an empty list ends the whole scan through cancelDiscoverAll, unlike the BLE
            // path.
            cancelDiscoverAll();
        }
    }

    /**
     * Type 0 sends onFinishedBt to every listener and any other value sends onFinishedBle; the
     * list is then cleared.
     */
    private void onFinish(int type) {
        if (type == 0) {
            for (Listener listener : mListenerList) {
                listener.onFinishedBt();
                XJKLog.i(TAG, "onFinish");
            }
            mListenerList.clear();
        } else {
            for (Listener listener : mListenerList) {
                listener.onFinishedBle();
                XJKLog.i(TAG, "onFinish");
            }
            mListenerList.clear();
        }

        // The list was just cleared, so this normally runs and tears down timeouts, scans and the
        // receiver.
        if (mListenerList.size() == 0) {
            XJKLog.i(TAG, "onFinish:取消扫描");
            handler.removeMessages(DISCOVER_BLE_TIMEOUT);
            handler.removeMessages(DISCOVER_BT_TIMEOUT);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.stopLeScan(mLeScanCallback);
            cancelDiscoverAll();
        }
    }
}
