/*
 * Settings screen for one bound watch, chosen by the "deviceId" intent extra. onCreate fills the
 * ID and version labels from the cached WatchInfoPacket, or from the local BTInfo when there is no
 * packet. It then wires the pacemaker, screen-on, adorn and BT-patch controls so that user changes
 * go to the watch through BTController and are copied into SharedUtils or the database. EventBus
 * callbacks bring watch responses and watch-side pushes back onto the same controls, and the
 * isBtChange flag keeps a watch push from being sent back. Upgrade checks run through
 * UpgradePresenter under the isCheckWatch flag and end in a static update dialog. Unbinding takes
 * two confirmations, and the unbind event then disconnects and closes the screen.
 */
package com.garvefen.hp.app.set.watchset;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.Config;
import com.garvefen.hp.JKWearNumberConfig;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.DeviceFindActivity;
import com.garvefen.hp.app.main.UpgradePresenter;
import com.garvefen.hp.app.main.UpgradeView;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.AdornPacket;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.LightScreenPacket;
import com.garvefen.hp.bt.packet.LightScreenResponsePacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenResponsePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchUpgradeSuccess;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.event.WatchCheckComplect;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.MainScanGuideComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordListNewGuideComponent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 手表设置
 */
public class WatchSetActivity extends BaseActivity implements View.OnClickListener, UpgradeView {
    /**
     * Shows the stored update method: value 1 under "key_watch_update_method" shows the Bluetooth
     * label, and any other value shows "WIFI".
     */
    TextView mTvUpMethod;


    Button btnUnBind;
    TextView mWatchVersion;
    TextView mWatchId;
    CheckBox mPacemakerSwitch;
    ImageView mIvRedCircleNewVersion;
    TextView mTvDontDisrupt;
    TextView pacemakerSetTips;


    /**
     * 升级管理逻辑
     */
    private UpgradePresenter mUpgradePresenter;
    /**
     * Set when the user taps the version row and cleared by watchCheckComplect, by a failed check
     * start, or once the update dialog is shown. watchNeedUpdate ignores notices while it is
     * false, including a sticky one delivered at registration.
     */
    private boolean isCheckWatch;//是否进入查询/升级流程
    /**
     * Cached watch record for this device id, or null. When info is null it becomes the unbind
     * path, and it gates find support (version 53 or higher) and the update-method switch.
     */
    private WatchInfoPacket mWatchInfoPacket;
    //解绑成功提示
    private boolean isWatchUnbound = false;
    //是否能点击
    boolean couldClick = true;
    /**
     * Local record for this device id. When it is non-null, unbinding uses the device id directly
     * instead of scanning records by MAC.
     */
    private BTInfo info;
    //添加提示
    private Guide mGuide;
    /**
     * Row containers kept as fields so the onboarding guide can highlight them after layout.
     */
    LinearLayout llWatchSetPacemaker, llWatchAdornDry, llWatchScreenOn,
            llWatchNightScreenOn, llBtPatch;
    LinearLayout llWatchFind;

    //查询手表广播，提示升级
    private static CustomDialog mWatchNeedUpdateDialog;
    /**
     * Latest upgrade notice received during a check. It is handed to WatchUpgradeManager when the
     * user picks the phone upgrade.
     */
    private WatchUpgradeManager.WatchNeedUpdateNotice mWatchNeedUpdateNotice;
    /**
     * Created and registered only when "find watch" is tapped while Bluetooth is off. It is nulled
     * by itself on STATE_ON, or by onDestroy.
     */
    private BtStateReceiver mBtStateReceiver;
    /**
     * Copied from the last WatchUpgradeSuccess event and read by the toast override to suppress
     * one message.
     */
    private boolean isSynDataFailed;//是否同步数据和步数表
    /**
     * Device id from the launching intent. Every LocalModel lookup and every unbind in this screen
     * keys on it.
     */
    private String mCurrentConnectedDeviceId;
    /**
     * Once any WatchUpgradeSuccess arrives, it stays true for the life of this activity, and
     * watchNeedUpdate stops showing the dialog.
     */
    private boolean isUpgradeSuccess;
    //智能穿戴控件
    CheckBox mCbAdornDry;
    /**
     * Screen-on switch. Its tag is set to "" after a user-sent change so that lightScreenCallback
     * toasts success once and clears the tag.
     */
    CheckBox mCbScreenOn;
    CheckBox mCbPatch;//蓝牙补充包
    //智能穿戴改变 通知系统改变
    private boolean isBtChange = false;
    /**
     * Update-method chooser. openPopupWindow checks isShowing on it to avoid opening a second one.
     */
    private PopupWindow popupWindow;

    /**
     * Created during activity construction on the main thread, so postDelayed runs on the UI
     * thread. It is used for the 300 ms restore after the popup closes.
     */
    final Handler handler = new Handler();

