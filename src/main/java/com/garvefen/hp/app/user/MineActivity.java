/*
 * Shows the signed-in user's profile page: name and avatar, VIP status, the bound wearable with
 * its Bluetooth link and battery, rental days, and a set of switches and shortcuts. onCreate binds
 * the views, asks UserPresenter for user info and VIP status, and calls checkHasBoundDevice, which
 * redraws the device card from XJKDeviceManager and then asks for rent info. The presenter reports
 * back through the UserView callbacks. Bluetooth observer callbacks and EventBus events for state,
 * unbind, sync, power and the sticky connecting event all lead into checkHasBoundDevice,
 * setConnecting or the power handlers, which share the deviceInfo field and the device views. A
 * first-run guide walks through up to four highlighted views, and guide flag 9 is marked as shown
 * as soon as any step is dismissed.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.JKWearNumberConfig;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.MainPageQRScannerActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.main.data.TXJPowerShow;
import com.garvefen.hp.app.medical.MyDoctorActivity;
import com.garvefen.hp.app.report.ReportCenterActivity;
import com.garvefen.hp.app.report.ReportListActivity;
import com.garvefen.hp.app.set.aboutus.AboutUsActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.set.changepassword.ChangePasswordActivity;
import com.garvefen.hp.app.set.changephone.ChangePhoneActivity;
import com.garvefen.hp.app.set.feedback.FeedBackActivity;
import com.garvefen.hp.app.set.watchset.TXJSetActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEObserverCenter;
import com.garvefen.hp.ble.BLEState;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.RefreshPower;
import com.garvefen.hp.entity.RefreshTXJPower;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.SetConnectingEvent;
import com.garvefen.hp.event.SyncDeviceInfoSuccess;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.event.UserInfoUpdatedEvent;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UserConfigInfoBean;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.BatteryView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.SelectDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.MainScanGuideComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordListNewGuideComponent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the UserView for UserPresenter, sends every bound row through one onClick switch, and
 * receives Bluetooth state changes from BLEObserverCenter.
 */
public class MineActivity extends BaseActivity implements UserView, View.OnClickListener, BLEObserverCenter.OnBLEStateChange {
    /**
     * Request code for the VIP center screen; onActivityResult reloads VIP status only when this
     * code returns with RESULT_OK.
     */
    private static final int RQ_VIP_CENTER = 1110;
    public static final String EXT_WATCH_INFO = "ext_watch_info";
    /**
     * Intent extra key under which the VIP status is passed to VipCenterActivity as Gson JSON.
     */
    public static final String EXT_VIP_STATUS = "ext_vip_status";
    private ImageView mIvHead;
    private TextView mTvName;
    private View mLayoutDeviceInfo;
    private View mNoDevice;
    TextView mDeviceName;
    TextView mDeviceNo;
    TextView mLinkStatus;
    /**
     * The battery bar and its text start GONE in onCreate and become visible only when a connected
     * device reports a usable power value.
     */
    BatteryView mPowerStatus;
    TextView mPowerValue;
    private ImageView mIvDevice;
    TextView mCurrentConnectDevice;
    private TextView mTvVip;
    private TextView mTvVipTerm;
    private ImageView mIvVipLogo;
    private TextView tvRentDay;
    private ConstraintLayout mClVipInfo;
    private ImageView mIvNewsGuide;
    private ImageView mIvPersonalPropose;
    /**
     * Last user info from onInfo; it is null until the first load, and in that case the barcode
     * screen opens without the key_data extra.
     */
    private UserInfo mInfo;
    private UserPresenter mPresenter;
    /**
     * Last VIP status from onGetStatusSuccess; it stays null if the query fails or has not
     * returned yet.
     */
    private VipStatusInfo mVipStatus;
    private ImageView mIvRedCircleNewVersion, ivRedCircleAboutUs;
    /**
     * Last bound device read from XJKDeviceManager, refreshed by checkHasBoundDevice and
     * setConnecting; when it is null, clicks on the device card and the rent row do nothing.
     */
    DeviceInfo deviceInfo = null;
    /**
     * Guide overlay currently or last shown; dismissNewGuide acts only when this is non-null, and
     * showNewGuide builds a new guide only while it is null.
     */
    private Guide mGuide;
    private RelativeLayout rlRentInfo;
    /**
     * Rent info from the presenter; it is null until onRentInfo and is forwarded as-is to
     * RentInfoActivity.
     */
    RentInfo mRentInfo;
    private RelativeLayout mRlExchangeModel;
    private TextView mTvCurrentModel;
    /**
     * Kept in a field so the selection listener can dismiss the same dialog it belongs to.
     */
    private SelectDialog mSelectModelDialog;
    private TextView mTvUpdatePhone, mTvUpdatePass, mTvTitle;
    private NestedScrollView mScrollView;
    private float mMaxScrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XJKLog.d(TAG, "启动MineActivity");
        // 30 dp converted to pixels for this screen's density.
        mMaxScrollY = DensityUtils.dp2px(this, 30f);
        // BLE state changes arrive in onBleStateChange, which redraws the device card.
        BLEObserverCenter.subscribeBleStateChangeWeak(this);
        setContentView(R.layout.activity_mine);
        title().setTitle(R.string.title_mine);

