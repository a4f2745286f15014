/*
 * Automatically reconnects the phone to the remembered watch and reports progress to one
 * OnConnectStateChangeListener. startConnectDevice checks the login type, background state and
 * Bluetooth, then checkAndConnectDevice checks foreground, session, location services and location
 * permission, showing a dialog when one is missing. connectDevice looks up the stored BTInfo
 * asynchronously and picks either the BLE path (connecteTxj through BLEController, with this
 * object as the BLE listener) or the classic path (autoConnectBtDevice: direct connect when
 * bonded, otherwise a discovery scan). A two-stage timeout on mMainHandler, gated by the static
 * mIsConnectingWatch flag, raises onCheckConnecting after 10 s and then cancels with
 * onConnectTimeOut 60 s later if no device is current.
 */
package com.garvefen.hp.app.main.data;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.DeviceInfoEntity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.SetConnectingEvent;
import com.garvefen.hp.gps.GpsUtils;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StateUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.wifiupdate.OptBluethoodConnectWifiManager;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements OnBleConnectListenner so that connecteTxj can pass this instance to BLEController and
 * receive the BLE connect and disconnect callbacks below.
 */
public class DeviceConnector implements OnBleConnectListenner {
    public static final int MAX_RETRY_TIMES = 3;
    final MainActivity context;
    /**
     * Callbacks through which the owning screen follows each attempt; within this class
     * onConnected and onDisConnected are only ever called with TYPE_BLE.
     */
    public interface OnConnectStateChangeListener {
        int TYPE_BT = 0;
        int TYPE_BLE = 1;
        void onDisConnected(int type);
        void onConnected(int type);
        void onConnectTimeOut();
        void onCheckConnecting();
        void onCancelConnect();
        /**
         * The flag is true when the discovery scan found a device that matched the stored BTInfo,
         * even if the connection itself was then skipped.
         */
        void onFinishScan(boolean dicover);
        void onConnecting(String number);
    }

    private CustomDialog notice;
    private CustomDialog mLocateDialog;
    private OptBluethoodConnectWifiManager wifiManager;
    /**
     * Reset to false before each discovery scan and set when onDiscover matches, so onFinishedBt
     * reports the result of the latest scan only.
     */
    private boolean dicover = false;
    private static final String TAG = "BT"+ DeviceConnector.class.getSimpleName();
    private final BTDiscover mBTDiscover = BTDiscover.getBtDiscover();

