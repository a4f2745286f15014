/*
 * Debug settings screen that restores switch states from SharedUtils preferences, writes each
 * toggle back to preferences or global flags, and asks ManufacturerPresenter to send the
 * watch-side settings. The production-mode switch (mProduct) sets the DebugController flags, the
 * encryption flag and the HTTP engine, then re-runs switchConfig. switchConfig re-reads the stored
 * states and enables or disables the dependent switches. The restoringConfig field makes
 * onCheckedChanged ignore the setChecked calls switchConfig makes. A repeat-count field stores an
 * ECG count and shows its total length at 30 s per count. EventBus is registered in onCreate and
 * unregistered in onDestroy, and the presenter reports failures through onWatchSettingFail.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.widget.AndroidBug5497Workaround;
import com.garvefen.manufacturer.ManufacturerPresenter;
import com.garvefen.manufacturer.TestItem;
import com.garvefen.manufacturer.WatchDebugSettingsPacket;
import com.garvefen.manufacturer.WatchDebugSettingsView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DebugSetActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, WatchDebugSettingsView {

    private CheckBox switchPhone; // 生产模式
    /**
     * Assigned in onCreate through applyPresenter; the watch-side cases of onCheckedChanged call
     * it to send their settings.
     */
    private ManufacturerPresenter mPresenter;
    private CheckBox switchPhoneShowAd;
    private CheckBox switchUnbindOldDevice;
    private CheckBox switchWatchDebug;
    private CheckBox switchEcgOffline;
    private CheckBox switchAutoSreenoff;
    private CheckBox switchPacemaker;
    private CheckBox connectTxjWithBindMac;
    private CheckBox switchMeasureEcgScreenoff;
    private TextView tvTotalLen;
    private EditText etTimes;
    /**
     * A TextView rather than a CheckBox, so it gets a click listener and onClick routes it to
     * switchFile.
     */
    private TextView switchFileTxj;
    private CheckBox syncTimeFromPhone;
    /**
     * True only while switchConfig is calling setChecked, so onCheckedChanged returns early
     * instead of writing preferences or sending commands.
     */
    private boolean restoringConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_set);
        title().setTitle(R.string.debug_set);
        AndroidBug5497Workaround.assistActivity(this);

        // The stored flag (default false) is copied into DebugController.beProducMode before the
        // later check that decides whether switchConfig runs, so that check sees it.
        boolean isPhoneDebug = SharedUtils.getBoolean("switch_phone_debug", false);
        switchPhone = findViewById(R.id.mProduct);

        DebugController.beProducMode = isPhoneDebug;
        // The state is set before the listener on the next line is attached, so restoring it does
        // not run the mProduct case, which would reset HTTP and log the user out.
        switchPhone.setChecked(isPhoneDebug);
        switchPhone.setOnCheckedChangeListener(this);

        // A click on mclosedebug goes to onClick, which clears both debug flags and finishes with
        // RESULT_OK.
        findViewById(R.id.mclosedebug).setOnClickListener(this);

        mPresenter = applyPresenter(new ManufacturerPresenter(this));

        switchPhoneShowAd = findViewById(R.id.switch_phone_show_ad);
        switchUnbindOldDevice = findViewById(R.id.switch_unbind_old_device);
        switchWatchDebug = findViewById(R.id.switch_watch_debug);
        switchEcgOffline = findViewById(R.id.switch_ecg_offline);
        switchAutoSreenoff = findViewById(R.id.switch_auto_sreenoff);
        switchPacemaker = findViewById(R.id.switch_pacemaker);
        switchMeasureEcgScreenoff = findViewById(R.id.switch_measure_ecg_screenoff);
        etTimes = findViewById(R.id.et_times);
        tvTotalLen = findViewById(R.id.tv_total_len);
        syncTimeFromPhone = findViewById(R.id.sync_time_from_phone);


        // Stored repeat count, default 1; each count stands for 30 s, so a count of 4 shows
        // "120s".
        int times = SharedUtils.getInt("switch_txj_ecg_times", 1);
        etTimes.setText(times + "");
        etTimes.setSelection(etTimes.getText().toString().length()); //设置光标到编辑框最右端
        tvTotalLen.setText((times * 30) + "s");

        etTimes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newV = s.toString();
                // Non-empty text is parsed and stored; a count of 0 is treated as 1, so the total
                // shown is at least "30s".
                if (newV.length() > 0) {
                    int times = Integer.parseInt(newV);
                    if (times == 0) {
                        s.replace(0,0,"1");
                        times = 1;
                    }
                    SharedUtils.putInt("switch_txj_ecg_times", times);
                    tvTotalLen.setText((times * 30) + "s");

                } else {
                    // Clearing the field stores the minimum count of 1 rather than keeping the
                    // previous value.
                    SharedUtils.putInt("switch_txj_ecg_times", 1);
                    tvTotalLen.setText(("30s"));
                }

            }
        });

        connectTxjWithBindMac = findViewById(R.id.switch_connect_txj_with_bind_mac);
        switchFileTxj = findViewById(R.id.switch_file_txj);

        // The dependent switches are restored and given their enabled state here only in
        // manufacturer builds or production mode; otherwise this method does not touch them.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            switchConfig();
        }
        // Pairs with the unregister call in onDestroy; onWatchResponse is the subscriber method.
        EventBus.getDefault().register(this);

        // These listeners are attached after the optional switchConfig call, so the initial
        // restore cannot write preferences or send commands.
        switchPhoneShowAd.setOnCheckedChangeListener(this);
        switchUnbindOldDevice.setOnCheckedChangeListener(this);
        switchWatchDebug.setOnCheckedChangeListener(this);
        switchEcgOffline.setOnCheckedChangeListener(this);
        switchAutoSreenoff.setOnCheckedChangeListener(this);
        switchPacemaker.setOnCheckedChangeListener(this);
        switchMeasureEcgScreenoff.setOnCheckedChangeListener(this);
        connectTxjWithBindMac.setOnCheckedChangeListener(this);
        switchFileTxj.setOnClickListener(this);
        // Its listener is attached before the setChecked call below, so applying
        // XJKApplication.syncTimeFromPhone runs the sync_time_from_phone case, which writes the
        // same value back to key_sync_time_of_phone.
        syncTimeFromPhone.setOnCheckedChangeListener(this);

        //是否同步手机时间
        syncTimeFromPhone.setChecked(XJKApplication.syncTimeFromPhone);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no event is delivered to the finishing
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (restoringConfig) {
            return;
        }
        // Read once for all cases and may be null when no watch is connected; in that case the
        // version warning is skipped, but the setting is still stored and sent.
        WatchInfoPacket watchInfo = BTController.getInstance().getCurrentDevice();
        switch (buttonView.getId()) {
            // Production toggle: sets both DebugController flags, stores the choice, re-runs
            // switchConfig to refresh the dependent switches, and resets the HTTP engine.
            case R.id.mProduct:
                //产测模式
                DebugController.beProducMode = isChecked;
                DebugController.beDebug = isChecked;
                SharedUtils.putBoolean("switch_phone_debug", isChecked);
                switchConfig();
                HttpEngine.resetHttpEngine();
                // In non-manufacturer builds the toggle also shows an open or close notice and
                // logs the user out through UserController.exit.
                if (!Config.isManufacturer()) {
                    //如果不是下厂版本，就需要退出用户
                    boolean beDebug = isChecked;
                    toast(getString(beDebug ? R.string.open_debug_notice : R.string.close_debug_notice));
                    UserController.getInstance().exit();
                    SharedUtils.putBoolean("switch_phone_debug", isChecked);
                }

                // Encryption is on only when production mode is off and the build is not a
                // manufacturer build; either condition alone turns it off.
                if (!DebugController.beProducMode && !Config.isManufacturer()) {
                    //不开启产测模式就加密
                    XJKApplication.enableEncypt = true;
                } else {
                    XJKApplication.enableEncypt = false;
                }

                break;

            case R.id.switch_phone_show_ad:
                SharedUtils.putBoolean("switch_phone_show_ad", isChecked);
                break;

            case R.id.switch_unbind_old_device:
                SharedUtils.putBoolean("switch_phone_unbind_old_device", isChecked);
                break;

            // Master watch debug switch: besides storing and sending the value, it enables or
            // disables the four dependent watch switches through switchWatchConfig.
            case R.id.switch_watch_debug:
                //先判断手表是否支持硬件设置
                if (watchInfo != null) {
                    // A heartRateApkVersion below 53 only shows a warning toast; the setting is
                    // still stored and sent below.
                    if (watchInfo.heartRateApkVersion < 53) {
                        toast("\u8bbe\u7f6e\u540e\u6240\u6709\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\u7684\u624b\u8868\u6709\u6548\uff0c\u4f46\u662f\u5f53\u524d\u8fde\u63a5\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\uff01");
                    }
                }

                //存储手机的记录
                SharedUtils.putBoolean("switch_watch_debug", isChecked);

                //根据总开关设置本地的UI开/关
                switchWatchConfig(isChecked);

                //发送命令
                mPresenter.setWatchDebugSwitch();
                break;

            // Dependent watch switch: an optional version warning, then it stores its key and asks
            // the presenter to send it; the enabled states are not changed.
            case R.id.switch_ecg_offline:
                //先判断手表是否支持硬件设置
                if (watchInfo != null) {
                    if (watchInfo.heartRateApkVersion < 53) {
                        toast("\u8bbe\u7f6e\u540e\u6240\u6709\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\u7684\u624b\u8868\u6709\u6548\uff0c\u4f46\u662f\u5f53\u524d\u8fde\u63a5\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\uff01");
                    }
                }

                //存储手机的记录
                SharedUtils.putBoolean("switch_ecg_offline", isChecked);
                mPresenter.setWatchDebugEcgOffline();
                break;

            case R.id.switch_auto_sreenoff:
                //先判断手表是否支持硬件设置
                if (watchInfo != null) {
                    if (watchInfo.heartRateApkVersion < 53) {
                        toast("\u8bbe\u7f6e\u540e\u6240\u6709\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\u7684\u624b\u8868\u6709\u6548\uff0c\u4f46\u662f\u5f53\u524d\u8fde\u63a5\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\uff01");
                    }
                }

                //存储手机的记录
                SharedUtils.putBoolean("switch_auto_sreenoff", isChecked);
                mPresenter.setWatchDebugAutoScreenoff();
                break;

            case R.id.switch_pacemaker:
                //先判断手表是否支持硬件设置
                if (watchInfo != null) {
                    if (watchInfo.heartRateApkVersion < 53) {
                        toast("\u8bbe\u7f6e\u540e\u6240\u6709\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\u7684\u624b\u8868\u6709\u6548\uff0c\u4f46\u662f\u5f53\u524d\u8fde\u63a5\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u4ea7\u6a21\u5f0f\uff01");
                    }
                }

                //存储手机的记录
                SharedUtils.putBoolean("switch_pacemaker", isChecked);
                mPresenter.setWatchDebugPacemaker();
                break;

            // Unlike the other watch switches, this one shows no firmware version warning before
            // storing and sending.
            case R.id.switch_measure_ecg_screenoff:
                //存储手机的记录
                SharedUtils.putBoolean("switch_measure_ecg_screenoff", isChecked);
                mPresenter.setWatchDebugMeasureEcgScreenoff();
                break;

            case R.id.switch_connect_txj_with_bind_mac:
                // Reading the CheckBox gives the same value as isChecked, because the callback
                // fires after the state has changed.
                if (connectTxjWithBindMac.isChecked()) {
                    XJKApplication.debugTXJConnectWithoutDiscover = true;
                } else {
                    XJKApplication.debugTXJConnectWithoutDiscover = false;
                }
                break;
            case R.id.switch_file_txj:
                switchFile();
                break;
            // Updates both the in-memory flag and the stored key, and the setChecked call at the
            // end of onCreate also reaches this case.
            case R.id.sync_time_from_phone:
                XJKApplication.syncTimeFromPhone = isChecked;
                SharedUtils.putBoolean("key_sync_time_of_phone", isChecked);
                break;
        }
    }

    /**
     * 从手机缓存获取开关状态
     */
    private void switchConfig() {
        // Defaults differ by key: unbinding the old device, ECG offline and auto screen-off
        // default to true, and the others default to false.
        boolean isPhoneDebug = SharedUtils.getBoolean("switch_phone_debug", false);
        boolean isPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);
        boolean isUnbindOldDevice = SharedUtils.getBoolean("switch_phone_unbind_old_device", true);
        boolean isWatchDebuging = SharedUtils.getBoolean("switch_watch_debug", false);
        boolean isEcgOffline = SharedUtils.getBoolean("switch_ecg_offline", true);
        boolean isAutoScreenOff = SharedUtils.getBoolean("switch_auto_sreenoff", true);
        boolean isPacemaker = SharedUtils.getBoolean("switch_pacemaker", false);
        boolean isMeasureEcgSceenOff = SharedUtils.getBoolean("switch_measure_ecg_screenoff", false);
        // When this runs from the production-mode toggle, the listeners are already attached, so
        // their handlers are skipped while the stored states are restored here.
        restoringConfig = true;
        switchPhoneShowAd.setChecked(isPhoneShowAd);
        switchUnbindOldDevice.setChecked(isUnbindOldDevice);
        switchWatchDebug.setChecked(isWatchDebuging);
        switchEcgOffline.setChecked(isEcgOffline);
        switchAutoSreenoff.setChecked(isAutoScreenOff);
        switchPacemaker.setChecked(isPacemaker);
        switchMeasureEcgScreenoff.setChecked(isMeasureEcgSceenOff);
        restoringConfig = false;

        // Neither the production flag nor the stored flag set means all seven dependent switches
        // are disabled. Otherwise ad, unbind and the master switch are enabled, and the four watch
        // switches follow the stored master value. For example, production on with
        // switch_watch_debug false leaves the pacemaker switch disabled.
        if (!DebugController.beProducMode && !isPhoneDebug) {
            switchPhoneShowAd.setEnabled(false);
            switchUnbindOldDevice.setEnabled(false);
            switchWatchDebug.setEnabled(false);
            switchEcgOffline.setEnabled(false);
            switchAutoSreenoff.setEnabled(false);
            switchPacemaker.setEnabled(false);
            switchMeasureEcgScreenoff.setEnabled(false);

        } else {
            switchPhoneShowAd.setEnabled(true);
            switchUnbindOldDevice.setEnabled(true);
            switchWatchDebug.setEnabled(true);

            if (isWatchDebuging) {
                switchEcgOffline.setEnabled(true);
                switchAutoSreenoff.setEnabled(true);
                switchPacemaker.setEnabled(true);
                switchMeasureEcgScreenoff.setEnabled(true);

            } else {
                switchEcgOffline.setEnabled(false);
                switchAutoSreenoff.setEnabled(false);
                switchPacemaker.setEnabled(false);
                switchMeasureEcgScreenoff.setEnabled(false);
            }
        }


    }

    /**
     * 根据总开关设置本地的UI开/关
     */
    private void switchWatchConfig(boolean isChecked) {
        // Turning off also stores switch_pacemaker as false without changing the pacemaker
        // checkbox; the other dependents keep their stored values.
        if (isChecked) {
            switchWatchDebug.setEnabled(true);
            switchEcgOffline.setEnabled(true);
            switchAutoSreenoff.setEnabled(true);
            switchPacemaker.setEnabled(true);
            switchMeasureEcgScreenoff.setEnabled(true);

        } else {
            switchEcgOffline.setEnabled(false);
            switchAutoSreenoff.setEnabled(false);
            switchPacemaker.setEnabled(false);
            SharedUtils.putBoolean("switch_pacemaker", false);
            switchMeasureEcgScreenoff.setEnabled(false);
        }
    }

    private void switchFile() {
        WatchInfoPacket watchInfo = BTController.getInstance().getCurrentDevice();
        // The switch-file command is sent only when the current device id maps to
        // XJK_DEVICE_TXJ3_RXD; other types are only logged, and no device gives a disconnected
        // toast.
        if (watchInfo != null) {
            int devType = XJKDevice.getDeviceTypeById(watchInfo.id);
            Log.i(TAG, "\u6362\u6587\u4ef6\uff1a" + devType);
            if (devType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                BLEController.getController().sendCommandOrdered(Txj3SendCommand.commandSwitchFile(), null);
            }
        } else {
            toast(getString(R.string.tips_bt_is_disconnected));
        }
    }

    /**
     * 点击关闭生产
     */
    @Override
    public void onClick(View v) {
        // The two id checks are independent, and super.onClick runs last in every case, including
        // after finish.
        if (v.getId() == R.id.switch_file_txj) {
            switchFile();
        }
        if (v.getId() == R.id.mclosedebug) {
            // Clears the flags in memory only; the stored switch_phone_debug is unchanged, so
            // onCreate reads it back the next time this screen opens.
            DebugController.beProducMode = false;
            DebugController.beDebug = false;
            setResult(RESULT_OK);
            finish();
        }

        super.onClick(v);
    }

    /**
     * 设置失败
     */
    @Override
    public void onWatchSettingFail(WatchDebugSettingsPacket settingsPacket) {
        // The toast is the localized failure prefix followed by the packet's label for the setting
        // that failed.
        String failedPrex = getString(R.string.set_failed);
        String type = settingsPacket.getSettingType(DebugSetActivity.this);
        toast(failedPrex + type);
    }

    /**
     * Test-item callbacks, watch responses and success results are ignored on this screen; only
     * failures reach the user.
     */
    @Override
    public void onGetTestItemConfig(List<TestItem> list) {

    }

    @Override
    public void onGetTestItemFailed() {

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchResponse(WatchDebugSettingsPacket settingsPacket) {

    }

    @Override
    public void onWatchSettingOk(WatchDebugSettingsPacket settingsPacket) {

    }
}
