/*
 * Runs an ECG marking session over a WebSocket. startMark asks the BLE device to get ready, then
 * opens the socket and registers the user and device. A 1007 reply passes the register data to the
 * state listener, 1003 frames go to the data listener, and a 1004 reply starts a download of the
 * saved file, which is renamed by its header time, inserted into the database and reported through
 * onDataFinish. Two Runnables on one main-thread Handler act as timeouts, first for the socket
 * opening, then for the register reply. Each startMark resets the flags sendStop and stopped and
 * the field registerInfo.
 */
package com.garvefen.hp.txj3.mark;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass;
import com.mivatec.lororutil.asynctask.AsyncUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.stream.StrongReference;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.websocket.WebSocketController;
import com.garvefen.hp.websocket.WebSocketMessage;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * WebSocket网络标记
 */
public class WebSocketMarkController implements MarkController,
        WebSocketController.OnReadMessage, WebSocketController.OnStateChange {
    private final String TAG = "WebSocketMarkController";
    //标记状态回调
    private OnMarkStateChangeListener onMarkStateChangeListener;
    //标记数据回调
    private OnReceiveMarkData onReceiveMarkData;
    //发送停止标志
    private boolean sendStop;
    //接收停止标志，防止重复下载
    private boolean stopped;
    //标记返回信息
    private byte[] registerInfo;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Connect timeout: posted 3 s after the delayed start, so about 5 s after startMark, and
     * removed in onOpen, so it only reports when the socket never opens.
     */
    private final Runnable webSocketNotice = () -> {
        if (!Config.isRelease())
            XJKLog.i("WebSocketMarkController", "WebSocket连接超时");
        if (onMarkStateChangeListener != null)
            onMarkStateChangeListener.onError("WebSocket连接失败");
    };
    /**
     * Armed in onOpen and cancelled by a 1007 reply or a close. If it fires, the socket is stopped before the
     * error is reported.
     */
    private final Runnable markConnectNotice = () -> {
        if (!Config.isRelease())
            XJKLog.i("WebSocketMarkController", "WebSocket等待1007超时");
        WebSocketController.getInstance().stop();
        if (onMarkStateChangeListener != null)
            onMarkStateChangeListener.onError("网络信号弱");
    };

    //开始标记
    @Override
    public void startMark(@NonNull OnMarkStateChangeListener onMarkStateChangeListener) {
        sendStop = false;
        stopped = false;
        registerInfo = null;
        this.onMarkStateChangeListener = onMarkStateChangeListener;
        // Drops any listeners left from an earlier session before this one adds its own in the
        // delayed start below.
        WebSocketController.getInstance().clearListener();
        if (!Config.isRelease())
            XJKLog.i(TAG, "WebSocket通道开始标记");
        // If the BLE ready command cannot be sent, the socket is never opened and only the error
        // callback fires.
        if (!BLEController.getController().sendCommand(Txj3SendCommand.commandEcgStartReady())) {
            XJKLog.i(TAG, "BLE通知主机开始标记失败");
            if (onMarkStateChangeListener != null)
                onMarkStateChangeListener.onError(XJKApplication.getInstance()
                        .getString(com.garvefen.hp.R.string.real_ecg_bt_not_good));
        } else {
            // The socket starts 2 s after the BLE ready command, and the connect timeout is armed
            // just before start() so it covers the whole connect.
            mHandler.postDelayed(() -> {
                mHandler.postDelayed(webSocketNotice, 3000);
                WebSocketController.getInstance()
                        .addMessageListener(this)
                        .addStateListener(this)
                        .start();
            }, 2000);
        }
    }

    //结束标记，是否保存
    @Override
    public void stopMark(boolean save, boolean extra) {
        // Set before any message goes out, so isStopped is true at once whether or not the server
        // answers.
        sendStop = true;
        if (!Config.isRelease())
            XJKLog.i(TAG, "WebSocket通道停止标记：" + (save ? "保存" : "不保存"));
        if (save) {
            // Stop-and-save goes to the device over BLE with argument 4; the socket message is
            // only the fallback when that send fails. Either way the socket stays open here, since
            // the 1004 reply that starts the download is read from it.
            if (!BLEController.getController().sendCommand(Txj3SendCommand.commandEcgStop(4))) {
                WebSocketController.getInstance().sendMessage(WebSocketMessage.stopAndSaveMessage());
            }
        } else {
            WebSocketController.getInstance().sendMessage(WebSocketMessage.stopMessage());

            //1秒后关闭连接
            mHandler.postDelayed(() -> WebSocketController.getInstance().stop(), 1000);
        }
    }

    @Override
    public boolean isStopped() {
        // Returns the send-side flag, not stopped, which only turns true once a 1004 reply
        // arrives.
        return sendStop;
    }

    @Override
    public void destroy() {
        // Only the message listener is removed; the state listener stays, so a later onClose still
        // runs, but with both callbacks null it reports nothing.
        WebSocketController.getInstance().removeMessageListener(this);
        onMarkStateChangeListener = null;
        onReceiveMarkData = null;
    }

    @Override
    public void setOnReceiveMarkData(OnReceiveMarkData onReceiveMarkData) {
        this.onReceiveMarkData = onReceiveMarkData;
    }

    @Override
    public long outTime() {
        // 20 000 ms.
        return 20 * 1000;
    }

    @Override
    public void onOpen() {
        // Needs a last known device: info.number is read without a null check.
        DeviceInfo info = XJKDeviceManager.getLastDeviceInfo();
        WebSocketController.getInstance().sendMessage(WebSocketMessage
                .parseRegisterMessage(SharedUtils.getString("key_user_id"), info.number));
        if (!Config.isRelease())
            XJKLog.i(TAG, "WebSocket通道开始注册");
        mHandler.removeCallbacks(webSocketNotice);
        // Swaps the connect timeout for a 100 s wait on the 1007 register reply.
        mHandler.postDelayed(markConnectNotice, 100 * 1000);
    }

    @Override
    public void onClose() {
        mHandler.removeCallbacks(markConnectNotice);
        WebSocketController.getInstance().clearListener();
        // A null registerInfo means the socket closed before any 1007 reply, so this is reported
        // as an error; after registration a close only ends the data stream.
        if (registerInfo == null) {
            if (!Config.isRelease())
                XJKLog.i(TAG, "WebSocket网络中断");
            if (onMarkStateChangeListener != null)
                onMarkStateChangeListener.onError("网络中断");
        }
        if (onReceiveMarkData != null)
            onReceiveMarkData.onDataStop();
    }

    @Override
    public void onReadMessage(byte[] bytes) {
        // Frames that parse returns as null are dropped without notice.
        RTMessageProtoOuterClass.MessageRequest request = WebSocketMessage.parse(bytes);
        if (request == null)
            return;
        switch (request.getMessageType()) {
            case 1007://注册成功返回
                mHandler.removeCallbacks(markConnectNotice);
                registerInfo = request.getMessageData().toByteArray();
                if (onMarkStateChangeListener != null)
                    onMarkStateChangeListener.onOpen(registerInfo);
                break;
            case 1003://数据收到后回调
                if (onReceiveMarkData != null)
                    onReceiveMarkData.onDataReceive(request.getMessageData().toByteArray());
                break;
            case 1004://结束并保存文件返回
                // stopped keeps a repeated 1004 from starting a second download for the same
                // session.
                if (stopped)
                    return;
                stopped = true;
                String ecgId = new String(request.getMessageData().toByteArray(), StandardCharsets.UTF_8);
                if (!Config.isRelease())
                    XJKLog.i(TAG, "WebSocket收到结束并保存文件：" + ecgId);
                download(ecgId);
                break;
            case 1006://文件中断返回
                if (onReceiveMarkData != null)
                    onReceiveMarkData.onDataStop();
                if (!Config.isRelease())
                    XJKLog.i(TAG, "WebSocket收到中途文件断开");
                // destroy clears both callbacks, so any later frames of this session reach no one.
                destroy();
                break;
        }
    }

    //下载服务器文件
    private void download(final String ecgId) {
        // In flatMap, the local name is the current time minus 2000 ms formatted with DateUtils
        // mode 6, with a .tx3mrk suffix under the sensor folder for now. An existing file is
        // reused; otherwise LoadModel.loadFile is used, and the string it emits arrives as s in
        // onNext.
        Observable.just(ecgId)
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        //本地存储名称
                        Date date = new Date();
                        String name = DateUtils.getTimeString(date.getTime() - 2000, 6);
                        String localPath = FileUtils.getSensorPath(date.getTime()) + File.separator + name + ".tx3mrk";
                        //判断是否存在
                        File file = new File(localPath);
                        if (file.exists())
                            return Observable.just(localPath);
                        else //下载文件
                            return LoadModel.loadFile(s, localPath);
                    }
                })
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        // Mutable holder so doBack can swap in the renamed path and the later
                        // lines read the new one.
                        StrongReference reference = new StrongReference<>(s);
                        AsyncUtil.excute(new AsyncUtil.Excute<Object>() {

                            @Override
                            public Object doBack() {
                                try {
                                    ECGFileHeadV3 headV3 = ECGFileHeadV3.fromFile((String) reference.get());
                                    if (headV3 == null)
                                        throw new IOException("读取文件头失败");
                                    // The file is renamed to the header's start time in the same
                                    // mode-6 format, without the .tx3mrk suffix, in the sensor
                                    // folder for that time; a failed rename becomes an
                                    // IOException.
                                    Date date = new Date(headV3.startTime);
                                    String name = DateUtils.getTimeString(date.getTime(), 6);
                                    String newPath = FileUtils.getSensorPath(date.getTime()) + File.separator + name;
                                    if (!new File((String) reference.get()).renameTo(new File(newPath)))
                                        throw new IOException("重命名失败");
                                    reference.set(newPath);
                                    ECGInfo info = new ECGInfo();
                                    info.id = ecgId;
                                    info.startTime = DataFormatUtils.frameDataStartTimeSub6Sec(DateUtils.format_yyyyMMddHHmmss(headV3.startTime));
                                    info.endTime = DateUtils.format_yyyyMMddHHmmss(headV3.endTime);
                                    // md5 and path are taken after reference.set, so both describe
                                    // the renamed file.
                                    info.md5 = SecurityUtils.md5((String) reference.get());
                                    info.path = (String) reference.get();
                                    info.filterPath = "";
                                    //写入成功则保存数据
                                    DataBaseHelper.getInstance().insert(info);
                                    return info;
                                } catch (Exception e) {
                                    // Exceptions are returned instead of thrown, so result can
                                    // choose between success and the error path.
                                    return e;
                                }
                            }

                            @Override
                            public void result(Object o) {
                                // An ECGInfo means the row was inserted; any other value is the
                                // returned exception, which goes through onError and reports a
                                // null info.
                                if (o instanceof ECGInfo) {
                                    if (onReceiveMarkData != null)
                                        onReceiveMarkData.onDataFinish(ecgId, (ECGInfo) o);
                                    destroy();
                                } else
                                    onError((Throwable) o);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Download failures and local header, rename or insert failures both end
                        // here. The listener gets ecgId with null info, then the controller drops
                        // its callbacks.
                        XJKLog.e("WebSocketMarkController", "保存文件出错=>", e);
                        if (onReceiveMarkData != null)
                            onReceiveMarkData.onDataFinish(ecgId, null);
                        destroy();
                    }
                });
    }
}