        mIvHead = (ImageView) findViewById(R.id.iv_head);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mLayoutDeviceInfo = findViewById(R.id.layout_device_info);
        mNoDevice = findViewById(R.id.no_device);
        mDeviceName = (TextView) findViewById(R.id.device_name);
        mDeviceNo = (TextView) findViewById(R.id.device_no);
        mLinkStatus = (TextView) findViewById(R.id.device_link_status);
        mPowerStatus = (BatteryView) findViewById(R.id.battery_status);
        mPowerValue = (TextView) findViewById(R.id.battery_value);
        mIvDevice = (ImageView) findViewById(R.id.iv_device);
        mCurrentConnectDevice = (TextView) findViewById(R.id.tv_connected_device);
        mTvVip = (TextView) findViewById(R.id.tv_vip);
        mTvVipTerm = (TextView) findViewById(R.id.tv_vip_term);
        mIvVipLogo = (ImageView) findViewById(R.id.iv_vip_logo);
        mClVipInfo = (ConstraintLayout) findViewById(R.id.cl_vip_info);
        mIvNewsGuide = (ImageView) findViewById(R.id.iv_news_guide);
        mIvPersonalPropose = (ImageView) findViewById(R.id.iv_personal_propose);
        LinearLayout llNewGuide = (LinearLayout) findViewById(R.id.ll_new_guide);
        LinearLayout llPersonalPropose = (LinearLayout) findViewById(R.id.ll_personal_propose);
        mPowerStatus.setVisibility(View.GONE);
        mPowerValue.setVisibility(View.GONE);
        rlRentInfo = (RelativeLayout) findViewById(R.id.rl_rent_info);
        tvRentDay = (TextView) findViewById(R.id.tv_rent_day);
        mTvCurrentModel = (TextView) findViewById(R.id.tv_current_model);
        mRlExchangeModel = (RelativeLayout)findViewById(R.id.rl_exchange_model);
        mTvUpdatePhone = (TextView) findViewById(R.id.tv_modify_phone);
        mTvUpdatePass = (TextView) findViewById(R.id.tv_modify_pwd);
        // Every id listed here is routed to onClick, so a new clickable row needs both an entry
        // here and a case in that switch.
        bindClick(R.id.layout_device_info, R.id.cl_personal_info,
                R.id.btn_login_out, R.id.ll_my_wallet, R.id.ll_my_doc, R.id.ll_accounts, R.id.tv_my_barcode,
                R.id.rl_my_device, R.id.tv_watch_set, R.id.tv_feed_back, R.id.tv_about_us,
                R.id.tv_modify_phone, R.id.tv_modify_pwd, R.id.no_device, R.id.tv_my_doctor,
                R.id.tv_my_coupon, R.id.tv_vip_center,R.id.rl_exchange_model, R.id.rl_privacy_agreement, R.id.rl_report);
        bindClick(rlRentInfo, llNewGuide, mIvNewsGuide, llPersonalPropose);
        mScrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        // Mode 0 is labelled as the sample model and any other mode as the normal model;
        // showSeledtModelDialog uses the same mapping.
        mTvCurrentModel.setText(LanuchModule.getMode() == 0?getString(R.string.sample_model):getString(R.string.normal_model));

