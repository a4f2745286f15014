/*
 * Shows a live ECG trace streamed from a connected wearable and hands the finished recording to
 * result, upload and order screens. ECG packets arrive on an EventBus background thread and are
 * queued. A filter thread created in initFilter takes them, computes heart rates, packs samples
 * into a 4-second first block and 3-second blocks after it, filters each block natively, and then
 * either caches it or hands it to the display adapter. Drawing starts once the local side (1.6 s
 * after the first filtered block) and the peer side (a sync packet or a 6 s timeout) are both
 * ready. TimeOutHandler runs on the main thread and drives the progress dots, a 500 ms no-data
 * watch and the other timeouts. A start event calls initFilter; an end event or end marker leads
 * to a too-short notice, the processing dialog or the temporary result screen, and the native
 * filter and heart-rate slots borrowed from shared pools are returned by stopFilter or finish.
 */
package com.garvefen.hp.app.ecg;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.Cache;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.ecg.adapter.RefreshECGDisplayAbstractAdapter;
import com.garvefen.hp.app.ecg.ui.ECGDisplayView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.HeartRatePacket;
import com.garvefen.hp.bt.packet.SyncEcgPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.ECGRealDataCacheEntity;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGEvent;
import com.garvefen.hp.event.ECGPacketDateEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.event.EventNoData;
import com.garvefen.hp.event.FileBeginEvent;
import com.garvefen.hp.event.LoginOutEvent;
import com.garvefen.hp.event.RealEcgUiState;
import com.garvefen.hp.event.SetHeartRate;
import com.garvefen.hp.event.TimeoutResetStateEvent;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.DeviceFileUploadManager;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.ThreadUtils;
import com.garvefen.hp.view.CircleProgressView;
import com.garvefen.hp.view.CustomTransProgressDialog;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 实时ECG页面
 **/
public class RealECGActivity extends BaseActivity implements RealEcgView {
    /**
     * Id of the newest filter thread, set just before that thread starts. A filter thread whose id
     * differs exits at its next packet, calling releaseAll on the way out, so an older thread
     * cannot keep writing into the shared block buffers. Because the field is static, the value is
     * shared by every instance of this activity in the process.
     */
    static long mLastValidThreadId = -1;
    /**
     * Extra key sent to ConfirmPayActivity with the string value "2".
     */
    public static final String EXT_OPERATION_TYPE = "ext_operation_type";
    /**
     * Message codes for TimeOutHandler. They only need to be distinct from one another.
     * MSG_TIME_OUT is accepted by the handler but does nothing.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_ECG_DISCONNECT_TIME_OUT = 2;
    private static final int MSG_ECG_TIME_OUT_RESET_STATE = 4;
    private static final int MSG_SYNC_ECG_TIME_OUT = 3;
    private static final int MSG_TIME_OUT = 6;
    private static final int MSG_ECG_DEAL_DIALOG_STATE = 7;
    private static final int MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY = 5;

    //进度条更新间隔
    private static final int TIMER_MSG_UPDATE_PROGRESS = 1000;
    /**
     * Delays in milliseconds. The reset-state event fires after 1 s without a packet, the peer is
     * assumed ready after 6 s, the local side is marked ready 1.6 s after the first block is
     * filtered, and the processing dialog turns to an error after 30 s.
     */
    private static final int TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE = 1000;
    private static final int TIMER_MSG_MSG_SYNC_ECG_TIME_OUT = 6000;
    private static final int TIMER_MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY = 1600;
    private static final int TIMER_MSG_MSG_ECG_DEAL_DIALOG_TIME_OUT = 30000;
    private static final int TIMER_MSG_TIME_OUT = 3000;
    //实时Ecg断开监听处理
    private static final int TIMER_MSG_ECG_DISCONNECT_TIME_OUT = 500;
    //进度提示圆点数
    private int mProgressPointCount = 1;
    //ecg显示区域
    private ECGDisplayView mDisplayView;
    //实时心率
    private TextView mTvHeartRate;
    private TextView mTvEcgInfo;
    //实时ECG界面状态
    private int mRealEcgUiState;
    //生成订单
    private RealEcgPresenter mPresenter;
    /**
     * Pulses with heartAnimation once a valid heart rate is shown. The animation is cleared at the
     * end of a measurement and in releaseAll.
     */
    private ImageView ivHeartIcon;
    /**
     * Circular progress shown once drawing starts. Its animation callback, set in onCreate, hides
     * it when it stops.
     */
    private CircleProgressView cpvProgress;
    //生成ecg上传状态ui
    private EcgDealDialog mEcgDealDialog;
    //生成ecg后需要帮助用户上传文件的ecgInfo对象
    private ECGInfo mEcgInfo;
    private SensorFileInfo mSensorFileInfo;
    /**
     * Banner for poor-signal and disconnect notices. While it is visible, the filter thread drops
     * an end marker entirely, so neither a result dialog nor navigation follows from that marker.
     */
    private TextView mNotesOnBtState;
    /**
     * Main-thread handler for all timers. The EventBus background thread and the filter thread
     * also send to it, which Handler allows from any thread.
     */
    private TimeOutHandler mTimeOutHandler;
    /**
     * Blocking dialog shown from onCreate and onNewIntent. It is dismissed when display starts, on
     * a no-data notice, or on a disconnect.
     */
    private CustomTransProgressDialog mProgressDialog;
    //ecg可视化页面
    ECGTableView mTableView;
    /**
     * When true on the JKWEAR device, each pair of raw samples is reduced to one, so the display
     * runs at 256. Other device types set it to false, and because the field is static it then
     * stays false for later instances in the same process.
     */
    public static boolean mNeedReduceSample = true;
    /**
     * Scales block sizes into adapter steps: at 256 samples per second, unitNum is 256 / 20 =
     * 12.8.
     */
    private static final float SHOW_FRAME = 20;
    /**
     * Target size of the adapter's pending buffer. initFilter sets it to 0.6 times the sample
     * rate, which gives (int) 153.6 = 153 at 256.
     */
    private static int STANDARD_DIFF = 300;
    /**
     * Counts the consecutive 500 ms no-data ticks since the last packet; it is static, so it is
     * shared across instances. handleNoData treats 8 ticks (8 × 500 = 4000 ms) as a lost stream.
     */
    private static int notifyQuitTimes = 0;
    //多线程操作
    private volatile static Boolean mIsSHow = false;
    /**
     * Set by initFilter. While it is false, the filter thread sleeps in 100 ms steps instead of
     * taking packets.
     */
    private volatile boolean filterInitOk = false;
    volatile Boolean initFinish = false;
    /**
     * Grid unit from DensityUtils, shared by the table and the display so the grid lines match the
     * trace.
     */
    float mDefaultUnit;
    private Animation heartAnimation;
    //当前的数据缓存区
    private ECGRealDataCacheEntity dataCacheEntity;
    /**
     * Filtered blocks produced before both sides were ready. The first time displayWave draws, it
     * concatenates them into one array and then drops this cache. handleNoData also counts it when
     * deciding whether anything was received.
     */
    private ECGRealDataCacheEntity dataCacheEntityBeforeShow;
    //当前心率集合
    private ArrayList<ECGHrTimeInfo> mHrList = new ArrayList<>();
    /**
     * Holds the same rates as mHrList, but with the raw position halved. setRealHeartRate consumes
     * it in order as drawing advances. mHrList keeps the full raw positions for the summary.
     */
    private ArrayList<ECGHrTimeInfo> mShowOnRealHrList = new ArrayList<>();
    //当前ecg采样率
    private int mSampleRatio;
    //心率计算采样率
    private int mEcgHrSampleRatio;
    //当前心率计算循环下标
    int mEcgCurrentIndex = 0;
    //是否是第一次
    private volatile boolean isFirst = true;
    //是否已开始绘制
    private boolean isDisplayStart = false;
    //ecg数据adapter
    private RefreshECGDisplayAbstractAdapter mAdapter, mLastAdapter;
    //是否是从后台切换进来
    boolean mIsRestart = false;

    //滤波数据数据集合
    LinkedBlockingDeque<ECGEvent> mFilterData = new LinkedBlockingDeque<>();
    private EcgDisplayFilter mFilterStrategy;
    //滤波线程
    Thread mFilterThread;
    long timeLast = 0;
    //第一次当前块处理
    volatile boolean mFirstTimeFilter = true;
    //通知直接手机和手表准备好了，开始显示
    boolean mSelfOk = false;
    /**
     * Local and peer readiness. Both are reset by initFilter and onNewIntent, and display starts
     * only when both are set.
     */
    boolean mPeerOk = false;
    //当前点数的移位量
    int mLeftCount = 0;
    /**
     * Reset to their defaults by initFilter.
     */
    boolean mDicardPoint = false;
    //当前块数据下标
    int currentIndex = 0;
    //上一块原始数据，用于补齐最后一块
    int[] mRaw3sBufferForLastBlock;
    //3秒数据块缓存
    int[] m3sBuffer = null;
    //当前需要处理的数据块
    int[] dataToFilter = null;
    //不滤波时的数据缓存
    float[] mFilterBuffer;
    //标尺偏移量
    private float standardBuffAdjustOffset = STANDARD_DIFF / SHOW_FRAME;

    //用于降采样的buff
    int compareBuffIndex = 0;
    /**
     * State of the pairwise reduction. It survives between packets, so a pair may span two
     * packets.
     */
    int[] mCompareBuff = new int[2];

    //滤波实例id
    private int mFilterId = -1;
    /**
     * Slot indexes borrowed from the native filter pool and the heart-rate pool; -1 means no slot
     * is held. stopFilter returns both and resets them, so a second call does nothing.
     */
    private int freeEcgHrId = -1;

    //调试使用，对数据进行拼接装载，方便测量
    private FileOutputStream mTestFilterBefore;
    /**
     * Debug-only dumps of blocks before and after filtering, written under the app's external
     * Downloads directory and opened afresh by each initFilter.
     */
    private FileOutputStream mTestFilterBufferForShow;
    private FileOutputStream mTestFilterAfter;
    long start;
    private VIPActivationTipDialog mVipActivationDialog;
    private CustomDialog mDataShortDialog;
    /**
     * Recording path taken from the end event. onEcgUploadFinished reacts only to uploads of this
     * path.
     */
    private String mEcgPath;
    /**
     * Debug text listing every heart rate, printed by getHrResult.
     */
    String hrResultStr = "";

