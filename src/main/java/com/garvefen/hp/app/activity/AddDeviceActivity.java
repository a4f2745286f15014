/*
 * Lets the user find and add a nearby Bluetooth device, either by tapping an entry in a live scan
 * list or by typing a device number on an on-screen keypad. BtScanner results arrive in
 * onScannerDevice, which sorts them by a type derived from the device name and by transport, then
 * adds them to the synchronized devices list. The adapter copies the entries that match the typed
 * search into its own list for display. Confirming a typed number polls the shared list in the
 * background for about ten seconds, and connectDevice then opens the link screen for that device
 * type. Scanning runs from onResume to onStop and restarts after each finished round and on
 * refresh, while a static flag keeps a second instance from staying open.
 */
package com.garvefen.hp.app.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivatec.lororutil.asynctask.AsyncUtil;
import com.mivatec.lororutil.convert.DpPxUtil;
import com.mivatec.lororutil.flyweight.ObjectPool;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.garvefen.hp.JKWearNumberConfig;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.BtScanner;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.NoticeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddDeviceActivity extends BaseActivity implements BtScanner.OnScannerListener {
    /**
     * Shared by every instance. It is set in onCreate and cleared in onDestroy only when btScanner
     * exists, so a duplicate instance, which finishes before creating a scanner, cannot clear the
     * flag that the live instance holds.
     */
    private static boolean existsOne = false;
    @Find
    RecyclerView deviceList;
    @Find
    SmartRefreshLayout deviceRefresh;
    @Find
    TextView deviceNumber;
    @Find
    View keyboardInputDevice;
    @Find
    TextView deviceListTitle;
    @Find
    LinearLayout deviceEmpty;
    @Find
    TextView deviceEmptyText;
    @Find
    TextView deviceNumberTitle;
    /**
     * Written by the scanner callback and by refresh, and read by the adapter filter and the
     * background number search. Every one of these accesses locks this list.
     */
    private final List<Device> devices = new ArrayList<>();
    private BtScanner btScanner;
    private DeviceSingleRecyclerAdapter adapter;
    /**
     * Digits typed on the keypad, or null after refresh. The key handler caps it at 15 characters,
     * and it serves both as the list filter and as the number checked on confirm.
     */
    private String search;
    private final Handler mHandler = ObjectPool.getInstance().getHandler();
    /**
     * Reposts itself every 500 ms on the pooled handler until the activity is finishing or
     * destroyed. While the keypad is visible it appends a thin bar on every other tick, which
     * makes the cursor blink.
     */
    private final Runnable cursorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            String searchStr = search == null ? "" : search;
            if (keyboardInputDevice.getVisibility() == View.VISIBLE) {
                deviceNumber.setText(String.valueOf(searchStr + (isCursorShowing ? "\u258f" : "")));
                isCursorShowing = !isCursorShowing;
            } else {
                deviceNumber.setText(searchStr);
            }
            mHandler.postDelayed(this, 500);
        }
    };
    /**
     * Flipped on each tick only while the keypad is visible and never reset, so the blink phase
     * carries over between openings.
     */
    private boolean isCursorShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance leaves before inflating its layout, registering with EventBus or
        // creating a scanner.
        if (existsOne) {
            finish();
            return;
        }
        existsOne = true;
        setContentView(R.layout.activity_add_device);
        EventBus.getDefault().register(this);
        btScanner = new BtScanner(this);

        title().setTitle(getString(R.string.manual_add));
        // The title text shows a help icon at its right, and its clicks are routed to onClick.
        title().getTvTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bangzhu, 0);
        title().getTvTitle().setOnClickListener(this);
        initView();
    }

    @Override
    protected void onResume() {
        // Cleared before scanning restarts, so the delayed restart posted by onScannerFinish can
        // run again.
        stopped = false;
        if (btScanner != null) {
            btScanner.start(BluetoothDevice.DEVICE_TYPE_DUAL, this);
        }
        super.onResume();
    }

    private boolean stopped;

    @Override
    protected void onStop() {
        // Set before the scanner stops, so a restart already posted by onScannerFinish returns
        // without scanning while the screen is hidden.
        stopped = true;
        if (btScanner != null) {
            btScanner.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (btScanner != null) {
            existsOne = false;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The title only has a click listener while the keypad is open, because showKeyBoard sets
        // it and dismissKeyBoard and device_sure clear it. So its presence means Back should close
        // the keypad instead of leaving the screen.
        if (deviceNumberTitle != null && deviceNumberTitle.hasOnClickListeners()) {
            dismissKeyBoard();
            return;
        }
        super.onBackPressed();
    }

    private void initView() {
        ViewUtil.find(this);
        deviceList.setAdapter(adapter = new DeviceSingleRecyclerAdapter(this));
        deviceRefresh.setEnableLoadMore(false);
        // Pull-to-refresh stops the spinner at once and passes the layout to onClick, whose
        // default case closes an open keypad. One second later it clears the list and restarts the
        // scan.
        deviceRefresh.setOnRefreshListener(refreshLayout -> {
            deviceRefresh.finishRefresh();
            onClick(deviceRefresh);
            //延时继续扫描设备
            mHandler.postDelayed(this::refresh, 1000);
        });
        bindClick(new int[]{R.id.device_number, R.id.device_sure, R.id.device_search, R.id.device_empty});
        // This empty listener consumes taps on the keypad itself, so they don't reach the parent,
        // which closes the keypad while it is shown.
        keyboardInputDevice.setOnClickListener(v -> {
        });
        // Any TextView in the keypad acts as a key. The delete label removes the last character
        // and any other label is appended. For example, "12" becomes "1" after delete, and once 15
        // characters are typed further keys are ignored. The list is then refiltered and the empty
        // state toggled.
        initKeyBoard(keyboardInputDevice, v -> {
            String text = ((TextView) v).getText().toString();
            String searchStr = this.search == null ? "" : this.search;
            if (getString(R.string.delete).equals(text)) {
                if (searchStr.length() > 0) {
                    searchStr = searchStr.substring(0, searchStr.length() - 1);
                    search = searchStr;
                }
            } else {
                if (searchStr.length() < 15) {
                    searchStr += text;
                    search = searchStr;
                }
            }
            deviceNumber.setText(searchStr);
            deviceEmptyText.setText(searchStr.length() == 0 ? "正在搜索..." : ("正在搜索" + searchStr + "..."));
            adapter.updateDataSet();
            if (adapter.getItemCount() == 0) {
                deviceListTitle.setVisibility(View.GONE);
                deviceEmpty.setVisibility(View.VISIBLE);
            } else {
                deviceListTitle.setVisibility(View.VISIBLE);
                deviceEmpty.setVisibility(View.GONE);
            }
        });
        showCursor();
    }

    /**
     * Walks nested groups depth-first and attaches the listener to every TextView leaf. Other
     * kinds of leaf views get no listener.
     */
    private void initKeyBoard(View v, View.OnClickListener clickListener) {
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) v);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                initKeyBoard(viewGroup.getChildAt(i), clickListener);
            }
        } else if (v instanceof TextView) {
            v.setOnClickListener(clickListener);
        }
    }

    private void connectDevice(Device device) {
        // Compares the raw advertised name against the numbers of already bound watches. A match
        // shows a toast and stops before any screen opens.
        for (BTInfo btInfo : LocalModel.getAllBoundWatches()) {
            if (device.name.equals(btInfo.number)) {
                toast(R.string.add_device_same);
                return;
            }
        }
        // Only the four listed types open a screen, and any other type does nothing.
        switch (device.deviceType) {
            case XJKDevice.XJK_DEVICE_JKWEAR:
            case XJKDevice.XJK_DEVICE_JKCARE:
                // Watch types are handed over as JSON of a QRCode that carries the name and MAC,
                // while the TXJ screens get the type and name as separate extras.
                QRCode qrCode = new QRCode();
                qrCode.type = "4";
                qrCode.data = device.name;
                qrCode.mac = device.mac;
                startActivity(new Intent(this, LinkWatchActivity.class).putExtra("key_data", JsonUtils.toJson(qrCode)));
                break;
            case XJKDevice.XJK_DEVICE_TXJ_RXD:
                startActivity(new Intent(this, LinkTXJActivity.class).putExtra("deviceType", device.deviceType).putExtra("key_data", device.name));
                break;
            case XJKDevice.XJK_DEVICE_TXJ3_RXD:
                startActivity(new Intent(this, LinkTXJ3Activity.class).putExtra("deviceType", device.deviceType).putExtra("key_data", device.name));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.common_id_title: {
                showHelpDialog();
                break;
            }
            case R.id.device_number: {
                if (keyboardInputDevice.getVisibility() == View.GONE) {
                    showKeyBoard();
                }
                break;
            }
            case R.id.device_search: {
                refresh();
                break;
            }
            // Confirm hides the keypad at once, without the animation, and clears the listeners so
            // Back and outside taps act normally again.
            case R.id.device_sure: {
                keyboardInputDevice.setVisibility(View.GONE);
                deviceNumberTitle.setOnClickListener(null);
                ((View) keyboardInputDevice.getParent()).setOnClickListener(null);
                String name = search == null ? "" : search;
                // A typed number that maps to type 1000 is rejected with a dialog before any
                // scanning or waiting.
                if (XJKDevice.getDeviceTypeById(name) == 1000) {
                    new CustomDialog(this).setTitle(getString(R.string.reminder)).setContent(getString(R.string.add_device_invalid_number))
                            .setFirstButton(getString(R.string.sure), (dialog, which) -> dialog.dismiss()).show();
                    return;
                }
                // The scanner restarts but the list is not cleared, so a device that was already
                // found matches on the first check.
                btScanner.stop();
                btScanner.start(BluetoothDevice.DEVICE_TYPE_DUAL, this);
                showLoading();
                AsyncUtil.excute(new AsyncUtil.Excute<Device>() {
                    @Override
                    public Device doBack() {
                        // Checks the shared list up to ten times and sleeps one second after each
                        // miss. Names are compared in the display form the list shows. An
                        // interrupt only cuts one sleep short, and the loop carries on.
                        for (int i = 0; i < 10; i++) {
                            synchronized (devices) {
                                for (Device device : devices) {
                                    String number = JKWearNumberConfig.getDisplayNumber(device.name);
                                    if (name.equals(number)) {
                                        return device;
                                    }
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    public void result(Device data) {
                        dismissLoading();
                        // A null result means none of the ten checks found the number.
                        if (data == null) {
                            toast(R.string.add_device_not_find);
                        } else {
                            connectDevice(data);
                        }
                    }
                });
                break;
            }
            default: {
                // Any other click, including the keypad's parent and the refresh layout, closes
                // the keypad if it is open.
                if (keyboardInputDevice.getVisibility() == View.VISIBLE) {
                    dismissKeyBoard();
                }
            }
        }
    }

    /**
     * Clears both the search text and the collected devices, shows the empty state, and restarts
     * the scanner so the list refills from scratch.
     */
    private void refresh() {
        search = null;
        deviceNumber.setText("");
        deviceEmptyText.setText("正在搜索...");
        synchronized (devices) {
            devices.clear();
        }
        adapter.updateDataSet();
        deviceListTitle.setVisibility(View.GONE);
        deviceEmpty.setVisibility(View.VISIBLE);
        btScanner.stop();
        btScanner.start(BluetoothDevice.DEVICE_TYPE_DUAL, this);
    }

    private void showCursor() {
        mHandler.post(cursorRunnable);
    }

    /**
     * Makes the keypad visible first and then fades it in while sliding it up from 270 dp below.
     * While it is open, the title and the keypad's parent send clicks to onClick, which closes it.
     */
    private void showKeyBoard() {
        keyboardInputDevice.setVisibility(View.VISIBLE);
        deviceNumberTitle.setOnClickListener(this);
        ((View) keyboardInputDevice.getParent()).setOnClickListener(this);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(keyboardInputDevice, "alpha", 0f, 1f).setDuration(300),
                ObjectAnimator.ofFloat(keyboardInputDevice, "translationY", DpPxUtil.dp2Px(this, 270), 0f).setDuration(300));
        animatorSet.start();
    }

    private void dismissKeyBoard() {
        deviceNumberTitle.setOnClickListener(null);
        ((View) keyboardInputDevice.getParent()).setOnClickListener(null);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(keyboardInputDevice, "alpha", 1f, 0f).setDuration(300),
                ObjectAnimator.ofFloat(keyboardInputDevice, "translationY", 0f, DpPxUtil.dp2Px(this, 270)).setDuration(300));
        animatorSet.start();
        // The hide runnable is created once and cached in the title's tag, so removeCallbacks can
        // cancel an earlier pending hide. The view goes GONE only after the 300 ms animation, and
        // several dismissals within that time end in a single hide.
        Runnable runnable = (Runnable) deviceNumberTitle.getTag();
        if (runnable == null) {
            runnable = () -> keyboardInputDevice.setVisibility(View.GONE);
            deviceNumberTitle.setTag(runnable);
        }
        deviceNumberTitle.removeCallbacks(runnable);
        deviceNumberTitle.postDelayed(runnable, 300);
    }

    /**
     * Pairs a scanned BluetoothDevice with its derived type, copying the name and MAC when it is
     * built.
     */
    public static class Device {
        public BluetoothDevice device;
        public int deviceType;
        public String name;
        public String mac;

        public Device(int deviceType, BluetoothDevice device) {
            this.deviceType = deviceType;
            this.device = device;
            this.name = device.getName();
            this.mac = device.getAddress();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Device device = (Device) o;
            // Equality uses type, name and MAC, so devices.contains keeps one entry per advertised
            // device across repeated scan results.
            return deviceType == device.deviceType &&
                    Objects.equals(name, device.name) &&
                    Objects.equals(mac, device.mac);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceType, device);
        }
    }

    @Override
    public void onScannerDevice(BluetoothDevice device) {
        Log.i(TAG, "search device:" + device.getName() + "->" + device.getAddress() + "->" + device.getType());
        String name = device.getName();
        // A device without a name is dropped, because its type is derived from the name.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        int deviceType = XJKDevice.getDeviceTypeById(name);
        // TXJ types are kept only when seen over LE or dual mode, and watch types only over
        // classic Bluetooth. Any other type returns before the empty-state views are touched.
        if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                Device dv = new Device(deviceType, device);
                synchronized (devices) {
                    if (!devices.contains(dv)) {
                        devices.add(dv);
                    }
                }
                adapter.updateDataSet();
            }
        } else if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR || deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                Device dv = new Device(deviceType, device);
                synchronized (devices) {
                    if (!devices.contains(dv)) {
                        devices.add(dv);
                    }
                }
                adapter.updateDataSet();
            }
        } else {
            return;
        }
        // The count comes from the adapter's filtered copy, so a device that fails the current
        // search still leaves the empty state showing.
        if (adapter.getItemCount() > 0) {
            deviceListTitle.setVisibility(View.VISIBLE);
            deviceEmpty.setVisibility(View.GONE);
        } else {
            deviceListTitle.setVisibility(View.GONE);
            deviceEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScannerFinish() {
        Log.i(TAG, "search device finish=========================");
        // Restarts the scan five seconds after each round finishes, unless the activity has
        // stopped or is finishing by then.
        deviceNumber.postDelayed(() -> {
            if (stopped || isFinishing()) {
                return;
            }
            btScanner.stop();
            btScanner.start(BluetoothDevice.DEVICE_TYPE_DUAL, AddDeviceActivity.this);
        }, 5000);
    }

    private NoticeDialog mHelpDialog;

    /**
     * Gives its base class no data and keeps a filtered copy in searchedDevices. Because
     * getItemCount and getItem read only that copy, updateDataSet must run after any change to
     * devices or search.
     */
    public class DeviceSingleRecyclerAdapter extends SingleRecyclerAdapter<Device> {
        private final List<Device> searchedDevices = new ArrayList<>();

        public DeviceSingleRecyclerAdapter(Context context) {
            super(context, R.layout.item_add_device, null);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {
            Device device = getItem(position);
            String deviceNumber = JKWearNumberConfig.getDisplayNumber(device.name);
            TextView nameView = holder.view(R.id.device_name, TextView.class);
            if (TextUtils.isEmpty(search)) {
                nameView.setText(deviceNumber);
            } else {
                // String.replace highlights every occurrence of the search text in red. For
                // example, searching "12" in "A12312" marks both matches.
                HtmlUtils.setHtmlSourceToTextView(deviceNumber.replace(search, "<font color=\"red\">" + search + "</font>"), nameView);
            }
            holder.itemView.setOnClickListener(v -> {
                connectDevice(device);
            });
        }

        @Override
        public void updateDataSet() {
            // An empty search copies every device. Otherwise a device is kept when its display
            // number contains the search as a substring, so "23" keeps "1234" but not "3321".
            searchedDevices.clear();
            synchronized (devices) {
                if (TextUtils.isEmpty(search)) {
                    searchedDevices.addAll(devices);
                } else {
                    for (Device device : devices) {
                        if (JKWearNumberConfig.getDisplayNumber(device.name).contains(search)) {
                            searchedDevices.add(device);
                        }
                    }
                }
            }
            super.updateDataSet();
        }

        @Override
        public int getItemCount() {
            return searchedDevices.size();
        }

        @Override
        public Device getItem(int position) {
            return searchedDevices.get(position);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent event) {
        finish();
    }

    private void showHelpDialog() {
        // The dialog is built once and reused. Confirming opens the help video screen, and both
        // choices dismiss the dialog.
        if (mHelpDialog == null) {
            mHelpDialog = new NoticeDialog(this);
            mHelpDialog.setContent(getString(R.string.is_check_help));
            mHelpDialog.setConfirmStr(getString(R.string.check));
            mHelpDialog.setCancelStr(getString(R.string.cancel));
            mHelpDialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
                @Override
                public void confirm(NoticeDialog dialog, boolean isConfirm) {
                    if (isConfirm) {
                        startActivity(new Intent(AddDeviceActivity.this, DeviceHelpVideoActivity.class));
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
        mHelpDialog.show();
    }
}
