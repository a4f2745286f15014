/*
 * Shows the settings screen for one bound device, chosen by the "deviceId" intent extra, and
 * handles unbinding, update checks, the pacemaker switch and the Wi-Fi and upload options.
 * onCreate loads the stored watch info and registers with EventBus and the BLE controller.
 * initView then fills the rows from that packet, the stored BTInfo record or TXJ3 data. Clicks
 * open dialogs or start an UpgradePresenter check, and the presenter's UpgradeView callbacks share
 * the isCheckWatch flag and mSyncDataInfo. Unbind results come in as UnBoundWatchStatusEvent,
 * network-switch results come through onTxj3InfoBean, and onDestroy drops both registrations.
 */
package com.garvefen.hp.app.set.watchset;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.JKWearNumberConfig;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.TXJUpdateActivity;
import com.garvefen.hp.app.main.UpgradePresenter;
import com.garvefen.hp.app.main.UpgradeView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj3.UploadSettingDialog;
import com.garvefen.hp.txj3.ble.Txj3Data;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.CustomDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TXJSetActivity extends BaseActivity implements View.OnClickListener, UpgradeView, OnBleInfoListener {

    @Find
    Button btnWatchSetUnbind;

    @Find
    TextView tvWatchSetVersion;

    @Find
    TextView tvWatchSetId;

    @Find
    TextView tvVersionOf;

    @Find
    LinearLayout llWatchUpload;

    @Find
    TextView tvNumberOf;

    @Find
    ImageView tvNumberIcon;

    @Find
    TextView tvWatchConncet;

    @Find
    TextView pacemakerSetTips;

    @Find
    LinearLayout llWatchSetWifi;

    @Find
    ImageView ivRedCircleNewversion;

    @Find
    LinearLayout llWatchSetPacemaker;

    @Find
    CheckBox switchWatchSetPacemaker;

    /**
     * Stored local record for the device. When neither this nor mWatchInfoPacket exists, the
     * unbind button is disabled and a click reports the device as not bound.
     */
    private BTInfo info;

    /**
     * Watch info loaded in onCreate. It wins over info for the number and version, and its id keys
     * the pacemaker config row.
     */
    private WatchInfoPacket mWatchInfoPacket;

    private UpgradePresenter mUpgradePresenter;

    /**
     * Set by onCheckApp when an update exists and read by onDownload for the remote version text;
     * onDownload does nothing while it is null.
     */
    private SyncDataInfo mSyncDataInfo;

    private boolean isCheckWatch;

    private CustomDialog mWatchNeedUpdateDialog;

    /**
     * Taken from the "deviceId" extra. It selects the device type, the stored records and the
     * entry matched during unbind.
     */
    private String mCurrentConnectedDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txj_set);
        ViewUtil.find(this);
        mCurrentConnectedDeviceId = getIntent().getStringExtra("deviceId");
        // Loaded before initView, which reads it for the number, the version and the pacemaker
        // config key.
        mWatchInfoPacket = LocalModel.getWatchInfo(mCurrentConnectedDeviceId);
        EventBus.getDefault().register(this);
        initView();
        mUpgradePresenter = new UpgradePresenter(this);
        // Paired with the removal in onDestroy so a destroyed screen gets no further BLE
        // callbacks.
        BLEController.getController().addOnBleInfoListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Only a TXJ3 device shows the Wi-Fi, upload and pacemaker rows; every other type hides
        // them and gets the plain title.
        int currentConnectingDeviceType = XJKDevice.getDeviceTypeById(mCurrentConnectedDeviceId);
        if (currentConnectingDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            title().setTitle(R.string.set_txj3);
            llWatchSetWifi.setVisibility(View.VISIBLE);
            llWatchUpload.setVisibility(View.VISIBLE);
            llWatchSetPacemaker.setVisibility(View.VISIBLE);
            // The shared preference gives a starting value, and the stored config for this device
            // overrides it when present. Both run before the change listener is attached, so
            // restoring the state sends no command to the device.
            switchWatchSetPacemaker.setChecked(SharedUtils.getInt("key_device_pacemaker_set", 0) == 1);
            ConfigPacket configInfo = LocalModel.getWatchConfig(mCurrentConnectedDeviceId);
            if (configInfo != null) {
                switchWatchSetPacemaker.setChecked(configInfo.pacemakerStatus == 1);
            }
            // With no current device every touch is consumed, so the box cannot toggle. The toast
            // fires only on ACTION_UP, once per tap. Returning false otherwise lets the normal
            // toggle and change listener run.
            switchWatchSetPacemaker.setOnTouchListener((view, motionEvent) -> {
                if (XJKDeviceManager.getManager().getCurrentDevice() == null) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        toast(getString(R.string.tips_bt_is_disconnected));
                    }
                    return true;
                }
                return false;
            });
            switchWatchSetPacemaker.setOnCheckedChangeListener((compoundButton, open) -> {
                // The new state goes to the device first and is then stored locally. An existing
                // config row is updated; otherwise a new row keyed by the packet id (or the device
                // id when there is no packet) is created.
                BLEController.getController().sendCommand(Txj3SendCommand.commandBlePacemaker(open ? 1 : 0));
                String configId = mWatchInfoPacket != null ? mWatchInfoPacket.id : mCurrentConnectedDeviceId;
                ConfigPacket configPacket = LocalModel.getWatchConfig(configId);
                if (configPacket != null) {
                    configPacket.pacemakerStatus = open ? 1 : 0;
                    DataBaseHelper.getInstance().update(configPacket);
                } else {
                    ConfigPacket configPacketTmp = new ConfigPacket();
                    configPacketTmp.id = configId;
                    configPacketTmp.pacemakerStatus = open ? 1 : 0;
                    LocalModel.putWatchConfig(configPacketTmp);
                }
            });

            tvNumberIcon.setImageResource(R.drawable.setup_devicenumber_ico);
            String vRelease = Txj3Data.getAppVersion().replace("@", "").trim();
            tvWatchSetVersion.setText("v" + vRelease);

            // Only 1 shows WIFI; 0 and every other value show 4G. For example 1 gives WIFI and 2
            // gives 4G.
            int wifiConnectInfo = Txj3Data.getConnectType();
            if (wifiConnectInfo != 0) {
                tvWatchConncet.setText(wifiConnectInfo == 1 ? "WIFI" : "4G");
            } else {
                tvWatchConncet.setText("4G");
            }
        } else {
            title().setTitle(R.string.set_txj);
            llWatchSetWifi.setVisibility(View.GONE);
            llWatchUpload.setVisibility(View.GONE);
            llWatchSetPacemaker.setVisibility(View.GONE);
        }

        // For a TXJ3 device the next check enables the switch again. So in manufacturer or
        // production mode it stays disabled only for other types, while the tip stays visible for
        // all types.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            switchWatchSetPacemaker.setEnabled(false);
            pacemakerSetTips.setVisibility(View.VISIBLE);
        }
        if (currentConnectingDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            switchWatchSetPacemaker.setEnabled(true);
        }

        info = LocalModel.getLocalInfo(mCurrentConnectedDeviceId);
        // The packet is used when present; the stored info fills the rows only when there is no
        // packet.
        if (mWatchInfoPacket != null) {
            String deviceNumber = mWatchInfoPacket.id;
            String unKownNumberValue = DeviceInfo.isValueInvalid(deviceNumber) ? "--" : deviceNumber;
            String numberDisplay = JKWearNumberConfig.getDisplayNumber(unKownNumberValue);
            tvWatchSetId.setText(numberDisplay);

            // A missing packet version is taken from the stored info. This changes only the
            // in-memory packet.
            if (DeviceInfo.isValueInvalid(mWatchInfoPacket.heartRateApkVerName)
                    && info != null && !DeviceInfo.isValueInvalid(info.version)) {
                mWatchInfoPacket.heartRateApkVerName = info.version;
            }

            // A "v" is added unless the text already contains one anywhere, so "1.2.3" becomes
            // "v1.2.3" and "v1.2.3" is kept. Invalid values show "--".
            String vRelease = DeviceInfo.isValueInvalid(mWatchInfoPacket.heartRateApkVerName) ?
                    "--" : (mWatchInfoPacket.heartRateApkVerName.contains("v") ?
                            mWatchInfoPacket.heartRateApkVerName : "v" + mWatchInfoPacket.heartRateApkVerName);
            tvWatchSetVersion.setText(vRelease);
        } else if (info != null) {

            String deviceNumber = info.number;
            String unKownNumberValue = DeviceInfo.isValueInvalid(deviceNumber) ? "--" : deviceNumber;
            String numberDisplay = JKWearNumberConfig.getDisplayNumber(unKownNumberValue);
            tvWatchSetId.setText(numberDisplay);

            String vRelease = DeviceInfo.isValueInvalid(info.version) ?
                    "--" : (info.version.contains("v") ? info.version
                            : "v" + info.version);
            tvWatchSetVersion.setText(vRelease);
        } else {
            tvWatchSetId.setText("--");
            tvWatchSetVersion.setText("--");
            // With no record there is nothing to unbind, so the button is disabled and given the
            // unclickable background.
            btnWatchSetUnbind.setEnabled(false);
            btnWatchSetUnbind.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_button_unclickeble));
        }

        //判断是否需要升级
        if (SharedUtils.getBoolean("txj_has_new_version", false)) {
            ivRedCircleNewversion.setVisibility(View.VISIBLE);
        } else {
            ivRedCircleNewversion.setVisibility(View.GONE);
        }

        // The version row is bound by id and the other rows by view, and all of them route to
        // onClick.
        bindClick(new int[]{R.id.ll_watch_set_version});
        bindClick(new View[]{btnWatchSetUnbind, llWatchSetWifi, llWatchUpload});
    }

    /**
     * 确认清除数据
     */
    private void confirmClearData() {
        // Second confirmation before unbinding. The loading indicator appears as soon as the user
        // confirms.
        new ConfirmDialog(this).setTxt(getString(R.string.unbind_notice))
                .setOnConfirmListener((dialog, isOk) -> {
                    dialog.dismiss();
                    if (isOk) {
                        showLoading(getString(R.string.unbinding));
                        // With a stored info record the device is unbound directly. With only a
                        // packet, it is unbound only when a stored watch entry has the same id as
                        // the current device.
                        if (info != null) {
                            BLEController.getController().unbindBle(mCurrentConnectedDeviceId, null);
                            XJKLog.w(TAG, "解绑原因：用户在界面解绑");
                        } else if (mWatchInfoPacket != null) {
                            List<WatchInfoPacket> devices = LocalModel.getAllWatchInfo();
                            if (devices != null) {
                                for (WatchInfoPacket packet : devices) {
                                    if (packet.id.equals(mCurrentConnectedDeviceId)) {
                                        BLEController.getController().unbindBle(mCurrentConnectedDeviceId, null);
                                    }
                                }
                            }
                        }
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_watch_set_unbind:
                // Unbinding needs a working network and at least one stored record. Only then does
                // the first of two confirmation dialogs open, and its confirm leads to
                // confirmClearData.
                if (!NetworkUtils.isWork()) {
                    toast(R.string.unbind_need_network);
                    break;
                }
                if (info == null && mWatchInfoPacket == null) {
                    toast(R.string.device_not_bind);
                    break;
                }
                new ConfirmDialog(this).setTxt(getString(R.string.confirm_unbind_device))
                        .setOnConfirmListener((dialog, isConfirm) -> {
                            dialog.dismiss();
                            if (isConfirm) {
                                confirmClearData();
                            }
                        }).show();
                break;
            case R.id.ll_watch_set_version:
                WatchInfoPacket packet = XJKDeviceManager.getManager().getCurrentDevice();
                // No update check runs without a connected device or when the current device is a
                // TXJ3.
                if (null == packet || XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    break;
                }
                // isCheckWatch blocks overlapping checks. It is cleared in onCheckApp when no
                // update is found, in onDownload and when the check finishes.
                if (!isCheckWatch && BLEController.connectSpec != BLEController.TXJ_CONNECT_QUERY_BIND) {
                    isCheckWatch = true;

                    showLoading();
                    mUpgradePresenter.checkTxj(packet);
                    break;
                }
                // Reached when a check is already running or the connection is in the bind-query
                // state. Only the second case reports a disconnected device.
                if (isCheckWatch) {
                    toast(R.string.checking);
                    break;
                }
                toast(getString(R.string.tips_bt_is_disconnected));
                isCheckWatch = false;
                break;
            case R.id.ll_watch_set_wifi:
                // Both the Wi-Fi screen and the upload dialog need a current device.
                if (XJKDeviceManager.getManager().getCurrentDevice() == null) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                    break;
                }
                startActivity(new Intent(this, WifiConnectionActivity.class));
                break;
            case R.id.ll_watch_upload:
                if (XJKDeviceManager.getManager().getCurrentDevice() == null) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                    break;
                }
                new UploadSettingDialog(this).show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLEController.getController().removeOnBleInfoListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCheckApp(SyncDataInfo syncDataInfo) {
        // A null result means no update, so the check ends here. Otherwise the info is kept for
        // onDownload.
        if (null == syncDataInfo) {
            toast("版本已最新");
            isCheckWatch = false;
            dismissLoading();
        } else {
            mSyncDataInfo = syncDataInfo;
        }
    }

    @Override
    public void onTimeOut(int code, String message) {

    }

    @Override
    public void onError(String error) {
        dismissLoading();
        toast(error);
    }

    @Override
    public void onDownload(String savePath) {
        // The flag and loading indicator are cleared first, so they reset even when the steps
        // below return early.
        isCheckWatch = false;
        dismissLoading();
        if (mSyncDataInfo == null) {
            return;
        }
        String remoteVersion = mSyncDataInfo.info; //新版本版本信息
        WatchInfoPacket packet = XJKDeviceManager.getManager().getCurrentDevice();
        if (null == packet) {
            toast(getString(R.string.txj_have_break_connection));
            return;
        }
        // The dialog field belongs to this activity instance. Any open
        // dialog is dismissed before it is replaced, so only one is showing.
        if (mWatchNeedUpdateDialog != null) {
            mWatchNeedUpdateDialog.dismiss();
        }
        // The upgrade dialog is offered only when the device power value is at least 798; below
        // that, only a charge notice is shown.
        if (packet.power >= 798) {
            mWatchNeedUpdateDialog = new CustomDialog(this)
                    .setContent(getString(R.string.txj_newest_version_update_notice_content, remoteVersion))
                    .setFirstButton(getString(R.string.talk_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mWatchNeedUpdateDialog = null;
                        }
                    }).setSecondButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mWatchNeedUpdateDialog = null;
                            List<BTUpdateEntity> fileList = new ArrayList<>();
                            // The update screen gets the downloaded file as a one-entry list,
                            // serialized to JSON under "fileList".
                            fileList.add(new BTUpdateEntity(savePath, 100));
                            Intent intent = new Intent(TXJSetActivity.this, TXJUpdateActivity.class);
                            intent.putExtra("fileList", new Gson().toJson(fileList));
                            startActivity(intent);
                        }
                    });
        } else {
            mWatchNeedUpdateDialog = new CustomDialog(this)
                    .setContent(getString(R.string.txj_newest_version_power_low_please_charge))
                    .setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mWatchNeedUpdateDialog = null;
                        }
                    });
        }
        mWatchNeedUpdateDialog.show();
    }

    @Override
    public void mandatoryUpdate(SyncDataInfo syncDataInfo) {

    }

    @Override
    public void showTopHint() {

    }

    @Override
    public void onDeviceSystemNeedUpdate(DeviceSystemUpdateInfo deviceSystemUpdateInfo) {

    }

    @Override
    public void onDeviceSystemNoUpdate() {

    }

    @Override
    public void onDeviceSystemUpdateError() {

    }

    @Override
    public void onFinishCheck() {
        // Ends a check whatever its outcome by clearing the flag, so the version row can start a
        // new one.
        isCheckWatch = false;
        dismissLoading();
    }

    @Override
    public void onStartCheck() {

    }

    @Override
    public void onSystemInfoBean(SystemInfoBean systemInfo) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unBoundStatus(UnBoundWatchStatusEvent event) {
        // Runs on the main thread. On success a TXJ3 device is also sent the unbind command, and
        // whether the send worked is only logged.
        if (event.isUnbound) {
            toast("贴心集解绑完成");

            int currentConnectingDeviceType = XJKDevice.getDeviceTypeById(mCurrentConnectedDeviceId);
            if (currentConnectingDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                if (!BLEController.getController().sendCommand(Txj3SendCommand.commandUnBind())) {
                    XJKLog.i(TAG, "解绑信息发送失败");
                } else {
                    XJKLog.i(TAG, "解绑信息发送成功");
                }
            }

            // After a 500 ms timer delivered on the main thread, the current device is released
            // and the screen closes. The unbind command has already been handed to the controller
            // by then.
            Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(t -> {
                        XJKDeviceManager.getManager().releaseCurrentDevice();
                        finish();
                    });
        } else {
            toast("贴心集解绑失败");
        }
    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean txj3InfoBean) {
        // Type 51 carries a network-switch result: the ones digit is the network type and the
        // other digits are the result. For example 11 gives type 1 and result 1, showing WIFI; 2
        // gives type 2 and result 0, toasting the data-network failure.
        if (txj3InfoBean.getType() == 51) {
            int networkType = txj3InfoBean.getData() % 10;
            int result = txj3InfoBean.getData() / 10;
            // runOnUiThread keeps the toast and the text update on the UI thread, whichever thread
            // delivers the callback.
            runOnUiThread(() -> {
                if (result == 0) {
                    if (networkType == 1) {
                        toast("设置WIFI失败");
                    } else {
                        toast("设置数据网络失败");
                    }
                } else {
                    tvWatchConncet.setText(networkType == 1 ? "WIFI" : "4G");
                }
            });
        }
    }

}