    /**
     * Builds the screen for a new measurement. It sets display rates by device type, attaches a
     * first adapter, shows the blocking progress dialog, registers on both event buses, and arms
     * the progress timer and the 6 s peer-sync timer. Filtering itself does not begin until an ECG
     * start event calls initFilter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XJKLog.d(TAG, "RealecgActivity = " + hashCode() + "onCreate");
        keepScreenOn();
        fullScreen();
        setContentView(R.layout.activity_real_ecg);
        mTableView = findViewById(R.id.ecg_table);
        mDisplayView = findViewById(R.id.ecg_display_view);

        mTvHeartRate = findViewById(R.id.tv_heart_rate);
        ivHeartIcon = findViewById(R.id.iv_heart_icon);
        mTvEcgInfo = findViewById(R.id.tv_ecg_info);
        cpvProgress = findViewById(R.id.cpv_progress);

        //格子线和Adapter的单位一致
        //标准Unit
        mDefaultUnit = DensityUtils.getEcgUnit(this);
        mTableView.setUnit(mDefaultUnit);

        // For JKWEAR with reduction on, the global and display sample rate become 256 while heart
        // rate is still computed at the raw 512. JKCARE and TXJ_RXD are drawn without reduction,
        // with heart rate at 256.
        switch (BTController.getInstance().getCurrentDeviceType()) {
            case XJKDevice.XJK_DEVICE_JKWEAR:

                if (mNeedReduceSample) {
                    //256降采样
                    Config.setSampleRatio(256F);
                    mDisplayView.setSampleRate(256);
                }
                // The native heart-rate code reads raw, unreduced packets, so it gets the raw
                // rate. In the default branch this field keeps its previous value, which is 0 on a
                // new instance.
                mEcgHrSampleRatio = 512;

                break;
            case XJKDevice.XJK_DEVICE_JKCARE:
                mNeedReduceSample = false;
                mEcgHrSampleRatio = 256;

                break;
            case XJKDevice.XJK_DEVICE_TXJ_RXD:
                mNeedReduceSample = false;
                mEcgHrSampleRatio = 256;
                break;
            default:
                mNeedReduceSample = false;
        }


        mDisplayView.setUnitX(mDefaultUnit);
        mDisplayView.setUnitY(mDefaultUnit);
        // Display and table share the same gain, so one grid square matches the trace scale.
        mDisplayView.setGain(10);
        mTableView.setGain(10);
        mDisplayView.setWalkSpeed(25);
        mDisplayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mAdapter = new RefreshECGDisplayAbstractAdapter();
        //设置蓝牙是否丢失
        mAdapter.setBtNoData(false);
        //设置波形颜色
        mAdapter.setWaveColor(Color.BLACK);
        //设置波形大小
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1));

        mDisplayView.addAdapter(mAdapter);
        //进度框
        mProgressDialog = new CustomTransProgressDialog(this, R.style.CustomDialog);
        // Back cannot dismiss the dialog for the first 10 s. The posted runnable then makes it
        // cancelable, unless doFinish has already dropped all handler callbacks.
        mProgressDialog.setCancelable(false);
        mTimeOutHandler = new TimeOutHandler(this);
        //进度框显示
        mProgressDialog.show();
        mTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setCancelable(true);
            }
        }, 10 * 1000);
        // This immediate update is still queued when the removal further down runs on the same
        // main thread, so it is discarded and the first dot update comes after one second.
        mTimeOutHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        // ECG data and the other events are subscribed on two separate buses. The ECG-data bus is
        // registered through a guard, because EventBus rejects a second registration of the same
        // subscriber.
        registerEcgDataEvent();
        EventBus.getDefault().register(this);
        // Announces state 1 to other listeners. The same value is kept in mRealEcgUiState and
        // re-posted as a sticky event on each start event.
        EventBus.getDefault().post(new RealEcgUiState(1));
        mRealEcgUiState = 1;

        //实时ECG显示状态
        mIsSHow = false;

        XJKLog.d(TAG, "初始化 重置 mIsShow = false");
        cpvProgress.addAnimCallback(new CircleProgressView.AnimCallback() {
            @Override
            public void onStop() {
                cpvProgress.setVisibility(View.GONE);
            }
        });
        heartAnimation = AnimationUtils.loadAnimation(this, R.anim.heart_in_to_out_anim);
        mNotesOnBtState = findViewById(R.id.notes_on_bt_state);
        mNotesOnBtState.setVisibility(View.GONE);
        mPresenter = new RealEcgPresenter(this);

        mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, TIMER_MSG_UPDATE_PROGRESS);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_SYNC_ECG_TIME_OUT, TIMER_MSG_MSG_SYNC_ECG_TIME_OUT);
        // Lets the next onResume arm the no-data watch.
        mCheckDataFromStart = false;

    }

    /**
     * Registers only once, since greenrobot EventBus throws if the subscriber is already
     * registered.
     */
    private void registerEcgDataEvent() {
        if (!XJKApplication.mEcgDataEvent.isRegistered(this)) {
            XJKApplication.mEcgDataEvent.register(this);
        }
    }

    private void unregisterEcgDataEvent() {
        XJKApplication.mEcgDataEvent.unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        XJKLog.i(TAG, "onConfigurationChanged:" + newConfig.orientation);
    }

    /**
     * Reuses this instance for a new measurement. It stops drawing, returns the native slots,
     * resets readiness, caches and dialogs, installs a clean adapter, restarts the view, and
     * re-arms the progress and peer-sync timers. As in onCreate, filtering resumes only when the
     * next start event calls initFilter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (mDisplayView != null) {
            mDisplayView.pause();
        }
        mAdapter.setBtNoData(false);
        // Frees the previous run's filter and heart-rate slots; initFilter takes new ones.
        stopFilter();
        cpvProgress.stop();
        ivHeartIcon.setAnimation(null);
        mProgressDialog.setNoteText("");
        mTvHeartRate.setText("--");

        XJKLog.d(TAG, "onNewIntent RealecgActivity = " + toString());
        mIsRestart = true;
        //按设备类型设置采样率
        switch (BTController.getInstance().getCurrentDeviceType()) {

            case XJKDevice.XJK_DEVICE_JKWEAR:

                if (mNeedReduceSample) {
                    //256降采样
                    Config.setSampleRatio(256F);
                    mDisplayView.setSampleRate(256);
                }
                mEcgHrSampleRatio = 512;

                break;
            case XJKDevice.XJK_DEVICE_JKCARE:
                mNeedReduceSample = false;
                mEcgHrSampleRatio = 256;

                break;
            case XJKDevice.XJK_DEVICE_TXJ_RXD:
                mNeedReduceSample = false;
                mEcgHrSampleRatio = 256;
                break;
            default:
                mNeedReduceSample = false;
        }


        //注册ecg数据的监听
        registerEcgDataEvent();
        //注册心率数据监听
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        XJKLog.i(TAG, "onNewIntent initFilter mFilterData.size" + mFilterData.size());
        mIsSHow = false;
        mSelfOk = false;
        mPeerOk = false;
        XJKLog.d(TAG, "onNewIntent 初始化 重置 mIsShow = false");
        // Drops the previous recording, so the next draw starts a new dataCacheEntity.
        dataCacheEntity = null;
        mDisplayView.setIndex(0);

        if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
            mEcgDealDialog.dismiss();
        }
        if (mDataShortDialog != null && mDataShortDialog.isShowing()) {
            mDataShortDialog.dismiss();
        }
        if (mVipActivationDialog != null && mVipActivationDialog.isShowing()) {
            mVipActivationDialog.dismiss();
        }
        // A non-null mLastAdapter means a result dialog already created a fresh mAdapter, so only
        // that one is attached. Otherwise a new adapter is built here.
        if (mLastAdapter != null) {
            mDisplayView.clear();
            mDisplayView.addAdapter(mAdapter);
            if (mEcgDealDialog != null) {
                mEcgDealDialog = null;
            }
            if (mDataShortDialog != null) {
                mDataShortDialog = null;
            }
        } else {
            mAdapter = new RefreshECGDisplayAbstractAdapter();
            mAdapter.setBtNoData(false);
            //设置波形颜色
            mAdapter.setWaveColor(Color.BLACK);
            //设置波形大小
            mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1));
            //设置基线
            mAdapter.setBaseNum(0);
            mAdapter.setAdjustOffset(0);
            mDisplayView.addAdapter(mAdapter);
        }

        //进度框显示
        mProgressDialog.show();
        mDisplayView.create();
        mDisplayView.clear();
        mDisplayView.start();
        mDisplayView.setIsRun(true);
        cpvProgress.setVisibility(View.VISIBLE);
        cpvProgress.setStartProgress(0);

        // Clears every pending timer before re-arming, so timers from the old run cannot fire into
        // the new one.
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        mTimeOutHandler.removeMessages(MSG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
        //实时ECG显示状态
        EventBus.getDefault().post(new RealEcgUiState(1));
        mRealEcgUiState = 1;
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, TIMER_MSG_UPDATE_PROGRESS);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_SYNC_ECG_TIME_OUT, TIMER_MSG_MSG_SYNC_ECG_TIME_OUT);
        mCheckDataFromStart = false;
    }

    //设置对应心率和绘制时间
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setRealHeartRate(SetHeartRate index) {
        // Compares the incoming index with the position of the oldest pending rate, whose raw
        // position was halved. A zero index is ignored, and at most one rate is shown per event.
        // Example: for a pending rate at 600, index 590 shows nothing, while index 610 shows the
        // rate and removes it.
        XJKLog.i(TAG, "设置心率,setRealHeartRate:" + index.index);
        int hideVar = index.index;
        if (hideVar == 0) {
            return;
        }

        if (mShowOnRealHrList != null && mShowOnRealHrList.size() > 0) {
            ECGHrTimeInfo t = mShowOnRealHrList.get(0);
            int setVar = t.index;
            XJKLog.i(TAG, "setHeartRate心率:" + hideVar + " t.index" + setVar);
            if (hideVar >= setVar) {
                XJKLog.i(TAG, "设置心率:" + t.ecgHr);
                setHeartRate(t.ecgHr);
                mShowOnRealHrList.remove(0);
            }
        }
    }

    /**
     * Ignored until display has started. A value of -1 shows "--" without the pulse. Any other
     * value shows the number and starts the pulse only if it is not already running.
     */
    private void setHeartRate(int ecgHr) {
        if (!mIsSHow) {
            return;
        }
        String rate = (ecgHr == -1 ? "--" : String.valueOf(ecgHr));
        mTvHeartRate.setText(rate);
        XJKLog.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!设置心率,setHeartRate:" + ecgHr);
        XJKLog.e(TAG, "heartAnimation is started = " + heartAnimation.hasStarted());
        if (ecgHr != -1) {
            if (ivHeartIcon.getAnimation() == null || !ivHeartIcon.getAnimation().hasStarted()) {
                ivHeartIcon.startAnimation(heartAnimation);
            }
        }

    }

