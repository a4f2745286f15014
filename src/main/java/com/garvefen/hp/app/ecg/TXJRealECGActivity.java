/*
 * Runs a live ECG measurement screen. A BLE listener hands ECG packets to a blocking queue, and a
 * background "real-ecg" thread drains it: it feeds a native heart-rate calculator, packs samples
 * into a 4 s first block and then 3 s blocks, runs each block through a native display filter,
 * converts it to voltage, and either draws it or caches it until both readiness flags are set. A
 * main-thread TimeOutHandler drives the progress dots, no-data detection, display sync and the
 * end-of-measurement save flow. That flow refilters either the device's history record or buffered
 * raw bytes on a second thread and summarises the heart rates. Native filter and heart-rate ids
 * are borrowed from shared pools and returned on stop or destroy.
 */
package com.garvefen.hp.app.ecg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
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
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.OnEcgListener;
import com.garvefen.hp.ble.OnMrecordListener;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.ECGBean;
import com.garvefen.hp.ble.entity.HeartStepData;
import com.garvefen.hp.ble.entity.MrecordBean;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.entity.ECGRealDataCacheEntity;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGPacketDateEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.event.EventNoData;
import com.garvefen.hp.event.FileBeginEvent;
import com.garvefen.hp.event.RealEcgUiState;
import com.garvefen.hp.event.SetHeartRate;
import com.garvefen.hp.event.TXJRealEcgFinish;
import com.garvefen.hp.event.TimeoutResetStateEvent;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.txj.TXJFileUtil;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.view.CircleCountDownProgressView;
import com.garvefen.hp.view.CustomTransProgressDialog;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.hp.widget.WaittingDialog;

import java.io.ByteArrayOutputStream;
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

public class TXJRealECGActivity extends BaseActivity implements RealEcgView {

    /**
     * Delay in ms between refreshes of the waiting dots; each MSG_UPDATE_PROGRESS re-posts itself
     * with this delay until the wave is shown.
     */
    private static final int TIMER_MSG_UPDATE_PROGRESS = 1000;
    private final static int TIMER_MSG_TIME_OUT = 3000;
    /**
     * Message codes handled by TimeOutHandler.handleMessage; each what value selects exactly one
     * branch there.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    public static final String EXT_OPERATION_TYPE = "ext_operation_type";//操作类型
    /**
     * Re-armed 500 ms after every packet. If no packet cancels it, it fires, marks the adapter as
     * having no data, counts one more tick in notifyQuitTimes and re-posts itself.
     */
    private static final int MSG_ECG_DISCONNECT_TIME_OUT = 2;
    private static final int MSG_SYNC_ECG_TIME_OUT = 3;
    /**
     * Posted 1000 ms after each packet. It fires only when a full second passes without data, and
     * then broadcasts a TimeoutResetStateEvent.
     */
    private static final int MSG_ECG_TIME_OUT_RESET_STATE = 4;
    /**
     * Posted 600 ms after the first block is filtered; its handler sets mSelfOk and flushes the
     * cached wave once the peer flag is also set.
     */
    private static final int MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY = 5;
    private static final int MSG_TIME_OUT = 6;
    /**
     * Sent by stopMeasure so that the save or refilter flow always runs on the handler's thread.
     */
    private static final int MSG_SHOW_SAVE_DIALOG = 7;
    /**
     * Deadline for the processing dialog; on expiry reset2ErrorEcgDealDialog turns the dialog into
     * its failure state.
     */
    private static final int MSG_ECG_DEAL_DIALOG_STATE = 8;
    private static final int TIMER_MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY = 600;
    private static final int TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE = 1000;
    /**
     * 1000000 ms, about 16.7 minutes, before the processing dialog gives up.
     */
    private static final int TIMER_MSG_MSG_ECG_DEAL_DIALOG_TIME_OUT = 1000000;

    /**
     * 6 s after onCreate, or after a filter restart, the sync timeout forces both readiness flags
     * so drawing can begin without further signals.
     */
    private static final int TIMER_MSG_MSG_SYNC_ECG_TIME_OUT = 6000;
    private static long mStartTime;
    /**
     * Divisor for samples per frame: at 256 samples per second the adapter's baseNum becomes 256 /
     * 20 = 12.8 samples for each frame.
     */
    private static final float SHOW_FRAME = 20f;
    /**
     * Grid unit from DensityUtils, shared by the table grid and both axes of the display view.
     */
    float mDefaultUnit;
    private static final int TIMER_MSG_ECG_DISCONNECT_TIME_OUT = 500;
    /**
     * Number of 500 ms no-data ticks. It is static, so it is shared across instances. Packets, the
     * first onResume and onStop reset it. NoticeBtState treats 8 ticks (8 * 500 = 4000 ms) as the
     * quit threshold.
     */
    private static int notifyQuitTimes = 0;
    private static boolean isEcgStop = false;
    /**
     * Whether filtered blocks go straight to the adapter. It is static and read under mLock in the
     * filter path. While false, blocks pile up in dataCacheEntityBeforeShow and setHeartRate
     * ignores new values.
     */
    private static Boolean mIsSHow = false;
    /**
     * Heart rates waiting to be displayed. The filter threads append to it and setRealHeartRate
     * consumes it on the main thread; both sides lock on the list itself. The stored index is the
     * sample index halved.
     */
    private static ArrayList<ECGHrTimeInfo> mShowOnRealHrList = new ArrayList<>();
    /**
     * Target number of samples kept buffered in the adapter. initFilter and filterHistoryFile
     * reset it to 0.6 * 256 = 153.
     */
    private static int STANDARD_DIFF = 6 * 50;
    /**
     * Static, so once a non-JKWEAR device clears it, later instances keep it false and skip the
     * 256 Hz display override.
     */
    public static boolean mNeedReduceSample = true;
    private CircleCountDownProgressView cpvProgress;
    private TextView mNotesOnBtState;
    /**
     * Adapter currently feeding the display view; showEcgDealDialog swaps in a fresh one and keeps
     * the old one in mLastAdapter.
     */
    private RefreshECGDisplayAbstractAdapter mAdapter;
    private ECGDisplayView mDisplayView;
    private Animation heartAnimation;
    private TextView mTvHeartRate;
    /**
     * Path of the saved ECG file; onEcgUploadFinished ignores upload results for any other path.
     */
    private String mEcgpath;

    /**
     * Pool id of the native filter used by the live thread; -1 means the pool was empty, and every
     * exit path returns a valid id with setFree.
     */
    private int mFilterId;
    Thread mFilterThread;
    private EcgDisplayFilter mFilterStrategy;
    /**
     * Pool id of the native heart-rate calculator; it is swapped for a new one when a history file
     * is refiltered.
     */
    private int freeEcgHrId;
    /**
     * Result of the latest initEcgOptimization. While false, the live thread does not take packets
     * and instead retries getting and initialising a filter instance.
     */
    private boolean initOk = false;

    /**
     * Sample rate handed to the heart-rate initialiser: 512 for JKWEAR, otherwise 256.
     */
    private int mEcgHrSampleRatio = 256;
    private TextView mTvEcgInfo;
    /**
     * Loop condition of the live filter thread. stopFilter, onStop, onBackPressed, doFinish and
     * the end marker clear it; restartFilterThread sets it again.
     */
    private boolean mIsRunning = false;
    private EcgDealDialog mEcgDealDialog;
    private RefreshECGDisplayAbstractAdapter mLastAdapter;
    private CustomTransProgressDialog mProgressDialog;
    TimeOutHandler mTimeOutHandler;
    /**
     * Cycles 1, 2, 3 to pick how many dots follow the waiting message.
     */
    private int mProgressPointCount = 1;
    private int mAdjustNum = -1;
    /**
     * Fixed at 256 by both filter set-ups. It sizes the first block at 4 * 256 = 1024 samples and
     * later blocks at 3 * 256 = 768.
     */
    private int mSampleRatio;
    private RealEcgPresenter mPresenter;
    ECGTableView mTableView;
    private FileOutputStream mTestFilterBefore;
    private FileOutputStream mTestFilterAfter;
    private FileOutputStream mTestFilterBufferForShow;
    /**
     * Filtered samples that were actually drawn or refiltered, with the start and end times and
     * the heart-rate summary. VIP users receive it on RealECGTempShowActivity.
     */
    private ECGRealDataCacheEntity dataCacheEntity;
    /**
     * Every recorded heart rate with its full sample index; getHrResult derives max, min and
     * average from it.
     */
    private ArrayList<ECGHrTimeInfo> mHrList = new ArrayList<>();
    /**
     * Running count of samples passed to the heart-rate calculator. It is advanced before each
     * packet is processed, so a packet's first sample is at mEcgCurrentIndex - length.
     */
    int mEcgCurrentIndex = 0;
    private int mHardVersion;
    private int mRealEcgUiState;
    private boolean isFirst = true;
    /**
     * Filtered blocks produced before both readiness flags were set; displayWave concatenates and
     * draws them on its first call and then drops this cache.
     */
    private ECGRealDataCacheEntity dataCacheEntityBeforeShow;
    /**
     * Set once displayWave runs. It decides whether the local-ready message still needs to reset
     * the adapter.
     */
    private boolean isDisplayStart = false;
    private FrameLayout mFlRealEcg;
    private ImageView ivHeartIcon;
    private FileOutputStream mTestFilterTempShowBefore;
    /**
     * Guard so a second filterHistoryFile call while a history pass is active returns at once; the
     * download thread clears it at the end of its pass.
     */
    private boolean isStopFiltering = false;
    /**
     * Guards mIsSHow together with the readiness flags, so the filter thread and the handler do
     * not interleave the decision to draw or cache.
     */
    Object mLock = new Object();
    private DateUtils mDateUtils = new DateUtils();
    private List<Integer> mFilterIds = new ArrayList<>();
    /**
     * Counts the 29 s re-sends of the live command in manufacturer or production mode.
     */
    private int mMeasureTimes = 1;
    /**
     * Time in ms of the last live-ECG command. It becomes the event time, the saved file name, and
     * the seconds value in the history request.
     */
    long eventTime = 0;
    /**
     * Latch that lets stopMeasure run its stop and save sequence only once.
     */
    boolean isDataEnd = false;
    /**
     * Raw packet bytes collected only in manufacturer or production mode; the save branch of the
     * handler decodes them back into samples.
     */
    private ByteArrayOutputStream mRawDataBuf;

    private boolean mIsFilterDownloadRunning = false;
    Thread mFilterDownloadThread;

    private boolean mIsAdorn = true;

