/*
 * Lists the user's bound watches and switches the active one when an item is tapped. Tapping the
 * device that XJKDeviceManager already reports as current opens its settings screen. Tapping
 * another stores it as last_bind_device and sends every bound device's connection flag to the
 * server through DialogStyleConnectionPresenter. It then starts a BLE connection for the two TXJ
 * types, or a classic Bluetooth connection by MAC for the rest. EventBus events and BLE state
 * callbacks reload the list from LocalModel, and BTStateEvent failures drive automatic retries for
 * JKWEAR and JKCARE devices.
 */
package com.garvefen.hp.app.user;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.MainPageQRScannerActivity;
import com.garvefen.hp.app.set.watchset.TXJSetActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.BLEObserverCenter;
import com.garvefen.hp.ble.BLEState;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.RefreshPower;
import com.garvefen.hp.entity.RefreshTXJPower;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.SetConnectingEvent;
import com.garvefen.hp.event.SyncDeviceInfoSuccess;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogStyleConnectionActivity extends BaseActivity implements View.OnClickListener,
        DialogStyleConnectionView, BLEObserverCenter.OnBLEStateChange {


    /**
     * Adapter for the bound watches; every refresh path replaces its data with a fresh
     * LocalModel.getAllBoundWatches() list.
     */
    private DeviceListAdapter mDeviceListAdapter;
    private DialogStyleConnectionPresenter mPresenter;

    /**
     * Called by BLEObserverCenter, which was subscribed weakly in onCreate, so BLE state changes
     * redraw each row's status.
     */
    @Override
    public void onBleStateChange(BLEState state) {
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);
    }

    RecyclerView mRecycleview;
    TextView mAddDevice;
    /**
     * Type of the device last chosen through the list, set only after the current-device check in
     * connectDevice; receivedBtStateChange retries only when it is JKWEAR or JKCARE.
     */
    private int deviceType;
    private int connectedCount;//自动重连次数;
    private int maxConnectedRetryCount = 3;//自动重连次数
    private boolean showError = false;//连上指定设备后，只提示一次connect_device_failed
    /**
     * Number of the tapped device; retries read its MAC from SharedUtils under this number, the
     * same key connectDevice writes the MAC under.
     */
    private String mSelectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        BLEObserverCenter.subscribeBleStateChangeWeak(this);
        setContentView(R.layout.activity_connection_device);
        initView();
        initData();
    }

    private void initData() {
        // The list built in initView shows what LocalModel holds at creation and is reloaded by
        // the event handlers below.
        LocalModel.syncAllBoundWatches();
    }

    private void initView() {

        mPresenter = new DialogStyleConnectionPresenter(this);
        mRecycleview = findViewById(R.id.deviceList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycleview.setLayoutManager(layoutManager);
        mRecycleview.setHasFixedSize(true);
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter = new DeviceListAdapter(R.layout.item_device_info, btInfos, this);
        mRecycleview.setAdapter(mDeviceListAdapter);

        // Loading is shown before connecting. connectDevice dismisses it at once on failure or
        // when opening settings, and otherwise lockClick dismisses it six seconds later.
        mDeviceListAdapter.setOnRecyclerViewItemClickListener((view, position) -> {
            DialogStyleConnectionActivity.this.showLoading(false);
            // Resets the one-time failure toast so a new selection can report failure again.
            showError = false;
            final String number = mDeviceListAdapter.getData().get(position).number;
            mSelectedDevice = number;
            // Read before setSelect so that a switch from one selected row to a different one can
            // be detected.
            final int previousPos = mDeviceListAdapter.getSelectedPos();
            mDeviceListAdapter.setSelect(position);
            SharedUtils.putString("device_connect_status", getString(R.string.device_linking));
            boolean connected = connectDevice(number);
            if (connected){
                // SetConnectingEvent is posted only when another row was selected before, e.g.
                // previous 0 and tapped 2. Re-tapping the same row posts nothing, and so does a
                // first selection with previousPos below 0.
                if (previousPos>=0&& previousPos != position){
                    EventBus.getDefault().post(new SetConnectingEvent());
                }
            } else {
                // A failed start clears the switching flag that connectDevice may have set.
                XJKDeviceManager.getManager().mIsSwitching = false;
            }
        });
        mAddDevice = findViewById(R.id.add_device);
        mAddDevice.setOnClickListener(this);
        TextPaint paint = mAddDevice.getPaint();
        paint.setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        mAddDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the tapped device is already current and its settings screen was opened,
     * or when a connection attempt has started. Returns false when the number has no local info or
     * has no usable MAC for classic Bluetooth.
     */
    private boolean connectDevice(String number) {
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        // The already-current device is not reconnected; the TXJ settings screen or the watch
        // settings screen is opened for it instead.
        if (device != null && number.equals(device.id)) {
            XJKDeviceManager.getManager().mIsSwitching = true;
            Intent intent;
            int deviceType = XJKDevice.getDeviceTypeById(device.id);
            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                intent = new Intent(this, TXJSetActivity.class);
                intent.putExtra("deviceId", device.id);
            } else {
                intent = new Intent(DialogStyleConnectionActivity.this, WatchSetActivity.class);
                intent.putExtra("deviceId", device.id);
            }
            startActivity(intent);
            dismissLoading();
            return true;
        }
        // The selection is persisted, reported to the server and announced with
        // MineActivity.SelectWatch before local info and the MAC are checked.
        SharedUtils.putString("last_bind_device", mSelectedDevice);
        updateDeviceConnectionStatus(mSelectedDevice);
        EventBus.getDefault().post(new MineActivity.SelectWatch());
        BTInfo btInfo = LocalModel.getLocalInfo(number);
        if (btInfo == null) {
            toast(getString(R.string.unmatched_watch));
            dismissLoading();
            return false;
        }
        // The MAC is cached in SharedUtils keyed by device number. When it is empty or equals
        // DeviceInfo.STR_INVALID_VALUE, the first database DeviceInfo row with that number
        // supplies it, and a usable value is written back to the cache.
        String mac = SharedUtils.getString(number);
        if (TextUtils.isEmpty(mac) || StringUtils.equals(mac, DeviceInfo.STR_INVALID_VALUE)) {
            List<DeviceInfo> devices = DataBaseHelper.getInstance().query(new QueryBuilder<>(DeviceInfo.class).whereEquals("number", number));
            if (devices != null && devices.size() > 0) {
                mac = devices.get(0).address;
            }
            if (!TextUtils.isEmpty(mac) && !StringUtils.equals(mac, DeviceInfo.STR_INVALID_VALUE)) {
                SharedUtils.putString(number, mac);
                XJKLog.d(TAG, "save device mac name = " + number + " mac = " + mac + " lines = 151");
            }

        }
        deviceType = XJKDevice.getDeviceTypeById(number);
        // The attempt counter restarts for each tapped device; each connect below increments it,
        // and receivedBtStateChange compares it with maxConnectedRetryCount.
        connectedCount = 0;
        // TXJ types connect over BLE after dropping any classic Bluetooth link, and need no MAC
        // here.
        if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            XJKLog.d(TAG, "蓝牙连接dialogStyleConnectionActivity->BLEController");
            BTController.getInstance().disconnect();
            XJKDeviceManager.getManager().mIsSwitching = true;
            connectedCount++;
            BLEController.getController().connect(this, number, null, BLEController.TXJ_CONNECT_AUTO);
            lockClick();
            return true;
        } else {
            // Classic Bluetooth needs a MAC; if neither the cache nor the database gave one, the
            // attempt ends here.
            if (TextUtils.isEmpty(mac) || StringUtils.equals(mac, DeviceInfo.STR_INVALID_VALUE)) {
                XJKLog.e(TAG, "连接蓝牙失败，mac地址为空，设备：" + number);
                dismissLoading();
                return false;
            }
            startConnectBt(mac, number);
        }
        lockClick();
        return true;
    }

    /**
     * Connects to a classic Bluetooth device by its MAC address.
     *
     * @param mac        device MAC address
     * @param deviceName device number
     */
    private void startConnectBt(String mac, String deviceName) {
        XJKLog.d(TAG, "蓝牙连接dialogStyleConnectionActivity->BTController");
        // Tears down the BLE controller first, just as the BLE path disconnects classic Bluetooth
        // before connecting.
        BLEController.getController().destory();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device != null) {
            XJKDeviceManager.getManager().mIsSwitching = true;
            connectedCount++;
            BTController.getInstance().connect(device, 0, deviceName);
        }
    }

    /**
     * Dismisses the loading dialog after six seconds.
     */
    private void lockClick() {
        // The RecyclerView posts to the main thread; the loading dialog closes after 6000 ms
        // whether or not the connection has finished.
        mRecycleview.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 6000);

    }

    /**
     * 更新服务器本地保存的设备连接状态
     */
    private void updateDeviceConnectionStatus(String currentConnectionDevice) {
        // Builds one entry per bound device and marks with 1 only entries whose number equals the
        // argument. E.g. bound A and B with B selected gives
        // [{"userDeviceId":idA,"isCurrentConnectDevice":0},{"userDeviceId":idB,"isCurrentConnectDevice":1}].
        // An empty or null device list sends "[]".
        List<DeviceInfo> deviceInfos = LocalModel.getAllBoundDevices();
        List<DeviceStateInfo> deviceStateInfoList = new ArrayList<>();
        if (deviceInfos != null && deviceInfos.size() > 0) {
            for (int i = 0; i < deviceInfos.size(); i++) {
                DeviceInfo deviceInfo = deviceInfos.get(i);
                DeviceStateInfo deviceStateInfo = new DeviceStateInfo();
                if (deviceInfo.number.equals(currentConnectionDevice)) {
                    deviceStateInfo.isCurrentConnectDevice = 1;
                } else {
                    deviceStateInfo.isCurrentConnectDevice = 0;
                }
                deviceStateInfo.userDeviceId = deviceInfo.userDeviceId;
                deviceStateInfoList.add(deviceStateInfo);
            }
        }
        String status = new Gson().toJson(deviceStateInfoList);
        mPresenter.updateCurrentConnectionDeviceStatus(status);
    }

    @Override
    public void onClick(View v) {
        // Adding a device opens the QR scanner and closes this screen; cancel and OK both just
        // close it.
        int id = v.getId();
        if (id == R.id.add_device) {
            startActivity(new Intent(this, MainPageQRScannerActivity.class));
            finish();
        } else if (id == R.id.tv_cancel) {
            finish();
        } else if (id == R.id.tv_ok) {
            finish();
        }
    }

    /**
     * Both presenter callbacks are empty, so the server update's outcome does not change this
     * screen.
     */
    @Override
    public void onUpdateConnectionDeviceInfoSuccess(String currentConnectionDevice) {

    }

    @Override
    public void onUpdateConnectionDeviceInfoFailed(String msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the switching flag on exit so a pending switch does not stay flagged after the
        // screen closes.
        XJKDeviceManager.getManager().mIsSwitching = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Gson serializes these two fields by name into the JSON array sent to the server.
     */
    static class DeviceStateInfo {
        String userDeviceId;    // 用户设备id
        int isCurrentConnectDevice; // 当前连接的设备 = 1
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        // The list is refreshed on every Bluetooth state change, whatever the device type.
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);
        if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR || deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            XJKLog.d(TAG, event.toString() + "  ,connectedCount = " + connectedCount + " ,showError = " + showError);
            // Trace after a tap: the first connect makes connectedCount 1, and failures at 1 and 2
            // each retry, reaching 3. The next failure shows connect_device_failed once and sets
            // showError, which stops further retries until another tap. A state of -2 and
            // non-negative states never retry.
            if (event.state < 0 && event.state != -2 && !showError) {
                if (connectedCount < maxConnectedRetryCount) {
                    startConnectBt(SharedUtils.getString(mSelectedDevice), mSelectedDevice);
                } else {
                    ToastUtils.showLong(this, getString(R.string.connect_device_failed));
                    showError = true;
                }
            }
        }
    }

    /**
     * refreshPower, devicePowerChange, setConnecting and onSyncDeviceInfoSuccess all reload the
     * bound watches and redraw the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshPower(RefreshPower refreshPower) {
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void devicePowerChange(RefreshTXJPower power) {
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);

    }

    /**
     * sticky=true also delivers a SetConnectingEvent already stored as sticky when this activity
     * registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void setConnecting(SetConnectingEvent event) {
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncDeviceInfoSuccess(SyncDeviceInfoSuccess event) {
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        mDeviceListAdapter.refresh(btInfos);

    }
}
