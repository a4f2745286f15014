/*
 * Drives the main page in its ordinary mode: it wires menu tiles and banners, shows the live heart
 * rate from EventBus packets, and shows the nearest upcoming reminder. Ads come either from the
 * local database when the view is set up or from updateAds. Each ad is routed by its location
 * type: type 1 goes to the top banner, 2 to the middle banner, 3 to the health news list and 4 to
 * the "load more" link. Heart-rate packets update the text and colours and drive a background
 * HeartBeatThread through shared flags (isWait, beatDuration). A Handler on the main looper pauses
 * that thread when packets stop arriving. EventBus registration happens in initView and is undone
 * in release, so release must follow initView.
 */
package com.garvefen.hp.app.main;

import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivatec.lororutil.text.TextUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.hisdata.CartogramWebActivity;
import com.garvefen.hp.app.main.adapter.HealthNewsAdapter;
import com.garvefen.hp.app.main.adapter.MyAdapter;
import com.garvefen.hp.app.main.adapter.TitleBannerAdapter;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.record.AddRecordActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.todo.AlarmService;
import com.garvefen.hp.app.todo.ChooseRemindModeActivity;
import com.garvefen.hp.app.todo.MedicineRemindActivty;
import com.garvefen.hp.app.todo.SyncRemindService;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.HeartRatePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.IgnoreRemind;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ClosestAlarmEvent;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.AlarmManagerCompact;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FinalMap;
import com.garvefen.hp.view.loopbanner.LoopViewPager;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NormalPage extends BasePage {

    private static final String TAG = "NormalPage";

    /**
     * Worker for the heart icon animation, created and started in the constructor and stopped and
     * dropped in release; pause and resume only toggle its isWait flag and timing fields.
     */
    private HeartBeatThread thread;

    /**
     * Message code used with mHandler; handling it pauses the heartbeat, and pauseHeartBeat clears
     * any pending copies of it.
     */
    private static final int HR_TIMEOUT_WATCH = 0x11;

    private static final int TIME_CHECK_CONNECTION = 10000;

    //超过这个时间后自动将心率置为默认值
    private static final long TIME_HEART_TIME_OUT = 3000;

    private final int WATH_SCALE_TIMEOUT = HR_TIMEOUT_WATCH + 1;
    /**
     * Last accepted heart rate in beats per minute, used by resumeHeartBeat to derive the beat
     * period; -1 means none since the last pause, and pauseHeartBeat restores that value.
     */
    private int mLastHeartNum = -1;

    View mIconHeartSmall;
    View mIconHeartNormal;
    TextView mTvHeartRate;
    TextView mTvHeartRateState;
    TextView mTvHeartRateStatus;
    private MyAdapter mAdAaapter;

    RelativeLayout mRlMiddleBanner;
    ConstraintLayout mClHealthNews;
    TextView mTvNewsLoadMore;
    RecyclerView mRvHealthNews;
    private HealthNewsAdapter mHealthAdapter;


    /**
     * Middle (location type 2) and top (location type 1) carousels; their auto-loop is started
     * when ads are bound and toggled with the lifecycle.
     */
    LoopViewPager looviewpager, titleLooviewpager;


    /**
     * The heartbeat thread starts in the waiting state with isWait true, so it idles until the
     * first valid heart-rate packet calls resumeHeartBeat.
     */
    public NormalPage(@NonNull BaseActivity activity, @NonNull ViewGroup parent) {
        super(activity, parent);
        thread = new HeartBeatThread(activity);
        thread.isRun = true;
        thread.isWait = true;
        thread.isSmall = false;
        thread.start();
    }


    /**
     * Carousels stop auto-looping when the owner pauses and restart when it resumes; the null
     * checks cover events that arrive before initView has found the views.
     */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        super.onStateChanged(source, event);
        if (event == Lifecycle.Event.ON_PAUSE) {
            pauseHeartBeat();
            if (looviewpager != null) {
                looviewpager.autoLoop(false);
            }
            if (titleLooviewpager != null) {
                titleLooviewpager.autoLoop(false);
            }
        } else if (event == Lifecycle.Event.ON_RESUME) {
            pauseHeartBeat();
            if (looviewpager != null) {
                looviewpager.autoLoop(true);
            }
            if (titleLooviewpager != null) {
                titleLooviewpager.autoLoop(true);
            }
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_normal, parent, false);
    }

    /**
     * Collects view references and click targets, sets up both carousels, then registers for
     * EventBus events and loads data; initData relies on the views found here, so it must come
     * last.
     */
    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.ll_check_hr_chart).setOnClickListener(this);
        findViewById(R.id.cl_health_week_report).setOnClickListener(this);
        findViewById(R.id.cl_doc_now).setOnClickListener(this);
        findViewById(R.id.cl_abnormal_rhythm).setOnClickListener(this);
        findViewById(R.id.cl_medical_record).setOnClickListener(this);
        findViewById(R.id.tv_open_ecg_remind).setOnClickListener(this);
        findViewById(R.id.tv_more_remind).setOnClickListener(this);
        mIconHeartSmall = findViewById(R.id.iv_hreart_rate_small);
        mIconHeartNormal = findViewById(R.id.iv_hreart_rate_normal);
        mTvHeartRate = (TextView) findViewById(R.id.tv_heart_rate);
        mTvHeartRateState = (TextView) findViewById(R.id.tv_heart_rate_state);
        mTvHeartRateStatus = (TextView) findViewById(R.id.tv_hr_status);

        looviewpager = (LoopViewPager) findViewById(R.id.looviewpager);
        mRlMiddleBanner = (RelativeLayout) findViewById(R.id.ll_banner);

        titleLooviewpager = (LoopViewPager) findViewById(R.id.looviewpager_title);

        mClHealthNews = (ConstraintLayout) findViewById(R.id.cl_health_news);
        mTvNewsLoadMore = (TextView) findViewById(R.id.tv_newsload_more);
        mRvHealthNews = (RecyclerView) findViewById(R.id.rv_health_news);

        mClCloseRemind = (ConstraintLayout) findViewById(R.id.cl_last_remind);
        mTvRemindName = (TextView) findViewById(R.id.tv_remind_name);
        mTvRemindTime = (TextView) findViewById(R.id.tv_remind_time);
        mTvIgnoreRemind = (TextView) findViewById(R.id.tv_ignore_remind);
        mIvLastRemind = (ImageView) findViewById(R.id.iv_last_remind);

        //中间banner
        looviewpager.setOffscreenPageLimit(3);
        // Keeps up to three pages on each side alive; for every position, each branch of the
        // transformer multiplies by 0f, so a page's vertical scale stays at 1.
        looviewpager.setPageTransformer(true, new ViewPager.PageTransformer() {
            final float scale = 1.0F;

            @Override
            public void transformPage(View page, float position) {
                if (position >= 0 && position <= 1) {
                    page.setScaleY(1 + (1 - position) * 0f);
                } else if (position > -1 && position < 0) {
                    page.setScaleY(1 + position * 0f);
                } else {
                    page.setScaleY(1);
                }
            }
        });

        //顶部banner
        titleLooviewpager.setOffscreenPageLimit(3);
        // The top carousel is set up the same way as the middle one: three offscreen pages and a
        // vertical scale that stays at 1.
        titleLooviewpager.setPageTransformer(true, new ViewPager.PageTransformer() {
            final float scale = 1.0F;

            @Override
            public void transformPage(View page, float position) {
                if (position >= 0 && position <= 1) {
                    page.setScaleY(1 + (1 - position) * 0f);
                } else if (position > -1 && position < 0) {
                    page.setScaleY(1 + position * 0f);
                } else {
                    page.setScaleY(1);
                }
            }
        });

        // Registers the event handlers below for heart rate, Bluetooth state and closest alarm;
        // release unregisters them.
        EventBus.getDefault().register(this);
        initData();
    }

    /**
     * 顶部轮播banner加载
     */
    private TitleBannerAdapter mTitleBannerAdapter;
    /**
     * The ad lists are final and refilled in place; MyAdapter is built on mMiddleAds itself, so
     * later updates only refill that list and notify the adapter.
     */
    private final ArrayList<AdInfo> mMiddleAds = new ArrayList<>();
    private final ArrayList<AdInfo> mTitleAds = new ArrayList<>();
    private final ArrayList<AdInfo> mAllAds = new ArrayList<>();
    /**
     * Fallback top banners used when neither the database nor the server supplies any: each entry
     * pairs a local drawable with the page opened for it.
     */
    final FinalMap<Integer, String> banners = new FinalMap<Integer, String>(map -> {
        map.put(R.drawable.main_topbanner1_img, "http://www.vendor.example/banner1.html");
        map.put(R.drawable.main_topbanner2_img, "http://www.vendor.example/banner2.html");
    });

    /**
     * Sets up the menu tiles and the news list, then fills the top banner from stored ads of
     * location type 1, or from the local fallback when the table is empty or holds none of that
     * type.
     */
    protected void initData() {
        LanuchModule.initModulesNormal(activity);
        mMenuAdapter.setTextSize(16);
        mMenuAdapter.setData(LanuchModule.getModulesMainPage(activity, 1, true));
        resetMenu();
        XJKLog.d(TAG, "resetMenu");

        //健康新闻列表
        mHealthAdapter = new HealthNewsAdapter(activity);
        mRvHealthNews.setLayoutManager(new LinearLayoutManager(activity));
        mRvHealthNews.setAdapter(mHealthAdapter);

        //顶部banner加载
        List<AdInfo> banner_list = DataBaseHelper.getInstance().queryAll(AdInfo.class);

        // Example: stored ads of types 0, 2 and 1 leave one entry in mTitleAds; stored ads of
        // types 0 and 2 leave it empty, so the local fallback banners are used instead.
        if (banner_list != null && banner_list.size() > 0) {
            mTitleAds.clear();
            for (int i = 0; i < banner_list.size(); i++) {
                if (banner_list.get(i).getAdvertLocationType() == 1)
                    mTitleAds.add(banner_list.get(i));
            }
            if (mTitleAds.size() <= 0) {
                loadLocalTitleBanner();//如果为空，加载本地的banner
            } else {
                XJKLog.d(TAG, "********************** 数据库有banner");
            }
        } else {
            loadLocalTitleBanner();
        }
        initTitleBanner();
        // mAllAds is filled only by updateAds, so this branch runs only when server ads have
        // already arrived before initData.
        if (mAllAds.size() > 0) {
            initBanner();
            initHealth(mAllAds);
        }
    }

    /**
     * Replaces the top banner list with one AdInfo per fallback entry, using a local image
     * resource instead of a remote image.
     */
    private void loadLocalTitleBanner() {
        mTitleAds.clear();
        for (Map.Entry<Integer, String> entry : banners.entrySet()) {
            AdInfo item = new AdInfo();
            item.setLocalImg(entry.getKey());
            item.setAdvertUrl(entry.getValue());
            mTitleAds.add(item);
        }
        XJKLog.d(TAG, "********************** 加载本地图片");
    }

    /**
     * 初始化中间banner
     */
    private void initBanner() {
        // With no middle ads nothing is bound, and the carousel keeps whatever it showed before;
        // the adapter is created once and then refreshed.
        if (mMiddleAds.size() > 0) {
            if (mAdAaapter == null) {
                mAdAaapter = new MyAdapter(activity, mMiddleAds);
                looviewpager.setAdapter(mAdAaapter);
            } else
                mAdAaapter.notifyDataSetChanged();
            looviewpager.autoLoop(true);
        }
    }

    private void initTitleBanner() {
        if (mTitleAds.size() > 0) {
            // The adapter gets its own copy, so later clearing or refilling mTitleAds does not
            // change the list it is showing; a new adapter is built on every call.
            List<AdInfo> theTitleAds = new ArrayList<AdInfo>();
            theTitleAds.addAll(mTitleAds);
            mTitleBannerAdapter = new TitleBannerAdapter(activity, theTitleAds);
            titleLooviewpager.setAdapter(mTitleBannerAdapter);
            titleLooviewpager.autoLoop(true);
        }
    }

    /**
     * Entry of location type 4 whose URL the "load more" link opens; only assignment sets it, so
     * it keeps the last type-4 ad from any earlier call.
     */
    private AdInfo mMoreAdInfo = null;

    /**
     * 初始化更多健康新闻
     */
    public void initHealth(List<AdInfo> ads) {
        // Null or empty input returns before any visibility change, leaving the news section as it
        // was.
        ArrayList<AdInfo> healthList = new ArrayList<>();
        if (ads == null || ads.size() <= 0)
            return;
        for (AdInfo ad : ads) {
            if (ad.getAdvertLocationType() == 3 || ad.getAdvertLocationType() == 4) {
                if (ad.getAdvertLocationType() == 3) healthList.add(ad);
                else if (ad.getAdvertLocationType() == 4) mMoreAdInfo = ad;
            }
        }
        // The section shows if there is at least one type-3 item or a more link; with only a more
        // link it shows with the list left as it was.
        if (healthList.size() <= 0 && mMoreAdInfo == null) {
            mClHealthNews.setVisibility(View.GONE);
        } else {
            mClHealthNews.setVisibility(View.VISIBLE);
        }
        if (healthList.size() > 0) {
            mHealthAdapter.setData(healthList);
        }
        if (mMoreAdInfo != null) {
            mTvNewsLoadMore.setVisibility(View.VISIBLE);
            // The listener reads mMoreAdInfo when clicked, not when set, so a later update changes
            // the target; an empty URL makes the click do nothing.
            mTvNewsLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(mMoreAdInfo.getAdvertUrl())) {
                        Intent intent = new Intent(activity, FuncWebActivity.class);
                        intent.putExtra("key_data", 12);
                        intent.putExtra("ext_custom_url", mMoreAdInfo.getAdvertUrl());
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            mTvNewsLoadMore.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Most entries check the last bound device first and the VIP flag second, so an
        // unsupported device gets its toast even for a non-VIP user. The integer put under
        // "key_data" differs for each target page.
        switch (v.getId()) {
            case R.id.ll_check_hr_chart:
                // A stored "key_vip_type" of 0, also the default when nothing is stored, counts as
                // not VIP and shows the activation or upgrade dialog instead of opening the page.
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                Intent intent1 = new Intent(activity, CartogramWebActivity.class);
                intent1.putExtra("key_data", 4);
                activity.startActivity(intent1);
                break;
            case R.id.cl_abnormal_rhythm:
                // Only the TXJ_RXD type is refused here, while the remind entries below also
                // refuse TXJ3_RXD; hospital watches get the "in development" toast.
                DeviceInfo lastDevice = XJKDeviceManager.getLastDeviceInfo();
                if (lastDevice != null) {
                    if (XJKDevice.getDeviceTypeById(lastDevice.number) == XJKDevice.XJK_DEVICE_TXJ_RXD
                            ) {
                        activity.toast(R.string.current_bind_device_unsurpport);
                        return;
                    } else if (DiseaseDetectConfig.getInstance().isHospitolWatch(lastDevice.number)) {
                        activity.toast(R.string.func_development);
                        return;
                    }
                } else {
                    if (TextUtil.isEmpty(DiseaseDetectConfig.getInstance().getLastDeviceNumber())) {
                        activity.toast(R.string.available_after_bind_device);
                        return;
                    } else {
                        // With no DeviceInfo on record but a stored device number, a temporary
                        // DeviceInfo carries that number as its name and both ids, so the config
                        // lookup can decide whether this entry is shown.
                        DeviceInfo temp = new DeviceInfo();
                        String deviceName = DiseaseDetectConfig.getInstance().getLastDeviceNumber();
                        temp.name = deviceName;
                        temp.id = deviceName;
                        temp.deviceId = deviceName;
                        if (!TextUtil.isEmpty(temp.name) && DiseaseDetectConfig.getInstance().getShowForRecordRhythm(temp) == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
                            activity.toast(R.string.func_development);
                            return;
                        }
                    }
                }
                // Reached only after the device checks pass, or when the last device is of a type
                // not refused above.
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                Intent intent4 = new Intent(activity, CartogramWebActivity.class);
                intent4.putExtra("key_data", 5);
                activity.startActivity(intent4);
                break;
            case R.id.cl_health_week_report:
                // Unlike the entry above, a missing last device does not block the weekly report;
                // only a hospital watch is refused.
                DeviceInfo lastDevice1 = XJKDeviceManager.getLastDeviceInfo();
                if (lastDevice1 != null && DiseaseDetectConfig.getInstance().isHospitolWatch(lastDevice1.number)) {
                    activity.toast(R.string.func_development);
                    return;
                }
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                Intent intent6 = new Intent(activity, FuncWebActivity.class);
                intent6.putExtra("key_data", 8);
                activity.startActivity(intent6);
                break;
            case R.id.cl_doc_now:
                Intent intent2 = new Intent(activity, ChooseDoctorActivity.class);
                activity.startActivity(intent2);
                break;
            case R.id.tv_more_remind:
                // The "more reminders" and ECG reminder entries share this check: both refuse the
                // TXJ_RXD and TXJ3_RXD device types.
                DeviceInfo lastDevice2 = XJKDeviceManager.getLastDeviceInfo();
                if (lastDevice2 != null) {
                    int deviceType = XJKDevice.getDeviceTypeById(lastDevice2.number);
                    if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD
                            || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                        activity.toast(R.string.current_bind_device_unsurpport);
                        return;
                    }
                }
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                Intent intent5 = new Intent(activity, ChooseRemindModeActivity.class);
                activity.startActivity(intent5);
                break;
            case R.id.tv_open_ecg_remind:
                DeviceInfo lastDevice3 = XJKDeviceManager.getLastDeviceInfo();
                if (lastDevice3 != null) {
                    int deviceType = XJKDevice.getDeviceTypeById(lastDevice3.number);
                    if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD
                            || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                        activity.toast(R.string.current_bind_device_unsurpport);
                        return;
                    }
                }
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                Intent intent7 = new Intent(activity, MedicineRemindActivty.class);
                intent7.putExtra("ext_remind_type", 4);
                activity.startActivity(intent7);
                break;
            case R.id.cl_medical_record:
                if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                    showUserDialog(activity);
                    return;
                }
                activity.startActivity(new Intent(activity, AddRecordActivity.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    public void showUserDialog(Context context) {
        // Looks for the watch record first by the name of the currently connected device, then
        // falls back to the first bound watch whose type is 0.
        WatchInfoPacket watchInfo = BTController.getInstance().getCurrentDevice();
        BTInfo btInfo = null;
        if (watchInfo != null) {
            btInfo = LocalModel.getLocalInfo(watchInfo.name);
        }
        if (btInfo == null) {
            List<BTInfo> bindInfos = LocalModel.getAllBoundWatches();
            if (bindInfos != null && bindInfos.size() > 0) {
                for (int i = 0; i < bindInfos.size(); i++) {
                    if (bindInfos.get(i).type == 0) {
                        btInfo = bindInfos.get(i);
                        break;
                    }
                }
            }
        }
        // A watch record with activateVipStatus 0 gets the activation dialog, whose intent carries
        // that record as JSON. In every other case, including no record at all, the dialog offers
        // the VIP center page.
        if (btInfo != null && btInfo.activateVipStatus == 0) {
            VIPActivationTipDialog dialog = new VIPActivationTipDialog(context);
            Intent intent = new Intent(context, ActivationCardActivity.class);
            intent.putExtra("ext_watch_info", new Gson().toJson(btInfo));
            dialog.setIntent(intent);
            dialog.show();
        } else {
            NoticeDialog dialog = new NoticeDialog(context);
            // Both buttons dismiss the dialog; only confirm opens the VIP center first.
            dialog.setOnConfirmClickListen((confirmDialog, isConfirm) -> {
                if (isConfirm) {
                    context.startActivity(new Intent(context, VipCenterActivity.class));
                    confirmDialog.dismiss();
                } else {
                    confirmDialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void release() {
        // isRun is cleared before the interrupt so the thread sees the stop request when it wakes;
        // dropping the reference makes the later pause and resume calls skip the thread.
        if (thread != null) {
            thread.isRun = false;
            thread.interrupt();
            thread = null;
        }
        super.release();
        // Matches the register call in initView; after this no heart-rate, Bluetooth or alarm
        // events reach the page.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main looper so its work may touch views; returning false lets the handler go on
     * with its normal dispatch after the callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HR_TIMEOUT_WATCH) {
                mHandler.removeMessages(HR_TIMEOUT_WATCH);
                pauseHeartBeat();
            }
            return false;
        }
    });

    /**
     * Shows the default heart-rate text, clears the state line and pauses the animation. It is
     * called when a packet is invalid, when Bluetooth drops, or when no valid packet arrives
     * within TIME_HEART_TIME_OUT.
     */
    private void resetHeartRate() {
        if (mTvHeartRate != null) {
            mTvHeartRate.setText(R.string.main_heart_rate_speed_default);
        }
        if (mTvHeartRateState != null) {
            mTvHeartRateState.setText("");
        }
        pauseHeartBeat();
    }

    /**
     * Acts only while the thread is waiting, so repeated packets do not re-notify it; pause and
     * resume are synchronized on the page, so their flag changes do not interleave.
     */
    private synchronized void resumeHeartBeat() {
        if (thread != null && thread.isWait) {
            thread.isWait = false;
            thread.isSmall = false;

            if (thread.iconSmall == null) {
                thread.iconSmall = mIconHeartNormal;
            }
            if (thread.iconNormal == null) {
                thread.iconNormal = mIconHeartSmall;
            }

            // The thread is woken with a one-second period, then given one derived from
            // mLastHeartNum; after a pause that value is -1 and the result is negative, and
            // receivedHeartRate overwrites it right after this call.
            thread.beatDuration = 1000;
            thread.notifyBeatThread();
            thread.beatDuration = (int) (1000 / (mLastHeartNum / 60f));
        }
    }

    /**
     * Cancels pending timeout messages and forgets the last rate before switching the thread to
     * waiting, so the next valid packet sees -1 and takes the resume path.
     */
    private synchronized void pauseHeartBeat() {
        mHandler.removeMessages(HR_TIMEOUT_WATCH);
        this.mLastHeartNum = -1;
        if (thread != null && !thread.isWait) {
            thread.isWait = true;
            if (mHandler != null) {
                // After 500 ms the large heart icon is left visible and the small one hidden, so
                // the icon does not stay in its small state while paused.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIconHeartSmall != null) {
                            mIconHeartSmall.setVisibility(View.INVISIBLE);
                        }
                        if (mIconHeartNormal != null) {
                            mIconHeartNormal.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel the reset that an earlier packet
     * scheduled.
     */
    private final Runnable setHeartRunner = () -> resetHeartRate();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedHeartRate(HeartRatePacket packet) {
        // Only packets with msgType 0 carry a live reading for this page; all others are ignored.
        if (packet.msgType != 0) {
            return;
        }
        // A level below 1 marks an invalid reading: the pending reset is dropped and the display
        // resets at once.
        if (packet.level < 1) {
            XJKLog.i(TAG, "心率值不正确");
            mHandler.removeCallbacks(setHeartRunner);
            resetHeartRate();
        } else {
            // Each valid packet pushes the reset 3000 ms forward, so the value stays only while
            // packets keep coming; after 3 s of silence resetHeartRate runs.
            mHandler.removeCallbacks(setHeartRunner);
            mHandler.postDelayed(setHeartRunner, TIME_HEART_TIME_OUT);
            if (mTvHeartRate != null) {

                // Five colour bands, the same colour for all three texts: below 50, 50 to 59, 60
                // to 90, 91 to 120, and above 120. Example: 72 falls in the third band and 95 in
                // the fourth.
                if (packet.heartRate < 50) {
                    mTvHeartRate.setTextColor(0xFF4F92C0);
                    mTvHeartRateStatus.setTextColor(0xFF4F92C0);
                    mTvHeartRateState.setTextColor(0xFF4F92C0);
                } else if (packet.heartRate < 60) {
                    mTvHeartRate.setTextColor(0xFF91C7CB);
                    mTvHeartRateStatus.setTextColor(0xFF91C7CB);
                    mTvHeartRateState.setTextColor(0xFF91C7CB);
                } else if (packet.heartRate <= 90) {
                    mTvHeartRate.setTextColor(0xFF66B972);
                    mTvHeartRateStatus.setTextColor(0xFF66B972);
                    mTvHeartRateState.setTextColor(0xFF66B972);
                } else if (packet.heartRate <= 120) {
                    mTvHeartRate.setTextColor(0xFFECAE56);
                    mTvHeartRateStatus.setTextColor(0xFFECAE56);
                    mTvHeartRateState.setTextColor(0xFFECAE56);
                } else {
                    mTvHeartRate.setTextColor(0xFFEC855B);
                    mTvHeartRateStatus.setTextColor(0xFFEC855B);
                    mTvHeartRateState.setTextColor(0xFFEC855B);
                }

                mTvHeartRate.setText(String.valueOf(packet.heartRate));
            }
            if (mTvHeartRateState != null) {
                mTvHeartRateState.setText(activity.getString(R.string.current_hr_content, packet.getStateDesc()));
            }
            if (mTvHeartRateStatus != null) {
                mTvHeartRateStatus.setText(activity.getString(R.string.current_hr_content, packet.getStateDesc()));
            }
            // Resume runs before the period is set, because resume leaves isWait false and the
            // check below needs that. Example: 72 bpm gives (int)(1000 / 1.2) = 833 ms per beat.
            resumeHeartBeat();
            if (thread != null && !thread.isWait) {
                thread.beatDuration = (int) (1000 / (packet.heartRate / 60f));
            }
            // Stored last, so resumeHeartBeat on the next packet still sees the previous value.
            mLastHeartNum = packet.heartRate;
        }
    }

    /**
     * Clears the stored ads first and stores only the top-area ads of types 0 and 1; a null or
     * empty list hides the middle banner and the news section and leaves the top banner as it was.
     */
    @Override
    public void updateAds(List<AdInfo> ads) {
        super.updateAds(ads);
        DataBaseHelper.getInstance().deleteAll(AdInfo.class);
        if (ads != null && ads.size() > 0) {
            mAllAds.clear();
            mAllAds.addAll(ads);
            ArrayList<AdInfo> theMidAds = new ArrayList<>();
            ArrayList<AdInfo> theTitleAds = new ArrayList<>();

            // Type 2 goes to the middle banner; types 1 and 0 are collected for storage, but only
            // type 1 is shown in the top banner below.
            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i).getAdvertLocationType() == 2) {
                    theMidAds.add(ads.get(i));
                } else if (ads.get(i).getAdvertLocationType() == 1
                        || ads.get(i).getAdvertLocationType() == 0) {
                    theTitleAds.add(ads.get(i));
                }
            }
            // Health news and the more link are handled from the full list, not from the banner
            // subsets.
            initHealth(ads);
            if (theMidAds.size() > 0) {
                mMiddleAds.clear();
                mMiddleAds.addAll(theMidAds);
                initBanner();
                mRlMiddleBanner.setVisibility(View.VISIBLE);
            } else {
                mRlMiddleBanner.setVisibility(View.GONE);
            }
            // Example: server ads of types 0 and 1 store both, yet only the type-1 ad reaches the
            // top banner; if every top-area ad is type 0, mTitleAds ends up empty and
            // initTitleBanner leaves the carousel unchanged.
            if (theTitleAds.size() > 0) {
                mTitleAds.clear();
                for (int i = 0; i < theTitleAds.size(); i++) {
                    if (theTitleAds.get(i).getAdvertLocationType() == 1)
                        mTitleAds.add(theTitleAds.get(i));
                }
                // Only the top-area ads are written back, so initData on a later start rebuilds
                // just the top banner from the database.
                DataBaseHelper.getInstance().insertAll(theTitleAds);
                initTitleBanner();
            } else {
                DataBaseHelper.getInstance().deleteAll(AdInfo.class);
                loadLocalTitleBanner();//加载本地的图片
                initTitleBanner();
            }
            XJKLog.d(TAG, "**********************  请求服务器成功，使用网络数据banner");
        } else {
            mRlMiddleBanner.setVisibility(View.GONE);
            mClHealthNews.setVisibility(View.GONE);
        }
    }

    /**
     * A Bluetooth state of zero or below resets the heart-rate display and pauses the animation;
     * positive states change nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        if (event.state <= 0) {
            resetHeartRate();
        }
    }

    ConstraintLayout mClCloseRemind;
    TextView mTvRemindName;
    TextView mTvRemindTime;
    TextView mTvIgnoreRemind;
    ImageView mIvLastRemind;

    /**
     * A null reminder hides the card; otherwise the card shows the reminder's icon, title and
     * time, and its ignore button is bound to this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCloseAlarm(ClosestAlarmEvent event) {
        if (mClCloseRemind != null) {
            if (event.remindInfo != null) {
                mClCloseRemind.setVisibility(View.VISIBLE);
                // Reminder types 3 to 6 have their own icons; any other type uses the custom
                // template.
                switch (event.remindInfo.msgType) {
                    case 3:
                        mIvLastRemind.setImageResource(R.drawable.remind_templatemedicine);
                        break;
                    case 4:
                        mIvLastRemind.setImageResource(R.drawable.remind_template_ecg);
                        break;
                    case 5:
                        mIvLastRemind.setImageResource(R.drawable.remind_template_blood);
                        break;
                    case 6:
                        mIvLastRemind.setImageResource(R.drawable.remind_template_hospital);
                        break;
                    default:
                        mIvLastRemind.setImageResource(R.drawable.remind_template_custom);
                        break;
                }
                mTvRemindName.setText(event.remindInfo.title);
                mTvRemindTime.setText("提醒时间：" + DateUtils.getTimeString(event.time, 10));

                // The listener is replaced on every event and captures that event, so a tap
                // ignores the reminder shown at that moment.
                mTvIgnoreRemind.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, AlarmService.class);
                        // PendingIntent matching uses the request code and intent, so rebuilding
                        // it with event.alarmId and the AlarmService intent finds the broadcast
                        // scheduled for that alarm, and cancelling it stops that alarm.
                        PendingIntent sender = PendingIntent.getBroadcast(activity,
                                event.alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManagerCompact alManager = new AlarmManagerCompact(activity);
                        alManager.cancel(sender);

                        // The ignored occurrence is recorded with its time and reminder, then the
                        // sync service is started with mode 1.
                        IgnoreRemind item = new IgnoreRemind();
                        item.setRemindTime(event.time);
                        item.setRemindInfo(event.remindInfo);

                        DataBaseHelper.getInstance().insert(item);

                        SyncRemindService.startRemindService(activity, 1);
                    }
                });
            } else {
                mClCloseRemind.setVisibility(View.GONE);
            }
        }
    }
}