    /**
     * Unbounded hand-off from the BLE callback to the live filter thread. An ECGBean with null
     * ecgData is the end marker that flushes and stops the thread.
     */
    LinkedBlockingDeque<ECGBean> mFilterData = new LinkedBlockingDeque<>();
    long timeLast = 0;
    long start = 0;
    CustomDialog mFalloffDialog;
    /**
     * True until the first block has been filtered. It selects the 4 s block size, the fixed
     * adapter settings and the local-ready message.
     */
    boolean mFirstTimeFilter = true;
    /**
     * Drawing starts only when both flags are true. mSelfOk is set 600 ms after the first filtered
     * block, and the 6 s sync timeout sets both.
     */
    boolean mSelfOk = false;
    boolean mPeerOk = false;
    /**
     * Limit on the per-block draw-rate correction. The initializer gives 300 / 20 = 15; both
     * filter set-ups reset it to 153 / 60 = 2.55.
     */
    private float buffAdjustMaxOffset = STANDARD_DIFF / SHOW_FRAME;
    int mLeftCount = 0;
    boolean mDicardPoint = false;
    int currentIndex = 0;
    /**
     * Reused 768-sample array for every block after the first. Its contents are copied in
     * saveBuffer because the next block overwrites it.
     */
    int[] m3sBuffer = null;
    /**
     * Block being filled right now: a new 1024-sample array for the first block, then m3sBuffer.
     */
    int[] dataToFilter = null;
    /**
     * Copy of the last block handed to the filter. Its tail pads a final partial block up to full
     * length.
     */
    int[] mRaw3sBufferForLastBlock;
    String hrResultStr = "";
    private Thread shootThread;

    /**
     * Sample index at which setRealHeartRate stops the measurement: 256 * 30 = 7680 by default,
     * multiplied by the configured count in manufacturer mode.
     */
    int maxData = 256 * 30;

    int receiveData = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the BLE controller into ECG mode; onStop and the save flow switch it back off.
        BLEController.setEcg(true);
        // Creates the raw byte buffer up front, because the filter thread writes to it from the
        // first packet in manufacturer mode.
        initBuffer();
        isDataEnd = false;


        BLEController.getController().addOnBleInfoListener(mOnBleInfoListener);
        XJKLog.d(TAG, "TXJRealECGActivity = " + toString() + "onCreate");
        // Keeps the screen on and fullscreen for the whole recording, so the wave is not
        // interrupted by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_txj_real_ecg);
        mTableView = findViewById(R.id.ecg_table);
        mDisplayView = findViewById(R.id.ecg_display_view);
        mTvHeartRate = findViewById(R.id.tv_heart_rate);
        ivHeartIcon = findViewById(R.id.iv_heart_icon);
        mFlRealEcg = findViewById(R.id.fl_real_ecg);
        mTvEcgInfo = findViewById(R.id.tv_ecg_info);
        cpvProgress = findViewById(R.id.cpv_progress);


        mDefaultUnit = DensityUtils.getEcgUnit(this);
        mTableView.setUnit(mDefaultUnit);//设置网格