    /**
     * The touch listeners below return true to swallow touches without calling performClick, hence
     * the suppression.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_set);
        // Registration happens before any view is filled, so packets posted from now on reach the
        // subscribers. onDestroy unregisters.
        EventBus.getDefault().register(this);

        mCurrentConnectedDeviceId = getIntent().getStringExtra("deviceId");
        // The title depends only on the device type derived from the id extra: JKWEAR gets one
        // string and every other type the other.
        if (XJKDevice.getDeviceTypeById(mCurrentConnectedDeviceId) == XJKDevice.XJK_DEVICE_JKWEAR) {
            title().setTitle(R.string.set_watch_jkw);
        } else {
            title().setTitle(R.string.set_watch_jkc);
        }
        mWatchVersion = (TextView) findViewById(R.id.tv_watch_set_version);
        mWatchId = (TextView) findViewById(R.id.tv_watch_set_id);
        mPacemakerSwitch = findViewById(R.id.switch_watch_set_pacemaker);
        pacemakerSetTips = findViewById(R.id.pacemaker_set_tips);

        //智能穿戴 智能屏幕
        mCbAdornDry = (CheckBox) findViewById(R.id.cb_adorn_dry);
        mCbScreenOn = findViewById(R.id.cb_screen_on);
        mTvUpMethod = findViewById(R.id.tv_watch_set_update_method);
        mCbPatch = findViewById(R.id.cb_bt_patch);
        mTvDontDisrupt = (TextView) findViewById(R.id.tv_night_time);
        // These row ids are the cases that onClick switches on, and the unbind button is wired
        // separately below.
        bindClick(new int[]{R.id.ll_watch_find, R.id.ll_watch_choose, R.id.ll_night_watch_screen_on,
                R.id.ll_wifi_connection, R.id.ll_watch_set_version});
        llWatchSetPacemaker = findViewById(R.id.ll_watch_set_pacemaker);
        llWatchAdornDry = findViewById(R.id.ll_watch_adorn_dry);
        llWatchScreenOn = findViewById(R.id.ll_watch_screen_on);
        llWatchNightScreenOn = findViewById(R.id.ll_night_watch_screen_on);
        llBtPatch = findViewById(R.id.ll_bt_patch);
        llWatchFind = findViewById(R.id.ll_watch_find);
        mTvUpMethod = findViewById(R.id.tv_watch_set_update_method);
        // Default 1 means the flag counts as set when it was never stored. When it is not 1, the
        // switch keeps its layout enabled state.
        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            mPacemakerSwitch.setEnabled(true);
        }
        llWatchSetPacemaker.setVisibility(View.VISIBLE);
        // The adorn row shows only when not in register mode and the analysis flag is not 1. For
        // example, flag 0 with isRegister false shows the row, and any other combination hides it.
        if (!Config.isRegister() && (SharedUtils.getInt("key_is_show_analysis_result", 1) != 1)) {
            llWatchAdornDry.setVisibility(View.VISIBLE);
        } else {
            llWatchAdornDry.setVisibility(View.GONE);
        }
        llBtPatch.setVisibility(View.VISIBLE);
        btnUnBind = findViewById(R.id.btn_watch_set_unbind);
        btnUnBind.setOnClickListener(this);
        mWatchInfoPacket = LocalModel.getWatchInfo(mCurrentConnectedDeviceId);

        info = LocalModel.getLocalInfo(mCurrentConnectedDeviceId);
        // The ID is taken from the cached packet first. An invalid value becomes "--" before the
        // display-number mapping.
        if (mWatchInfoPacket != null) {
            String id = mWatchInfoPacket.id;
            id = DeviceInfo.isValueInvalid(id) ? "--" : id;
            id = JKWearNumberConfig.getDisplayNumber(id);
            mWatchId.setText(id);
            // The version is borrowed from BTInfo only when the packet's own version is invalid
            // and BTInfo's is valid. This overwrites the in-memory packet field used later by
            // doChooseUpdateMethod.
            if (DeviceInfo.isValueInvalid(mWatchInfoPacket.heartRateApkVerName) && info != null && !DeviceInfo.isValueInvalid(info.version)) {
                mWatchInfoPacket.heartRateApkVerName = info.version;
            }
            // The version is first cut to four segments and then replaced with "--" if the raw
            // value is invalid, so an invalid value never shows partially.
            String ver = get4SegVer(mWatchInfoPacket.heartRateApkVerName);

            ver = DeviceInfo.isValueInvalid(mWatchInfoPacket.heartRateApkVerName) ? "--" : ver;
            mWatchVersion.setText(ver);
        } else if (info != null) {
            String wId = info.number;
            wId = DeviceInfo.isValueInvalid(wId) ? "--" : wId;
            wId = JKWearNumberConfig.getDisplayNumber(wId);
            mWatchId.setText(wId);
            String ver = get4SegVer(info.version);
            ver = DeviceInfo.isValueInvalid(info.version) ? "--" : ver;
            mWatchVersion.setText(ver);
        } else {
            mWatchId.setText("--");
            mWatchVersion.setText("--");
            btnUnBind.setEnabled(false);
            btnUnBind.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_button_unclickeble));
        }

        mIvRedCircleNewVersion = (ImageView) findViewById(R.id.iv_red_circle_newversion);
        // The new-version red dot starts from a stored flag and is always hidden in register mode.
        // receivedBtStateChange can later show it again.
        if (SharedUtils.getBoolean("watch_has_new_version", false)) {
            mIvRedCircleNewVersion.setVisibility(View.VISIBLE);
        } else {
            mIvRedCircleNewVersion.setVisibility(View.GONE);
        }
        if (Config.isRegister()) {
            mIvRedCircleNewVersion.setVisibility(View.GONE);
        }
        // In manufacturer or production mode the pacemaker switch depends on the cached watch
        // version. At 53 or above it is disabled with a tip, for example 53 disables it and 52
        // enables it.
        if ((Config.isManufacturer() || DebugController.beProducMode) && mWatchInfoPacket != null) {
            if (mWatchInfoPacket.heartRateApkVersion >= 53) {
                mPacemakerSwitch.setEnabled(false);
                pacemakerSetTips.setVisibility(View.VISIBLE);
            } else {
                mPacemakerSwitch.setEnabled(true);
                pacemakerSetTips.setVisibility(View.GONE);
            }
        }

        // The test reads the displayed text, which may already be "--" or a display-mapped number.
        // When it maps to JKCARE, the patch and find rows are hidden and the version row is
        // disabled.
        if (mWatchId.getText() != null
                && XJKDevice.getDeviceTypeById(mWatchId.getText().toString()) == XJKDevice.XJK_DEVICE_JKCARE) {
            llBtPatch.setVisibility(View.GONE);
            llWatchFind.setVisibility(View.GONE);
            findViewById(R.id.ll_watch_set_version).setEnabled(false);
        }

        // The initial pacemaker state comes from the stored config row. If there is no row, the
        // switch keeps its layout default.
        ConfigPacket config = LocalModel.getWatchConfig(mCurrentConnectedDeviceId);

        if (config != null) {
            mPacemakerSwitch.setChecked(config.pacemakerStatus == 1);
        }
        //获取点亮点灭和按键点亮状态
        boolean canLight = SharedUtils.getBoolean("key_light_screen", true);
        // Both preferences default to true when never written, so the boxes start checked on a
        // fresh install.
        mCbScreenOn.setChecked(canLight);
        boolean canAdorn = SharedUtils.getBoolean("key_adorn_dry", true);
        mCbAdornDry.setChecked(canAdorn);

        // While the BT state is below 105, every touch is consumed so the switch never toggles.
        // The toast fires only on ACTION_UP, giving one toast per tap instead of one per motion
        // event.
        mPacemakerSwitch.setOnTouchListener((v, event) -> {
            if (BTController.getInstance().getBtState() < 105) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                return true;
            }
            return false;
        });

        // The listener runs on every checked change, including programmatic ones. On success it
        // writes 1 or 0 into the stored ConfigPacket so that the next onCreate shows the same
        // state.
        mPacemakerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean flag = BTController.getInstance().updatePacemakerState(isChecked ? 1 : 0);
            if (flag) {
                ConfigPacket packet = LocalModel.getWatchConfig(mCurrentConnectedDeviceId);
                if (packet != null) {
                    packet.pacemakerStatus = isChecked ? 1 : 0;
                    DataBaseHelper.getInstance().update(packet);
                }
            } else {
                toast(getString(R.string.tips_bt_is_disconnected));
            }
        });
        // Any user touch clears isBtChange, so a flag left over from a watch push that caused no
        // change cannot block this tap's command.
        mCbScreenOn.setOnTouchListener((v, event) -> {
            isBtChange = false;
            if (BTController.getInstance().getBtState() < 105) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                return true;
            }
            return false;
        });
        // When isBtChange is true, the change came from lightScreenChangeEvent and is not echoed
        // to the watch. A failed send flips the box back, a successful one tags it for the success
        // toast, and the flag is cleared in every case.
        mCbScreenOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isBtChange) {
                boolean flag = BTController.getInstance().updateScreenState(isChecked);
                if (!flag) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                    mCbScreenOn.setChecked(!isChecked);
                } else {
                    mCbScreenOn.setTag("");
                }
            }
            isBtChange = false;
        });

        // The adorn switch is disabled when no device is connected or the connected watch version
        // is below 69. For example, version 68 disables it.
        WatchInfoPacket btInfoPacket = BTController.getInstance().getCurrentDevice();
        if (btInfoPacket == null || btInfoPacket.heartRateApkVersion < 69) {
            mCbAdornDry.setEnabled(false);
        }
        mCbAdornDry.setOnTouchListener((v, event) -> {
            isBtChange = false;
            if (BTController.getInstance().getBtState() < 105) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                return true;
            }
            return false;
        });
        // Same flow as the screen-on switch: skip echoes of watch pushes, revert on send failure,
        // and tag for the success toast in adornCallback.
        mCbAdornDry.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isBtChange) {
                boolean flag = BTController.getInstance().updateAdornState(isChecked);
                if (!flag) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                    mCbAdornDry.setChecked(!isChecked);
                } else {
                    mCbAdornDry.setTag("");
                }
            }
            isBtChange = false;
        });
        mCbPatch.setChecked(SharedUtils.getBoolean("KEY_BT_LINK_BATCH"));
        mCbPatch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed filters out programmatic changes such as the setChecked(false) in the
            // cancel branch, so only a real tap opens the warning dialog.
            if (buttonView.isPressed()) {
                if (isChecked) {
                    // Turning the box on is stored only after confirmation. Cancelling stores
                    // false and unchecks the box, and that uncheck does not reopen the dialog
                    // because the box is not pressed.
                    new ConfirmDialog(WatchSetActivity.this)
                            .setBtnFirst("取消").setBtnSecond("确定")
                            .setCancel(false).setMmCanceledOnTouchOutside(false)
                            .setTxt("此功能适用于：非“网络信号差”和“超出连接距离”原因引起的设备蓝牙连接不成功。未出现蓝牙连接不成功的用户请勿开启该功能，该功能的开启有可能造成APP网络连接异常。")
                            .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                                @Override
                                public void confirm(ConfirmDialog dialog, boolean isConfirm) {
                                    if (isConfirm) {
                                        SharedUtils.putBoolean("KEY_BT_LINK_BATCH", true);
                                    } else {
                                        SharedUtils.putBoolean("KEY_BT_LINK_BATCH", false);
                                        mCbPatch.setChecked(false);
                                    }
                                    dialog.cancel();
                                }
                            }).show();
                } else {
                    SharedUtils.putBoolean("KEY_BT_LINK_BATCH", false);
                }
            }
        });

        // Only the local info is checked here. A missing record, an invalid version or a version
        // without WiFi support forces method 1 before the label is set.
        if (info == null || DeviceInfo.isValueInvalid(info.version) || !Utils.checkIsSupportWifi(info.version)) {
            SharedUtils.putInt("key_watch_update_method", 1);
        }

        if (SharedUtils.getInt("key_watch_update_method", 1) == 1) {
            mTvUpMethod.setText(getString(R.string.BT));
        } else {
            mTvUpMethod.setText("WIFI");
        }
        mUpgradePresenter = new UpgradePresenter(this);

        // The start time doubles as the "initialised" marker. When it is empty, both 21:00 and
        // 07:00 are written together, so an end time alone is never defaulted.
        String st = SharedUtils.getString("key_dont_disrupt_start");
        String et = SharedUtils.getString("key_dont_disrupt_end");
        if (TextUtils.isEmpty(st)) {
            st = "21:00";
            SharedUtils.putString("key_dont_disrupt_start", "21:00");
            et = "07:00";
            SharedUtils.putString("key_dont_disrupt_end", "07:00");
        }
        mTvDontDisrupt.setText("(" + st + "-" + et + ")");

        // Posting to the view queue defers the guide until after the first layout pass, when the
        // target views have on-screen positions.
        mCbScreenOn.post(new Runnable() {
            @Override
            public void run() {
                showNewGuide();
            }
        });
    }

    private String get4SegVer(String watchInfoPacket) {
        String str = watchInfoPacket;
        String[] temps = str.split("\\.");
        if (temps.length > 4) {
            str = temps[0] + "." + temps[1] + "." + temps[2] + "." + temps[3];
        }
        return str;
    }

    /**
     * Response to an adorn change. It stores the watch's value and syncs the box, and it toasts
     * success only when the box carries the tag set by a user-sent change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adornCallback(AdornPacket packet) {
        SharedUtils.putBoolean("key_adorn_dry", packet.isOn());
        mCbAdornDry.setChecked(packet.isOn());
        if (mCbAdornDry.getTag() != null) {
            toast(R.string.modify_success);
            mCbAdornDry.setTag(null);
        }
    }

    /**
     * Response to a screen-on change. The tag check makes the success toast appear once per user
     * change, not for unsolicited responses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightScreenCallback(LightScreenResponsePacket packet) {
        SharedUtils.putBoolean("key_light_screen", packet.canLight);
        mCbScreenOn.setChecked(packet.canLight);
        if (mCbScreenOn.getTag() != null) {
            toast(R.string.modify_success);
            mCbScreenOn.setTag(null);
        }
    }

    /**
     * Syncs the pacemaker switch with a config packet from the watch. Because this uses
     * setChecked, the checked-change listener runs when the value differs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateConfig(ConfigPacket packet) {
        mPacemakerSwitch.setChecked(packet.pacemakerStatus == 1);
    }

    /**
     * There is no threadMode, so this runs on the posting thread; it only sets a flag. The pair
     * msgStatus 1 and msgType 2 is what marks the unbind that the following event reports.
     */
    @Subscribe
    public void receivedAuth(AuthPacket authPacket) {
        if (authPacket.msgStatus == 1 && authPacket.msgType == 2) {
            XJKLog.i(TAG, "手表解除绑定");
            isWatchUnbound = true;
        }
    }

