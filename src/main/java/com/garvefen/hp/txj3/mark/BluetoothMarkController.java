/*
 * Runs an ECG marking session, or a history download, over a Bluetooth link (BluetoothClient) that
 * is set up by first sending a command over BLE. startMark or downFileFromEcgList sends the BLE
 * ready command, then creates a new client and new savers. setDeviceMac then looks up the remote
 * device off the main thread and connects. onConnected sends "start" or "download" and starts the
 * ping loop. onReceiveBytes parses incoming messages one at a time on a single-thread pool and
 * routes them by type to the mark or history saver and the listeners. stopMark sends "stop", and
 * the "stopSuccess" reply starts a history download, whose end message closes the client and sets
 * both stop flags.
 */
package com.garvefen.hp.txj3.mark;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass;
import com.google.gson.Gson;
import com.mivatec.lororutil.asynctask.AsyncUtil;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.mivatec.lororutil.text.TextUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.DeviceStopMark;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.websocket.WebSocketMessage;

import io.reactivex.annotations.NonNull;

import org.greenrobot.eventbus.EventBus;

public class BluetoothMarkController implements MarkController, BaseBluetooth.BTListener {

    private final String TAG = "BluetoothMarkController";

    /**
     * Main-thread handler for the timeouts and the ping loop; removeCallbacks works only because
     * the same Runnable instances are posted each time.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * sendStop and stopped are set to true only by message type 1010. While either is true,
     * onReceiveBytes drops messages and PingTask stops rescheduling.
     */
    boolean sendStop;
    boolean stopped;

    /**
     * Replaced on every start. It is null before the first start, which is why setDeviceMac checks
     * it.
     */
    BluetoothClient bluetoothClient;

    private boolean noticedMark;    //是否通知手环开始标记

    private OnMarkStateChangeListener onMarkStateChangeListener;

    /**
     * Set by stopMark. startMark passes it to the old mark saver's finish before replacing that
     * saver.
     */
    private boolean needSave;
    private OnReceiveMarkData onReceiveMarkData;

    private BluetoothMarkSave bluetoothMarkSave;
    private BluetoothHistorySave bluetoothHistorySave;

    private BluetoothAdapter mBluetoothAdapter;
    private String deviceMac;

    private int connectTimes;

    /**
     * Read from SharedUtils with a default of 1. When it is 0, the BLE manager is released before
     * the Bluetooth connect and reconnected after a Bluetooth disconnect.
     */
    private int bleType;

    /**
     * ble等待客户端连接时长
     */
    private final Runnable bleWaitTimeOutNotice = () -> {
        //BLE等待超时
        BluetoothLogService.save("BLE等待客户端超时");
        // The error is reported before destroy(), because destroy() clears the listener.
        if (onMarkStateChangeListener != null) {
            onMarkStateChangeListener.onError("蓝牙信号弱");
        }
        bluetoothClient.close();
        destroy();
    };

    /**
     * BT等待客户连接时长
     */
    private final Runnable btWaitTimeOutNotice = () -> {
        //BT等待超时
        BluetoothLogService.save("BT等待客户端超时");
        if (onMarkStateChangeListener != null) {
            onMarkStateChangeListener.onError("蓝牙信号弱");
        }
        bluetoothClient.close();
        destroy();
    };

    /**
     * One worker thread runs every send and every message handler in order, off the main thread.
     * This keeps commands and saver pushes in sequence.
     */
    final ThreadPool threadPool = new ThreadPool(1);

    {
        threadPool.setDelay(0);
    }

    private final Runnable reConnect = new Runnable() {
        @Override
        public void run() {
            connectDevice();
            connectTimes++;
        }
    };

    /**
     * A single shared instance, so onConnected can remove a pending ping before posting a new one.
     */
    final Runnable ping = new PingTask(this);

    /**
     * Filled by message type 1007. While it is still null, a disconnect is reported to the
     * listener as an error.
     */
    private byte[] registerInfo;
    /**
     * Set from a numeric message sent by the peer and used only in logs.
     */
    private String clientId = "undefine";