        // Presenter results come back through the UserView callbacks below, such as onInfo,
        // onGetStatusSuccess, onRentInfo and the report-list callbacks.
        mPresenter = applyPresenter(new UserPresenter(this));
        mPresenter.getUserInfo();
        // VIP status is queried for the user id stored under key_user_id, and the result lands in
        // onGetStatusSuccess.
        mPresenter.queryVipStatus(SharedUtils.getString("key_user_id"));
        mIvRedCircleNewVersion = (ImageView) findViewById(R.id.iv_red_circle_newversion);
        ivRedCircleAboutUs = (ImageView) findViewById(R.id.iv_red_circle_about_us);
        deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        int resId;
        // The guide switch shows off while isNewGuide is true and on while it is false; the click
        // handler keeps this inverted mapping.
        if (SharedUtils.isNewGuide()) {
            resId = R.drawable.switch_off_ico;
        } else {
            resId = R.drawable.switch_on_ico;
        }
        mIvNewsGuide.setImageResource(resId);
        // Personal recommendation counts as on when the key was never stored.
        boolean isPersonalPropose = SharedUtils.getBoolean("key_personal_propose", true);
        if (isPersonalPropose) {
            resId = R.drawable.switch_on_ico;
        } else {
            resId = R.drawable.switch_off_ico;
        }
        mIvPersonalPropose.setImageResource(resId);
        // Registration comes after the views and mPresenter are assigned, because EventBus
        // delivers the sticky SetConnectingEvent during register and setConnecting uses both.
        EventBus.getDefault().register(this);
        // First draw of the device card; it returns early while no phone is stored.
        checkHasBoundDevice();
        LocalModel.syncAllBoundWatches();
    }

    @Override
    public void onBleStateChange(BLEState bleState) {
        checkHasBoundDevice();
    }

    /**
     * Empty marker type used only as an EventBus event; posting an instance redraws the device
     * card through onSelectWatch.
     */
    public static class SelectWatch {
    }

    @Override
    public void showLoading(String msg) {
    }

    @Override
    public void onInfo(UserInfo info) {
        // 将姓名存起来
        SharedUtils.putString("KEY_USER_NAME", info.name);
        // The avatar URL goes through getImgUrl, and the gender default drawable is given for both
        // fallback arguments of the loader.
        BitmapUtils.loadXjkPic(getImgUrl(info.photo), this, mIvHead, DrawableUtils.getDefaultGenderRes(info.isMan()), DrawableUtils.getDefaultGenderRes(info.isMan()), 1, null);
        mTvName.setText(info.name);
        String phoneNum = info.phone;
        mInfo = info;
    }

    /**
     * 获取图片地址,非http开头时拼接下载地址
     *
     * @param originUrl 原始地址或文件id
     * @return 完整地址
     */
    public static String getImgUrl(String originUrl) {
        String url = "";
        // A value already starting with http is returned unchanged; anything else, including null
        // or empty, is treated as a file id, so "abc" becomes HttpConfig.URL +
        // "eventService/file/download?fileId=abc".
        if (TextUtils.isEmpty(originUrl)
                || !originUrl.startsWith("http")) {
            url = HttpConfig.URL + "eventService/file/download?fileId=" + originUrl;
        } else {
            url = originUrl;
        }
        return url;
    }

    @Override
    public void onUpdated(UserInfo info) {
        // Updates take the same path as a first load, so the stored name, the avatar and the
        // header all refresh.
        onInfo(info);
    }

    @Override
    public void onGetStatusSuccess(VipStatusInfo info) {
        if (info != null) {
            mVipStatus = info;
            // vipType 0 is a plain user with no term on a gray background, and types 1 and 2 both
            // show remaining days on a gold background; any other value leaves the views unchanged
            // but still stores mVipStatus.
            switch (info.vipType) {
                case 0:
                    mTvVip.setText(R.string.normal_user);
                    mTvVipTerm.setText("");
                    mClVipInfo.setBackgroundResource(R.drawable.bg_gray_cornor_max);
                    break;
                case 2:
                    // Remaining whole days are computed as end minus now, both passed through
                    // getRealTime, divided down to days and cast to int, so 2.9 days left shows 2
                    // and a term that ended 1.5 days ago gives -1.
                    int expTerm = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(System.currentTimeMillis())) / 24 / 60 / 60 / 1000);
                    mTvVipTerm.setText(getString(R.string.mine_vip_term_day, expTerm));
                    mTvVip.setText(R.string.experience_vip);
                    mClVipInfo.setBackgroundResource(R.drawable.bg_gold_connor_max);
                    break;
                case 1:
                    mTvVip.setText(R.string.svip);
                    int standardTerm = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(System.currentTimeMillis())) / 24 / 60 / 60 / 1000);
                    mTvVipTerm.setText(getString(R.string.mine_vip_term_day, standardTerm));
                    mClVipInfo.setBackgroundResource(R.drawable.bg_gold_connor_max);
                    break;
            }
        }
    }

    @Override
    public void onGetStatusFailed(String msg) {
    }

    @Override
    public void onRentInfo(RentInfo rentInfo) {
        // Kept so the rent row click can forward it to RentInfoActivity.
        mRentInfo = rentInfo;
        setRentInfo(mRentInfo);
    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> reportInfoList) {
        // A null or empty list opens the report center; one or more reports open the report list.
        if (reportInfoList != null && reportInfoList.size() > 0){
            startActivity(new Intent(this, ReportListActivity.class));
        }else {
            startActivity(new Intent(this, ReportCenterActivity.class));
        }
    }

    @Override
    public void onQueryReportListFailed(String failedMessage) {
        toast(failedMessage);
    }

    /**
     * Shows the rent row with the days elapsed since leaseStartTime; that value must be a decimal
     * millisecond string, since Long.parseLong throws otherwise.
     */
    private void setRentInfo(RentInfo info) {
        rlRentInfo.setVisibility(View.VISIBLE);
        Date date = new Date();
        Date date1 = new Date(Long.parseLong(info.leaseStartTime));
        long time = date.getTime();
        long time1 = date1.getTime();
        // 24 * 3600_000 is 86,400,000 ms and fits in an int; the division truncates, so a lease
        // that started 36 hours ago shows 1, and a start time in the future is clamped to 0.
        int lastDay = (int) ((time - time1) / (24 * 3600_000));
        if (lastDay < 0) {
            lastDay = 0;
        }
        tvRentDay.setText(String.valueOf(lastDay));
    }

    @Override
    public void onRemoveUserSuccess() {
    }

    @Override
    public void onRemoveUserFailed(String msg) {
    }

    @Override
    public void updataFailure(String msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_device_info: {
                // Login type 1 gets a notice instead of a screen, here and in the no_device and
                // rl_my_device cases; a missing key reads as -1 and is allowed through.
                int loginUserType = SharedUtils.getInt("key_login_user_type", -1);
                if (loginUserType == 1){
                    toast(getString(R.string.family_connection_device_notice));
                    return;
                }
                Intent toWatchSet = null;
                // The type is derived from the displayed number text set by checkHasBoundDevice or
                // setConnecting; the two TXJ types open TXJSetActivity and every other type opens
                // WatchSetActivity.
                int type = XJKDevice.getDeviceTypeById(mDeviceNo.getText().toString());
                if (type == XJKDevice.XJK_DEVICE_TXJ_RXD || type == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    toWatchSet = new Intent(this, TXJSetActivity.class);
                } else {
                    toWatchSet = new Intent(this, WatchSetActivity.class);
                }
                // Without a bound device nothing opens, even though the intent was already built.
                if (deviceInfo != null) {
                    toWatchSet.putExtra("deviceId", deviceInfo.deviceId);
                    startActivity(toWatchSet);
                }
                break;
            }
            case R.id.cl_personal_info:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
            case R.id.btn_login_out:
                final MineActivity activity = this;
                new ConfirmDialog(this)
                        .setTxt(getString(R.string.are_you_sure_want_log_out))
                        .setOnConfirmListener((dialog, confirm) -> {
                            // The dialog closes for both choices; only a confirm goes on to log
                            // out.
                            dialog.cancel();
                            if (confirm) {
                                activity.showLoading();
                                // The phone is cleared before the network call, so
                                // checkHasBoundDevice returns early while logout is in flight, and
                                // onError writes the saved value back.
                                final String phone = SharedUtils.getString("key_phone");
                                SharedUtils.putString("key_phone", null);
                                XJKDeviceManager.getManager().releaseCurrentDevice();
                                UserModel.exit(phone)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SampleObserver<Result<String>>() {
                                            @Override
                                            public void onNext(Result<String> stringResult) {
                                                activity.dismissLoading();
                                                stringResult.isSuccess();
                                                UserController.getInstance().exit();
                                                JPushController.getInstance().clearUserId();
                                                JPushController.getInstance().clearTag();
                                                JPushController.getInstance().stop();
                                                RYIMManager.getManager().loginOut();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // On a network error the stored phone is restored,
                                                // so the user stays signed in locally.
                                                activity.dismissLoading();
                                                activity.toast("退出失败,请检查网络");
                                                SharedUtils.putString("key_phone", phone);
                                                e.printStackTrace();
                                            }
                                        });
                            }
                        })
                        .show();
                break;

            case R.id.tv_feed_back:
                startActivity(new Intent(this, FeedBackActivity.class));
                break;

            case R.id.tv_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;

            case R.id.ll_my_doc:
            case R.id.tv_my_doctor: {
                // The device is read fresh from XJKDeviceManager rather than from the deviceInfo
                // field; a hospital watch gets a notice instead of the doctor screen, and with no
                // device the doctor screen opens.
                DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
                if (lastDeviceInfo != null) {
                    boolean hospitolWatch = DiseaseDetectConfig.getInstance().isHospitolWatch(lastDeviceInfo.number);
                    if (hospitolWatch) {
                        toast(R.string.func_development);
                        return;
                    }
                }

                startActivity(new Intent(this, MyDoctorActivity.class));
                break;
            }
            case R.id.ll_my_wallet:
            case R.id.tv_my_coupon:
                startActivity(new Intent(this, MyCouponsActivity.class));
                break;

            case R.id.ll_accounts:
                toast("功能正在开发中...");
                break;
            case R.id.tv_my_barcode:
                Intent intent = new Intent(this, MyBarCodeActivity.class);
                // User info goes along as JSON under key_data only once it has loaded.
                if (mInfo != null) {
                    intent.putExtra("key_data", JsonUtils.toJson(mInfo));
                }
                startActivity(new Intent(intent));
                break;
            case R.id.no_device:
                int loginUserType = SharedUtils.getInt("key_login_user_type", -1);
                if (loginUserType == 1){
                    toast(getString(R.string.family_connection_device_notice));
                    return;
                }
                startActivity(new Intent(this, MainPageQRScannerActivity.class));
                break;
            case R.id.rl_my_device: {
                loginUserType = SharedUtils.getInt("key_login_user_type", -1);
                if (loginUserType == 1){
                    toast(getString(R.string.family_connection_device_notice));
                    return;
                }
                Intent splitIntent = new Intent(this, DialogStyleConnectionActivity.class);
                startActivity(new Intent(splitIntent));
                break;
            }
            case R.id.tv_modify_phone:
                startActivity(new Intent(this, ChangePhoneActivity.class));
                break;
            case R.id.tv_modify_pwd:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.rl_rent_info:
                // A bound device is needed because the rent screen also receives
                // deviceInfo.number; mRentInfo is sent along even if it is still null.
                if (deviceInfo == null) {
                    break;
                }
                Intent intentRent = new Intent(this, RentInfoActivity.class);
                intentRent.putExtra("rentInfo",mRentInfo);
                // The "deviceNumber" extra carries the bound device's number; the rent screen shows it and picks the icon by it.
                intentRent.putExtra("deviceNumber",deviceInfo.number);
                startActivity(intentRent);
                break;
            case R.id.iv_news_guide:
            case R.id.ll_new_guide:
                int resId;
                // The stored flag and the icon flip together: true becomes false with the on icon,
                // and false becomes true with the off icon.
                if (SharedUtils.isNewGuide()) {
                    resId = R.drawable.switch_on_ico;
                    SharedUtils.resetNewsGuide(false);
                    mIvNewsGuide.setImageResource(resId);
                } else {
                    resId = R.drawable.switch_off_ico;
                    SharedUtils.resetNewsGuide(true);
                    mIvNewsGuide.setImageResource(resId);
                }
                break;
            case R.id.tv_vip_center:
                Intent intentVip = new Intent(this,VipCenterActivity.class);
                // If no status has loaded yet, Gson writes the JSON literal null into the extra.
                intentVip.putExtra(EXT_VIP_STATUS, new Gson().toJson(mVipStatus));
                // Started for a result so that a RESULT_OK return reloads VIP status in
                // onActivityResult.
                startActivityForResult(intentVip,RQ_VIP_CENTER);
                break;
            case R.id.ll_personal_propose:
                // Defaults to true, as in onCreate. The icon shows the new state, the server is
                // sent 0 when switching off and 1 when switching on, and the local flag is stored
                // as the negation without waiting for the server.
                boolean isShoeProposed = SharedUtils.getBoolean("key_personal_propose", true);
                if (isShoeProposed) {
                    mIvPersonalPropose.setImageResource(R.drawable.switch_off_ico);
                } else {
                    mIvPersonalPropose.setImageResource(R.drawable.switch_on_ico);
                }
                UserConfigInfoBean infoBean;
                if (isShoeProposed) {
                    infoBean = new UserConfigInfoBean(0);
                } else {
                    infoBean = new UserConfigInfoBean(1);
                }
                mPresenter.updateUserConfigInfo(infoBean);
                SharedUtils.putBoolean("key_personal_propose", !isShoeProposed);
                break;
            case R.id.rl_exchange_model:
                showSeledtModelDialog();
                break;
            case R.id.rl_privacy_agreement:
                Intent intentPrivacy = new Intent(this, FuncWebActivity.class);
                intentPrivacy.putExtra("key_data",3);
                startActivity(intentPrivacy);
                break;
            case R.id.rl_report:
                // Passes 1, 10 and the stored user id; the result arrives in
                // onQueryReportListSuccess or onQueryReportListFailed.
                mPresenter.queryRepotList(1,10,SharedUtils.getString("key_user_id"));
                break;
        }
    }

    /**
     * Button 0 is the normal model (mode 1) and button 1 the sample model (mode 0); the current
     * mode's button gets 0xFFC9DBED and the other white. For mode 0, select is 1, so the sample
     * button is highlighted.
     */
    private void showSeledtModelDialog() {
        int mode = LanuchModule.getMode();
        int select = mode == 0?1:0;
        mSelectModelDialog = new SelectDialog(this, 0)
                .setButton(getString(R.string.normal_model),
                        getString(R.string.sample_model))
                .setButtonColor(select == 0?0xFFC9DBED:0xFFFFFFFF,
                        select == 0?0xFFFFFFFF:0xFFC9DBED)
                .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                    @Override
                    public void selected(SelectDialog dialog, int which) {
                        // The mode and label are set before dismissing; picking the current mode
                        // just writes it again.
                        if (which == 0){
                            LanuchModule.setMode(1);
                            mTvCurrentModel.setText(R.string.normal_model);
                        }else {
                            LanuchModule.setMode(0);
                            mTvCurrentModel.setText(R.string.sample_model);
                        }
                        mSelectModelDialog.dismiss();
                    }
                });
        mSelectModelDialog.show();
    }

    /**
     * Handled like a presenter result, so the header shows the newest name and avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedUserInfo(UserInfoUpdatedEvent userInfoUpdate) {
        onInfo(userInfoUpdate.mInfo);
    }

    /**
     * This and the next three handlers, for unbind, watch selection and device sync, all just
     * redraw the device card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        checkHasBoundDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchUnbound(UnBoundWatchStatusEvent event) {
        checkHasBoundDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectWatch(SelectWatch connectWatch) {
        checkHasBoundDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncDeviceInfoSuccess(SyncDeviceInfoSuccess success) {
        checkHasBoundDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate; without it EventBus would keep delivering events to
        // a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the device card from the last bound device, or shows the empty card and may start
     * the shorter guide when nothing is bound, then requests rent info for the shown number. It
     * does nothing while key_phone is null, which is the case during logout.
     */
    private void checkHasBoundDevice() {
        String phone = SharedUtils.getString("key_phone");
        if (phone == null) {
            return;
        }
        deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        if (deviceInfo != null) {
            // In the bound branch this dot is overwritten by checkSetDeviceNewVersion at the end,
            // which uses the connected device instead.
            boolean deviceHasNewVersion = SharedUtils.getDeviceHasNewVersion(XJKDevice.getDeviceTypeById(deviceInfo.number));
            if (deviceHasNewVersion) {
                mIvRedCircleNewVersion.setVisibility(View.VISIBLE);
            } else {
                mIvRedCircleNewVersion.setVisibility(View.GONE);
            }
        }
        boolean hasDevice = false;
        if (deviceInfo != null) {
            String deviceName;
            String deviceNo;
            int resource;
            String name = deviceInfo.name;
            deviceNo = deviceInfo.number;
            int type = XJKDevice.getDeviceTypeById(deviceNo);
            deviceName = XJKDevice.getNameByDeviceType(type, name);
            mLayoutDeviceInfo.setVisibility(View.VISIBLE);
            // Posted so the guide is built after layout, when the card has a position to
            // highlight; showNewGuide returns at once if guide flag 9 is already set.
            mLayoutDeviceInfo.post(new Runnable() {
                @Override
                public void run() {
                    showNewGuide();
                }
            });
            mNoDevice.setVisibility(View.GONE);
            hasDevice = true;
            // 显示设备名称
            mCurrentConnectDevice.setText(deviceName);
            mDeviceName.setText(deviceName);
            // The card shows the display form of the number, and both the rent query and the
            // device-card click read this text rather than deviceInfo.number.
            String deviceNoShow = JKWearNumberConfig.getDisplayNumber(deviceNo);
            mDeviceNo.setText(deviceNoShow);
            getResources();
            // Colours are first reset to the connected palette; the disconnected branch below
            // repaints them gray.
            resource = ContextCompat.getColor(this, R.color.green_forlist);
            mPowerValue.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.c444444);
            mDeviceName.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.c787878);
            mDeviceNo.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.green_forlist);
            mLinkStatus.setTextColor(resource);
            // The two TXJ types and JKCARE have their own images; every other type gets the watch
            // image.
            if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                mIvDevice.setImageResource(R.drawable.icon_txj);
            } else if (type == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                mIvDevice.setImageResource(R.drawable.icon_txj3);

            } else if (type == XJKDevice.XJK_DEVICE_JKCARE) {
                mIvDevice.setImageResource(R.drawable.binding_jkcare_bg);
            } else {
                mIvDevice.setImageResource(R.drawable.watch_img);
            }
            WatchInfoPacket devicePacket = XJKDeviceManager.getManager().getCurrentDevice();
            int btState = BTController.getInstance().getBtState();
            // Counts as connected only when a current device exists, its id equals the bound
            // number, and either the BT state is at least 301 or the manager is connecting one of
            // the two TXJ types. For example, equal ids with BT state 300 and a non-TXJ connecting
            // type show as not connected.
            boolean isConnected = devicePacket != null && devicePacket.id.equals(deviceInfo.number) && (btState >= 301 || XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD || XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD);
            int power = 0;
            if (isConnected) {
                mLinkStatus.setText("蓝牙已连接");
                mPowerStatus.setColor(ContextCompat.getColor(this, R.color.green_forlist));
                power = devicePacket.power;
                if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                    // For TXJ_RXD, a power of 0 or INVALID_VALUE leaves the battery views as they
                    // were; other values go through TXJPowerShow for the bar level and text.
                    if (power == 0 || power == DeviceInfo.INVALID_VALUE) {
                        // 无效电量不显示
                    } else {
                        TXJPowerShow invoke = new TXJPowerShow(power).invoke();
                        mPowerStatus.setPower(invoke.getPower());
                        mPowerValue.setText(invoke.getPowerShow());
                        mPowerStatus.setVisibility(View.VISIBLE);
                        mPowerValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other devices always pass the raw value to the bar, but the text such as
                    // "85%" and both views appear only for power 0 or above.
                    mPowerStatus.setPower(devicePacket.power);
                    if (power >= 0) {
                        mPowerValue.setText(power + "%");
                        mPowerStatus.setVisibility(View.VISIBLE);
                        mPowerValue.setVisibility(View.VISIBLE);
                    }
                }
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bluetooth_enable);
                mLinkStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                // Disconnected: battery hidden, all card text gray, and the disabled Bluetooth
                // icon.
                mLinkStatus.setText("蓝牙未连接");
                resource = ContextCompat.getColor(this, R.color.cbcbcbc);
                mPowerStatus.setColor(resource);
                mPowerStatus.setVisibility(View.GONE);
                mPowerValue.setVisibility(View.GONE);
                mPowerValue.setTextColor(resource);
                mDeviceName.setTextColor(resource);
                mDeviceNo.setTextColor(resource);
                mLinkStatus.setTextColor(resource);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bluetooth_disable);
                mLinkStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            // Runs last so the red dot follows the connected device; with no connected device the
            // dot is hidden.
            checkSetDeviceNewVersion();
        }
        if (!hasDevice) {
            mLayoutDeviceInfo.setVisibility(View.GONE);
            mNoDevice.setVisibility(View.VISIBLE);
            mCurrentConnectDevice.setText("");
            mDeviceNo.setText("");
            rlRentInfo.setVisibility(View.GONE);
            // With nothing bound and guide flag 9 unset, the page scrolls to the exchange-model
            // row after layout and starts the shorter three-step guide at the phone step.
            if (!SharedUtils.getNewGuideStatus(9)) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0,mRlExchangeModel.getTop());
                        showNewGuide2(false);
                    }
                });
            }
        }
        // 请求租赁信息
        boolean shouldQueryRent = (mDeviceNo != null && mDeviceNo.getText() != null && !TextUtils.isEmpty(mDeviceNo.getText().toString()));
        if (shouldQueryRent) {
            mPresenter.queryRentInfo(mDeviceNo.getText().toString());
        }
    }

    /**
     * Uses the currently connected device rather than the bound one; with no connected device the
     * dot is hidden.
     */
    private void checkSetDeviceNewVersion() {
        WatchInfoPacket currentDevice = XJKDeviceManager.getManager().getCurrentDevice();
        if (currentDevice != null) {
            int deviceTypeById = XJKDevice.getDeviceTypeById(currentDevice.id);
            boolean deviceHasNewVersion = SharedUtils.getDeviceHasNewVersion(deviceTypeById);
            if (deviceHasNewVersion) {
                mIvRedCircleNewVersion.setVisibility(View.VISIBLE);
            } else {
                mIvRedCircleNewVersion.setVisibility(View.GONE);
            }
        } else {
            mIvRedCircleNewVersion.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新电池电量
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void devicePowerChange(RefreshPower refreshPower) {
        if (mPowerValue != null) {
            int power = refreshPower.powerPacket.getPower();
            mPowerStatus.setPower(power);
            // Text changes only for non-zero values, and visibility is not touched, so a reading
            // that arrives while the battery views are GONE stays hidden.
            if (power != 0) {
                mPowerValue.setText(power + "%");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void devicePowerChange(RefreshTXJPower refreshTXJPower) {
        // The type comes from the manager's current device rather than deviceInfo. Zero is
        // ignored; TXJ_RXD goes through TXJPowerShow, other types show the raw number without a
        // percent sign, and any non-zero value makes both battery views visible.
        int type = XJKDeviceManager.getManager().getCurrentDeviceType();
        if (mPowerValue != null) {
            int power = refreshTXJPower.getPowerValue();
            if (power != 0) {
                if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                    TXJPowerShow invoke = new TXJPowerShow(power).invoke();
                    mPowerStatus.setPower(invoke.getPower());
                    mPowerValue.setText(invoke.getPowerShow());
                } else {
                    mPowerValue.setText(power + "");
                }
                mPowerStatus.setVisibility(View.VISIBLE);
                mPowerValue.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sticky, so the last SetConnectingEvent posted before this activity registered is delivered
     * during register in onCreate.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void setConnecting(SetConnectingEvent setConnectingEvent) {
        setConnecting();
    }

    /**
     * Shows the bound device as connecting, with the connected palette and the enabled icon, then
     * requests rent info; the battery views are left as they are.
     */
    private void setConnecting() {
        deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        if (deviceInfo != null) {
            String deviceName;
            String name = deviceInfo.name;
            // This path takes the type and the shown number from deviceInfo.deviceId, while
            // checkHasBoundDevice uses deviceInfo.number.
            String deviceNo = deviceInfo.deviceId;
            int type = XJKDevice.getDeviceTypeById(deviceNo);
            deviceName = XJKDevice.getNameByDeviceType(type, name);
            mLayoutDeviceInfo.setVisibility(View.VISIBLE);
            mNoDevice.setVisibility(View.GONE);
            // 显示设备名称
            mCurrentConnectDevice.setText(deviceName);
            mDeviceName.setText(deviceName);
            String deviceNoShow = JKWearNumberConfig.getDisplayNumber(deviceNo);
            mDeviceNo.setText(deviceNoShow);
            getResources();
            int resource = ContextCompat.getColor(this, R.color.green_forlist);
            mPowerValue.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.c444444);
            mDeviceName.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.c787878);
            mDeviceNo.setTextColor(resource);
            resource = ContextCompat.getColor(this, R.color.green_forlist);
            mLinkStatus.setTextColor(resource);
            mLinkStatus.setText("设备连接中");
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bluetooth_enable);
            mLinkStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        // 请求租赁信息
        boolean shouldQueryRent = (mDeviceNo != null && mDeviceNo.getText() != null && !TextUtils.isEmpty(mDeviceNo.getText().toString()));
        if (shouldQueryRent) {
            mPresenter.queryRentInfo(mDeviceNo.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_VIP_CENTER && resultCode == RESULT_OK) {
            mPresenter.queryVipStatus(SharedUtils.getString("key_user_id"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both red dots are recomputed on every resume: the device dot from the connected device,
        // and the about-us dot from app_has_new_version, which defaults to false.
        checkSetDeviceNewVersion();
        if (SharedUtils.getBoolean("app_has_new_version", false)) {
            ivRedCircleAboutUs.setVisibility(View.VISIBLE);
        } else {
            ivRedCircleAboutUs.setVisibility(View.GONE);
        }
    }

    /**
     * 显示引导
     */
    private void showNewGuide() {
        // Flag 9 set means the tour was already seen or skipped. A non-null mGuide means one was
        // already built, so repeated posts from checkHasBoundDevice do not stack a second overlay.
        boolean hasShow = SharedUtils.getNewGuideStatus(9);
        if (hasShow) {
            return;
        }
        if (mGuide == null) {
            GuideBuilder builder = new GuideBuilder();
            builder.setTargetView(mLayoutDeviceInfo)
                    .setAlpha(200)
                    .setHighTargetCorner(20)
                    .setHighTargetPadding(5)
                    .setOverlayTarget(false)
                    .setOutsideTouchable(true)
                    .setFullingViewId(android.R.id.content);
            // Next dismisses this step, which sets flag 9, scrolls to the exchange-model row after
            // layout, and continues with step 2 with isFrom1 true.
            builder.addComponent(new MainScanGuideComponent(new NewGuideComponent.OnBtnClickListener() {
                @Override
                public void onclick() {
                    dismissNewGuide();
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0,mRlExchangeModel.getTop());
                            showNewGuide2(true);
                        }
                    });
                }

                @Override
                public void onSkipClick() {
                    dismissNewGuide();
                }
            }, getString(R.string.click_here_set_device))
                    .setNextButtonText(getString(R.string.next_step) + "1/4"));
            mGuide = builder.createGuide();
            mGuide.setShouldCheckLocInWindow(true);
            mGuide.show(this);
        }
    }

    private void showNewGuide2(final boolean isFrom1) {
        boolean hasShow = SharedUtils.getNewGuideStatus(9);
        // Coming from step 1, dismissNewGuide has already set flag 9, so isFrom1 lets the tour
        // continue; on the no-device path a set flag stops it.
        if (hasShow && !isFrom1) {
            return;
        }
        // From step 1, mGuide still holds the dismissed first guide, so isFrom1 forces a new
        // build; on the no-device path an existing guide blocks it.
        if (mGuide == null || isFrom1){
            GuideBuilder builder = new GuideBuilder();
            builder.setTargetView(mTvUpdatePhone)
                    .setAlpha(200)
                    .setHighTargetCorner(20)
                    .setHighTargetPadding(5)
                    .setOverlayTarget(false)
                    .setOutsideTouchable(true);
            builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
                @Override
                public void onclick() {
                    dismissNewGuide();
                    showNewGuide3(isFrom1);
                }

                @Override
                public void onSkipClick() {
                    dismissNewGuide();
                }
            }, getString(R.string.click_here_set_phone_num)).setNextButtonText(getString(R.string.next_step) + (isFrom1?"2/4":"1/3")));
            mGuide = builder.createGuide();
            mGuide.setShouldCheckLocInWindow(true);
            mGuide.show(this);
        }
    }

    private void showNewGuide3(final boolean isFrom1) {
        // Step 3 highlights the change-password row and is always built, because it is reached
        // only from step 2's next button.
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mTvUpdatePass)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide4();
            }
            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.click_here_set_password)).setNextButtonText(getString(R.string.next_step) + (isFrom1?"3/4":"2/3")));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private void showNewGuide4() {
        // The last step highlights the exchange-model row; skip is hidden and the button only
        // dismisses.
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mRlExchangeModel)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
            }
            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.cliclk_here_exchange_main_model))
                .setNextButtonText(getString(R.string.i_know))
                .setSkipVisiblity(View.GONE));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private void dismissNewGuide() {
        // Any dismissal, whether next, skip or the final button, records flag 9 so the tour does
        // not start again; nothing is recorded while no guide exists.
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 9);
        }
    }
}
