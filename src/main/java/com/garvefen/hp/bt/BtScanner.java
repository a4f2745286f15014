/*
 * Runs one Bluetooth scan at a time for a caller-supplied listener, reporting each found device
 * and the end of the scan. start picks BLE scanning only for the BLE type and classic discovery
 * otherwise. A BLE scan ends after a fixed window through a posted Runnable, and a classic scan
 * ends on the system's discovery-finished broadcast; both clear running and call onScannerFinish.
 * stop cancels either kind without calling the listener.
 */
package com.garvefen.hp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 蓝牙扫描器
 */
public class BtScanner implements BluetoothAdapter.LeScanCallback {

    private final String TAG="BtScanner";
    /**
     * Set on start and cleared by stop or by the end of classic discovery or the BLE window. While
     * it is set, start calls are ignored.
     */
    private boolean running;
    /**
     * Last requested ScannerType; the broadcast receiver reads it to filter out LE-only devices.
     */
    private int type;
    /**
     * Set only once start's checks pass; stop skips cancelling while it is null.
     */
    private BluetoothAdapter adapter;

    /**
     * Bound to the Looper of the constructing thread, so a BtScanner must be built on a thread
     * that has one; stopScan runs there.
     */
    private final Handler handler = new Handler();
    private final IntentFilter intentFilter = new IntentFilter();
    private final Context context;
    private OnScannerListener onScannerListener;

    @IntDef({ScannerType.BT, ScannerType.BLE, ScannerType.ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScannerType {
         int BT = 1;
         int BLE = 2;
         // Both bits set, giving 3.
         int ALL = BT | BLE;
    }

    public BtScanner(@NonNull Context context) {
        this.context = context;
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    /**
     * 开始蓝牙搜索
     *
     * @param type 搜索类型
     * @param onScannerListener 监听
     */
    public void start(@ScannerType int type, @NonNull OnScannerListener onScannerListener) {

        // A call made while running is dropped, not queued, and its type and listener are lost.
        if (running) {
            Log.i(TAG, "当前正在搜索");
            return;
        }

        // Stored before the adapter checks, so a failed start still replaces the saved type and
        // listener; failures only log and never call the listener.
        this.type = type;
        this.onScannerListener = onScannerListener;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            Log.i(TAG, "获取BluetoothAdapter失败");
            return;
        }

        if (!defaultAdapter.isEnabled()) {
            Log.i(TAG, "蓝牙未开启");
            return;
        }

        // Set after the adapter checks, so an early return does not block later starts.
        running = true;
        adapter = defaultAdapter;
        // Only the pure BLE type (2) gets an LE scan; BT (1) and ALL (3) both run classic
        // discovery, and ALL also passes on LE devices that discovery reports.
        if ((type & ScannerType.BLE) != 0 && (type & ScannerType.BT) == 0) {
            scanBle();
        } else {
            scanBt();
        }
    }

    public void stop() {
        running = false;
        // With stopScan removed, a stopped BLE scan never reports onScannerFinish.
        handler.removeCallbacks(stopScan);
        try {
            // Unregistering a receiver that is not registered throws; the exception is swallowed
            // so stop works after a BLE scan or a finished discovery.
            context.unregisterReceiver(btBroadcastReceiver);
        } catch (Exception ignored) {
        }
        if (adapter != null) {
            adapter.cancelDiscovery();
            adapter.stopLeScan(this);
        }
    }

    private void scanBt() {
        // The receiver stays registered until discovery finishes or stop runs.
        context.registerReceiver(btBroadcastReceiver, intentFilter);
        adapter.startDiscovery();
    }

    private void scanBle() {
        adapter.startLeScan(this);
        handler.removeCallbacks(stopScan);
        // BLE scans last 10_000 ms (10 seconds); the earlier pending stop is removed first so only
        // one is queued.
        handler.postDelayed(stopScan, 10_000);
    }

    private final Runnable stopScan = () -> {
      adapter.stopLeScan(BtScanner.this);
      running = false;
      onScannerListener.onScannerFinish();
    };

    private final BroadcastReceiver btBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1);
                double power = Math.pow(10.0, (double) (Math.abs(rssi) - 59) / 25.0);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                int type = device.getType();
                // Classic discovery can report LE-only devices, which are dropped unless the
                // requested type is ALL; the local type is the device's, BtScanner.this.type the
                // requested one.
                if (BtScanner.this.type != ScannerType.ALL && type == BluetoothDevice.DEVICE_TYPE_LE) {
                    return;
                }
                onScannerListener.onScannerDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                Log.i(TAG, "蓝牙扫描结束");
                onScannerListener.onScannerFinish();
                running = false;
                // Unregistering here lets the next start register the receiver again.
                context.unregisterReceiver(this);
            }
        }
    };

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every LE callback is forwarded unfiltered, so the same device may reach the listener
        // more than once.
        onScannerListener.onScannerDevice(device);
    }

    public interface OnScannerListener {

        void onScannerFinish();

        void onScannerDevice(BluetoothDevice device);

    }
}