        // The device type picks the rates. JKWEAR draws at 256 (when reduction is on) but
        // calculates heart rate at 512. JKCARE calculates at 256 only. TXJ_RXD uses 256 for both
        // config and display.
        int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
        if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
            if (mNeedReduceSample) {
                Config.setSampleRatio(256);
                mDisplayView.setSampleRate(256);
            }
            mEcgHrSampleRatio = 512;
        } else {
            mNeedReduceSample = false;
            if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
                mEcgHrSampleRatio = 256;
            } else if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                mEcgHrSampleRatio = 256;
                Config.setSampleRatio(256);
                mDisplayView.setSampleRate(256);
            }
        }
        mDisplayView.setUnitX(mDefaultUnit);//设置X轴单位大小
        mDisplayView.setUnitY(mDefaultUnit);//设置Y轴单位大小
        mDisplayView.setGain(10);//设置增益大小
        mTableView.setGain(10);//设置表格增益大小
        mDisplayView.setWalkSpeed(25);//设置表格扫描速度
        // A hardware layer for the continuously redrawn wave view.
        mDisplayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mAdapter = new RefreshECGDisplayAbstractAdapter();
        mAdapter.setBtNoData(false);
        mAdapter.setWaveColor(Color.BLACK);
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1.0f));
        mDisplayView.addAdapter(mAdapter);

        // The waiting dialog cannot be dismissed for the first 10 s; the posted runnable then
        // allows cancelling.
        mProgressDialog = new CustomTransProgressDialog(this, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mTimeOutHandler = new TimeOutHandler(this);
        mProgressDialog.show();
        mTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setCancelable(true);
            }
        }, 10 * 1000);

        mTimeOutHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

        // Registered before the first RealEcgUiState post, so heart-rate and state events from
        // this point reach this activity.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new RealEcgUiState(1));
        mRealEcgUiState = 1;

        mIsSHow = true;
        // When the countdown ring finishes its run, the measurement stops and the save flow
        // begins, just as if the sample limit had been reached.
        cpvProgress.addAnimCallback(new CircleCountDownProgressView.AnimCallback() {
            @Override
            public void onStop() {
                cpvProgress.setVisibility(View.GONE);
            }

            @Override
            public void onProcessOver() {
                cpvProgress.setVisibility(View.GONE);
                stopMeasure();
            }
        });
        heartAnimation = AnimationUtils.loadAnimation(this, R.anim.heart_in_to_out_anim);
        mNotesOnBtState = findViewById(R.id.notes_on_bt_state);
        mNotesOnBtState.setVisibility(View.GONE);

        mPresenter = new RealEcgPresenter(this);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, TIMER_MSG_UPDATE_PROGRESS);
        // Starts the 6 s fallback that forces drawing if the readiness flags are not otherwise
        // set.
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_SYNC_ECG_TIME_OUT, TIMER_MSG_MSG_SYNC_ECG_TIME_OUT);
        // In manufacturer or production mode, the number of 30 s runs comes from preferences; for
        // example, 2 runs give maxData 15360 and a 60 s countdown.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            int times = SharedUtils.getInt("switch_txj_ecg_times", 1);
            maxData = times * 256 * 30;
            cpvProgress.setMaxProgressNum(times * 30);
            // re-send the real-time command every 29 s until the configured number of measurements is reached
            mTimeOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With times = 2: at 29 s the count is 1, so the command is sent, eventTime is
                    // updated and the task re-posts. At 58 s the count is 2, so it sends without
                    // touching eventTime. At 87 s the count is 3, above 2, so the task stops.
                    if (mMeasureTimes <= times) {
                        BLEController.getController().sendCommand(TxjSendCommand.commandRealtimeEcg());
                        if (mMeasureTimes != times) {
                            eventTime = System.currentTimeMillis();
                        }
                        mTimeOutHandler.postDelayed(this, 29 * 1000);
                    } else {
                        mTimeOutHandler.removeCallbacks(this);
                    }
                    mMeasureTimes++;
                }
            }, 29 * 1000);

        } else {
            cpvProgress.setMaxProgressNum(30);
        }
        // initFilter must run before the listener is added: it assigns mFilterStrategy, and
        // without it receivedECGEvent drops every packet.
        initFilter();
        BLEController.getController().addOnEcgListener(mOnEcgListener);
        // The first live command is sent last, once the queue, thread and listener can receive
        // data; eventTime marks its moment.
        BLEController.getController().sendCommand(TxjSendCommand.commandRealtimeEcg());
        eventTime = System.currentTimeMillis();
    }

    /**
     * Synchronized lazy creation, because the filter thread may call it after onDestroy has
     * released the buffer.
     */
    private synchronized void initBuffer() {
        if (mRawDataBuf == null) {
            mRawDataBuf = new ByteArrayOutputStream();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setRealHeartRate(SetHeartRate heartRate) {
        int index = heartRate.index;
        if (index == 0) {
            return;
        }
        synchronized (mShowOnRealHrList) {
            if ((mShowOnRealHrList != null) && (mShowOnRealHrList.size() > 0)) {
                ECGHrTimeInfo t = mShowOnRealHrList.get(0);
                XJKLog.i(TAG, "setHeartRate心率:" + index + " t.index" + t.index);
                if (index >= t.index) {
                    XJKLog.i(TAG, "设置心率:" + t.ecgHr);
                    setHeartRate(t.ecgHr);
                    mShowOnRealHrList.remove(0);
                }
            }
        }
        // Once the reported index reaches maxData (7680 by default), the measurement ends;
        // stopMeasure's latch makes repeated events harmless.
        if (index >= maxData) {
            stopMeasure();
        }
    }

    /**
     * Synchronized and latched by isDataEnd, so the countdown end and the sample limit together
     * still stop and save only once.
     */
    private synchronized void stopMeasure() {
        if (isDataEnd) {
            return;
        }
        isDataEnd = true;
        setStop();
        XJKLog.d(TAG, "实时 ECG结束，发送结束文件保存消息 *********************");
        sendShowSaveFromTxj();
    }

    /**
     * Ignored until the wave is shown. A value of -1 displays "--", and the heart animation is
     * started only if it has not started before.
     */
    private void setHeartRate(int heartRate) {
        if (!mIsSHow) {
            return;
        }
        String text = (heartRate == -1) ? "--" : String.valueOf(heartRate);
        mTvHeartRate.setText(text);
        if (heartRate != -1) {
            if (!heartAnimation.hasStarted()) {
                ivHeartIcon.startAnimation(heartAnimation);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void NoticeBtState(EventNoData eventNoData) {

        // The threshold is 8 or more 500 ms no-data ticks, about 4 s. The activity closes only if
        // nothing has been cached, either drawn or waiting; otherwise only the warning text
        // changes.
        if (notifyQuitTimes * 500 >= 4000) {
            if (((dataCacheEntity == null) || (dataCacheEntity.len == 0)) &&
                    ((dataCacheEntityBeforeShow == null) || (dataCacheEntityBeforeShow.len == 0))) {
                XJKLog.e(TAG, "从测量开始4s以上无数据");
                doFinish();
            }
            mNotesOnBtState.setText(R.string.real_ecg_bt_not_data_and_note_quit);
        } else {
            mNotesOnBtState.setText(R.string.real_ecg_bt_not_good);
            XJKLog.e(TAG, "超过1s无数据");
        }
        mNotesOnBtState.setBackgroundResource(R.drawable.shape_transparent_progress_dialog);
        mNotesOnBtState.setVisibility(View.VISIBLE);
        // The warning replaces the waiting dialog so the two do not overlap.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Each packet cancels both pending no-data timers and re-arms them at the end, so they fire
     * only 500 ms or 1000 ms after the latest packet. The warning is cleared on the UI thread
     * because this callback comes from the BLE listener.
     */
    public void receivedECGEvent(ECGBean aData) {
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
        // Without a filter strategy the packet is dropped and the timers stay cancelled until the
        // next packet.
        if (mFilterStrategy == null) {
            XJKLog.e(TAG, "滤波策略未初始化");
            return;
        }
        try {
            if (XJKApplication.debug) {
                XJKLog.e(TAG, this + "收到数据:" + aData.ecgData.length + "  " + Arrays.toString(aData.ecgData));
            }
            // The queue is unbounded, so put does not wait; the filter thread consumes the packet
            // in arrival order.
            mFilterData.put(aData);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_RESET_STATE, TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE);
    }

    /**
     * Resets display and readiness state, borrows a heart-rate id and a filter id, sizes the
     * blocks, and starts the "real-ecg" thread once. The thread may already exist from an earlier
     * call.
     */
    private void initFilter() {
        mShowOnRealHrList.clear();
        mSelfOk = false;
        mPeerOk = false;

        mAdapter.setBaseNum(0f);
        mAdapter.setAdjustOffset(0f);

        mProgressPointCount = 1;
        mFirstTimeFilter = true;
        mDicardPoint = false;
        mLeftCount = 0;
        mIsSHow = false;
        mSampleRatio = 256;
        XJKLog.e(TAG, "当前采样率15：" + mSampleRatio);
        CalcElectrodeHeartRate mCalEcgHr = ECGHrUtils.getInstance().getNativeEcgHr();
        freeEcgHrId = ECGHrUtils.getInstance().getFreeObj(true);
        // The calculator is still initialised with the returned id even when the pool reports -1.
        if (freeEcgHrId == -1) {
            XJKLog.e(TAG, "心率计算资源不足，无法继续处理！");
        }
        XJKLog.e(TAG, "心率参数：id " + freeEcgHrId + ", sRatio:" + mEcgHrSampleRatio + ", hardVer:5");
        CalcElectrodeHeartRate.initOpNative(freeEcgHrId, mEcgHrSampleRatio, 5);
        mFilterStrategy = FilterResource.getInstance().getNativeFilter();
        mFilterId = FilterResource.getInstance().getFreeObj(true);
        // With an empty filter pool the method returns here, before the block sizes and the filter
        // thread are set up.
        if (mFilterId == -1) {
            XJKLog.e(TAG, "滤波资源不足，无法继续处理！");
            return;
        }
        mFilterIds.add(mFilterId);

        XJKLog.e("波形异常", "滤波参数6：sampleType 4 filterId:" + mFilterId);
        // On failure the id goes straight back to the pool; initOk stays false, so the thread
        // later retries in its else branch.
        initOk = EcgDisplayFilter.initEcgOptimization(4, mFilterId, true, 5);
        if (!initOk) {
            XJKLog.e(TAG, "滤波初始化失败,实例ID:" + mFilterId);
            FilterResource.getInstance().setFree(mFilterId);
        }
        if (XJKApplication.debug) {
            try {
                mTestFilterBefore = new FileOutputStream(new File(getExternalFilesDir("Download") + "/RealECGBefore.txt"));
                mTestFilterAfter = new FileOutputStream(new File(getExternalFilesDir("Download") + "/RealECGAfter.txt"));
                mTestFilterTempShowBefore = new FileOutputStream(new File(getExternalFilesDir("Download") + "/RealECGTempShow.txt"));
                mTestFilterBufferForShow = new FileOutputStream(new File(getExternalFilesDir("Download") + "/TestFilterBufferForShow.txt"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // For 256 Hz: STANDARD_DIFF = 153, the correction limit = 153 / 60 = 2.55, the 3 s buffer
        // holds 768 samples, and the baseNum for full blocks is 256 / 20 = 12.8.
        STANDARD_DIFF = (int) (0.6 * mSampleRatio);
        buffAdjustMaxOffset = STANDARD_DIFF / (SHOW_FRAME * 3);
        m3sBuffer = new int[3 * mSampleRatio];
        float globalO = mSampleRatio / SHOW_FRAME;
        currentIndex = 0;
        // The thread is created only once. A thread that has ended is replaced by
        // restartFilterThread, which nulls this field before calling initFilter again.
        if (mFilterThread == null) {
            mFilterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mIsRunning) {
                        try {
                            if (initOk) {
                                // take blocks until a packet or end marker arrives; an interrupt
                                // from stopFilter wakes it with InterruptedException.
                                Object obj = mFilterData.take();
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (obj instanceof ECGBean) {
                                    ECGBean aData = (ECGBean) obj;
                                    // In manufacturer or production mode, every packet's raw bytes
                                    // are appended for the later decode in the save branch of the
                                    // handler.
                                    if (Config.isManufacturer() || DebugController.beProducMode) {
                                        try {
                                            if (mRawDataBuf == null) {
                                                initBuffer();
                                            }
                                            if (aData.rawData != null) {
                                                mRawDataBuf.write(aData.rawData);
                                                if (XJKApplication.debug) {
                                                    XJKLog.e(TAG, this + "原始数据:" + aData.rawData.length + "  " + BLE_Utils_.bytesToHexString(aData.rawData));
                                                    XJKLog.e(TAG, this + "原始数据,ECG数据:" + aData.ecgData.length + "  " + Arrays.toString(aData.ecgData));
                                                }
                                            } else {
                                                XJKLog.e(TAG, this + "原始数据 rawData为空:  " + "ecgData：" + Arrays.toString(aData.ecgData));
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            XJKLog.e(TAG, this + "缓存数据异常:" + e.getLocalizedMessage());
                                        }
                                    }
                                    // an empty bean marks the end of the measurement
                                    if (aData.ecgData == null) {
                                        // If the Bluetooth warning is visible when the end marker
                                        // arrives, the activity simply closes.
                                        if (mNotesOnBtState.getVisibility() == View.VISIBLE) {
                                            doFinish();
                                            return;
                                        }
                                        // Pads a final partial block with the tail of the previous
                                        // input. For example, 500 of 768 samples leaves 268 taken
                                        // from the end of the last block; handleBlockFilter later
                                        // keeps only the first 500 outputs. With no earlier block
                                        // there is nothing to pad from, so the activity closes.
                                        if (currentIndex > 0) {
                                            if (mRaw3sBufferForLastBlock == null) {
                                                doFinish();
                                                return;
                                            }
                                            fillBufferToFilter(currentIndex, dataToFilter);
                                            float baseNum = mSampleRatio / SHOW_FRAME;
                                            handleBlockFilter(dataToFilter, currentIndex, baseNum);
                                            mFirstTimeFilter = false;
                                            currentIndex = 0;
                                        }

                                        // When data was drawn, only the loop stops and the
                                        // activity stays for the save flow; with nothing cached,
                                        // the activity closes.
                                        if (dataCacheEntity != null) {
                                            SharedUtils.getInt("key_vip_type", 0);
                                            mIsRunning = false;


                                            XJKLog.e(TAG, "结束ECG ACTIVITY,dataCacheEntity:" + dataCacheEntity.len);
                                        } else {
                                            XJKLog.e(TAG, "结束ECG ACTIVITY,dataCacheEntity null");
                                            doFinish();
                                        }
                                        // The filter id is returned and the thread clears its own
                                        // reference and buffers before returning, so a later
                                        // initFilter builds a new thread.
                                        FilterResource.getInstance().setFree(mFilterId);
                                        mIsRunning = false;
                                        if (mFilterThread != null) {
                                            mFilterThread.interrupt();
                                            mFilterThread = null;
                                        }
                                        dataToFilter = null;
                                        mFilterStrategy = null;
                                        timeLast = 0;
                                        isDisplayStart = false;
                                        return;
                                    }
                                    // The counter is advanced first, so sample i of this packet
                                    // sits at mEcgCurrentIndex - length + i. For example, after 40
                                    // samples a 20-sample packet moves the counter to 60; entry i
                                    // = 5 is stored at 45 and at 22 in the display list.
                                    mEcgCurrentIndex += aData.ecgData.length;
                                    int[] tempHr = ECGHrUtils.calculateEcgHr(aData.ecgData, TAG, mCalEcgHr, freeEcgHrId);
                                    for (int i = 0; i < tempHr.length; i++) {
                                        // Results equal to 999 are not recorded; every other value
                                        // goes to both lists and the debug string.
                                        if (tempHr[i] != 999) {
                                            mHrList.add(new ECGHrTimeInfo(tempHr[i], mEcgCurrentIndex - aData.ecgData.length + i));
                                            synchronized (mShowOnRealHrList) {
                                                mShowOnRealHrList.add(new ECGHrTimeInfo(tempHr[i], (mEcgCurrentIndex - aData.ecgData.length + i) / 2));
                                            }
                                            hrResultStr += " " + tempHr[i];
                                        }
                                    }

                                    int len = aData.ecgData.length;
                                    /*********************滤波开始************************************/

                                    if (XJKApplication.debug) {
                                        XJKLog.e("实时ECG开头数据", "实时处理解码后的数据：" + Arrays.toString(aData.ecgData));
                                    }
                                    // The first block is 1024 samples; the null check keeps a
                                    // partly filled first block across packets. Later blocks
                                    // switch to the 768-sample buffer only when a new block
                                    // starts.
                                    if (mFirstTimeFilter) {
                                        if (dataToFilter == null) {
                                            dataToFilter = new int[4 * mSampleRatio];

                                            XJKLog.e(TAG, "第一次 数据长度 为4S");

                                        }
                                    } else {
                                        if (currentIndex == 0) {
                                            dataToFilter = m3sBuffer;
                                            XJKLog.e(TAG, "第二次 数据长度 为3S");
                                        }
                                    }
                                    for (int i = 0; i < len; i++) {
                                        float filterData = aData.ecgData[i];
                                        receiveData++;
                                        // A sample arriving when the block is already full is
                                        // dropped and logged; normally this does not happen,
                                        // because full blocks are flushed at once below.
                                        if (currentIndex < dataToFilter.length) {
                                            dataToFilter[currentIndex] = (int) filterData;
                                            currentIndex++;
                                        } else {
                                            XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                                            continue;
                                        }
                                        // A full block is filtered with baseNum 12.8 and the
                                        // buffer switches to the 3 s array; handleBlockFilter also
                                        // clears mFirstTimeFilter.
                                        if (currentIndex == dataToFilter.length) {
                                            handleBlockFilter(dataToFilter, currentIndex, globalO);
                                            currentIndex = 0;
                                            dataToFilter = m3sBuffer;
                                        }
                                    }
                                /********************滤波结束********************************************/
                                } else {
                                    XJKLog.e(TAG, "take wrong type:" + obj.toString());
                                }
                                // Processed items go straight back to take and skip the 100 ms
                                // pause at the end of the loop.
                                continue;
                            } else {
                                XJKLog.d(TAG, "滤波开始");
                                // Retry path while initOk is false. A -1 id continues straight to
                                // the next iteration without the 100 ms pause.
                                mFilterId = FilterResource.getInstance().getFreeObj(false);
                                if (mFilterId == -1) {
                                    XJKLog.e(TAG, "滤波资源不足，无法继续处理！");
                                    continue;
                                }
                                mFilterIds.add(mFilterId);

                                XJKLog.e("波形异常", "滤波参数4：" + 4 + ", hardVer:" + 5);
                                initOk = EcgDisplayFilter.initEcgOptimization(4, mFilterId, true, 5);
                                if (!initOk) {
                                    XJKLog.e(TAG, "滤波初始化失败,实例ID:" + mFilterId);
                                    FilterResource.getInstance().setFree(mFilterId);
                                }
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            mIsRunning = false;
                            XJKLog.i(TAG, "实时ECG停止");
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            XJKLog.i(TAG, "处理实时ECG发送异常" + e.getLocalizedMessage());
                            continue;
                        }

                        // wait before retrying the filter initialisation
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }, "real-ecg");
        }
        // The thread is started only when the loop is not flagged as running and the thread is not
        // alive.
        if (!mIsRunning) {
            if ((mFilterThread != null) && (!mFilterThread.isAlive())) {
                mIsRunning = true;
                mFilterThread.start();
            }
        }
    }

    /**
     * Runs on the live filter thread. It filters one block, converts the output to voltage,
     * adjusts how fast the adapter consumes samples, and then draws or caches the block under
     * mLock. currentIndex is the count of real samples, which is smaller than the array length
     * only for a padded final block.
     */
    private void handleBlockFilter(int[] dataToFilter, int currentIndex, float baseNum) {
        XJKLog.d("TXJRealECGActivity", "------------------ TXJRealECGActivity  dataToFilter = " + dataToFilter.length);
        /*****************************数据完整性验证****************************************/
        if (XJKApplication.debug) {
            XJKLog.e(TAG, "块滤波:" + dataToFilter.length);
        }
        /*****************************数据完整性验证****************************************/

        if (XJKApplication.debug) {
            try {
                String d = "," + Arrays.toString(dataToFilter).replace("[", "").replace("]", "");
                mTestFilterBefore.write(d.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        float[] array = null;
        // When FilterResource reports destruction, no filtering happens and the method ends at the
        // null check below.
        if (!FilterResource.mIsDestruct) {
            long s = System.currentTimeMillis();
            XJKLog.e(TAG, "filterData filterId  = " + mFilterId + "datatoFilter size = " + dataToFilter.length);

            array = EcgDisplayFilter.optimizeEcgSignal((dataToFilter), dataToFilter.length, mFilterId, 1);
            XJKLog.e(TAG, "filterData filterId  = " + mFilterId + "datatoFilter size = ");
            // The input is copied after filtering, so the next partial block can be padded from
            // it.
            saveBuffer(dataToFilter);
            if (XJKApplication.debug) {
                long c = System.currentTimeMillis() - s;
                XJKLog.e("Debug_ecg", "滤波时间：" + c);
            }
            if (array == null) {
                XJKLog.e(TAG, "滤波返回空！！！");
                // A null result returns before mFirstTimeFilter is cleared, so the next block is
                // still treated as the first.
                return;
            }
            // Only the first block schedules the local-ready message, 600 ms later.
            if (mFirstTimeFilter) {

                mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY, TIMER_MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY);
                XJKLog.e(TAG, "发送本地准备好的消息");
            }
            if (XJKApplication.debug) {
                try {
                    String d = "," + Arrays.toString(array).replace("[", "").replace("]", "");
                    mTestFilterAfter.write(d.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Drops outputs that belong to padding, for example keeping 500 of 768.
            if (currentIndex != dataToFilter.length) {
                array = Arrays.copyOfRange(array, 0, currentIndex);
            }

            for (int i = 0; i < array.length; i++) {
                int h = (int) array[i];
                // Outputs equal to the filter's initial value are left as they are. A larger value
                // stops the conversion, leaving the rest of the block unconverted. All other
                // values become voltages.
                if (h != FilterResource.FILTER_INITIAL_VALUE) {
                    if (h > FilterResource.FILTER_INITIAL_VALUE) {
                        XJKLog.w(TAG, "滤波出现错误:" + h);
                        break;
                    }
                    array[i] = Utils.toEcgVoltageWith1mvAdTxj(h);
                    /**
                     * 如果是首次启动ECG那么设置的的baseNum  和   偏移就是固定的
                     * 否则是后面的测量参与数据滤波，在后面的计算过程要考虑数据的缓冲和取出的平衡
                     */
                    if (i == 0 && mFirstTimeFilter) {
                        mAdapter.setBaseNum(baseNum);
                        mAdapter.setAdjustOffset(0);
                        XJKLog.w(TAG, "波形绘制准备开始  固定设置:baseNum=" + baseNum + " offset=" + 0);
                    } else if (i == 0 && !mFirstTimeFilter) {
                        // Later blocks steer the adapter's buffer towards 153 samples. For
                        // example, a buffer of 200 gives (200 - 153) / 20 = 2.35; a buffer of 300
                        // gives 7.35, clamped to 2.55; a buffer of 50 gives -5.15, clamped to
                        // -2.55.
                        float averageOffset_C = (mAdapter.getBufferSize() - STANDARD_DIFF) / SHOW_FRAME;
                        if (averageOffset_C > buffAdjustMaxOffset) {
                            averageOffset_C = buffAdjustMaxOffset;
                        }
                        if (averageOffset_C < -1 * buffAdjustMaxOffset) {
                            averageOffset_C = -1 * buffAdjustMaxOffset;
                        }
                        int currentBuffNum = mAdapter.getBufferSize();
                        mAdapter.setBaseNum(baseNum);
                        mAdapter.setAdjustOffset(averageOffset_C);
                        if (XJKApplication.debug) {
                            XJKLog.w(TAG, "调整取数C  调整设置:baseNum=" + baseNum + " offset=" + averageOffset_C + " currentBuffNum:" + currentBuffNum);
                        }
                    }
                }
            }
        }
        mFirstTimeFilter = false;
        if (array == null) {
            XJKLog.e(TAG, "滤波后数据为空");
            return;
        }

        XJKLog.e(TAG, "mIsShow  = " + mIsSHow);
        synchronized (mLock) {
            // The draw decision is recomputed under mLock from both flags, so a handler change
            // between blocks is seen here.
            mIsSHow = (mSelfOk && mPeerOk);
            if (XJKApplication.debug) {
                XJKLog.e(TAG, "块滤波出数据，当前显示状态：" + mIsSHow);
            }
            if (mIsSHow) {
                // If the processing dialog is still up when data flows again, the screen is reset
                // to live drawing before the block is drawn.
                if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
                    reSetAdapter();
                }
                displayWave(array);
            } else {
                if (dataCacheEntityBeforeShow == null) {
                    dataCacheEntityBeforeShow = new ECGRealDataCacheEntity();
                }
                // Before both flags are set, blocks are kept whole; displayWave later joins them
                // in order.
                dataCacheEntityBeforeShow.datas.add(array);
                dataCacheEntityBeforeShow.len += array.length;
                XJKLog.e(TAG, "收到数据，未显示状态下将数据缓存下来 dataCacheEntityBeforeShow length = " + dataCacheEntityBeforeShow.len);
            }
        }
    }

    /**
     * On the UI thread: closes the processing dialog, restarts the countdown, re-attaches the
     * current adapter if one was swapped out, and rebuilds and clears the display view. It also
     * cancels the dialog timeout.
     */
    private void reSetAdapter() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
                    mEcgDealDialog.dismiss();
                }
                cpvProgress.start();
                cpvProgress.setVisibility(View.VISIBLE);
                if (mLastAdapter != null) {
                    mDisplayView.clear();
                    mDisplayView.addAdapter(mAdapter);
                    if (mEcgDealDialog != null)
                        mEcgDealDialog = null;
                }
                cpvProgress.start();
                mDisplayView.create();
                mDisplayView.clear();
                mDisplayView.setIsRun(true);
                cpvProgress.setVisibility(View.VISIBLE);
                mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
                Thread filterThread = mFilterThread;
                XJKLog.d("TXJRealECGActivity", "------------------ TXJRealECGActivity mecgFilterThread  isAlive = " + (filterThread != null && filterThread.isAlive()));
            }
        });
    }

    void saveBuffer(int[] data) {
        // A copy is needed because m3sBuffer is reused and refilled by the next block.
        mRaw3sBufferForLastBlock = Arrays.copyOf(data, data.length);
    }

    /**
     * Fills buffer from index cIndex to its end with the last needLen samples of the previous
     * input. For 500 of 768 that is 268 samples, taken from the tail of either the 1024- or the
     * 768-sample copy.
     */
    private void fillBufferToFilter(int cIndex, int[] buffer) {
        int needLen = buffer.length - cIndex;
        if (mRaw3sBufferForLastBlock != null) {
            System.arraycopy(mRaw3sBufferForLastBlock, mRaw3sBufferForLastBlock.length - needLen, buffer, cIndex, needLen);
        }
    }

    /**
     * Draw point for display view.
     *
     * @param
     */
    private void displayWave(float[] array) {
        if (!mIsSHow) {
            XJKLog.e(TAG, "未准备好绘图时不应该调用这个函数:" + mIsSHow);
            return;
        }

        // Marks drawing as started; the local-ready handler checks this after its flush.
        isDisplayStart = true;
        XJKLog.e(TAG, "调用绘图函数:" + mIsSHow + "dataCacheEntityBeforeShow len = " + ((dataCacheEntityBeforeShow == null) ? "null" : dataCacheEntityBeforeShow.len));
        XJKLog.e(TAG, "调用绘图函数:" + "arrayFilterResult len = " + ((array == null) ? "0" : array.length));
        if (dataCacheEntity == null) {
            dataCacheEntity = new ECGRealDataCacheEntity();
        }
        // The first call joins every cached pre-show block into one array. For example, cached
        // blocks of 1024 and 768 samples become a 1792-sample array that is added before the
        // current block. The cache is then dropped.
        if (dataCacheEntityBeforeShow != null && dataCacheEntityBeforeShow.len != 0) {
            int before;
            float[] beforeArray = new float[dataCacheEntityBeforeShow.len];
            int from = 0;
            for (float[] curArray : dataCacheEntityBeforeShow.datas) {
                before = from + curArray.length;
                System.arraycopy(curArray, 0, beforeArray, from, curArray.length);
                from = before;
            }
            mAdapter.add(beforeArray);
            dataCacheEntity.datas.add(beforeArray);
            dataCacheEntity.len += beforeArray.length;
            dataCacheEntityBeforeShow = null;
        }

        // The handler calls this with null only to flush the pre-show cache.
        if (array != null) {
            XJKLog.d("TXJRealECGActivity", "------------------ TXJRealECGActivity arrayFilterResult = " + array.length);

            mAdapter.add(array);
            dataCacheEntity.datas.add(array);
            dataCacheEntity.len += array.length;
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewFileBegin(FileBeginEvent event) {
        XJKLog.w(TAG, "新文件开始传输，实时ECG未关闭。新文件类型：" + event.type);
        if (releaseThenDataNeedProcess()) {
            doFinish();
        }
    }

    @Deprecated
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent aEvent) {
        // Start resets the stop flag and starts the thread only if it was never started, since a
        // Java thread can be started once. Clearing mFilterStrategy makes receivedECGEvent drop
        // packets until a filter set-up assigns it again.
        XJKLog.w(TAG, "ECG状态：" + (aEvent.startEcg ? "start" : "end"));
        if (aEvent.startEcg) {
            XJKLog.d("TXJRealECGActivity", "------------------ TXJRealECGActivity  Ecg state start");
            mFilterStrategy = null;
            isEcgStop = false;
            mIsRunning = true;
            if (mFilterThread == null) {
                XJKLog.e(TAG, "mFilterThread is null");
            } else if (mFilterThread.isAlive()) {
                XJKLog.e(TAG, "mFilterThread is alive");
            } else if (mFilterThread.getState() == Thread.State.NEW) {
                mFilterThread.start();
            }
            XJKLog.d(TAG, "mFirstTimeFilter = " + mFirstTimeFilter);
            EventBus.getDefault().postSticky(new RealEcgUiState(mRealEcgUiState));
        } else {
            // On end, the filter id goes back to the pool; with nothing drawn the screen closes,
            // otherwise the VIP check decides what follows.
            FilterResource.getInstance().setFree(mFilterId);
            if (releaseThenDataNeedProcess()) {
                doFinish();
                XJKLog.i("TXJRealECGActivity", "关闭ECG:处理结束消息");
                return;
            }
            if (XJKApplication.debug) {
                mDisplayView.functionVerify();
            }
            isFirst = false;
            stopEcgForVip(aEvent);
        }
    }

    /**
     * Users whose key_vip_type is 0 get the processing dialog when the recording spans at least 12
     * s (start 1000, end 13000 qualifies), and the short-data notice otherwise. VIP users, or a
     * null event, get an end marker so the thread flushes its last partial block.
     */
    private void stopEcgForVip(ECGStateEvent aEvent) {
        if (aEvent != null && (SharedUtils.getInt("key_vip_type", 0) == 0)) {
            if (aEvent.startTime > 0 && aEvent.endTime > 0 && (aEvent.endTime - aEvent.startTime >= 12 * 1000)) {
                mEcgpath = aEvent.ecgPath;
                showEcgDealDialog();
            } else {
                showDataShort();
            }
        } else {
            ECGBean ecgBean = new ECGBean(null);
            try {
                mFilterData.put(ecgBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the BLE info listener and stops the countdown and the wave on the UI thread; it can
     * be called from the handler or the filter thread.
     */
    private void setStop() {
        BLEController.getController().removeOnBleInfoListener(mOnBleInfoListener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cpvProgress.stop();
                mDisplayView.setIsRun(false);
                mDisplayView.stop();
            }
        });
    }

    /**
     * Tells the user the recording is too short; confirming closes the screen.
     */
    private void showDataShort() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomDialog dialog = new CustomDialog(TXJRealECGActivity.this);
                dialog.setFirstButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        doFinish();
                    }
                });
                dialog.setContent(getString(R.string.ecg_to_short_we_well_not_do_anything));
                dialog.show();
            }
        });
    }

    /**
     * Refilters a whole recording, from the device history or decoded raw bytes, on the
     * "real-ecg-2" thread. Samples go into dataCacheEntity without being drawn, and the heart-rate
     * lists grow. The isStopFiltering guard stops overlapping passes.
     */
    private void filterHistoryFile(float[] originData, TXJEvent tmFile) {
        if (isStopFiltering) {
            return;
        }
        isStopFiltering = true;
        mEcgCurrentIndex = 0;
        mFirstTimeFilter = true;
        mFilterStrategy = FilterResource.getInstance().getNativeFilter();
        mShowOnRealHrList.clear();
        mProgressPointCount = 1;
        mFirstTimeFilter = true;
        mDicardPoint = false;
        mLeftCount = 0;
        mIsSHow = false;
        mSampleRatio = 256;
        XJKLog.e(TAG, "当前采样率15-2：" + mSampleRatio);
        CalcElectrodeHeartRate mCalEcgHr = ECGHrUtils.getInstance().getNativeEcgHr();
        // The live heart-rate id is returned first, so the history pass does not share calculator
        // state with the live one.
        if (freeEcgHrId != -1) {
            ECGHrUtils.getInstance().setFree(freeEcgHrId);
        }
        freeEcgHrId = ECGHrUtils.getInstance().getFreeObj(false);
        if (freeEcgHrId == -1) {
            XJKLog.e(TAG, "心率计算资源不足，无法继续处理！");
        }
        XJKLog.e(TAG, "心率参数 -2：id " + freeEcgHrId + ", sRatio:" + mEcgHrSampleRatio + ", hardVer:5");
        CalcElectrodeHeartRate.initOpNative(freeEcgHrId, mEcgHrSampleRatio, 5);
        mFilterStrategy = FilterResource.getInstance().getNativeFilter();
        int filterFreeObj = FilterResource.getInstance().getFreeObj(false);

        if (filterFreeObj == -1) {
            XJKLog.e(TAG, "滤波资源不足，无法继续处理！");
            return;
        }
        XJKLog.e(TAG, "滤波参数6-2：sampleType 4 filterId:" + filterFreeObj);
        initOk = EcgDisplayFilter.initEcgOptimization(4, filterFreeObj, true, 5);
        // Only a successfully initialised id is queued in historyFilterList, where
        // handleBlockFilterForDownloadData picks it up; failed ids go straight back.
        if (initOk) {
            synchronized (historyFilterList) {
                historyFilterList.add(filterFreeObj);
            }
        } else {
            XJKLog.e(TAG, "滤波初始化失败,实例ID -2:" + filterFreeObj);
            FilterResource.getInstance().setFree(filterFreeObj);
        }
        // Same sizes as the live path: 153-sample target, 2.55 limit, 768-sample buffer. The block
        // state is reset, so the first block is again 1024 samples.
        STANDARD_DIFF = (int) (0.6 * mSampleRatio);
        buffAdjustMaxOffset = STANDARD_DIFF / (SHOW_FRAME * 3);

        m3sBuffer = new int[3 * mSampleRatio];
        dataToFilter = null;
        mFirstTimeFilter = true;
        currentIndex = 0;
        if (mFilterDownloadThread == null) {
            mFilterDownloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One pass normally clears the flag at its end. If an exception escapes, the
                    // flag stays set and the whole pass runs again.
                    while (mIsFilterDownloadRunning) {
                        try {
                            mEcgCurrentIndex += originData.length;
                            int[] tempHr = ECGHrUtils.calculateEcgHr(originData, TAG, mCalEcgHr, freeEcgHrId);
                            for (int i = 0; i < tempHr.length; i++) {
                                if (tempHr[i] != 999) {
                                    mHrList.add(new ECGHrTimeInfo(tempHr[i], mEcgCurrentIndex - originData.length + i));
                                    synchronized (mShowOnRealHrList) {
                                        mShowOnRealHrList.add(new ECGHrTimeInfo(tempHr[i], (mEcgCurrentIndex - originData.length + i) / 2));
                                    }
                                    hrResultStr += " " + tempHr[i];
                                }
                            }
                            int len = originData.length;
                            if (XJKApplication.debug) {
                                XJKLog.e("实时ECG开头数据", "实时处理解码后的数据：" + Arrays.toString(originData));
                            }

                            // A new 1024-sample array is created each time the flag is set;
                            // handleBlockFilterForDownloadData clears the flag after the first
                            // block.
                            if (mFirstTimeFilter) {
                                dataToFilter = new int[4 * mSampleRatio];
                                XJKLog.e(TAG, "第一次 数据长度 为4S");

                            } else {
                                if (currentIndex == 0) {
                                    dataToFilter = m3sBuffer;
                                    XJKLog.e(TAG, "第二次 数据长度 为3S");
                                }
                            }
                            if (initOk) {
                                for (int i = 0; i < len; i++) {

                                    int filterData = (int) originData[i];
                                    if (currentIndex < dataToFilter.length) {
                                        dataToFilter[currentIndex] = filterData;
                                        currentIndex++;
                                    } else {
                                        XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                                        continue;
                                    }
                                    if (currentIndex == dataToFilter.length) {
                                        handleBlockFilterForDownloadData(dataToFilter, currentIndex);
                                        currentIndex = 0;
                                        dataToFilter = m3sBuffer;
                                    }
                                }
                                // The trailing partial block is padded only if an earlier block
                                // exists, and its output is then trimmed to the real count.
                                if (currentIndex > 0) {
                                    if (mRaw3sBufferForLastBlock != null) {
                                        fillBufferToFilter(currentIndex, dataToFilter);
                                    }
                                    handleBlockFilterForDownloadData(dataToFilter, currentIndex);
                                    mFirstTimeFilter = false;
                                    currentIndex = 0;
                                }
                                // Heart-rate summary for the saved file, with an empty id; the
                                // filter id is then returned to the pool.
                                getHrResult((tmFile == null) ? null : tmFile.getDataFilePath(), "");
                                synchronized (historyFilterList) {
                                    if (historyFilterList.size() > 0) {
                                        int id = historyFilterList.remove(0);
                                        FilterResource.getInstance().setFree(id);
                                    }
                                }
                            }

                            int vip = SharedUtils.getInt("key_vip_type", 0);
                            // VIP users go straight to the preview screen with the refiltered
                            // data, and this screen closes; others stay for the upload result.
                            if (vip != 0) {
                                RealECGTempShowActivity.jump2Me(TXJRealECGActivity.this, dataCacheEntity);
                                doFinish();
                            }
                            mIsFilterDownloadRunning = false;
                            isStopFiltering = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            XJKLog.i(TAG, "处理实时ECG发送异常" + e.getLocalizedMessage());
                        }
                    }
                }
            }, "real-ecg-2");
        }
        if (!mIsFilterDownloadRunning) {
            if ((mFilterDownloadThread != null) && (!mFilterDownloadThread.isAlive())) {
                mIsFilterDownloadRunning = true;
                mFilterDownloadThread.start();
            }
        }
    }

    /**
     * Created in onCreate, so it runs on the main thread; every timer, dialog and save step posted
     * through it runs there. The activity is held by a WeakReference, and nothing is done once it
     * is gone.
     */
    class TimeOutHandler extends Handler {
        WeakReference<TXJRealECGActivity> mReference;
        long endTime;

        TimeOutHandler(TXJRealECGActivity aActivity) {
            mReference = new WeakReference<>(aActivity);
            endTime = Cache.getLong("ecg_event_time", System.currentTimeMillis()) + 5900;
        }

        @Override
        public void handleMessage(Message aMessage) {
            if (XJKApplication.debug) {
                XJKLog.i(TAG, " handleMessage," + aMessage.what + " thread:" + Thread.currentThread().getName() + " this:" + this);
            }
            TXJRealECGActivity activity = mReference.get();

            if (activity == null) {
                return;
            }

            if (aMessage.what == MSG_TIME_OUT) {
                // nothing to do
            } else if (aMessage.what == MSG_ECG_DISCONNECT_TIME_OUT) {
                if (mAdapter != null) {
                    mAdapter.setBtNoData(true);
                }
                notifyQuitTimes++;
                mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
            } else if (aMessage.what == MSG_ECG_TIME_OUT_RESET_STATE) {
                XJKLog.i("TXJRealECGActivity", "异常处理，超过1s没有ECG数据，重置ECG状态:" + aMessage.what);
                TimeoutResetStateEvent event = new TimeoutResetStateEvent();
                EventBus.getDefault().post(event);
            } else if (aMessage.what == MSG_SYNC_ECG_TIME_OUT) {
                mPeerOk = true;
                mSelfOk = true;
                synchronized (mLock) {
                    mIsSHow = true;
                }
                XJKLog.i("TXJRealECGActivity", "手表ECG同步消息超时，开始显示");
            } else if (aMessage.what == MSG_ECG_TIME_OUT_BLOCK_LOCAL_READY) {
                mSelfOk = true;
                synchronized (mLock) {
                    mIsSHow = (mPeerOk & mSelfOk);
                    if (mIsSHow) {
                        displayWave(null);
                        XJKLog.e(TAG, "两端都准备好开始绘图，重置adapter");
                        if (!isDisplayStart) {
                            reSetAdapter();
                        }
                    }

                }

                XJKLog.w(TAG, "本端准备好,mIsSHow:" + String.valueOf(mIsSHow));
            } else if (aMessage.what == MSG_UPDATE_PROGRESS) {
                // Cycles the dots 1 → 2 → 3 → 1 through count % 3 + 1 and re-posts itself. Once
                // the wave shows, the dialog is dismissed and the countdown starts, ending the
                // chain.
                if (!mIsSHow) {
                    String msg = getString(R.string.waveform_acquisition);
                    activity.mProgressDialog.setMsgTxt(msg);
                    String showPoint = (mProgressPointCount == 1) ? "•" : (mProgressPointCount == 2 ? "••" : "•••");
                    mProgressPointCount = mProgressPointCount % 3 + 1;
                    activity.mProgressDialog.setProgressText(showPoint);
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, TIMER_MSG_UPDATE_PROGRESS);
                } else {
                    activity.mProgressDialog.dismiss();
                    activity.cpvProgress.start();
                    activity.cpvProgress.setVisibility(View.VISIBLE);
                }
            } else if (aMessage.what == MSG_SHOW_SAVE_DIALOG) {
                // Normal users: unless the falloff dialog is up, show the processing dialog and
                // record a type 1 event at eventTime. Then leave ECG mode, listen for the record,
                // and ask the device for its history at eventTime in seconds.
                if (!Config.isManufacturer() && !DebugController.beProducMode) {
                    ivHeartIcon.setAnimation(null);
                    if (showFalloff) {
                        return;
                    }
                    showEcgDealDialog();


                    TXJEvent event = new TXJEvent();
                    event.setUserId(SharedUtils.getString("key_user_id"));
                    event.setEventTime(DateUtils.format_yyyyMMddHHmmss(eventTime));
                    event.setCreateTime(System.currentTimeMillis());
                    event.setDeleteTime(0);
                    event.setDelete(false);
                    event.setDataFileMD5(null);
                    event.setDataFilePath(null);
                    event.setUploadServer(false);
                    event.setType(1);
                    DataBaseHelper.getInstance().insert(event);
                    BLEController.setEcg(false);
                    BLEController.getController().addOnMrecordListener(mOnMrecordListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        BLEConnector.getBleManager().setGatt(1);
                    }
                    BLEController.getController().sendCommand(TxjSendCommand.commandHistoryDataNew(3, Integer.toString(0), 0, (int) (eventTime / 1000)));
                } else {
                    // Manufacturer or production mode uses the buffered bytes instead. They are
                    // capped at runs * 7680 samples * 3 / 2 bytes, which is 11520 bytes for one
                    // run.
                    byte[] data = mRawDataBuf.toByteArray();
                    int measureTimes = SharedUtils.getInt("switch_txj_ecg_times", 1);
                    int fullLength = (measureTimes * 256 * 30 * 3) / 2;
                    if (fullLength < data.length) {
                        data = Arrays.copyOf(data, fullLength);
                    }
                    if (XJKApplication.debug) {
                        XJKLog.e(TAG, this + "stopMeasure原始数据:" + data.length + "  " + BLE_Utils_.bytesToHexString(data));
                    }
                    String timeName = DateUtils.format_yyyyMMddHHmmss(eventTime);
                    TXJEvent txjEvent = TXJFileUtil.manufactureSaveRealEcgToFile(data, eventTime, timeName);
                    if (txjEvent != null) {
                        EventBus.getDefault().post(txjEvent);
                        mEcgpath = txjEvent.getDataFilePath();
                        // The cache is emptied so the refilter pass refills it. The window spans
                        // runs * 30 s from eventTime, which getHrResult uses for its time check.
                        dataCacheEntity.len = 0;
                        dataCacheEntity.datas.clear();
                        dataCacheEntity.startTime = eventTime;
                        dataCacheEntity.endTime = eventTime + measureTimes * 30 * 1000;

                        // every 3 bytes hold two 12-bit samples centred on 2048
                        int nowCount = data.length / 3;
                        float[] showData = new float[nowCount * 2];
                        for (int i = 0; i < nowCount; i++) {
                            int j1 = i * 3;
                            // The first sample is byte 0 shifted up 4 bits, plus the high nibble
                            // of byte 1; the second is the low nibble of byte 1 shifted up 8 bits,
                            // plus byte 2. For example, bytes 0x80, 0x08, 0x00 give 0x800 and
                            // 0x800, both 0 after centring.
                            int first = (((data[j1] & 0xff) << 4) | (((data[j1 + 1] >> 4) & 0xf) & 0xff));
                            int second = ((((data[j1 + 1] & 0xff) << 8) & 0xf00) | (data[j1 + 2] & 0xff));
                            showData[i * 2] = first - 2048;
                            showData[i * 2 + 1] = second - 2048;
                        }
                        XJKLog.e(TAG, this + "原始数据,ECG数据回显:" + showData.length + "  " + Arrays.toString(showData));
                        filterHistoryFile(showData, txjEvent);
                    }
                }
            } else if (aMessage.what == MSG_ECG_DEAL_DIALOG_STATE) {
                XJKLog.w(TAG, "数据处理超时");
                reset2ErrorEcgDealDialog();
            }
        }

    }

    /**
     * Routed through the handler so the save flow runs on the main thread, even when stopMeasure
     * is called from a worker thread.
     */
    private void sendShowSaveFromTxj() {
        mTimeOutHandler.sendEmptyMessage(MSG_SHOW_SAVE_DIALOG);
    }

    /**
     * Asks whether to save the recording. OK records a type 1 event with the current device
     * number, requests the history record and shows a loading dialog; Cancel closes. Pressing back
     * on either dialog asks before quitting the download.
     */
    private void showSaveFromTxj(final TXJRealECGActivity aActivity) {
        WaittingDialog.OnBackListener onBackListener = new WaittingDialog.OnBackListener() {
            @Override
            public void handleBackPress() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final CustomDialog dialog = new CustomDialog(aActivity);
                        dialog.setFirstButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismissLoading();
                                dialog.dismiss();
                                doFinish();
                            }
                        });
                        dialog.setSecondButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContent(getString(R.string.txj_realecg_quit_download_tips));
                        dialog.show();
                    }
                });
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomDialog dialog = new CustomDialog(aActivity);
                dialog.setFirstButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        TXJEvent event = new TXJEvent();
                        event.setUserId(SharedUtils.getString("key_user_id"));
                        event.setEventTime(DateUtils.format_yyyyMMddHHmmss(eventTime));
                        event.setCreateTime(System.currentTimeMillis());
                        event.setDeleteTime(0);
                        event.setDelete(false);
                        event.setDataFileMD5(null);
                        event.setDataFilePath(null);
                        event.setUploadServer(false);
                        event.setType(1);

                        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
                        if (device != null) {
                            event.deviceNumber = device.id;
                        }
                        DataBaseHelper.getInstance().insert(event);
                        BLEController.setEcg(false);
                        BLEController.getController().addOnMrecordListener(mOnMrecordListener);

                        BLEController.getController().sendCommand(TxjSendCommand.commandHistoryDataNew(3, Integer.toString(0), 0, (int) (eventTime / 1000)));
                        showLoading(false);
                        setLoadingDialogBackListener(onBackListener);
                    }
                });

                dialog.setSecondButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        doFinish();
                    }
                });
                dialog.setContent(getString(R.string.is_save_ecg_to_local));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOut(false);
                dialog.setBackListener(onBackListener);
                dialog.show();
            }
        });
    }

    private OnMrecordListener mOnMrecordListener = new OnMrecordListener() {
        @Override
        public void onProgress(int progress, int max, int extra) {
            // The loading dialog closes once the transfer reports progress reaching its maximum.
            if (progress >= max) {
                dismissLoading();
            }

        }

        @Override
        public void onMrecor(MrecordBean bean) {
            XJKLog.i(TAG, "历史ECG下载完成:" + DateUtils.getTimeString(eventTime, 6) + " " + bean.toString());

            dismissLoading();
            String timeName = DateUtils.format_yyyyMMddHHmmss(eventTime);
            TXJEvent file = TXJFileUtil.saveHisEcgToFile(bean, eventTime, timeName);
            if (file != null) {
                EventBus.getDefault().post(file);
                mEcgpath = file.getDataFilePath();
            }
            dataCacheEntity.len = 0;
            dataCacheEntity.datas.clear();
            dataCacheEntity.startTime = eventTime - 30 * 1000;
            dataCacheEntity.endTime = eventTime + 30 * 1000;

            filterHistoryFile(bean.ecgData, file);
        }

        @Override
        public void onTimeOut(int progress, String trace) {
            toast("文件保存失败");
            dismissLoading();
            doFinish();
        }
    };
    /**
     * Filter ids borrowed for history passes; the list locks on itself. The first entry filters
     * every block of a pass and is freed after the pass; onDestroy frees the rest when a pass is
     * still running.
     */
    private List<Integer> historyFilterList = new ArrayList<>();

    /**
     * Synchronized version of the live block step for history data. It filters with the first
     * history id, converts the output to voltage the same way and appends it to dataCacheEntity.
     * Nothing is drawn and no adapter rate is adjusted.
     */
    private synchronized void handleBlockFilterForDownloadData(int[] datatoFilter, int all) {
        XJKLog.d(TAG, "------------------ TXJRealECGActivity  dataToFilter = " + datatoFilter.length);

        if (XJKApplication.debug) {
            XJKLog.e(TAG, "块滤波:" + datatoFilter.length);
        }

        if (XJKApplication.debug) {
            try {
                String d = "," + Arrays.toString(datatoFilter).replace("[", "").replace("]", "");
                mTestFilterTempShowBefore.write(d.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        float[] array = null;
        if (!FilterResource.mIsDestruct) {
            long s = System.currentTimeMillis();
            // With no history id queued, the array stays null and the block is skipped at the null
            // check below.
            if (historyFilterList.size() > 0) {
                XJKLog.e(TAG, "filterData filterId  = " + mFilterId + "datatoFilter size = " + datatoFilter.length);
                if (historyFilterList.size() > 0) {
                    array = EcgDisplayFilter.optimizeEcgSignal((datatoFilter), datatoFilter.length, historyFilterList.get(0), 1);
                    saveBuffer(datatoFilter);
                }
            }

            if (XJKApplication.debug) {
                long c = System.currentTimeMillis() - s;
                XJKLog.e("Debug_ecg", "滤波时间：" + c);
            }
            if (array == null) {
                XJKLog.e(TAG, "滤波返回空！！！");
                return;
            }

            if (XJKApplication.debug) {
                try {
                    String d = "," + Arrays.toString(array).replace("[", "").replace("]", "");
                    mTestFilterAfter.write(d.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // all is the real sample count; outputs for padded positions are dropped.
            if (all != datatoFilter.length) {
                array = Arrays.copyOfRange(array, 0, all);
            }

            for (int i = 0; i < array.length; i++) {
                int h = (int) array[i];
                if (h == FilterResource.FILTER_INITIAL_VALUE) {
                    continue;
                } else if (h > FilterResource.FILTER_INITIAL_VALUE) {
                    XJKLog.w(TAG, "滤波出现错误:" + h);
                    break;
                }
                array[i] = Utils.toEcgVoltageWith1mvAdTxj(h);
            }
        }
        mFirstTimeFilter = false;

        if (array == null) {
            XJKLog.e(TAG, "滤波后数据为空");
            return;
        }
        if (dataCacheEntity == null) {
            dataCacheEntity = new ECGRealDataCacheEntity();
        }
        dataCacheEntity.datas.add(array);
        dataCacheEntity.len += array.length;
    }

    /**
     * Stops the live pipeline: the end marker, the thread interrupt, the display and the
     * countdown. It returns true when nothing has been drawn, telling callers to close the screen
     * instead of saving.
     */
    private boolean releaseThenDataNeedProcess() {
        isEcgStop = true;
        stopFilter();
        if (mDisplayView != null) {
            mDisplayView.stop();
        }
        if (cpvProgress != null) {
            cpvProgress.stop();
        }
        return (dataCacheEntity == null) || (dataCacheEntity.datas.size() == 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgUploadFinished(EcgUploadFinishEvent event) {
        XJKLog.d(TAG, "文件发送完成 ------");
        if ((event.mEcgInfo == null) || (!event.mEcgInfo.path.equals(mEcgpath))) {
            return;
        }
        XJKLog.d(TAG, "文件发送完成 ------配对成成功");
        if (event.successCode == -1) {
            stopEcgDealDialog();
        } else {
            resetEcgDealDialog(event.mEcgInfo, event.mSensorFileInfo);
            getHrResult(mEcgpath, event.mEcgInfo.id);
        }
    }

    /**
     * Summarises mHrList into max, min and average. Only rates from 1 to 300 count. The average is
     * a harmonic mean: rates 60, 120 and 0 give 2 / (1/60 + 1/120) = 80. Ties keep the first index
     * for max and min. dataCacheEntity must exist, because its times and summary are used.
     */
    private void getHrResult(String path, String id) {
        int MAXhr = 0;
        int minHr = 300;
        int AVGhr;
        int minTime = 0;
        int maxTime = 0;
        int effectiveValueLength = 0;
        double x1 = 0.0;
        if ((mHrList != null) && (mHrList.size() > 0)) {
            effectiveValueLength = mHrList.size();
            for (int i = 0; i < mHrList.size(); i++) {
                if (mHrList.get(i).ecgHr > MAXhr && mHrList.get(i).ecgHr < 301) {
                    MAXhr = mHrList.get(i).ecgHr;
                    maxTime = mHrList.get(i).index;
                }
                if (mHrList.get(i).ecgHr < minHr && mHrList.get(i).ecgHr > 0) {
                    minHr = mHrList.get(i).ecgHr;
                    minTime = mHrList.get(i).index;
                }
                if ((mHrList.get(i).ecgHr <= 0) || (mHrList.get(i).ecgHr > 300)) {
                    effectiveValueLength--;
                } else {
                    // harmonic mean of the valid heart rates
                    x1 = x1 + 1.0 / mHrList.get(i).ecgHr;
                }
            }
        }
        if (XJKApplication.debug) {
            XJKLog.d(TAG, "*********************************** result = " + hrResultStr);
        }
        // The span is only checked against zero: a window of exactly 1000 ms gives 0 and an
        // average of 0.
        double time = (float) (dataCacheEntity.endTime - dataCacheEntity.startTime) / 1000.0 - 1.0;
        if (time != 0) {
            // With no valid rates, 0 / 0.0 is NaN and Math.round turns it into 0.
            AVGhr = Math.round((float) (effectiveValueLength / x1));
            if (XJKApplication.debug) {
                XJKLog.d(TAG, "心率值不一致mHrList.size:" + mHrList.size() + " effectiveValueLength = " + effectiveValueLength + "  endTime = " + dataCacheEntity.endTime + " startTime = " + dataCacheEntity.startTime + "   time = " + time);
            }
        } else {
            XJKLog.d(TAG, "平均心率计算发生异常，时长为0");
            AVGhr = 0;
        }
        if (XJKApplication.debug) {
            XJKLog.d(TAG, "------------------- MAXhR = " + MAXhr + "  minHr = " + minHr + " avgHR = " + AVGhr + "   path = " + path + "  ecgId" + id);
        }
        ECGHrInfo ecgHrInfo = new ECGHrInfo();
        ecgHrInfo.AVGHr = AVGhr;
        ecgHrInfo.maxHr = MAXhr;
        // A minimum left at its starting value of 300 means no valid rate was found, and 0 is
        // reported.
        ecgHrInfo.minHr = ((minHr == 300) ? 0 : minHr);
        ecgHrInfo.path = path;
        ecgHrInfo.ecgId = id;
        ecgHrInfo.maxTime = maxTime;
        ecgHrInfo.minTime = minTime;
        dataCacheEntity.ecgHrInfo = ecgHrInfo;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBTStateEvent(BTStateEvent event) {
        if (event.state < 0) {
            mNotesOnBtState.setText(getResources().getText(R.string.real_ecg_bt_disconnect));
            mNotesOnBtState.setBackgroundResource(R.drawable.shape_transparent_progress_dialog_rect);
            mNotesOnBtState.setVisibility(View.VISIBLE);

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void readStartAndEndTimeEvent(ECGPacketDateEvent ecgPacketDateEvent) {
        if ((dataCacheEntity == null) || (ecgPacketDateEvent == null)) {
            return;
        }
        dataCacheEntity.startTime = ecgPacketDateEvent.startTime;
        dataCacheEntity.endTime = ecgPacketDateEvent.enTime;
        XJKLog.i(TAG, "实时Ecg结束包时间信息：" + ecgPacketDateEvent.startTime + "   " + ecgPacketDateEvent.enTime);
    }


    @Override
    protected void onStart() {
        mDisplayView.start();
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            if (!isDataEnd && mFilterThread != null) {
                restartFilterThread();
            }
        }
        XJKLog.e("实时ECG优化", "ECG测量界面onStart");
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops events, clears the loop flag and cancels the data, progress and
        // sync timers under mLock. The thread stays blocked in take until another item arrives.
        EventBus.getDefault().unregister(this);
        XJKLog.d(TAG, "TXJRealECGActivity = " + toString() + "onStop");
        mIsSHow = false;
        BLEController.setEcg(false);
        mIsRunning = false;
        notifyQuitTimes = 0;
        synchronized (mLock) {
            mTimeOutHandler.removeMessages(MSG_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mTimeOutHandler.removeMessages(MSG_ECG_DISCONNECT_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_SYNC_ECG_TIME_OUT);
            mTimeOutHandler.removeMessages(MSG_ECG_TIME_OUT_RESET_STATE);
        }
        mDisplayView.pause();
        super.onStop();
    }

    /**
     * A thread still blocked in take simply carries on once mIsRunning is true again. An ended
     * thread has its ids returned and is rebuilt by initFilter. The sync fallback is re-armed when
     * the peer flag was never set.
     */
    private void restartFilterThread() {
        if (mFilterThread.isAlive()) {
            mIsRunning = true;
        } else {
            if (mFilterId != -1) {
                FilterResource.getInstance().setFree(mFilterId);
            }
            if (freeEcgHrId != -1) {
                ECGHrUtils.getInstance().setFree(freeEcgHrId);
            }
            mFilterThread = null;
            initFilter();
        }
        if (!mPeerOk) {
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_SYNC_ECG_TIME_OUT, TIMER_MSG_MSG_SYNC_ECG_TIME_OUT);
        }
    }

    /**
     * Makes the no-data timers start only on the first onResume; later packets keep them going.
     */
    boolean mCheckDataFromStart = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!mCheckDataFromStart) {
            notifyQuitTimes = 0;
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DISCONNECT_TIME_OUT, TIMER_MSG_ECG_DISCONNECT_TIME_OUT);
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_TIME_OUT_RESET_STATE, TIMER_MSG_MSG_ECG_TIME_OUT_RESET_STATE);
            mCheckDataFromStart = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases everything this screen holds: views, dialogs, the GATT setting, all handler
        // messages, the filter thread and both pool ids. It announces the end with
        // TXJRealEcgFinish, removes all three BLE listeners and restores the device's sample
        // config.
        super.onDestroy();
        if (mDisplayView != null)
            mDisplayView.stop();
        if (mEcgDealDialog != null && mEcgDealDialog.isShowing()) {
            mEcgDealDialog.dismiss();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            BLEConnector.getBleManager().setGatt(0);
        }
        mProgressDialog.dismiss();
        cpvProgress.stop();
        ivHeartIcon.setAnimation(null);
        heartAnimation.cancel();
        heartAnimation = null;
        mTimeOutHandler.removeCallbacksAndMessages(null);
        stopFilter();

        if (mFilterId != -1) {
            FilterResource.getInstance().setFree(mFilterId);
        }
        if (freeEcgHrId != -1) {
            ECGHrUtils.getInstance().setFree(freeEcgHrId);
        }
        EventBus.getDefault().post(new TXJRealEcgFinish());
        BLEController.getController().removeOnMrecordListener(mOnMrecordListener);
        BLEController.getController().removeOnEcgListener(mOnEcgListener);
        BLEController.getController().removeOnBleInfoListener(mOnBleInfoListener);
        Config.setSampleByDeviceType(XJKDeviceManager.getManager().getCurrentDeviceType());

        // Only in debug builds are the trace files closed, the raw buffer dropped and a running
        // history pass stopped with its filter ids returned.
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


            if (mTestFilterTempShowBefore != null) {
                try {
                    mTestFilterTempShowBefore.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mRawDataBuf != null) {
                try {
                    mRawDataBuf.close();
                    mRawDataBuf = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mIsFilterDownloadRunning) {
                mIsFilterDownloadRunning = false;
                for (int id : historyFilterList) {
                    FilterResource.getInstance().setFree(id);
                }
                mFilterDownloadThread.interrupt();
            }


        }
    }

    /**
     * The end marker goes in before the interrupt, so a thread that takes it first can still flush
     * its last partial block.
     */
    private void stopFilter() {
        ECGBean ecgBean = new ECGBean(null);
        try {
            mFilterData.put(ecgBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mIsRunning = false;
        if (mFilterThread != null) {
            mFilterThread.interrupt();
            XJKLog.e(TAG, "mFilterThread interrupt");
            mFilterThread = null;
        }
        timeLast = 0;
    }

    public void doFinish(View aView) {
        doFinish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The loop flag is cleared right after the system back handling, before doFinish.
        mIsRunning = false;
        doFinish();
        XJKLog.i("TXJRealECGActivity", "关闭ECG:onBackPressed");
    }

    /**
     * Cancels the dialog timeout, shows the upload failure with Cancel closing the screen, and
     * stops the dialog's progress.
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
                    doFinish();
                }
            });
        }
        stopEcgDealDialog();
    }

    public void doFinish() {
        mIsRunning = false;
        finish();
        XJKLog.i(TAG, "关闭ECG:doFinish_A:" + toString());
    }

    /**
     * Not shown while the electrode-falloff dialog is up. The dialog is created lazily, shows its
     * processing text and is armed with the long timeout; pressing back asks before quitting. The
     * adapter is replaced with a clean one for any later reSetAdapter, and with no network it
     * fails at once.
     */
    private void showEcgDealDialog() {
        if (showFalloff) {
            return;
        }
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onConfirmClickListen() {

                }

                @Override
                public void onCancelClickListen() {
                    doFinish();
                }
            });
        }
        mEcgDealDialog.setContent(getString(R.string.data_processing), false);
        mEcgDealDialog.show();
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_ECG_DEAL_DIALOG_STATE, TIMER_MSG_MSG_ECG_DEAL_DIALOG_TIME_OUT);
        mEcgDealDialog.setCancelable(false);
        mEcgDealDialog.setBackListener(new WaittingDialog.OnBackListener() {
            @Override
            public void handleBackPress() {
                TXJRealECGActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TXJRealECGActivity activity = TXJRealECGActivity.this;
                        final CustomDialog dialogme = new CustomDialog(activity);
                        dialogme.setFirstButton(TXJRealECGActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TXJRealECGActivity.this.dismissLoading();
                                dialogme.dismiss();
                                TXJRealECGActivity.this.doFinish();
                            }
                        });
                        dialogme.setSecondButton(TXJRealECGActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogme.dismiss();
                            }
                        });
                        dialogme.setContent(TXJRealECGActivity.this.getString(R.string.txj_realecg_quit_download_tips));
                        dialogme.show();
                    }
                });
            }
        });

        mLastAdapter = mAdapter;
        mAdapter = new RefreshECGDisplayAbstractAdapter();
        mAdapter.setBtNoData(false);
        mAdapter.setWaveColor(Color.BLACK);
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1.0f));
        mAdapter.setBaseNum(0f);
        mAdapter.setAdjustOffset(0f);
        if (!NetworkUtils.isWork()) {
            reset2ErrorEcgDealDialog();
            toast(R.string.network_connection_error);
        }
    }

    /**
     * Confirm generates an order for the uploaded record. Cancel deletes its database rows, its
     * data, filter and .xjkpic files, and closes the screen.
     */
    private void resetEcgDealDialog(final ECGInfo ecgInfo, final SensorFileInfo sensorFileInfo) {
        mTimeOutHandler.removeMessages(MSG_ECG_DEAL_DIALOG_STATE);
        if (mEcgDealDialog == null) {
            return;
        }
        mEcgDealDialog.setContent(getString(R.string.data_deal_finish_is_save), true);
        mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
            @Override
            public void onConfirmClickListen() {
                mPresenter.generateOrder(SharedUtils.getString("key_user_id"), ecgInfo.id, ecgInfo, sensorFileInfo);
            }

            @Override
            public void onCancelClickListen() {
                DataBaseHelper.getInstance().delete(ecgInfo);
                File file = new File(ecgInfo.path);
                if (file.exists()) {
                    file.delete();
                }
                file = new File(ecgInfo.filterPath);
                if (file.exists()) {
                    file.delete();
                }
                if (sensorFileInfo != null) {
                    DataBaseHelper.getInstance().delete(sensorFileInfo);
                }
                file = new File(ecgInfo.path.replace(".jkwall", ".xjkpic"));
                if (file.exists()) {
                    file.delete();
                }
                doFinish();
            }
        });
    }

    /**
     * Only a visible dialog has its progress bar stopped.
     */
    private void stopEcgDealDialog() {
        if (mEcgDealDialog == null || !mEcgDealDialog.isShowing()) {
            return;
        }
        mEcgDealDialog.stopProgressBar();
    }

    private OnEcgListener mOnEcgListener = new OnEcgListener() {
        @Override
        public void onEcgData(ECGBean aData, boolean adorn, boolean motion) {
            receivedECGEvent(aData);
            boolean adornChanged = mIsAdorn != adorn;
            if (adornChanged) {
                mIsAdorn = adorn;
                if (!mIsAdorn) {
                    showFalloff();
                }
            }
        }

        @Override
        public void onLost() {

        }
    };

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo aOrderInfo,
                                       ECGInfo aEcgInfo,
                                       SensorFileInfo aSensorFileInfo) {
        Intent data = new Intent(TXJRealECGActivity.this, ConfirmPayActivity.class);
        data.putExtra("ext_order_info", new Gson().toJson(aOrderInfo));
        data.putExtra(EXT_OPERATION_TYPE, String.valueOf(2));
        data.putExtra("ext_pay_for_type", 1);
        data.putExtra("ext_ecg_info", new Gson().toJson(aEcgInfo));
        data.putExtra("ext_sensorfile_info", new Gson().toJson(aSensorFileInfo));
        startActivity(data);
        doFinish();
        XJKLog.i("TXJRealECGActivity", "关闭ECG:生成订单成功");
    }

    @Override
    public void onGeneratrOrderFailed(String errMsg) {
        toast(errMsg);
    }

    /**
     * The flag is set even when the activity is finishing, so the save flow and the processing
     * dialog stay blocked. The dialog is reused, and OK closes the screen.
     */
    final void showFalloff() {
        showFalloff = true;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mFalloffDialog == null) {
            mFalloffDialog = new CustomDialog(this, false);
        }
        if (mFalloffDialog.isShowing()) {
            mFalloffDialog.dismiss();
        }
        mFalloffDialog.setFirstButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showFalloff = false;
                mFalloffDialog.dismiss();
                doFinish();
            }
        });
        mFalloffDialog.setContent(getString(R.string.txj_ecg_falloff));
        mFalloffDialog.show();

    }

    /**
     * Set while an electrode-falloff warning is pending; it suppresses the processing dialog and
     * the save flow.
     */
    boolean showFalloff = false;

    private OnBleInfoListener mOnBleInfoListener = new TXJRealECGActivityBleListener(this) {
        public void OnrtPushData(ECGBean ecgData, HeartStepData heartStepData) {

        }

        public void onBloodPressure(int sbp, int dbp) {

        }

        // Device-pushed heart rates of zero or below are ignored; the others go through the same
        // display rules as calculated ones.
        public void onHeartRate(int aHeartRat) {
            if (aHeartRat <= 0)
                return;
            if (mTvHeartRate != null && ivHeartIcon != null) {
                setHeartRate(aHeartRat);
            }
        }

        // Power state 0 raises the falloff warning. Any other state while that warning is pending
        // closes the screen.
        public void onDevicePowerChange(int state) {
            if (state != 0 && showFalloff) {
                doFinish();
            }
            if (state == 0) {
                showFalloff();
            }
        }
    };

}