    /**
     * Handled the same way as a no-data tick of the disconnect timer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void NoticeBtState(EventNoData event) {
        handleNoData();
    }

    /**
     * Picks the notice by how long data has been missing. Example: 7 ticks give 3500 ms and the
     * "not good" text. 8 ticks give 4000 ms and the quit text, and if neither cache holds any
     * filtered data the screen closes. Each call also calls sendOneByteDataOnEcgTimeout and
     * replaces the progress dialog with the banner.
     */
    private void handleNoData() {
        if (notifyQuitTimes * TIMER_MSG_ECG_DISCONNECT_TIME_OUT >= 4000) {
            if ((dataCacheEntity == null || dataCacheEntity.len == 0) &&
                    (dataCacheEntityBeforeShow == null || dataCacheEntityBeforeShow.len == 0)) {
                XJKLog.e(TAG, "从测量开始4s以上无数据");
                XJKLog.i(TAG, "doFinish 6:");
                doFinish();
            }
            mNotesOnBtState.setText(R.string.real_ecg_bt_not_data_and_note_quit);
        } else {
            mNotesOnBtState.setText(R.string.real_ecg_bt_not_good);
            XJKLog.e(TAG, "无数据绘制");
        }

        BTController.getInstance().sendOneByteDataOnEcgTimeout();
        mNotesOnBtState.setBackgroundResource(R.drawable.shape_transparent_progress_dialog);
        mNotesOnBtState.setVisibility(View.VISIBLE);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            XJKLog.d(TAG, "mProgressDialog.dismiss() 2");
        }
    }

    /**
     * Cancels the 6 s fallback. Display begins only if the local side is ready too; otherwise the
     * dialog tells the user the phone still needs time to filter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSyncEcg(SyncEcgPacket packet) {
        //对端准备好
        mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);

        mPeerOk = true;
        XJKLog.e(TAG, "收到对端准备好消息");
        if (!mSelfOk) {
            XJKLog.e(TAG, "本端未准备好");
            mProgressDialog.setNoteText(getString(R.string.mobile_phone_performance_poor_filtering_need_time));
        }
        mIsSHow = (!mSelfOk || !mPeerOk) ? false : true;
        XJKLog.d(TAG, "收到对端准备好消息 mIsShow = " + mIsSHow + " mPeerOk = " + mPeerOk + " mSelfOk = " + mSelfOk);
    }

    /**
     * Runs on an EventBus background thread. Each packet resets the tick count and pushes the 500
     * ms disconnect timer and the 1 s reset-state timer forward, so they fire only after a gap in
     * data. The banner is hidden on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void receivedECGEvent(final ECGEvent event) {
        notifyQuitTimes = 0;
        mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setBtNoData(false);
                mNotesOnBtState.setVisibility(View.GONE);
            }
        });
        XJKLog.i(TAG, "收到ECG数据，移除超时:2");
        try {
            if (XJKApplication.debug) {
                XJKLog.e(TAG, this + "收到数据:" + event.data.length + "  " + Arrays.toString(event.data));
            }
            // The queue is an unbounded LinkedBlockingDeque, so put does not wait for space. The
            // filter thread takes from it. stopEcgForVip puts an event with null data as the end
            // marker.
            mFilterData.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //有数据收到
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_RESET_STATE, TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE);


    }

    /**
     * Prepares one measurement. It clears heart-rate lists and readiness, borrows a heart-rate
     * slot and a filter slot and initialises both natively, resets block state, restarts the view,
     * and starts the filter thread if none is alive. If either slot is unavailable it returns
     * early; the heart-rate case also sets filterInitOk false, so a running filter thread just
     * idles.
     */
    private void initFilter() {
        mHrList.clear();
        hrResultStr = "";
        mShowOnRealHrList.clear();
        //心率变量初始化
        mEcgCurrentIndex = 0;

        mSelfOk = false;
        mPeerOk = false;
        mAdapter.setBaseNum(0);
        mAdapter.setAdjustOffset(0);
        mProgressPointCount = 1;
        mDicardPoint = false;
        mLeftCount = 0;
        //实时ECG显示状态
        mIsSHow = false;
        // All block sizes derive from this rate: 1024 samples for the first block and 768 for each
        // later one.
        mSampleRatio = 256;
        XJKLog.d(TAG, "initFilter 重置 mIsShow = false");
        XJKLog.e("波形异常", "当前采样率15：" + mSampleRatio);

        // The cached magnification is a Float scaled by 1000 into an int, so 0.5 becomes 500; with
        // no cached value, 300 is used. The result picks the hardware version given to both native
        // libraries.
        Object cacheMag = Cache.get("ecg_magnification");
        int magnification = 300;
        if (cacheMag == null) {
            if (XJKApplication.debug) {
                ThreadUtils.printThreadStackTrace(TAG);
            }
            if (XJKDeviceManager.getManager().getCurrentDeviceType() != XJKDevice.XJK_DEVICE_JKWEAR) {
                XJKDeviceManager.getManager().getCurrentDeviceType();
            }
        } else {
            magnification = (int) ((float) cacheMag * 1000);
        }
        int hardVer = FilterResource.getHardVerByMagnification(magnification);

        // If the heart-rate pool is exhausted, the method returns before the filter slot is taken
        // and before the thread is started.
        CalcElectrodeHeartRate heartRate = ECGHrUtils.getInstance().getNativeEcgHr();
        freeEcgHrId = ECGHrUtils.getInstance().getFreeObj(true);

        if (freeEcgHrId == -1) {
            XJKLog.e(TAG, "心率计算资源不足，无法继续处理！");
            filterInitOk = false;
            return;
        }
        XJKLog.e("心率异常","心率参数：id " + freeEcgHrId + ", sRatio:" + mEcgHrSampleRatio + ", hardVer:" + hardVer);
        // The heart-rate slot works at mEcgHrSampleRatio, that is, on the raw packet rate rather
        // than the reduced display rate.
        CalcElectrodeHeartRate.initOpNative(freeEcgHrId, mEcgHrSampleRatio, hardVer);

        //滤波初始化
        mFilterStrategy = FilterResource.getInstance().getNativeFilter();
        // When pairs are being reduced, a filter type of 2 from the device mapping is replaced
        // with 1.
        int filterType = FilterResource.getFiltTypeByDeviceType(BTController.getInstance().getCurrentDeviceType());
        if (mNeedReduceSample && filterType == 2) {
            filterType = 1;
        }
        int filterIndex = FilterResource.getInstance().getFreeObj(true);
        if (filterIndex == -1) {
            XJKLog.e(TAG, "滤波资源不足，无法继续处理！");
            return;
        }
        mFilterId = filterIndex;
        XJKLog.e("波形异常", "滤波参数6：sampleType " + filterType + ", hardVer:" + hardVer + " filterId:" + mFilterId + " Thread.id:" + Thread.currentThread().getId() + " mFilterThread:" + (mFilterThread != null?mFilterThread.getId():"null"));
        // On failure the slot goes back to the pool and filterInitOk stays false, so the thread
        // keeps sleeping instead of filtering.
        filterInitOk = EcgDisplayFilter.initEcgOptimization(filterType, mFilterId, true, hardVer);

        if (!filterInitOk) {
            XJKLog.e(TAG, "滤波初始化失败,实例ID:" + mFilterId + " Thread.id:" + Thread.currentThread().getId());
            FilterResource.getInstance().setFree(mFilterId);
        }
        // Resets block state so the next packet starts a fresh 4-second first block.
        mFirstTimeFilter = true;
        currentIndex = 0;
        XJKLog.d(TAG, "初始化完成将 currentIndex 重置为0");
        dataToFilter = null;
        mRaw3sBufferForLastBlock = null;
        mDisplayView.create();
        mDisplayView.clear();
        mDisplayView.start();

        if (XJKApplication.debug) {
            try {
                if (mTestFilterBefore != null) {
                    mTestFilterBefore.close();
                }
                if (mTestFilterAfter != null) {
                    mTestFilterAfter.close();
                }
                if (mTestFilterBufferForShow != null) {
                    mTestFilterBufferForShow.close();
                }
                mTestFilterBefore = new FileOutputStream(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/RealECGBefore.txt"));
                mTestFilterAfter = new FileOutputStream(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/RealECGAfter.txt"));
                mTestFilterBufferForShow = new FileOutputStream(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/TestFilterBufferForShow.txt"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // At 256 samples per second this gives STANDARD_DIFF = 153.
        STANDARD_DIFF = (int) (mSampleRatio * 0.6);
        // Gives 153 / (20 × 3) = 2.55.
        standardBuffAdjustOffset = STANDARD_DIFF / (SHOW_FRAME * 3);
        // Reused for every block after the first, so each new block overwrites the previous one in
        // place. Here it holds 768 samples, and unitNum below is 12.8.
        m3sBuffer = new int[mSampleRatio * 3];
        float unitNum = mSampleRatio / SHOW_FRAME;

        // Drops packets and end markers still queued from a previous run.
        mFilterData.clear();
        // A thread is created only when none is alive. A thread that is still running keeps
        // serving the new run, because it reads the same fields.
        if (mFilterThread == null || !mFilterThread.isAlive()) {
            mFilterThread = new Thread(() -> {
                //出现异常后继续处理后续数据
                while (true) {
                    try {
                        // The inner loop handles one packet per pass. The outer loop only restarts
                        // it after an unexpected exception, keeping all block state.
                        while (!mFilterThread.isInterrupted()) {
                            if (!filterInitOk) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    // Interrupted by onDestroy.
                                    return;
                                }
                                continue;
                            }


                            // Blocks until a packet or an end marker arrives. An interrupt from
                            // onDestroy ends the thread through the InterruptedException handler.
                            ECGEvent event = mFilterData.take();
                            if (XJKApplication.debug) {
                                XJKLog.d(TAG, "------------------ RealEcgActivity take event data = " + (event.data == null ? 0 : event.data.length));
                            }
                            // A thread replaced by a newer one resets the screen state and exits
                            // without touching the buffers.
                            if (mLastValidThreadId != -1 && Thread.currentThread().getId() != mLastValidThreadId) {
                                XJKLog.e(TAG, "当前线程不应运行 currentThread.id:" + Thread.currentThread().getId() + " mLastValidThreadId:" + mLastValidThreadId);
                                releaseAll(false);
                                return;
                            }
                            //结束包
                            if (event.data == null) {

                                XJKLog.d(TAG, "结束包处理");
                                // While the disconnect banner is visible, the marker is dropped
                                // and the screen stays open with the banner.
                                if (mNotesOnBtState.getVisibility() == View.VISIBLE) {
                                    continue;
                                }
                                //需要处理剩余数据,不足的数据由上一次数据补齐
                                if (currentIndex > 0) {
                                    XJKLog.d(TAG, "最后数据块未满，执行补点后滤波");
                                    // Without an earlier filtered block there is nothing to pad
                                    // from, so the marker is dropped. The rest of its handling,
                                    // including the result decision, is skipped.
                                    if (mRaw3sBufferForLastBlock == null) {
                                        XJKLog.d(TAG, "用于补点的数据为空，不执行后面的操作了");
                                        continue;
                                    }
                                    // Example: a 768-sample block holding 500 samples gets its
                                    // last 268 slots from the end of the previous block.
                                    // handleBlockFilter then keeps only the first 500 filtered
                                    // points.
                                    fillBufferToFilter(currentIndex, dataToFilter);
                                    // The same 12.8 units per step as unitNum at 256 samples per
                                    // second.
                                    float lastUnitNum = mSampleRatio / 20.f;
                                    XJKLog.d(TAG, "最后数据块未满，handleBlockFilter");

                                    boolean breakThread = handleBlockFilter(dataToFilter, currentIndex, lastUnitNum);
                                    XJKLog.d(TAG, "最后数据块未满，handleBlockFilter执行完毕");
                                    if (breakThread) return;
                                    mFirstTimeFilter = false;
                                    XJKLog.d(TAG, "当前块处理完 设置 mFirstTimeFilter = false");

                                    currentIndex = 0;
                                    XJKLog.d(TAG, "结束包处理完将 currentIndex 重置为0");

                                }
                                // Runs on the UI thread and decides what follows the recording
                                // from key_vip_type and from the duration in ECGPacketDateEvent,
                                // treated as milliseconds. Type 0 with at least 12000 ms gets the
                                // processing dialog; shorter recordings get the short-data notice.
                                // Any other type with at least 12000 ms gets its heart-rate
                                // summary and RealECGTempShowActivity; otherwise it gets a toast
                                // and finish.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dataCacheEntity != null) {
                                            if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                                                if ((dataCacheEntity.startTime > 0) && (dataCacheEntity.endTime > 0)
                                                        && ((dataCacheEntity.endTime - dataCacheEntity.startTime) >= 12000)) {
                                                    runOnUiThread(() -> showEcgDealDialog());
                                                } else if (isFirst || mIsSHow) {
                                                    showDataShort();
                                                }
                                            } else {
                                                if ((dataCacheEntity != null) && (dataCacheEntity.startTime > 0) &&
                                                        (dataCacheEntity.endTime > 0)) {

                                                    if (dataCacheEntity.endTime - dataCacheEntity.startTime >= 12000) {
                                                        getHrResult(mEcgPath, "");
                                                        RealECGTempShowActivity.jump2Me(RealECGActivity.this, dataCacheEntity);
                                                        RealECGActivity.this.finish();
                                                    } else {
                                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                        toast(R.string.ecg_to_short_we_well_not_do_anything);
                                                        finish();
                                                    }

                                                } else {
                                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                    toast(R.string.ecg_to_short_we_well_not_do_anything);
                                                    finish();
                                                }
                                            }
                                            XJKLog.e(TAG, "结束ECG ACTIVITY,dataCacheEntity:" + (dataCacheEntity != null ? dataCacheEntity.len : 0) + " mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                                            ivHeartIcon.clearAnimation();
                                        } else {
                                            XJKLog.e(TAG, "结束ECG ACTIVITY,dataCacheEntity null," + RealECGActivity.this + " thread" + Thread.currentThread().getId() + " mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                                            ivHeartIcon.clearAnimation();
                                        }

                                    }
                                });

                                // Clears the block pointer so that a later first block is
                                // allocated again. The loop then waits for further packets.
                                dataToFilter = null;
                                mFilterStrategy = null;
                                isDisplayStart = false;
                                continue;

                            }
                            int[] rawData;
                            //赋值
                            rawData = event.data;
                            // Counts raw samples since initFilter; heart rates are computed on the
                            // raw packet before reduction. Each result i other than 999 is stored
                            // at raw position mEcgCurrentIndex - rawData.length + i. Example: a
                            // 64-sample packet that raises the count to 640 places i = 10 at 586,
                            // and at 293 for the live readout.
                            mEcgCurrentIndex = mEcgCurrentIndex + rawData.length;
                            XJKLog.d(TAG + " INDEX = ", " mECGCurrentIndex = " + mEcgCurrentIndex + " rawData.Size = " + rawData.length);
                            int[] results = ECGHrUtils.calculateEcgHr(rawData, TAG, heartRate, freeEcgHrId);
                            for (int i = 0; i < results.length; i++) {
                                if (results[i] != 999) {
                                    mHrList.add(new ECGHrTimeInfo(results[i], mEcgCurrentIndex - rawData.length + i));
                                    //展示的时间，状对原始数据，折半
                                    mShowOnRealHrList.add(new ECGHrTimeInfo(results[i], (mEcgCurrentIndex - rawData.length + i) / 2));
                                    XJKLog.d(TAG + " INDEX = ", (mEcgCurrentIndex - rawData.length + i)/2 + " mECGCurrentIndex = " + mEcgCurrentIndex + " rawData.length = " + rawData.length + " I = " + i);
                                    hrResultStr = hrResultStr + " " + results[i];
                                }
                            }

                            int rawDataLength = rawData.length;

                            //保证每个数据块摆放到对应大小的buffer里
                            if (mFirstTimeFilter) {
                                // While the first block is pending, its 4-second array is
                                // allocated once. After that, m3sBuffer is reused each time a new
                                // block starts at index 0.
                                if (dataToFilter == null) {
                                    //第一块为4秒数据
                                    dataToFilter = new int[mSampleRatio * 4];

                                    XJKLog.e(TAG, "filterData 第一次 数据长度 为4S");
                                }
                            } else {
                                if (currentIndex == 0) {
                                    //之后每块为3秒数据
                                    dataToFilter = m3sBuffer;

                                    XJKLog.e(TAG, "filterData 第二次 数据长度 为3S");
                                }
                            }


                            XJKLog.d(TAG, "开始处理数据 数据长度  = " + rawDataLength);
                            // With reduction on, the first sample of each pair is held and the
                            // second one decides. The value with the larger magnitude is kept:
                            // (-40, 25) gives -40, and a tie keeps the second.
                            for (int i = 0; i < rawDataLength; i++) {
                                int value = rawData[i];
                                if (mNeedReduceSample) {
                                    if (compareBuffIndex != 1) {
                                        //没收到第二点，不处理
                                        mCompareBuff[0] = value;
                                        compareBuffIndex = 1;
                                        continue;
                                    } else {
                                        mCompareBuff[1] = value;
                                        value = Math.abs(mCompareBuff[0]) > Math.abs(mCompareBuff[1]) ? mCompareBuff[0] : mCompareBuff[1];
                                        compareBuffIndex = 0;
                                    }
                                }

                                // currentIndex is the next write position and the count of valid
                                // samples. A full block is filtered at once and then replaced by
                                // m3sBuffer. If the caller turns out to be a replaced thread,
                                // break leaves only this packet, and the thread check after the
                                // next take ends the thread.
                                if (currentIndex < dataToFilter.length) {
                                    //填充入buffer
                                    dataToFilter[currentIndex] = value;

                                    currentIndex = currentIndex + 1;

                                    if (currentIndex == dataToFilter.length) {
                                        //说明到达了数据填充大小，可以进行滤波了
                                        XJKLog.e(TAG, "块满处理数据,当前Index:" + currentIndex + " thread:" + Thread.currentThread().getId() + " mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                                        boolean breakThread = handleBlockFilter(dataToFilter, currentIndex, unitNum);
                                        if (breakThread) {
                                            XJKLog.e(TAG, " handleBlockFilter1 breakThread currentThread:" + Thread.currentThread().getId() + " mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                                            break;
                                        }
                                        currentIndex = 0;
                                        XJKLog.d(TAG, "处理完一包数据将 currentIndex 重置为0");
                                        dataToFilter = m3sBuffer;

                                    } else {
                                        XJKLog.e(TAG, "块未满 处理数据,当前Index:" + currentIndex + "  dataToFilter.length = " + (dataToFilter == null ? 0 : dataToFilter.length));
                                    }
                                } else {
                                    XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                                }
                            }
                        }

                        // Reached when the thread is interrupted between packets; returning ends
                        // the thread.
                        XJKLog.e(TAG, "mFilterThread.isInterrupted() mFilterThread.id:" + mFilterThread.getId() + " RealECGActivity.this.getTaskId():" + RealECGActivity.this.getTaskId());
                        return;
                    } catch (InterruptedException e) {
                        // An interrupt during take or sleep ends the thread.
                        e.printStackTrace();
                        XJKLog.i(TAG, "实时ECG停止 mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                        return;
                    } catch (Exception e) {
                        // Any other failure is logged, and the outer loop resumes with the next
                        // packet.
                        e.printStackTrace();
                        XJKLog.i(TAG, "处理实时ECG滤波显示异常" + e.getLocalizedMessage() + " mFilterThread.id:" + (mFilterThread != null ? mFilterThread.getId() : "null"));
                    }
                }
            }, "real-ecg");
            // The id is recorded before start, so older threads stop at their next check.
            mLastValidThreadId = mFilterThread.getId();
            try {
                // Starting a Thread twice throws IllegalThreadStateException, hence the isAlive
                // check. On any other start failure the thread is discarded.
                if (mFilterThread != null && !mFilterThread.isAlive()) {
                    //再次防护启动
                    mFilterThread.start();
                }
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
                XJKLog.i(TAG, "启动滤波线程异常 IllegalThreadStateException:" + e.getLocalizedMessage());
            } catch (Exception e) {
                e.printStackTrace();
                XJKLog.i(TAG, "启动滤波线程异常" + e.getLocalizedMessage());
                mFilterThread.interrupt();
                mFilterThread = null;
            }

        }
    }


    /**
     * 处理缓冲数据后的滤波
     *
     * @param dataToFilter 滤波的模块
     * @param currentIndex 当前模块的大小
     * @param unitNum      根据频率，动态调整x轴
     */
    private boolean handleBlockFilter(int[] dataToFilter, int currentIndex, float unitNum) {
        // Filters one full or padded block, converts the samples to display voltage, tunes the
        // adapter's pacing, and then draws or caches the result. Returns true only when the caller
        // is not the newest filter thread. A null or skipped filter result returns false and the
        // block is dropped.
        XJKLog.d(TAG, "------------------ RealEcgActivity  dataToFilter = " + dataToFilter.length);

        float[] arrayFilterResult = null;
        // Magnification passed to the voltage conversion below.
        Float value = (Float) Cache.get("ecg_magnification");
        if (XJKApplication.debug) {
            try {
                String devicedatatemp = "," + Arrays.toString(dataToFilter).replace("[", "").replace("]", "");
                mTestFilterBefore.write(devicedatatemp.getBytes());
                mTestFilterBefore.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // While the filter resources are being destroyed, filtering and conversion are skipped.
        // arrayFilterResult then stays null and the block is dropped further down.
        if (!FilterResource.mIsDestruct) {
            long start = System.currentTimeMillis();

            XJKLog.e(TAG, "filterData filterId  = " + mFilterId + " dataToFilter:" + dataToFilter + " dataToFilter.length:" + dataToFilter.length + " Thread.id:" + Thread.currentThread().getId() + " mFirstTimeFilter:" + mFirstTimeFilter);
            if (mLastValidThreadId != -1 && Thread.currentThread().getId() != mLastValidThreadId) {
                XJKLog.e(TAG, "handleBlockFilter filterData 当前线程不应运行 currentThread.id:" + Thread.currentThread().getId() + " mLastValidThreadId:" + mLastValidThreadId);
                return true;
            }
            // Snapshot taken before mFirstTimeFilter is cleared below; every first-block decision
            // in this call uses it.
            boolean localFirstTimeFilter = mFirstTimeFilter;
            XJKLog.d(TAG, "localFirstTimeFilter = " + localFirstTimeFilter);


            // Decides whether to filter. With key_is_show_analysis_result at 1 (the default), a
            // pacemakerStatus of 1 in the last device's stored config disables filtering. With any
            // other value, the stored pacemaker switch from registration decides.
            int AnalysisShowType = SharedUtils.getInt("key_is_show_analysis_result", 1);
            //是否需要滤波，起搏器开启时不滤波
            boolean isP = true;
            if (AnalysisShowType == 1) {
                DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
                if (deviceInfo == null) {
                    isP = true;
                } else {
                    ConfigPacket configPacket = LocalModel.getWatchConfig(deviceInfo.number);
                    if (configPacket != null && configPacket.pacemakerStatus == 1) {
                        isP = false;
                    }
                }
            } else {
                isP = !SharedUtils.getBoolean("switch_pacemaker_for_register", false);
            }
            // Raw samples are passed through unfiltered, as floats trimmed to the block length.
            if (!isP) {
                //直接回灌,创建缓存
                if (mFilterBuffer == null) {
                    // 2048 floats hold the 1024-sample first block at 256 samples per second.
                    mFilterBuffer = new float[2048];
                }
                for (int i = 0; i < dataToFilter.length; i++) {
                    mFilterBuffer[i] = dataToFilter[i];
                }
                arrayFilterResult = Arrays.copyOf(mFilterBuffer, dataToFilter.length);
            } else {
                arrayFilterResult = EcgDisplayFilter.optimizeEcgSignal(dataToFilter, dataToFilter.length, mFilterId, 1);
            }

            mFirstTimeFilter = false;
            XJKLog.d(TAG, "第一块处理完，设置 mFirstTimeFilter = false");

            // The block is kept even when filtering returns null, so padding at the end uses the
            // latest raw block.
            saveBuffer(dataToFilter);
            long end = System.currentTimeMillis();
            if (XJKApplication.debug) {
                XJKLog.e("Debug_ecg", "滤波时间：" + (end - start));
            }

            // A null result drops the block. On the first block it also skips scheduling the
            // local-ready message below.
            if (arrayFilterResult == null) {
                //如果滤波为空的话,直接丢弃数据即可
                XJKLog.e(TAG, "滤波返回空！！！");

                return false;
            }
            // Local readiness comes 1.6 s after the first block, through the main-thread handler.
            if (localFirstTimeFilter) {
                //首块处理完，延时通知本端准备好
                mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY, TIMER_MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY);
                XJKLog.e(TAG, "发送本地准备好的消息");
            }
            if (XJKApplication.debug) {
                try {
                    String devicedatatemp = "," + Arrays.toString(arrayFilterResult).replace("[", "").replace("]", "");
                    mTestFilterAfter.write(devicedatatemp.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //块未满时只保留有效数据
            if (currentIndex != dataToFilter.length) {
                // Drops the points that came from padding.
                arrayFilterResult = Arrays.copyOfRange(arrayFilterResult, 0, currentIndex);
            }

            //第一包数据丢弃开头mSampleRatio个点
            if (localFirstTimeFilter) {
                // The first filtered block loses its first mSampleRatio points, so 1024 - 256 =
                // 768 remain.
                XJKLog.d(TAG, "First time data currentIndex = " + currentIndex + " datatoFilter length = " + dataToFilter.length + " arrayFilterResult length = " + arrayFilterResult.length + " mSampleRate = " + mSampleRatio);
                arrayFilterResult = Arrays.copyOfRange(arrayFilterResult, mSampleRatio, arrayFilterResult.length);
            }


            // Converts each point to display voltage with the function for the current device
            // type. Points equal to FILTER_INITIAL_VALUE are left unchanged. A larger value stops
            // the loop, leaving the rest of the block unconverted.
            for (int i = 0; i < arrayFilterResult.length; i++) {
                int showVar = (int) arrayFilterResult[i];
                if (showVar != FilterResource.FILTER_INITIAL_VALUE) {
                    if (showVar > FilterResource.FILTER_INITIAL_VALUE) {
                        XJKLog.w(TAG, "滤波出现错误:" + showVar);
                        break;
                    }
                    arrayFilterResult[i] = XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKCARE ? Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg(showVar), value) : Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg(showVar), value);
                    // For the first block the adapter step is set to unitNum with no offset. For
                    // later blocks the offset follows the adapter's backlog as (buffer - 153) /
                    // 60, so 213 pending points give 1.0 and 93 give -1.0.
                    if (i == 0 && localFirstTimeFilter) {
                        //显示的标尺、波形调整
                        mAdapter.setBaseNum(unitNum);
                        mAdapter.setAdjustOffset(0);
                        XJKLog.w(TAG, "波形绘制准备开始  固定设置:baseNum=" + unitNum + " offset=" + 0 + " buffersize:" + mAdapter.getBufferSize());
                    } else if (i == 0 && !localFirstTimeFilter) {
                        //调整数值
                        int currentBuffNum = mAdapter.getBufferSize();
                        float offset2 = (currentBuffNum - STANDARD_DIFF) / (SHOW_FRAME * 3);
                        mAdapter.setBaseNum(unitNum);
                        mAdapter.setAdjustOffset(offset2);
                        if (XJKApplication.debug) {
                            XJKLog.w(TAG, "调整取数C  调整设置:baseNum=" + unitNum + " offset=" + offset2 + " currentBuffNum:" + currentBuffNum);
                        }
                    }

                }
            }

        }

        if (arrayFilterResult == null) {
            XJKLog.e(TAG, "滤波后数据为空");
            return false;
        }


        XJKLog.e(TAG, "mIsShow  = " + mIsSHow);
        // Recomputed from both flags. If a new run starts while a result dialog is still open, the
        // fresh adapter is first swapped in on the UI thread.
        mIsSHow = (!mSelfOk || !mPeerOk) ? false : true;
        if (mIsSHow) {
            if ((mEcgDealDialog != null && mEcgDealDialog.isShowing()) || (mDataShortDialog != null && mDataShortDialog.isShowing())) {

                reSetAdapter();
            }


            displayWave(arrayFilterResult);
        } else {
            //缓存数据，等待显示
            if (dataCacheEntityBeforeShow == null) {
                dataCacheEntityBeforeShow = new ECGRealDataCacheEntity();
            }
            // The running total lets displayWave size one array for the whole cache.
            dataCacheEntityBeforeShow.datas.add(arrayFilterResult);
            dataCacheEntityBeforeShow.len = dataCacheEntityBeforeShow.len + arrayFilterResult.length;
            XJKLog.e(TAG, "收到数据，未显示状态下将数据缓存下来 dataCacheEntityBeforeShow length = " + dataCacheEntityBeforeShow.len);
        }

        return false;
    }

    /**
     * Runs on the UI thread. It dismisses any result dialogs and attaches the fresh adapter when
     * one was parked. It forgets the dialog objects so they are rebuilt next time, restarts the
     * view and progress circle, and cancels the processing-dialog timeout.
     */
    private void reSetAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
                    mEcgDealDialog.dismiss();
                }
                if (mDataShortDialog != null && mDataShortDialog.isShowing()) {
                    mDataShortDialog.dismiss();
                }

                if (mVipActivationDialog != null && mVipActivationDialog.isShowing()) {
                    mVipActivationDialog.dismiss();
                }
                if (mLastAdapter != null) {
                    mDisplayView.clear();
                    mDisplayView.addAdapter(mAdapter);
                    if (mEcgDealDialog != null) {
                        mEcgDealDialog = null;
                    }
                    if (mDataShortDialog != null) {
                        mDataShortDialog = null;
                    }
                }
                cpvProgress.start();
                mDisplayView.create();
                mDisplayView.clear();
                mDisplayView.setIsRun(true);
                cpvProgress.setVisibility(View.VISIBLE);
                mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
                XJKLog.d(TAG, "------------------ RealEcgActivity mecgFilterThread  isAlive = " + (mFilterThread != null ? mFilterThread.isAlive() : "false"));
            }
        });
    }

    /**
     * 保存最后的块参数填充使用
     */
    void saveBuffer(int[] originalBuffer) {
        // Copies the block because m3sBuffer is overwritten by the next one. fillBufferToFilter
        // pads the final partial block from this copy.
        mRaw3sBufferForLastBlock = Arrays.copyOf(originalBuffer, originalBuffer.length);
    }

    private void fillBufferToFilter(int currentIndex, int[] dataToFilter) {
        // Fills the last needFillLength slots with the last needFillLength raw samples of the
        // previous block. Nothing is copied when there is no previous block.
        int needFillLength = dataToFilter.length - currentIndex;
        //不足的数据，填充为上次剩余的数据
        if (mRaw3sBufferForLastBlock != null) {
            System.arraycopy(mRaw3sBufferForLastBlock, mRaw3sBufferForLastBlock.length - needFillLength, dataToFilter, currentIndex, needFillLength);
        }
    }


    //显示数据
    private void displayWave(float[] arrayFilterResult) {
        // Called from the filter thread with a new block, or from the local-ready handler with
        // null. The first call after both sides are ready joins the cached blocks into one array,
        // for example 768 + 768 points into 1536, and adds it ahead of the current block.
        if (mIsSHow) {
            mDisplayView.start();
            isDisplayStart = true;
            if (dataCacheEntityBeforeShow == null) {
                XJKLog.e(TAG, "调用绘图函数:" + mIsSHow + "dataCacheEntityBeforeShow len = " + "null");
            } else {
                XJKLog.e(TAG, "调用绘图函数:" + mIsSHow + "dataCacheEntityBeforeShow len = " + dataCacheEntityBeforeShow.len);
            }
            if (arrayFilterResult != null) {
                XJKLog.e(TAG, "调用绘图函数:arrayFilterResult len = " + arrayFilterResult.length);
            } else {
                XJKLog.e(TAG, "调用绘图函数:arrayFilterResult len = 0");
            }
            // Collects everything handed to the adapter. It later receives start and end times
            // from ECGPacketDateEvent and the summary from getHrResult, and its emptiness decides
            // whether an end event just closes the screen.
            if (dataCacheEntity == null) {
                dataCacheEntity = new ECGRealDataCacheEntity();
            }

            if ((dataCacheEntityBeforeShow != null) && (dataCacheEntityBeforeShow.len != 0)) {

                int index = 0;
                final float[] datas = new float[dataCacheEntityBeforeShow.len];
                for (float[] entityData : dataCacheEntityBeforeShow.datas) {
                    System.arraycopy(entityData, 0, datas, index, entityData.length);
                    index = index + entityData.length;
                }
                mAdapter.add(datas);
                XJKLog.d(TAG, "adapter add  datas");
                dataCacheEntity.datas.add(datas);
                dataCacheEntity.len = dataCacheEntity.len + datas.length;
                dataCacheEntityBeforeShow = null;
            }

            if (arrayFilterResult != null) {
                XJKLog.d(TAG, "------------------ RealEcgActivity arrayFilterResult = " + arrayFilterResult.length);
                mAdapter.add(arrayFilterResult);
                XJKLog.d(TAG, "adapter add  arrayFilterResult");
                dataCacheEntity.datas.add(arrayFilterResult);
                dataCacheEntity.len = dataCacheEntity.len + arrayFilterResult.length;
            }
        } else {
            XJKLog.e(TAG, "未准备好绘图时不应该调用这个函数:" + mIsSHow);
        }

    }


    /*=========================================  设备通信信息监听  ===========================================*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewFileBegin(FileBeginEvent event) {
        // Only logged.
        XJKLog.w(TAG, "新文件开始传输，新文件类型：" + event.type);
    }

    /**
     * Sticky, so a state posted before registration still arrives; removing it stops the event
     * from being delivered again. An end event either closes the screen when nothing was drawn or
     * leads into the result flow. A start event prepares a new run through initFilter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        XJKLog.w(TAG, "ECG状态：" + (event.startEcg ? "start" : "end"));

        if (!event.startEcg) {
            // Timers are released first. When nothing was drawn, the activity just closes, and
            // doFinish releases the filter slots.
            if (releaseThenDataNeedProcess()) {
                XJKLog.i(TAG, "doFinish 9:");
                doFinish();
                XJKLog.i("RealECGActivity", "关闭ECG:处理结束消息");
                return;
            }

            if (XJKApplication.debug) {
                mDisplayView.functionVerify();
            }

            // No code sets this back to true, so from here on the short-data notice depends only
            // on whether display had started.
            isFirst = false;
            //试用直接结束
            if (stopEcgForVip(event)) return;
            // No end packet was queued, so the filter slots are released now. Otherwise the filter
            // thread still filters the last block with them, and finish releases them after it.
            stopFilter();

        } else {
            //开始，清除缓存，以便后续数据处理能顺利进行
            XJKLog.d(TAG, "------------------ RealEcgActivity  Ecg state start");
            mFilterStrategy = null;
            if (mFilterThread == null) {
                XJKLog.e(TAG, "mFilterThread is null");
            } else if (mFilterThread.isAlive()) {
                XJKLog.e(TAG, "mFilterThread is alive");
            }
            XJKLog.i(TAG, "receivedECGStateEvent initFilter");
            // An alive filter thread is reused, with its queue and buffers reset.
            initFilter();

            notifyQuitTimes = 0;
            XJKLog.d(TAG, "mFirstTimeFilter = " + mFirstTimeFilter);
            // Sticky, so screens that register later also see the current UI state.
            EventBus.getDefault().postSticky(new RealEcgUiState(mRealEcgUiState));
        }
    }

    /**
     * With key_vip_type 0, it either shows the processing dialog for recordings of at least 12000
     * ms, keeping the path to match the upload, or drops the pre-show cache and shows the
     * short-data notice; it then returns false. For other types it queues the end marker for the
     * filter thread and returns true.
     */
    private boolean stopEcgForVip(ECGStateEvent event) {
        if ((event != null) && SharedUtils.getInt("key_vip_type", 0) == 0) {
            if ((event.startTime > 0) && (event.endTime > 0)
                    && ((event.endTime - event.startTime) >= 12000)) {
                mEcgPath = event.ecgPath;
                showEcgDealDialog();
            } else {
                dataCacheEntityBeforeShow = null;
                if (isFirst || mIsSHow) {
                    showDataShort();
                }

            }
            return false;
        } else {
            ECGEvent ecgEvent = new ECGEvent(null);
            try {
                XJKLog.i(TAG, "mFilterData 2 put null:");
                mFilterData.put(ecgEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

    }

    /**
     * Parks the drawn adapter in mLastAdapter and creates a fresh one, so a later run draws on a
     * clean adapter. The dialog is built once and reused, and its button closes the screen.
     */
    private void showDataShort() {
        mLastAdapter = mAdapter;
        mAdapter = new RefreshECGDisplayAbstractAdapter();
        mAdapter.setBtNoData(false);
        //设置波形颜色
        mAdapter.setWaveColor(Color.BLACK);
        //设置波形大小
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1));
        //设置基线
        mAdapter.setBaseNum(0);
        mAdapter.setAdjustOffset(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDataShortDialog == null) {
                    mDataShortDialog = new CustomDialog(RealECGActivity.this);
                    mDataShortDialog.setFirstButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDataShortDialog.dismiss();
                            XJKLog.i(TAG, "doFinish 12:");
                            doFinish();
                        }
                    });
                    mDataShortDialog.setContent(getString(R.string.ecg_to_short_we_well_not_do_anything));
                }
                mDataShortDialog.show();
            }
        });
    }

    /**
     * Stops all timers, drawing and the progress circle. Returns true when nothing was drawn,
     * which means the caller can simply close.
     */
    private boolean releaseThenDataNeedProcess() {
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);

        mTimeOutHandler.removeMessages(MSG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);


        if (mDisplayView != null) {
            mDisplayView.stop();

        }
        if (cpvProgress != null) {
            cpvProgress.stop();
        }

        if(dataCacheEntity == null || (dataCacheEntity!=null && dataCacheEntity.datas.size()==0)){
            return true;
        }else{
            XJKLog.e(TAG, "releaseThenDataNeedProcess return");
            return false;
        }
    }

    /**
     * Only the upload of the recording whose path stopEcgForVip kept counts. A success code other
     * than -1 turns the dialog into the save question and stores the heart-rate summary with the
     * server id. A code of -1 only stops the dialog's progress bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgUploadFinished(EcgUploadFinishEvent event) {

        XJKLog.d("DEALecgDialog = ", "文件发送完成 ------");
        if (event.mEcgInfo != null && event.mEcgInfo.path.equals(mEcgPath)) {
            XJKLog.d("DEALecgDialog = ", "文件发送完成 ------配对成成功");
            if (event.successCode != -1) {
                //保存心率结果
                resetEcgDealDialog(event.mEcgInfo, event.mSensorFileInfo);
                getHrResult(mEcgPath, event.mEcgInfo.id);
            } else {

                stopEcgDealDialog();
            }
        }
    }

    /**
     * Any negative state counts as a disconnect. The banner uses the rectangular background and
     * replaces the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBTStateEvent(BTStateEvent event) {
        if (event.state < 0) {
            mNotesOnBtState.setText(getResources().getText(R.string.real_ecg_bt_disconnect));
            mNotesOnBtState.setBackgroundResource(R.drawable.shape_transparent_progress_dialog_rect);
            mNotesOnBtState.setVisibility(View.VISIBLE);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                XJKLog.d(TAG, "mProgressDialog.dismiss() 3");
            }
        }
    }

    /**
     * Heart-rate packets are received but ignored; the live value comes from the filter thread's
     * own calculation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedHeartRate(HeartRatePacket hrPacket) {
    }


    /*=========================================  ECG测量结果  ===========================================*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void readStartAndEndTimeEvent(ECGPacketDateEvent event) {
        // Times are stored only once something has been drawn. They drive the 12 s checks and the
        // heart-rate summary.
        if (dataCacheEntity != null && event != null) {
            dataCacheEntity.startTime = event.startTime;
            dataCacheEntity.endTime = event.enTime;
            XJKLog.i(TAG, "实时Ecg结束包时间信息：" + event.startTime + "   " + event.enTime);
        }

    }

    /* ========================================================================================================*/

    @Override
    protected void onStart() {
        mDisplayView.start();
        super.onStart();

        XJKLog.d(TAG, "onStart RealecgActivity = " + toString());
    }

    /**
     * While the global ECG state is start, the screen keeps running in the background. Otherwise
     * display is hidden, timers are cancelled and the view is paused.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (DeviceFileUploadManager.mGlobleECGState != DeviceFileUploadManager.GLOBLE_ECG_START) {
            XJKLog.d(TAG, "onStop RealecgActivity = " + toString());
            mIsSHow = false;

            XJKLog.d(TAG, " onStop 重置 mIsShow = false");
            notifyQuitTimes = 0;
            mTimeOutHandler.removeMessages(MSG_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
            mDisplayView.pause();
        }
    }

    /**
     * Makes sure the no-data watch is armed once per onCreate or onNewIntent, at the following
     * onResume.
     */
    private boolean mCheckDataFromStart = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!mCheckDataFromStart) {
            notifyQuitTimes = 0;
            mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_RESET_STATE, TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE);
            mCheckDataFromStart = true;
        }

    }

    /**
     * releaseAll(true) also unregisters from both buses. The interrupt ends the filter thread
     * blocked in take.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XJKLog.d(TAG, "onDestroy RealecgActivity = " + toString() + " mIsRestart:" + mIsRestart + " GLOBLE_ECG_END:" + DeviceFileUploadManager.mGlobleECGState);
        releaseAll(true);
        if (mFilterThread != null) {
            mFilterThread.interrupt();
        }
    }

    /**
     * Shared cleanup when leaving a run. It stops drawing and dialogs, frees the native slots,
     * restores the sample rate for the device type, closes the debug dumps, and clears readiness
     * and timers. Subscriptions are dropped only when needRelease is true, which onDestroy passes.
     */
    private void releaseAll(boolean needRelease) {
        if (mDisplayView != null) {
            mDisplayView.stop();

        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mAdapter.setBtNoData(false);
        cpvProgress.stop();
        ivHeartIcon.setAnimation(null);
        XJKLog.e(TAG, "releaseAll stopFilter");
        stopFilter();
        //处理恢复采样率参数
        Config.setSampleByDeviceType(BTController.getInstance().getCurrentDeviceType());
        if (XJKApplication.debug) {
            if (mTestFilterBefore != null) {
                try {
                    mTestFilterBefore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mTestFilterAfter != null) {
                try {
                    mTestFilterAfter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mTestFilterBufferForShow != null) {
                try {
                    mTestFilterBufferForShow.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // When another activity is in front, listeners are told to reset the ECG state.
        if (!(ActivityController.getInstance().currentActivity() instanceof RealECGActivity)) {
            EventBus.getDefault().post(new TimeoutResetStateEvent());
        }
        XJKLog.d(TAG, "releaseAll RealecgActivity = " + toString());
        mIsSHow = false;
        notifyQuitTimes = 0;
        mTimeOutHandler.removeMessages(MSG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);
        mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
        mDisplayView.pause();
        if (needRelease) {
            unregisterEcgDataEvent();
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Called from the main thread, and from a replaced filter thread through releaseAll.
     */
    private void stopFilter() {
        if (mFilterId != -1) {
            XJKLog.e("波形异常", "滤波22222222 filterId:" + mFilterId + " Thread.id:" + Thread.currentThread().getId());
            FilterResource.getInstance().setFree(mFilterId);
            mFilterId = -1;
        }
        if (freeEcgHrId != -1) {
            ECGHrUtils.getInstance().setFree(freeEcgHrId);
            freeEcgHrId = -1;
        }

    }

    /**
     * Does not call super.finish. The whole task moves to the background and this instance is not
     * destroyed here. Only the filter slot is returned; the heart-rate slot waits for stopFilter.
     */
    @Override
    public void finish() {
        moveTaskToBack(true);

        if (mFilterId != -1) {
            FilterResource.getInstance().setFree(mFilterId);
            mFilterId = -1;
        }
        XJKLog.i(TAG, "finish call moveTaskToBack");
    }

    /**
     * Same as doFinish(), but takes a View.
     */
    public void doFinish(View view) {
        finish();
        XJKLog.i("RealECGActivity", "关闭ECG:doFinish:" + RealECGActivity.this.toString());
        mTimeOutHandler.removeCallbacksAndMessages(null);
        releaseAll(false);
    }

    /**
     * First finish moves the task back and returns the filter slot. Then every pending handler
     * message and runnable is dropped, including the 10 s cancelable runnable. Finally
     * releaseAll(false) resets state while keeping the bus subscriptions.
     */
    public void doFinish() {
        finish();
        XJKLog.i("RealECGActivity", "关闭ECG:doFinish_A:" + RealECGActivity.this.toString() + " taskid:" + getTaskId());
        mTimeOutHandler.removeCallbacksAndMessages(null);
        releaseAll(false);
    }

    /**
     * Runs the base back handling, then the same teardown as the close buttons.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doFinish();
        XJKLog.i(TAG, "doFinish 7, 关闭ECG:onBackPressed");
    }

    /*=========================================  网络  ===========================================*/

    //token过期
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginOut(LoginOutEvent event) {
        dismissMmDialog();
    }

    /*=========================================  生成订单使用  ===========================================*/
    private void showEcgDealDialog() {

        // Shows the processing dialog with a 30 s limit before it turns into an error, and parks
        // the drawn adapter behind a fresh one. Without a network, the error state is shown at
        // once.
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
            // While processing, confirm does nothing and cancel closes the screen.
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onConfirmClickListen() {

                }

                @Override
                public void onCancelClickListen() {
                    XJKLog.i(TAG, "doFinish 13:");
                    doFinish();
                }
            });
        }
        mEcgDealDialog.setContent(getString(R.string.data_processing), false);
        mEcgDealDialog.show();

        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DEAL_DIALOG_STATE, TIMER_MSG_MSG_ECG_DEAL_DIALOG_TIME_OUT);
        mLastAdapter = mAdapter;
        mAdapter = new RefreshECGDisplayAbstractAdapter();
        mAdapter.setBtNoData(false);
        //设置波形颜色
        mAdapter.setWaveColor(Color.BLACK);
        //设置波形大小
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1));
        //设置基线
        mAdapter.setBaseNum(0);
        mAdapter.setAdjustOffset(0);


        if (!NetworkUtils.isWork()) {
            reset2ErrorEcgDealDialog();
            toast(R.string.network_connection_error);
        }
    }

    /**
     * Cancels the timeout and switches an open dialog to the upload-failed text, whose cancel
     * closes the screen. It then stops the dialog's progress bar.
     */
    private void reset2ErrorEcgDealDialog() {
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
            mEcgDealDialog.setContent(getString(R.string.realecg_upload_fail), false);
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onConfirmClickListen() {
                }

                @Override
                public void onCancelClickListen() {
                    XJKLog.i(TAG, "doFinish 10:");
                    doFinish();
                }
            });
        }
        stopEcgDealDialog();

    }

    /**
     * Both objects are required; otherwise nothing changes. They are kept in fields so that
     * cancelling VIP activation can reopen this question. A dialog that is not showing is replaced
     * by a new one.
     */
    private void resetEcgDealDialog(ECGInfo ecgInfo, SensorFileInfo sensorFileInfo) {
        if (ecgInfo == null || sensorFileInfo == null) {
            XJKLog.i(TAG, "mEcgInfo:" + mEcgInfo + " sensorFileInfo:" + sensorFileInfo);
            return;
        }
        mEcgInfo = ecgInfo;
        mSensorFileInfo = sensorFileInfo;
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        if (mEcgDealDialog == null || !mEcgDealDialog.isShowing()) {
            mEcgDealDialog = null;
            mEcgDealDialog = new EcgDealDialog(this);
        }
        mEcgDealDialog.setContent(getString(R.string.data_deal_finish_is_save), true);
        mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
            @Override
            public void onConfirmClickListen() {
                // Asks the presenter for an order. Its results come back through
                // onGenerateOrderSuccess and onGeneratrOrderFailed.
                mPresenter.generateOrder(SharedUtils.getString("key_user_id"), ecgInfo.id, ecgInfo, sensorFileInfo);
            }

            @Override
            public void onCancelClickListen() {
                // Cancel deletes the database rows and the recording's files, including a sibling
                // file whose .jkwall extension becomes .xjkpic, and then closes the screen.
                DataBaseHelper.getInstance().delete(ecgInfo);
                File file = new File(ecgInfo.path);
                if (file.exists()) {
                    file.delete();
                }
                File outFile = new File(ecgInfo.filterPath);
                if (outFile.exists()) {
                    outFile.delete();
                }

                if (sensorFileInfo != null) {
                    DataBaseHelper.getInstance().delete(sensorFileInfo);
                }


                File xjkPicFile = new File(ecgInfo.path.replace(".jkwall", ".xjkpic"));
                if (xjkPicFile.exists()) {
                    xjkPicFile.delete();
                }


                XJKLog.i(TAG, "doFinish 11:");
                doFinish();
            }
        });
        if (!mEcgDealDialog.isShowing()) {
            mEcgDealDialog.show();
        }

    }


    /**
     * 停止设置对话框
     */
    private void stopEcgDealDialog() {
        if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
            mEcgDealDialog.stopProgressBar();
        }
    }


    /**
     * Looks up the watch record by the connected device's name, falling back to the first bound
     * watch with type 0. With no record, or with a non-zero activateVipStatus, the order, ECG and
     * file info go as JSON to ConfirmPayActivity and the screen closes. Otherwise an activation
     * dialog is prepared, and cancelling it brings back the save question.
     */
    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo, ECGInfo ecgInfo, SensorFileInfo sensorFileInfo) {
        WatchInfoPacket deviceInfo = BTController.getInstance().getCurrentDevice();
        BTInfo btInfo = null;
        if (deviceInfo != null) {
            btInfo = LocalModel.getLocalInfo(deviceInfo.name);
        }
        if (btInfo == null) {
            List<BTInfo> bindWatches = LocalModel.getAllBoundWatches();
            if (bindWatches != null && bindWatches.size() > 0) {
                for (int i = 0; i < bindWatches.size(); i++) {
                    if(bindWatches.get(i).type==0){
                        btInfo = bindWatches.get(i);
                        break;
                    }
                }
            }
        }
        if (btInfo == null || btInfo.activateVipStatus != 0) {
            Intent intent = new Intent(this, ConfirmPayActivity.class);
            intent.putExtra("ext_order_info", new Gson().toJson(generatorOrderInfo));
            intent.putExtra(EXT_OPERATION_TYPE, String.valueOf(2));
            intent.putExtra("ext_pay_for_type", 1);
            intent.putExtra("ext_ecg_info", new Gson().toJson(ecgInfo));
            intent.putExtra("ext_sensorfile_info", new Gson().toJson(sensorFileInfo));
            startActivity(intent);
            XJKLog.i(TAG, "doFinish 8:");
            doFinish();
            XJKLog.i("RealECGActivity", "关闭ECG:生成订单成功");
        } else {
            mVipActivationDialog = new VIPActivationTipDialog(this);
            Intent intent = new Intent(this, ActivationCardActivity.class);
            intent.putExtra("ext_watch_info", new Gson().toJson(btInfo));
            intent.putExtra("ext_order_id", generatorOrderInfo.outTradeNo);
            intent.putExtra("ext_ecg_id", ecgInfo.eid);
            mVipActivationDialog.setIntent(intent);
            mVipActivationDialog.setActivity(this);
            mVipActivationDialog.setActivationCancelListener(new VIPActivationTipDialog.OnActivationCancelListener() {
                @Override
                public void onCancel() {
                    resetEcgDealDialog(mEcgInfo, mSensorFileInfo);
                }
            });
            mVipActivationDialog.show();
        }


    }

    @Override
    public void onGeneratrOrderFailed(String error) {
        toast(error);
    }

    /*=========================================  实时ECG超时相关  ===========================================*/

    private void getHrResult(String ecgPath, String ecgId) {
        // Summarises mHrList into an ECGHrInfo stored on dataCacheEntity. It takes the maximum
        // below 301 and the minimum above 0, each with its raw position, plus an average. 300
        // starts as the minimum so any real value replaces it.
        int minHr = 300;
        int maxHr = 0;
        double rate = 0;
        int minTime = 0;
        int maxTime = 0;
        int tempEffectiveValueLength = 0;
        if (mHrList != null && mHrList.size() > 0) {
            tempEffectiveValueLength = mHrList.size();
            for (int i = 0; i < mHrList.size(); i++) {
                if (mHrList.get(i).ecgHr > maxHr && mHrList.get(i).ecgHr < 301) {
                    maxHr = mHrList.get(i).ecgHr;
                    maxTime = mHrList.get(i).index;
                }
                if (mHrList.get(i).ecgHr < minHr && mHrList.get(i).ecgHr > 0) {
                    minHr = mHrList.get(i).ecgHr;
                    minTime = mHrList.get(i).index;
                }

                // The average is a harmonic mean over values from 1 to 300: count / sum(1/hr).
                // Example: 60 and 120 give 2 / (1/60 + 1/120) = 2 / 0.025 = 80. Values outside the
                // range are left out of the count.
                if (mHrList.get(i).ecgHr > 0 && mHrList.get(i).ecgHr <= 300) {
                    rate = rate + (1.d / (double) mHrList.get(i).ecgHr);
                } else {
                    tempEffectiveValueLength = tempEffectiveValueLength - 1;
                }


            }
        }
        if (XJKApplication.debug) {
            XJKLog.d(TAG, "*********************************** result = " + hrResultStr);
        }

        int avg = 0;
        // Duration in seconds minus one, used only as a zero check: an end 1000 ms after the start
        // gives 0, and avg stays 0. With no valid rates the division is 0/0 = NaN, which
        // Math.round turns into 0.
        double time = dataCacheEntity == null ? 0 : (float) (dataCacheEntity.endTime - dataCacheEntity.startTime) / 1000.0 - 1;
        if (time != 0) {

            avg = Math.round((float) ((double) tempEffectiveValueLength / rate));
            if (XJKApplication.debug) {
                XJKLog.d(TAG, "心率值不一致mHrList.size:" + mHrList.size() + " effectiveValueLength = " + tempEffectiveValueLength + "  endTime = " + dataCacheEntity.endTime + " startTime = " + dataCacheEntity.startTime + "   time = " + time);
            }
        } else {

            XJKLog.d(TAG, "平均心率计算发生异常，时长为0");
        }

        if (XJKApplication.debug) {
            XJKLog.d(TAG, "------------------- MAXhR = " + maxHr + "  minHr = " + minHr + " avgHR = " + avg + "   path = " + ecgPath + "  ecgId" + ecgId);
        }
        if (dataCacheEntity != null) {

            ECGHrInfo hrInfo = new ECGHrInfo();
            hrInfo.AVGHr = avg;
            hrInfo.maxHr = maxHr;
            // If 300 is still the minimum, no rate above 0 was seen, and 0 is stored instead.
            hrInfo.minHr = (minHr == 300) ? 0 : minHr;
            hrInfo.path = ecgPath;
            hrInfo.ecgId = ecgId;
            hrInfo.maxTime = maxTime;
            hrInfo.minTime = minTime;

            dataCacheEntity.ecgHrInfo = hrInfo;
        }
    }

    /**
     * 计时处理handler
     */
    private static class TimeOutHandler extends android.os.Handler {
        /**
         * The handler is static and holds the activity only weakly, so delayed messages do not
         * keep a destroyed activity alive. It is built in onCreate, so it runs on the main thread.
         */
        private final WeakReference<RealECGActivity> mReference;
        private long endTime;

        TimeOutHandler(RealECGActivity activity) {
            mReference = new WeakReference<>(activity);
            long cacheTime = Cache.getLong("ecg_event_time", System.currentTimeMillis());
            endTime = cacheTime + 5900;
        }

        /**
         * Ignores every message once the activity is gone, destroyed or finishing.
         */
        @Override
        public void handleMessage(Message msg) {
            final RealECGActivity activity;

            if (mReference == null) {
                Log.i("RealECGActivity", "弱引用为空");
                return;
            }

            activity = mReference.get();

            if (activity == null) {
                Log.i("RealECGActivity", "activity为空");
                return;
            }

            if (activity.isDestroyed() || activity.isFinishing()) {
                Log.i("RealECGActivity", "activity状态有误：" + activity.isDestroyed() + "," + activity.isFinishing());
                return;
            }

            if (msg.what == MSG_TIME_OUT) {
                //MSG_TIME_OUT 不做处理
            } else if (msg.what == MSG_ECG_DISCONNECT_TIME_OUT) {
                // Re-arms itself every 500 ms until a packet removes it. Each tick marks the
                // adapter as having no data and is counted for handleNoData.
                if (activity.mAdapter != null) {
                    activity.mAdapter.setBtNoData(true);
                }
                notifyQuitTimes = notifyQuitTimes + 1;
                activity.mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
                activity.handleNoData();
            } else if (msg.what == MSG_ECG_TIME_OUT_RESET_STATE) {
                // Sent 1 s after the last packet, unless another packet pushes it forward.
                XJKLog.i("RealECGActivity", "异常处理，超过1s没有ECG数据，重置ECG状态:" + msg.what);
                EventBus.getDefault().post(new TimeoutResetStateEvent());
            } else if (msg.what == MSG_SYNC_ECG_TIME_OUT) {
                //对端超时也处理
                activity.mPeerOk = true;
                // Forces both sides ready, so drawing begins with the next filtered block.
                activity.mSelfOk = true;
                mIsSHow = true;
                XJKLog.i("RealECGActivity", "手表ECG同步消息超时，开始显示");
            } else if (msg.what == MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY) {

                //本地超时做好
                activity.mSelfOk = true;
                // If the peer is already ready, displayWave(null) draws the blocks cached so far
                // right away.
                mIsSHow = activity.mPeerOk & activity.mSelfOk;
                XJKLog.d(activity.TAG, "本段超时准备好设置mIsShow = " + String.valueOf(mIsSHow) + " activity.mSelfOk = " + activity.mSelfOk + " activity.mPeerOk = " + activity.mPeerOk);
                if (mIsSHow) {
                    activity.displayWave(null);
                    XJKLog.e(activity.TAG, "两端都准备好开始绘图，重置adapter");

                    if (!activity.isDisplayStart) {
                        activity.reSetAdapter();
                    }
                }

                XJKLog.w(activity.TAG, "本端准备好,mIsSHow:" + mIsSHow);

            } else if (msg.what == MSG_UPDATE_PROGRESS) {
                // While waiting, cycles 1, 2, 3 dots each second: a count of 3 gives 3 % 3 + 1 =
                // 1. Once display has started, the dialog is dismissed, the circle starts, and
                // this message is no longer re-armed.
                if (!mIsSHow) {
                    String text = activity.getString(R.string.waveform_acquisition);
                    activity.mProgressDialog.setMsgTxt(text);
                    String point;
                    if (activity.mProgressPointCount == 1) {
                        point = "•";
                    } else if (activity.mProgressPointCount == 2) {
                        point = "••";
                    } else {
                        point = "•••";
                    }

                    activity.mProgressPointCount = activity.mProgressPointCount % 3 + 1;

                    activity.mProgressDialog.setProgressText(point);

                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, TIMER_MSG_UPDATE_PROGRESS);
                } else {

                    if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
                        activity.mProgressDialog.dismiss();
                        XJKLog.d(activity.TAG, "mProgressDialog.dismiss() 1");


                    }
                    activity.cpvProgress.start();
                    activity.cpvProgress.setVisibility(View.VISIBLE);
                }

            } else if (msg.what == MSG_ECG_DEAL_DIALOG_STATE) {
                // If no upload result arrives within 30 s, the dialog switches to the failure
                // state.
                XJKLog.w(activity.TAG, "数据处理超时");
                activity.reset2ErrorEcgDealDialog();

            }
        }
    }


}