    /**
     * The completion toast appears only when receivedAuth saw the unbind packet first. In every
     * case the connection is dropped and the screen closed after a 500 ms timer on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unBoundStatus(UnBoundWatchStatusEvent status) {
        if (isWatchUnbound) {
            toast("手表主动解绑完成");
        }
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    BTController.getInstance().disconnect();
                    finish();
                });
    }

    /**
     * Second confirmation before unbinding. A loading indicator is shown and stays up until
     * unBoundStatus finishes the activity.
     */
    private void confirmClearData() {
        new ConfirmDialog(this).setTxt(getString(R.string.unbind_notice)).setOnConfirmListener((dialog, isConfirm) -> {
            dialog.dismiss();
            if (isConfirm) {
                showLoading(getString(R.string.unbinding));
                // With local info, only the current device id is unbound and the upgrade state is
                // reset.
                if (info != null) {
                    BTController.getInstance().unBind(mCurrentConnectedDeviceId,0);
                    WatchUpgradeManager.getInstance().forceResetUpdate();
                    XJKLog.w(TAG,"解绑原因：用户在界面解绑");
                } else if (mWatchInfoPacket != null) {
                    //清除异常数据
                    List<WatchInfoPacket> datas = LocalModel.getAllWatchInfo();
                    // Without local info, every stored watch record with the same MAC as the
                    // cached packet is unbound. Duplicate records for one piece of hardware are
                    // therefore all cleared, with one forceResetUpdate per match.
                    if (null != datas) {
                        for (WatchInfoPacket watchInfoPacket : datas) {
                            if (watchInfoPacket.mac.equals(mWatchInfoPacket.mac)) {
                                BTController.getInstance().unBind(watchInfoPacket.id,0);
                                WatchUpgradeManager.getInstance().forceResetUpdate();
                                // Any exception thrown while building or writing this log line is
                                // swallowed so the loop continues with the next record.
                                try{
                                    XJKLog.w(TAG,"解绑原因：清除异常数据解绑，异常数据表ID："+watchInfoPacket.id+" 异常数据表MAC:"+watchInfoPacket.mac + " 用户解绑表MAC："+ mWatchInfoPacket.id+" 用户解绑表MAC："+ mWatchInfoPacket.mac);
                                }catch (Exception e){
                                }

                            }
                        }
                    }
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Read once for the whole switch; the find case reads it again.
        int btState = BTController.getInstance().getBtState();
        switch (v.getId()) {
            case R.id.btn_watch_set_unbind:
                // Unbinding first needs a working network, then at least one of the two records.
                // Only then does the first confirmation dialog open, which leads to
                // confirmClearData.
                if (!NetworkUtils.isWork()) {
                    toast(R.string.unbind_need_network);
                    return;
                }
                if (info == null && mWatchInfoPacket == null) {
                    toast(R.string.watch_not_bind);
                    return;
                }
                //此处点击执行解绑
                new ConfirmDialog(this).setTxt(getString(R.string.confirm_unbind_watch)).setOnConfirmListener((dialog, isConfirm) -> {
                    dialog.dismiss();
                    if (isConfirm) {
                        confirmClearData();
                    }
                }).show();
                break;
            case R.id.ll_watch_choose:
                // The sub-screens open only at BT state 301 or higher; lower states get the
                // disconnected toast.
                if (btState >= 301) {
                    startActivity(new Intent(this, WatchChooseActivity.class));
                } else {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                break;
            case R.id.ll_night_watch_screen_on:
                if (btState >= 301) {
                    startActivity(new Intent(this, DontDisruptActivity.class));
                } else {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                break;
            case R.id.ll_wifi_connection:
                if (btState >= 301) {
                    startActivity(new Intent(this, WifiConnectionActivity.class));
                } else {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                break;
            case R.id.ll_watch_find:
                btState = BTController.getInstance().getBtState();
                // Find needs a cached watch version of at least 53. If Bluetooth is off, the
                // screen waits for STATE_ON in BtStateReceiver before opening the find page.
                if (mWatchInfoPacket == null || mWatchInfoPacket.heartRateApkVersion < 53) {
                    toast(getString(R.string.unsurpport_find));
                } else if (!checkBluetooth()) {
                    registerBtStateReceiver();
                } else {
                    showFindWatch();
                }
                break;
            case R.id.ll_watch_set_version:
                // A running check blocks re-entry. The disconnected branch also resets
                // isCheckWatch, although it is already false there.
                if (isCheckWatch || btState < 301) {
                    if (isCheckWatch) {
                        toast(getString(R.string.update_task_is_going));
                    } else {
                        toast(getString(R.string.tips_bt_is_disconnected));
                        isCheckWatch = false;
                    }
                } else {
                    //手表升级
                    isCheckWatch = true;
                    showLoading();
                    // A false result from onCheckEnd means no check started, so the flag is
                    // cleared at once. On true, the flag stays set until watchNeedUpdate or
                    // watchCheckComplect clears it.
                    mUpgradePresenter.checkWatch(new UpgradePresenter.CheckTask() {
                        @Override
                        public void onCheckEnd(boolean isEnd) {
                            dismissLoading();
                            if (!isEnd) {
                                isCheckWatch = false;
                                toast(getString(R.string.update_task_is_going));
                            }
                        }
                    });
                }

                break;
            default:
                break;
        }
    }


    /**
     * Opens the shared find page with "find_which" set to 2.
     */
    private void showFindWatch() {
        Intent intent = new Intent(this, DeviceFindActivity.class);
        intent.putExtra("find_which", 2);
        startActivity(intent);
    }

    /**
     * The receiver instance is reused across calls, and each call registers it again for adapter
     * state changes.
     */
    private void registerBtStateReceiver() {
        if (mBtStateReceiver == null) {
            mBtStateReceiver = new BtStateReceiver();
        }
        final IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateReceiver, intent);
    }


    /**
     * Unregisters from EventBus, dismisses the static dialog so it does not outlive this activity,
     * and unregisters the receiver only if it has not already unregistered itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mWatchNeedUpdateDialog != null) {
            mWatchNeedUpdateDialog.dismiss();
            mWatchNeedUpdateDialog = null;
        }
        if (mBtStateReceiver != null) {
            unregisterReceiver(mBtStateReceiver);
            mBtStateReceiver = null;
        }
    }

    public void doChooseUpdateMethod(View v) {
        // When a cached packet exists, only its version is checked. The local info is checked only
        // when the packet is null. Both paths need a valid version that passes
        // Utils.checkIsSupportWifi.
        if (info == null && mWatchInfoPacket == null) {
            toast("请绑定手表后选择");
            return;
        } else if (mWatchInfoPacket != null) {
            if (DeviceInfo.isValueInvalid(mWatchInfoPacket.heartRateApkVerName) || !Utils.checkIsSupportWifi(mWatchInfoPacket.heartRateApkVerName)) {
                toast("当前版本不支持切换升级方式");
                return;
            }
        } else if (info == null || DeviceInfo.isValueInvalid(info.version) || !Utils.checkIsSupportWifi(info.version)) {
            toast("当前版本不支持切换升级方式");
            return;
        }
        // couldClick stays false while the popup is open and for 300 ms after it closes, which
        // ignores taps that land during the close animation.
        if (couldClick) openPopupWindow(v);
    }

    private void openPopupWindow(View v) {

        // A chooser that is already open is left as is, and nothing new is inflated.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        couldClick = false;
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.popu_choose_update_m, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background drawable together with focusable and outside-touchable makes a tap
        // outside close the PopupWindow.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popuChooseUpdateMethodStyle);
        //在底部显示
        popupWindow.showAtLocation(v,
                Gravity.BOTTOM, 0, 10);
        // The dim is restored and clicks are re-enabled 300 ms after dismissal, whether the popup
        // closed by an option, by cancel or by an outside tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                handler.postDelayed(() -> {
                    backgroundAlpha(1f);
                    couldClick = true;
                }, 300);
            }
        });
        setOnPopupViewClick(view);
        // Dims the window to 0.7 alpha while the chooser is open.
        backgroundAlpha(0.7f);
    }

    private void setOnPopupViewClick(View view) {
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Bluetooth stores method 1 and WiFi stores method 2, matching the values onCreate reads
        // back to choose the label.
        view.findViewById(R.id.tv_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedUtils.putInt("key_watch_update_method", 1);
                mTvUpMethod.setText("蓝牙");
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.tv_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedUtils.putInt("key_watch_update_method", 2);
                mTvUpMethod.setText("WIFI");
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Watch-side change push. isBtChange is raised first so the screen-on listener does not send
     * the value back. If the value is unchanged, the listener does not run and the flag stays up
     * until the next touch clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightScreenChangeEvent(LightScreenPacket packet) {
        isBtChange = true;
        mCbScreenOn.setChecked(packet.canLight);
        SharedUtils.putBoolean("key_light_screen", packet.canLight);
    }

    /**
     * Only stores the watch's night setting; no view on this screen reflects it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloseLightScreenCallback(NightCloseLightScreenResponsePacket packet) {
        SharedUtils.putBoolean("key_night_close_light_screen", packet.isClose);
        XJKLog.d(TAG, "回调 WatchSetNightUpWristActivity NightCloselightscreenCallback 方法");
    }

    /**
     * Stores the night flag and, when the start hour is present, the quiet-hours strings that
     * onCreate shows next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloseLightScreenChangeEvent(NightCloseLightScreenPacket nightCloseLightScreenPacket) {
        isBtChange = true;
        SharedUtils.putBoolean("key_night_close_light_screen", nightCloseLightScreenPacket.isClose);
        // Both hours are narrowed to bytes. A start of -1 after narrowing means no hours are sent,
        // so the stored times are left alone.
        byte startH = (byte) nightCloseLightScreenPacket.startTime;
        byte endh = (byte) nightCloseLightScreenPacket.endTime;
        if (startH != ((byte) -1)) {

            // Hours are zero-padded to two digits with minutes fixed at 00. For example, start 7
            // and end 21 store "07:00" and "21:00".
            SharedUtils.putString("key_dont_disrupt_start", (startH >= 10 ? String.valueOf(startH) : "0" + startH) + ":00");
            SharedUtils.putString("key_dont_disrupt_end", (endh >= 10 ? String.valueOf(endh) : "0" + endh) + ":00");
        }
    }

    /*************************************************************************************************************************
     * 升级管理
     *************************************************************************************************************************/
    @Override
    public void onDownload(String downLoadUrl) {

    }

    /**
     * This and the neighbouring UpgradeView callbacks are no-ops here. Only onError acts, by
     * closing the loading indicator and showing the message.
     */
    @Override
    public void showTopHint() {

    }

    @Override
    public void onStartCheck() {

    }

    @Override
    public void onFinishCheck() {

    }

    @Override
    public void onCheckApp(SyncDataInfo info) {

    }

    @Override
    public void onDeviceSystemNeedUpdate(DeviceSystemUpdateInfo deviceSystemUpdateInfo) {

    }

    @Override
    public void onDeviceSystemUpdateError() {

    }

    @Override
    public void onDeviceSystemNoUpdate() {

    }

    @Override
    public void mandatoryUpdate(SyncDataInfo info) {

    }

    @Override
    public void onError(String s) {
        dismissLoading();
        toast(s);
    }


    //查询手表（根据广播决策，提示用户手表需要升级）
    private int mForceUpdate = 0;

    /**
     * Sticky, so the last posted notice is delivered at registration. It is ignored then, because
     * isCheckWatch is still false. Loading is dismissed in every case.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void watchNeedUpdate(WatchUpgradeManager.WatchNeedUpdateNotice notice) {
        dismissLoading();
        if (isCheckWatch) {
            mForceUpdate = notice.forceUpdate;
            mWatchNeedUpdateNotice = notice;
            XJKLog.i("手表升级", "检测到升级进行提示");
            // After an upgrade success event, later notices are stored but no dialog is shown, and
            // isCheckWatch stays set.
            if (!isUpgradeSuccess) {
                showUpdateWatch();
                isCheckWatch = false;
            }
        }
    }

    /**
     * Builds and shows the update dialog for the connected watch; with no connected device it does
     * nothing. The dialog is static and shared, so only one exists across instances.
     */
    private synchronized void showUpdateWatch() {
        WatchInfoPacket watchInfoPacket = BTController.getInstance().getCurrentDevice();
        if (watchInfoPacket == null) {
            return;
        }
        // An existing dialog is kept only while a phone upgrade is running. In any other state it
        // is dismissed and rebuilt with the latest notice.
        if (mWatchNeedUpdateDialog != null && WatchUpgradeManager.getInstance().getUpgradeViaPhoneStatus() == WatchUpgradeManager.TASK_DOING) {
            XJKLog.i(TAG, "当前已有对话框");
            return;
        }
        if (mWatchNeedUpdateDialog != null) {
            mWatchNeedUpdateDialog.dismiss();
            mWatchNeedUpdateDialog = null;
        }
        if (mWatchNeedUpdateDialog == null) {
            // Default device name, replaced by the name for the type of the last bound device when
            // one is stored.
            String deviceName = "示例心电手表主机";
            String deviceNumber = SharedUtils.getString("last_bind_device");
            if(!TextUtils.isEmpty(deviceNumber)){
                int deviceType = XJKDevice.getDeviceTypeById(deviceNumber);
                deviceName = XJKDevice.getNameByDeviceType(deviceType, "示例心电手表主机");
            }
            // Watches below version 47 get a single-button dialog that starts the phone upgrade
            // when acknowledged.
            if (watchInfoPacket.heartRateApkVersion < 47) {
                //旧版本特殊处理
                mWatchNeedUpdateDialog = new CustomDialog(this).setContent(getString(R.string.check_device_need_upload__please_open_network_and_upload_content, deviceName)).setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WatchUpgradeManager.setUpgradeViaPhoneAndStart(true, true, null);
                        dialog.dismiss();
                        mWatchNeedUpdateDialog = null;
                    }
                });
            } else {
                // Version 47 and above: the watch is notified first, with the force flag from the
                // notice. The dialog then depends on hasConfigWifi: "1" shows a wait notice, and
                // anything else offers WiFi setup or a phone upgrade.
                WatchUpgradeManager.notifyWatchUpgrade(mForceUpdate, true);
                //新版本
                WatchInfoPacket btInfoPacket = BTController.getInstance().getCurrentDevice();
                if (btInfoPacket != null) {
                    if ("1".equals(btInfoPacket.hasConfigWifi)) {
                        mWatchNeedUpdateDialog = new CustomDialog(this).setContent(getString(R.string.detected_device_need_upgrade_please_wait_progress_finish_content)).setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mWatchNeedUpdateDialog = null;
                            }
                        });
                    } else {
                        mWatchNeedUpdateDialog = new CustomDialog(this).setContent("检测到" + deviceName + "需要升级，强烈建议您设置手表WIFI升级").setFirstButton("设置手表WIFI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XJKLog.i("手表升级", "用户选择配置WIFI");
                                Intent intent = new Intent(WatchSetActivity.this, WifiConnectionActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                                mWatchNeedUpdateDialog = null;
                            }
                        }).setSecondButton("通过手机升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XJKLog.i("手表升级", "用户选择通过手机升级");
                                // The phone upgrade receives the stored notice, and
                                // clickUpdateByPhone is raised after the upgrade has been started.
                                WatchUpgradeManager.setUpgradeViaPhoneAndStart(true, false, mWatchNeedUpdateNotice);
                                dialog.dismiss();
                                showToastDialog(getString(R.string.watch_set_tips), null);
                                WatchUpgradeManager.clickUpdateByPhone = true;
                                mWatchNeedUpdateDialog = null;
                            }
                        });
                    }

                }

            }
        }

        // If no branch built a dialog, for example when the device vanished between reads, nothing
        // is shown.
        if (null != mWatchNeedUpdateDialog && !mWatchNeedUpdateDialog.isShowing()) {
            mWatchNeedUpdateDialog.show();
        }
    }

    /**
     * When the success event says no upgrade is needed and a check is running, the system-update
     * task is restarted for the current device. The sync-failure flag is recorded for the toast
     * override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void watchUpgradeSuccess(WatchUpgradeSuccess event) {
        isUpgradeSuccess = true;
        if (isCheckWatch && event.isNotNeedUpgrade) {
            WatchUpgradeManager.getInstance().getSystemUpdateTaskManager().stop();
            WatchUpgradeManager.getInstance().getSystemUpdateTaskManager().start(BTController.getInstance().getCurrentDevice(), this);
        }
        isSynDataFailed = event.isSynDataFailed;
    }

    /**
     * End of a check from the upgrade side: the flag is cleared so the version row accepts a new
     * tap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void watchCheckComplect(WatchCheckComplect checkComplect) {
        isCheckWatch = false;
        dismissLoading();
    }

    /**
     * One fixed message is dropped when the last sync failed; every other text passes through to
     * the base toast.
     */
    @Override
    public void toast(String text) {
        if (("\u5f53\u524d\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c").equals(text) && isSynDataFailed) {//跳过当前已经是最新版本提示
            return;
        }
        XJKLog.d(TAG, "当前已经是最新版本");
        super.toast(text);
    }

    /**
     * With a last device of the two listed types, the red dot follows that type's new-version
     * flag, and other types leave it untouched. With no last device, state -2 closes the screen.
     * When a last device exists, the state value is not looked at.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        DeviceInfo info = XJKDeviceManager.getLastDeviceInfo();
        if (info != null) {
            int type = XJKDevice.getDeviceTypeById(info.number);
            if (type == XJKDevice.XJK_DEVICE_TXJ_RXD
                    || type == XJKDevice.XJK_DEVICE_JKWEAR) {
                if (SharedUtils.getDeviceHasNewVersion(type)) {
                    mIvRedCircleNewVersion.setVisibility(View.VISIBLE);
                } else {
                    mIvRedCircleNewVersion.setVisibility(View.GONE);
                }
            }
        } else if (event.state == -2) {
            finish();
        }
    }

    /**
     * 显示引导提示
     */
    private void showNewGuide() {
        // Guide slot 7 records completion, so the walkthrough shows only once.
        if (SharedUtils.getNewGuideStatus(7)) return;

        // The pacemaker row is set visible in onCreate, so the four-step path is normal. The
        // three-step path applies only if the row is hidden.
        if (llWatchSetPacemaker != null && llWatchSetPacemaker.getVisibility() == View.VISIBLE) {

            GuideBuilder builder = new GuideBuilder();
            builder.setTargetView(llWatchSetPacemaker)
                    .setAlpha(200)
                    .setHighTargetCorner(20)
                    .setHighTargetPadding(5)
                    .setOverlayTarget(false)
                    .setOutsideTouchable(true);
            builder.addComponent(new MainScanGuideComponent(new NewGuideComponent.OnBtnClickListener() {
                @Override
                public void onclick() {
                    dismissNewGuide();
                    showNewGuide2(true);
                }

                @Override
                public void onSkipClick() {
                    dismissNewGuide();
                }
            }, getString(R.string.click_here_set_watch_pacemaker)).setNextButtonText(getString(R.string.next_step) + "1/4"));
            mGuide = builder.createGuide();
            mGuide.setShouldCheckLocInWindow(true);
            mGuide.show(this);
        } else {
            showNewGuide2(false);
        }
    }

    /**
     * The step counter depends on whether the pacemaker step ran: "2/4" after it, "1/3" without
     * it.
     */
    private void showNewGuide2(boolean isShowPacemaker) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(llWatchScreenOn)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.addComponent(new MainScanGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide3(isShowPacemaker);
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.upwrist_switch)).setNextButtonText(getString(R.string.next_step) + (isShowPacemaker ? "2/4" : "1/3")));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    /**
     * The night screen-on row is the third of four steps, or the second of three.
     */
    private void showNewGuide3(boolean isShowPacemaker) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(llWatchNightScreenOn)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.addComponent(new MainScanGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide4();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.bt_connection_switch)).setNextButtonText(getString(R.string.next_step) + (isShowPacemaker ? "3/4" : "2/3")));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private void showNewGuide4() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(btnUnBind)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        // The last step highlights the unbind button, hides skip and uses an acknowledge button.
        builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.click_here_unbind_device)).setSkipVisiblity(View.GONE).setNextButtonText(getString(R.string.i_know)));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    /**
     * Any step's next or skip calls this, so closing even the first step marks guide 7 as done.
     */
    private void dismissNewGuide() {
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 7);
        }
    }


    /**
     * Waits for the adapter to reach STATE_ON, then opens the find page. Intermediate states such
     * as turning on are only logged.
     */
    class BtStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Default 0 when the extra is missing, which matches no adapter state, so nothing
            // happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            XJKLog.i(TAG, "BT status change:" + state);
            if (state == BluetoothAdapter.STATE_ON) {
                showFindWatch();
                // Unregisters itself and clears the field so onDestroy does not unregister it
                // again.
                context.unregisterReceiver(this);
                mBtStateReceiver = null;
            }
        }
    }


}