    public void setDeviceMac(String deviceId) {
        XJKLog.i(TAG, "收到设备mac:" + deviceId);
        BluetoothLogService.save("BLE收到设备(BT)mac:" + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            if (onMarkStateChangeListener != null) {
                onMarkStateChangeListener.onError("蓝牙信息异常");
            }
            return;
        }
        // Requires startMark or downFileFromEcgList first, since both the client and the adapter
        // come from there.
        if (bluetoothClient == null || mBluetoothAdapter == null) {
            if (onMarkStateChangeListener != null) {
                onMarkStateChangeListener.onError("请先开始标记");
            }
            return;
        }
        if(bleType == 0){
            BLEConnector.getBleManager().release();
        }
        this.deviceMac = deviceId;
        // The MAC has arrived, so the 15 s wait started in startMark is cancelled.
        mHandler.removeCallbacks(bleWaitTimeOutNotice);
        connectTimes = 0;
        connectDevice();
    }


    private void connectDevice() {
        AsyncUtil.excute(new AsyncUtil.Excute<BluetoothDevice>() {

            @Override
            public BluetoothDevice doBack() {
                BluetoothDevice device = null;
                // Makes up to 3 attempts. When the adapter is off, each attempt sleeps 2000 ms, so
                // three failures take about 3 × (2000 + 10) = 6030 ms before null is returned. An
                // exception from getRemoteDevice is logged and counts as a failed attempt.
                for (int idx = 0; idx < 3; idx++) {
                    try {
                        if (mBluetoothAdapter.isEnabled()) {
                            device = mBluetoothAdapter.getRemoteDevice(deviceMac);
                        } else {
                            Thread.sleep(2000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "device_e:", e);
                    }
                    if (device != null) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
                return device;
            }

            @Override
            public void result(BluetoothDevice device) {
                if (device == null) {
                    BluetoothLogService.save("BT连接失败:" + deviceMac);
                    XJKLog.e(TAG, "连接失败:" + deviceMac);
                    // A failed lookup is treated like a disconnect, so the data listener gets
                    // onDataStop and BLE is reconnected when bleType is 0.
                    onDisConnected(null);
                    if (onMarkStateChangeListener != null) {
                        onMarkStateChangeListener.onError("获取蓝牙设备信息失败");
                    }
                } else {
                    BluetoothLogService.save("BT获取设备成功:" + deviceMac);
                    XJKLog.e(TAG, "获取设备成功:" + deviceMac);
                    bluetoothClient.connect(device);
                }
            }
        });
    }

    @Override
    public void startMark(@NonNull OnMarkStateChangeListener callback) {
        workMode = 0;
        sendStop = false;
        stopped = false;
        noticedMark = false;
        bleType = SharedUtils.getInt("key_mark_ble_close", 1);
        onMarkStateChangeListener = callback;
        // The previous client is closed before it is replaced.
        if (bluetoothClient != null) {
            bluetoothClient.close();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            BluetoothLogService.save("BT获取蓝牙失败(mBluetoothAdapter:null)");
            if (callback != null) {
                callback.onError("蓝牙异常");
            }
        } else {
            this.bluetoothClient = new BluetoothClient(this);
            // If the BLE command fails, the method returns before the savers are replaced and
            // before the timeout is armed, but the new client is already in place.
            if (BLEController.getController().sendCommand(Txj3SendCommand.commandEcgStartReadyBlue())) {
                XJKLog.i(TAG, "蓝牙通道开始标记");
                BluetoothLogService.save("BLE通知开始标记");
            } else {
                BluetoothLogService.save("BLE通知开始标记失败");
                if (callback != null) {
                    callback.onError(XJKApplication.getInstance().getString(R.string.real_ecg_bt_not_good));
                }
                return;
            }
            // The previous mark saver is finished using the last needSave value before a new one
            // replaces it.
            if (bluetoothMarkSave != null) {
                bluetoothMarkSave.finish(needSave);
            }
            bluetoothMarkSave = new BluetoothMarkSave();
            bluetoothHistorySave = new BluetoothHistorySave();
            // Gives the peer 15 s to deliver a MAC through setDeviceMac.
            mHandler.postDelayed(bleWaitTimeOutNotice, 15000);
        }

    }

    public void downFileFromEcgList(long time) {
        XJKLog.i(TAG, "下载历史ECG文件");
        workMode = 1;
        sendStop = false;
        noticedMark = false;
        bleType = SharedUtils.getInt("key_mark_ble_close", 1);
        onMarkStateChangeListener = onMarkStateChangeListener;
        if (bluetoothClient != null) {
            bluetoothClient.close();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            BluetoothLogService.save("BT获取蓝牙失败(mBluetoothAdapter:null)");
            if (onMarkStateChangeListener != null) {
                onMarkStateChangeListener.onError("蓝牙异常");
            }
        } else {
            this.bluetoothClient = new BluetoothClient(this);
            if (BLEController.getController().sendCommand(Txj3SendCommand.commandHistoryEcgStartReadyBlue())) {
                XJKLog.i(TAG, "蓝牙通道开始标记");
                BluetoothLogService.save("BLE通知开始标记");
            } else {
                BluetoothLogService.save("BLE通知开始标记失败");
                if (onMarkStateChangeListener != null) {
                    onMarkStateChangeListener.onError(XJKApplication.getInstance().getString(R.string.real_ecg_bt_not_good));
                }
                return;
            }
            bluetoothMarkSave = new BluetoothMarkSave();
            bluetoothHistorySave = new BluetoothHistorySave();
            // This start time is sent later as the argument of the "download" command.
            bluetoothHistorySave.setStartTime(time);
        }

    }

    @Override
    public void stopMark(boolean needSave, boolean downloadAuto) {
        this.needSave = needSave;
        BluetoothLogService.save("BT通知结束标记，" + (needSave ? "" : "不") + "保存文件");

        // Queued on the single-thread pool so it goes out after any earlier commands. sendStop is
        // not set here.
        threadPool.excute(() -> {
            TXJ3BTCommand command = new TXJ3BTCommand("stop", "");
            String message = new Gson().toJson(command);
            boolean isSend = bluetoothClient.sendMsg(message);
            XJKLog.i(TAG, "结束标记:" + isSend);
        });
    }

    @Override
    public boolean isStopped() {
        // Stays false until the history download ends with type 1010.
        return sendStop;
    }

    @Override
    public void setOnReceiveMarkData(OnReceiveMarkData onReceiveMarkData) {
        this.onReceiveMarkData = onReceiveMarkData;
    }

    @Override
    public void destroy() {
        // Only the listeners are cleared; the client, timers and ping loop are left running.
        this.onMarkStateChangeListener = null;
        this.onReceiveMarkData = null;
    }

    @Override
    public void onConnected() {
        connectTimes = 0;
        // Only the first connection of a session sends "start" or "download" and arms the 15 s
        // first-data timeout; later connections are only logged.
        if (!noticedMark) {
            noticedMark = true;
            BluetoothLogService.save("连接成功，BT通知开始标记");
            mHandler.postDelayed(btWaitTimeOutNotice, 15000);
            if (workMode == 0){
                threadPool.excute(() -> {
                    TXJ3BTCommand command = new TXJ3BTCommand("start", "");
                    String message = new Gson().toJson(command);
                    bluetoothClient.sendMsg(message);
                    XJKLog.i(TAG, "开始mark");
                });
            } else {
                //下载ECG历史文件
                downloadHistoryEcg();
            }
        } else {
            BluetoothLogService.save("BT重连成功");
        }
        // Removing the pending ping before posting again stops reconnects from running two ping
        // loops at once.
        mHandler.removeCallbacks(ping);
        mHandler.postDelayed(ping, 2 * 1000);
    }

    @Override
    public void onDisConnected(Throwable throwable) {
        // After type 1010 has set stopped, disconnects are not reported.
        if (!stopped) {
            BluetoothLogService.save("BT连接断开，连接ID：" + clientId);
            XJKLog.e(TAG, "BT连接断开，连接ID：" + clientId);
            if (registerInfo == null) {
                if (onMarkStateChangeListener != null) {
                    onMarkStateChangeListener.onError("连接中断");
                }
            }
            if (onReceiveMarkData != null) {
                onReceiveMarkData.onDataStop();
            }
        }
        if(bleType == 0){
            BLEConnector.getBleManager().reconnectBle();
        }
    }

    /**
     * 0 means live marking and 1 means history download. The mode chooses the command sent in
     * onConnected and whether the mark start time is copied on stop.
     */
    int workMode = 0;
    /**
     * The first type-1003 packet is stored but not forwarded to the data listener. The flag is
     * never reset, so this happens once per controller.
     */
    private boolean first = true;

    @Override
    public void onReceiveMessage(String message) {
        XJKLog.i(TAG, "onReceiveMessage:" + message);
        // A numeric message such as "42" becomes clientId. Any other message is parsed as JSON,
        // and command "stopSuccess" starts the history download.
        if (!TextUtil.isNumber(message) && "stopSuccess".equals(new Gson().fromJson(message, TXJ3BTCommand.class).command)) {
            EventBus.getDefault().post(new DeviceStopMark());
            if (workMode == 0){
                // In mark mode, the download starts from the mark saver's start time so the data
                // just recorded is fetched.
                bluetoothHistorySave.setStartTime(bluetoothMarkSave.getStartTime());
            }
            downloadHistoryEcg();
            BluetoothLogService.save("结束标记成功");
        } else if (TextUtil.isNumber(message)) {
            clientId = message;
            BluetoothLogService.save("BT收到连接ID：" + message);
            XJKLog.i(TAG, "收到连接ID：" + message);
        }
    }

    private void stopAndSave() {
        XJKLog.i(TAG, "保存文件:" + needSave);
        if (onReceiveMarkData != null) {
            if (needSave) {
                // The finish listener is installed before finish() is called, so the callback
                // cannot be missed. The data listener is then notified and cleared once saving is
                // done.
                bluetoothMarkSave.setOnSaveFinishListener((originDatas, analyzeDatas) -> {
                    if (onReceiveMarkData != null) {
                        onReceiveMarkData.onDataFinish(originDatas, analyzeDatas);
                    }
                    destroy();
                });
            } else {
                onReceiveMarkData.onDataStop();
                destroy();
            }
        }
        bluetoothMarkSave.finish(needSave);
    }

    private void downloadHistoryEcg() {
        // Sends "download" with the start time as a decimal string; for example, 12345 becomes
        // "12345". The finish listener is set on the pool thread after the send. Types 1009 and
        // 1010 are also handled on that same thread, so finish cannot run before the listener is
        // set.
        threadPool.excute(() -> {
            long time = bluetoothHistorySave.getStartTime();
            TXJ3BTCommand command = new TXJ3BTCommand("download", time + "");
            String message = new Gson().toJson(command);
            bluetoothClient.sendMsg(message);
            XJKLog.i(TAG, "下载ECG文件:" + time);
            bluetoothHistorySave.setOnSaveFinishListener((originDatas, analyzeDatas) -> {
                if (onReceiveMarkData != null) {
                    onReceiveMarkData.onDataFinish(originDatas, analyzeDatas);
                }
                destroy();
            });
        });
    }

    /**
     * 只能用于没有收到过结束指令时的接收数据
     */
    @Override
    public void onReceiveBytes(byte[] bytes) {
        threadPool.excute(() -> {
            RTMessageProtoOuterClass.MessageRequest wsRequest;
            try {
                // Parsing runs on the pool thread, and bytes that fail to parse are logged and
                // dropped.
                wsRequest = WebSocketMessage.parseWithError(bytes);
            } catch (Exception e) {
                XJKLog.e(TAG, "onReceiveBytesError:", e);
                return;
            }
            if (sendStop || stopped) {
                XJKLog.i(TAG, "sendStop:" + sendStop + " stopped:" + stopped);
                return;
            }
            // Any parsed message while not stopped counts as first data and cancels the 15 s
            // timeout.
            mHandler.removeCallbacks(btWaitTimeOutNotice);
            switch (wsRequest.getMessageType()) {
                case 1003:
                    byte[] ecgBytes = wsRequest.getMessageData().toByteArray();
                    bluetoothMarkSave.push(ecgBytes);
                    if (first) {
                        first = false;
                    } else {
                        if (onReceiveMarkData != null) {
                            onReceiveMarkData.onDataReceive(ecgBytes);
                        }
                    }
                    break;
                case 1007:
                    BluetoothLogService.save("开始标记成功");
                    // The register info is kept to open the mark saver and to stop disconnects
                    // from being reported as errors.
                    registerInfo = wsRequest.getMessageData().toByteArray();
                    bluetoothMarkSave.prepare(registerInfo);
                    if (onMarkStateChangeListener != null) {
                        onMarkStateChangeListener.onOpen(registerInfo);
                    }
                    break;
                case 1006:
                    if (onReceiveMarkData != null) {
                        onReceiveMarkData.onDataStop();
                    }
                    destroy();
                    break;
                case 1009:
                    // prepare() is called before every history chunk, not just the first.
                    bluetoothHistorySave.prepare();
                    byte[] ecgHistoryBytes = wsRequest.getMessageData().toByteArray();
                    bluetoothHistorySave.push(ecgHistoryBytes);
                    break;
                case 1010:
                    // Closes the history saver and the client, then sets both flags so that later
                    // bytes and pings are ignored.
                    bluetoothHistorySave.finish();
                    bluetoothClient.close();
                    sendStop = true;
                    stopped = true;
                    break;
            }
        });
    }

    @Override
    public long outTime() {
        // Returns 30 s to callers of this controller.
        return 30 * 1000;
    }
}