    /**
     * First stage: 10 s after a connect starts, MSG_CHECK_CONNECTION fires; if still no device,
     * MSG_RE_CHECK_CONNECTION fires 60 s later. For example, a start at t=0 times out at t=70 s.
     */
    private final static int TIME_CHECK_CONNECTION = 10 * 1000;
    private final static int MSG_CHECK_CONNECTION = 2;
    private final static int TIME_RE_CHECK_CONNECTION = 60000;
    private final static int MSG_RE_CHECK_CONNECTION = 3;
    /**
     * Static, so it is shared by every DeviceConnector instance; both timeout messages act only
     * while it is true, and cancelTimeOut or the end of a scan clears it.
     */
    private static boolean mIsConnectingWatch = false;
    private DeviceInfoEntity deviceInfoEntity;
    /**
     * Main-looper handler used only to run the post-BLE-connect runnable after a delay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;
    /**
     * Built with the callback-only Handler constructor, so it runs on the looper of the thread
     * that constructs this object.
     */
    private final Handler mMainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_CONNECTION) {
                // The first stage does nothing if the attempt was already cancelled or finished;
                // the listener is told the attempt is still running whether or not a device is
                // current.
                if (mIsConnectingWatch) {
                    //没连接上设备
                    if (XJKDeviceManager.getManager().getCurrentDevice() == null) {
                        // Removing any pending re-check first keeps a single 60 s timer running
                        // when this message is delivered more than once.
                        mMainHandler.removeMessages(MSG_RE_CHECK_CONNECTION);
                        mMainHandler.sendEmptyMessageDelayed(MSG_RE_CHECK_CONNECTION, TIME_RE_CHECK_CONNECTION);
                    }
                    if (onConnectStateChangeListener != null) {
                        onConnectStateChangeListener.onCheckConnecting();
                    }
                }
            }else if(msg.what == MSG_RE_CHECK_CONNECTION){
                if (mIsConnectingWatch) {
                    // cancelConnect drops the classic Bluetooth link, sends onCancelConnect and
                    // clears the flag; onConnectTimeOut follows so the listener sees the cancel
                    // first.
                    cancelConnect();
                    if (onConnectStateChangeListener != null) {
                        onConnectStateChangeListener.onConnectTimeOut();
                    }
                }
            }
            // Every message is consumed here, whatever its what value.
            return true;
        }
    });
    private OnConnectStateChangeListener onConnectStateChangeListener;

    public DeviceConnector(MainActivity context ,OnConnectStateChangeListener onConnectStateChangeListener) {
        this.context = context;
        this.onConnectStateChangeListener = onConnectStateChangeListener;
    }

    public DeviceInfoEntity getDeviceInfoEntity() {
        return deviceInfoEntity;
    }

    public void setDeviceInfoEntity(DeviceInfoEntity deviceInfoEntity) {
        this.deviceInfoEntity = deviceInfoEntity;
    }

    public void connectWifi() {
        // wifiManager is only non-null after autoConnectBtDevice turned off a 2.4G WiFi; it is
        // nulled after reopening, so WiFi is reopened at most once for each time it was closed.
        if (!NetworkUtils.isConnected() && wifiManager != null) {
            wifiManager.openWifi();
            wifiManager = null;
        }
    }

    public void cancelDiscover() {
        mBTDiscover.cancelDiscoverAll();
    }

    /**
     * Disconnects only through BTController; a BLE link is not released here (see disconnect for
     * that).
     */
    public void cancelConnect() {
        BTController.getInstance().disconnect();
        if (onConnectStateChangeListener != null) {
            onConnectStateChangeListener.onCancelConnect();
        }
        cancelTimeOut();
    }

    public void cancelTimeOut() {
        // Clearing the flag makes any message still in the queue a no-op, and removing both
        // messages stops the timer chain.
        mIsConnectingWatch = false;
        mMainHandler.removeMessages(MSG_CHECK_CONNECTION);
        mMainHandler.removeMessages(MSG_RE_CHECK_CONNECTION);
    }


    /**
     * Called after the location permission request; a refusal simply ends the attempt.
     */
    public void onRequestLocationResult(boolean isGranted) {
        if (isGranted) {
            Log.i("BT_startConnectDevice", "onRequestLocationResult");
            startConnectDevice();
        }
    }

    /**
     * 连接设备
     */
    public boolean startConnectDevice(){
        // Returns true only when connectDevice has started the asynchronous BTInfo lookup; every
        // guard here returns false without touching the timers.
        if(SharedUtils.getInt("key_login_user_type", -1) == 1){
            return false;
        }
        if (XJKApplication.getInstance().isRunBackGround ){
            XJKLog.d(TAG,"后台运行不主动启动蓝牙连接");
            return false;
        }

        // Asks the user to turn Bluetooth on and gives up for now; the connection is not retried
        // from here.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Utils.enableBluetooth(context);
            return false;
        }else{
            XJKLog.d(TAG, "MainActivity checkBTPermission");
            return checkAndConnectDevice();
        }
    }

    /**
     * 检查位置权限以及GPS开启状态并连接设备
     */
    private boolean checkAndConnectDevice() {
        // The flag is raised before the foreground and session checks, so an early return below
        // leaves it set until cancelTimeOut or a finished scan clears it.
        mIsConnectingWatch = true;
        synchronized (DeviceConnector.class) {
            if (!ActivityController.getInstance().isForeground()) {
                XJKLog.d(TAG, "当前处于后台，不启动连接蓝牙");
                return false;
            }
        }

        // With an expired session the status text is set to unlinked and the current device, the
        // TXJ event manager and the BLE controller are all released instead of connecting.
        if (!XJKApplication.getInstance().getSessionStatus()) {
            XJKLog.d(TAG, "当前session已过期退出登录，不连接蓝牙");
            SharedUtils.putString("device_connect_status", context.getString(R.string.bt_unlink));
            XJKDeviceManager.getManager().releaseCurrentDevice();
            TXJEventManager.getInstance().destory();
            BLEController.getController().destory();
            return false;
        }

        // Both location permissions must be granted and location services enabled; while a binding
        // is in progress the method falls through to false with no dialog.
        if(GpsUtils.isEnabled(context)){
            XJKLog.d(TAG, "MainActivity 检查蓝牙权限");
            String[] permission = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
            if (PermissionUtil.checkAllPermissions(context, permission)) {
                //绑定中不自动连接
                if (!StateUtils.isBinding()) {
                    return connectDevice();
                }
            } else {
                showNeedPermissionLocate();
            }
        }else{
            showNeedOpenLocate();
        }
        return false;
    }

    /**
     * Per-instance show counters: each dialog is shown while its count is 0, 1 or 2, so at most
     * three times for the life of this object.
     */
    int showTimesNotice = 0;
    int showLocateTimes = 0;
    public void showNeedPermissionLocate(){
        String[] permission = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        if(showTimesNotice > 2)return;
        // Created lazily; both buttons set notice back to null, so the next call builds a fresh
        // dialog.
        if(notice == null){
            notice = new CustomDialog(context)
                    .setContent("禁止定位权限将导致无法连接手表，请授予应用定位权限")
                    .setFirstButton(context.getString(R.string.sure),(dialog,which)->{
                        dialog.dismiss();
                        notice = null;
                        // The permission result goes back to the activity, which decides whether
                        // to retry the connection.
                        PermissionUtil.requestPermission(context, permission, new PermissionUtil.CallBack() {
                            @Override
                            public void granted() {
                                context.onLocationGranted();
                            }

                            @Override
                            public void refuse(int errorCode) {
                                context.onLocationRefuse();
                            }
                        });
                    }).setSecondButton(context.getString(R.string.cancel),(dialog,which)->{
                        dialog.dismiss();
                        notice = null;
                    });
        }
        boolean canShow = true;
        // The permission dialog is held back while the location-services dialog is showing, and
        // the reverse in showNeedOpenLocate, so the two never stack.
        if(mLocateDialog != null && mLocateDialog.isShowing()){
            canShow = false;
        }
        if(!notice.isShowing() && canShow){
            notice.show();
            showTimesNotice++;
        }
    }

    public void showNeedOpenLocate(){
        if(showLocateTimes > 2) return;
        // Unlike notice, this dialog is kept after being dismissed and reused; it is only dropped
        // when show throws.
        if(mLocateDialog == null){
            mLocateDialog = new CustomDialog(context)
                    .setContent(context.getString(R.string.permission_notice_location_source))
                    .setFirstButton(context.getString(R.string.go_set),(dialog,which)->{
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        dialog.dismiss();
                    });
        }
        // If showing fails the dialog is discarded so the next call rebuilds it, and the counter
        // is not incremented.
        try {
            boolean canShow = true;
            if(notice != null && notice.isShowing()){
                canShow = false;
            }
            if(!mLocateDialog.isShowing() && canShow){
                mLocateDialog.show();
                showLocateTimes++;
            }
        }catch (Exception e){
            XJKLog.i(TAG,"显示请求定位权限Dialog异常："+e.getLocalizedMessage());
            mLocateDialog = null;
        }
    }

    /**
     * 连接记住的手表
     */
    private boolean connectDevice() {
        // Automatic connection stays out of the way while the device manager is binding or
        // switching, or while a discovery scan is already running.
        if (!XJKDeviceManager.getManager().mIsBinding && !XJKDeviceManager.getManager().mIsSwitching) {
            if (!mBTDiscover.isDiscover()) {
                String number = getAutoConnectDevice();
                // An empty number skips the already-connected check but still goes on to the
                // lookup below.
                if (!TextUtils.isEmpty(number)) {
                    WatchInfoPacket mCurrentDevice = XJKDeviceManager.getManager().getCurrentDevice();
                    if (mCurrentDevice != null && StringUtils.equals(number, mCurrentDevice.id)) {
                        XJKLog.i(TAG, "设备已连接:" + number);
                        return false;
                    }
                }

                // The lookup is asynchronous, so true is returned as soon as it is subscribed,
                // before any connection has started.
                LocalModel.getBtInfo(number).subscribe(new SampleObserver<BTInfo>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(BTInfo btInfo) {
                        Log.i(TAG, "开始连接设备:" + btInfo.toString());
                        // A missing record or invalid id leaves the state unchanged: no status
                        // text, no timers, no listener call.
                        if (btInfo != null && !DeviceInfo.isValueInvalid(btInfo.id)) {
                            SharedUtils.putString("device_connect_status", DeviceConnector.this.context.getString(R.string.device_linking));
                            EventBus.getDefault().post(new SetConnectingEvent());
                            // Clearing both messages before scheduling the check restarts the
                            // timeout from zero for this attempt.
                            mMainHandler.removeMessages(MSG_CHECK_CONNECTION);
                            mMainHandler.removeMessages(MSG_RE_CHECK_CONNECTION);
                            mMainHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, TIME_CHECK_CONNECTION);
                            if (onConnectStateChangeListener != null) {
                                onConnectStateChangeListener.onConnecting(btInfo.number);
                            }
                            // Types TXJ_RXD and TXJ3_RXD take the BLE path and all others classic
                            // Bluetooth; with an empty number the timer is still running but no
                            // connection is made.
                            if (!TextUtils.isEmpty(btInfo.number)) {
                                int deviceType = XJKDevice.getDeviceTypeById(btInfo.number);
                                if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                                    autoConnectBleDevice();
                                } else {
                                    autoConnectBtDevice(btInfo);
                                }
                            }
                        }
                    }
                });
                return true;
            } else {
                XJKLog.i(TAG, "正在搜索蓝牙");
            }
        }else {
            XJKLog.i(TAG, "当前正在绑定或切换连接，不处理自动连接：mIsBinding:"
                    + XJKDeviceManager.getManager().mIsBinding + " mIsSwitching:" + XJKDeviceManager.getManager().mIsSwitching);
        }
        return false;
    }

    private void autoConnectBtDevice(BTInfo b) {
        //判断是否配对
        boolean isPair = false;
        // The device counts as paired only if a bonded device's address equals the stored address
        // exactly.
        Set<BluetoothDevice> bondedDevices =  BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bondedDevices.size() > 0) {
            for(BluetoothDevice device : bondedDevices){
                if(TextUtils.equals(device.getAddress(),b.address)){
                    isPair = true;
                    break;
                }
            }
        }
        if(isPair){
            XJKLog.d(TAG, "设备已配对");
            String mac = b.address;
            // Direct reconnect needs manual == 0 and a MAC that is neither empty nor the invalid
            // marker.
            boolean androidMobileReconnect = context.manual == 0;
            boolean haveMacInfo = !StringUtils.isEmpty(mac) && !StringUtils.equals(mac, DeviceInfo.STR_INVALID_VALUE);

            //未手动切换且有有效MAC时直接连接
            if(androidMobileReconnect && haveMacInfo) {
                deviceInfoEntity = new DeviceInfoEntity();
                deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
                deviceInfoEntity.startTime1 = 1;
                deviceInfoEntity.time1 = 1;
                deviceInfoEntity.deviceName = b.number;
                deviceInfoEntity.startTime2 = System.currentTimeMillis();
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                int mKEY_LOGIN_USER_TYPE = SharedUtils.getInt("key_login_user_type", -1);
                // The connect call is skipped when the stored login type is 1 or unset (-1),
                // although the timers are already running.
                if (mKEY_LOGIN_USER_TYPE != 1 && mKEY_LOGIN_USER_TYPE != -1) {
                    BTController.getInstance().connect(device, 0, b.number);
                    XJKLog.d(TAG, "蓝牙连接MainActivity mac" + mac);
                }
                return;
            }

            // With manual at 2 or more and batch linking on, a connected 2.4G WiFi is closed and
            // the manager kept so that connectWifi can reopen it later.
            if(context.manual >= 2){
                if(SharedUtils.getBoolean("KEY_BT_LINK_BATCH")) {
                    //批量切换开启时，已连接2.4G WiFi则先关闭WiFi
                    wifiManager = new OptBluethoodConnectWifiManager();
                    if (SharedUtils.getBoolean("KEY_BT_LINK_BATCH")
                            && wifiManager.wifiIsEnable() && wifiManager.wifiIsConnected() &&
                            wifiManager.is24G()) {
                        wifiManager.closeWifi();
                    } else {
                        wifiManager = null;
                    }
                }
            }

            // Reached when the device is paired but manual is non-zero or the MAC check above
            // failed; this path connects without the login-type check.
            deviceInfoEntity = new DeviceInfoEntity();
            deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
            deviceInfoEntity.deviceName = b.number;
            deviceInfoEntity.startTime1 = System.currentTimeMillis();

            //设备已连接时不重复连接
            WatchInfoPacket currentDevice = XJKDeviceManager.getManager().getCurrentDevice();
            // The current device may have connected while the lookup or WiFi step ran, so this
            // prevents a second connect to the same id.
            if(currentDevice != null && StringUtils.equals(b.number, currentDevice.id)){
                XJKLog.i(TAG,"autoConnectBTDevice 设备已连接:"+ currentDevice.id);
                return;
            }

            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            BTController.getInstance().connect(device, 0, b.number);
        }else{
            // Not bonded: scan for it, with version 1 for the TXJ types and 0 otherwise.
            int deviceType = XJKDevice.getDeviceTypeById(b.number);
            int version = deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD ? 1 : 0;
            dicover = false;
            mBTDiscover.discover(version, new BTDiscover.Listener() {
                @Override
                public boolean onDiscover(BluetoothDevice d, short rssi, double powerValue) {
                    if (b.checkDevice(d)) {
                        XJKLog.d(TAG, d.getAddress() + "信号强度：" + rssi);
                        dicover = true;
                        // This branch never creates deviceInfoEntity, so timing is recorded only
                        // if one exists already, e.g. set through setDeviceInfoEntity; time1 is
                        // the milliseconds since startTime1.
                        if (deviceInfoEntity != null) {
                            deviceInfoEntity.time1 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime1);
                            deviceInfoEntity.power = powerValue;
                            deviceInfoEntity.startTime2 = System.currentTimeMillis();
                        }
                        // A MAC stored under the device number takes precedence over the
                        // discovered address, unless it is empty or the invalid marker.
                        String mac = SharedUtils.getString(b.number);
                        if (!StringUtils.isEmpty(mac)) {
                            if (!d.getAddress().equals(mac)) {
                                if (!StringUtils.equals(mac, DeviceInfo.STR_INVALID_VALUE)) {
                                    d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                                }
                            }
                        }
                        int mKEY_LOGIN_USER_TYPE = SharedUtils.getInt("key_login_user_type", -1);
                        if (mKEY_LOGIN_USER_TYPE != 1 && mKEY_LOGIN_USER_TYPE != -1) {
                            XJKLog.d(TAG, "蓝牙连接MainActivity discover KEY_LOGIN_USER_TYPE " + mKEY_LOGIN_USER_TYPE);
                            // The listener is removed and all discovery stopped before connecting,
                            // so no second match can start another connect.
                            mBTDiscover.removeDiscoverListener(this);
                            mBTDiscover.cancelDiscoverAll();
                            BTController.getInstance().connect(d, 0, b.number);

                        }
                        // True is returned on any match, even when the login type blocked the
                        // connect.
                        return true;
                    }
                    return false;
                }

                @Override
                public void onFinishedBt() {
                    // The end of a classic scan ends the attempt: the flag and timing entity are
                    // cleared and the listener learns whether a match was seen.
                    mIsConnectingWatch = false;
                    deviceInfoEntity = null;
                    if (onConnectStateChangeListener != null) {
                        onConnectStateChangeListener.onFinishScan(dicover);
                    }
                }

                @Override
                public void onFinishedBle() {
                    // The end of a BLE scan only clears the flag and does not notify the listener.
                    mIsConnectingWatch = false;
                }
            }, 3, true);
        }
    }

    private void autoConnectBleDevice() {
        connecteTxj(null);
    }

    /**
     * Nothing happens when there is no last DeviceInfo; otherwise r is stored for onBleConnected,
     * and a null r from autoConnectBleDevice clears any earlier one.
     */
    public void connecteTxj(Runnable r) {
        DeviceInfo entity = XJKDeviceManager.getLastDeviceInfo();
        if(entity != null) {
            String name = entity.name;
            this.runnable = r;
            BLEController.getController().connect(context,name, this, BLEController.TXJ_CONNECT_AUTO);
            SharedUtils.putString("device_connect_status", context.getString(R.string.device_linking));
            context.setConnecting(null);
        }
    }

    @Override
    public void onBleConnected() {
        XJKLog.i(TAG, "BLE连接成功");
        cancelTimeOut();
        if (onConnectStateChangeListener != null) {
            onConnectStateChangeListener.onConnected(OnConnectStateChangeListener.TYPE_BLE);
        }

        // The stored runnable is not cleared, so it is posted 2 s after each later BLE connect
        // until connecteTxj replaces it.
        if (runnable != null) {
            handler.postDelayed(runnable, 2000);
        }
    }

    @Nullable
    private String getAutoConnectDevice(){
        // The saved last-bound number is the fallback, replaced by the last DeviceInfo's number
        // when one exists; the result may be null or empty.
        String number = SharedUtils.getString("last_bind_device");
        DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        if(deviceInfo!=null) {
            number = deviceInfo.number;
        }
        return number;
    }

    @Override
    public void onConnectFail(int error) {

    }

    @Override
    public void onBleDisconnected(int errorCode, String message) {
        // Only the listener is told; the timers and the static flag are left as they are.
        if (onConnectStateChangeListener != null) {
            onConnectStateChangeListener.onDisConnected(OnConnectStateChangeListener.TYPE_BLE);
        }
    }


    /**
     * Picks the link type from the current device: JKCARE and JKWEAR use classic Bluetooth, the
     * TXJ types release the BLE connector, and any other type does nothing.
     */
    public void disconnect() {
        int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
        if (deviceType == XJKDevice.XJK_DEVICE_JKCARE || deviceType==XJKDevice.XJK_DEVICE_JKWEAR){
            BTController.getInstance().disconnect();
            XJKLog.i(TAG, "APP后台运行超过2分钟无数据传输，断开蓝牙");

        }else if(deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD){//手表断开BLE蓝牙
            BLEConnector.getBleManager().release();
            XJKLog.i(TAG, "APP后台运行超过2分钟无数据传输，断开BLE蓝牙");
        }
    }
}
