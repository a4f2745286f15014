/*
 * Shows one recorded ECG as a strip of fixed-width blocks that scroll sideways, with an optional
 * PPG trace drawn over the same blocks. onCreate reads the record passed as JSON in the intent and
 * works out the sample rates from the file header or from fallbacks. It then has ECGPresenter
 * decode the file; onDecode and onDecodePpg store the results in shared array fields and call
 * update(), which recomputes the block size and count. The RecyclerView adapter then cuts each
 * block out of those arrays by position. EventBus handlers, registered in onCreate and
 * unregistered in onDestroy, react to download, upload, payment and file-store events, and a
 * background HandlerThread computes manufacturer-mode amplitude readouts off the UI thread.
 */
package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.PortraitAdapterActivity;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.data.PDFCreator;
import com.garvefen.hp.app.ecg.data.Screen;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.ecg.ui.ZoomView;
import com.garvefen.hp.app.ecg.util.CounselDoctorUtils;
import com.garvefen.hp.app.ppg.PPGActivity;
import com.garvefen.hp.app.ppg.PPGPresenter;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.CancelEcgPayEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.event.EcgPaySuccessEvent;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.DeviceInfoUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.utils.ViewUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.hp.widget.RenameDialog;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 心电详情
 */
public class ECGActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {


    /**
     * Samples subtracted from every AF start and end index through getExcursionPoint. initData
     * sets it to mSample, so the shift is one second of data. Because the field is static, the
     * value from the last opened record is shared by every instance.
     */
    private static int EXCURSION_LEN = 512;
    /**
     * Subtracted after the one-second shift to get mStartPoint. For example, with an AF start at
     * 10000 and mSample 512, mStartPoint is 10000 - 512 - 2048 = 7440.
     */
    private static final int START_AF_MARGIN = 2048;//房颤起始点前的绘图余量
    public static final String EXT_OPERATION_TYPE = "ext_operation_type";
    private Button mBtnSet;
    private ImageView mIvReverse;
    private ImageView mIvPpg;
    private MarqueeTextView mTvMarkHint;

    private RecyclerView mRecyclerView;
    private ECGTableView mEcgTableView;
    private ZoomView mZoomView;
    private ImageView mIvZoom;
    private ImageView mIvConsult, mIvCollection;
    private TextView mTvSetting;
    private View mPdfTriger;
    private LinearLayout mllSavePdf;
    private ProgressBar mProgressBar;

    /**
     * Filled by setSetting with the walk speed, formatted to drop a trailing ".0", and the gain to
     * one decimal, giving for example "25mm/s 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    private RecyclerView.Adapter<?> adapter;
    private ECGPresenter mEcgPresenter;
    private TextView mTvDate, mTvDuration,
            mTvYsfc, mTvFilterState;
    private TextView mTvHeartRateNum;
    private TextView mTvAvGhr;

    private Activity mContext;

    /**
     * From DensityUtils.getEcgUnit. Each block view is 50 * mUnit pixels wide, and update() fills
     * a block with 50 / walk-speed seconds of samples, so the same 50 units on screen match the
     * mm/s speed shown in the setting text.
     */
    float mUnit;
    float mWalkSpeed;
    private Screen screen;
    /**
     * ECG samples from the first channel of the last onDecode. The adapter, the PDF export and the
     * amplitude scan all read this one array, and it is null until the first decode.
     */
    float[] mPoints;
    int mSample;
    /**
     * PPG samples with the first two seconds removed, kept as ints for the PDF export and the PPG
     * toggle check. mPpgPointsFloat holds the same values divided by 10 for drawing.
     */
    int[] mPpgPoints;
    float[] mPpgPointsFloat;
    /**
     * Samples per block and number of blocks, both set only by update(). mBlockCount is the
     * adapter's item count, so it is 0 until a decode arrives.
     */
    int mBlockSize;
    int mBlockCount;
    float mPpgWalkSpeed;
    float mPpgSample;
    float mGain;
    /**
     * When true, every block negates its ECG and PPG values before drawing, and the manufacturer
     * amplitude scan flips them as well.
     */
    boolean reverse = false;
    boolean isShowPpg = false;
    /**
     * Start of the 8-second window in which the hidden long-press gesture must be finished.
     */
    private long mSettingPdfTime;
    private PPGPresenter mPpgPresenter;
    private int mSinglePageLines;//单页行数
    private int mSharePages;//连续分享的pdf总页数
    /**
     * Positive only when the first AF episode starts far enough in. update() uses it just as a
     * flag to scroll the strip toward that episode.
     */
    private int mStartPoint = 0;//房颤起始点
    private List<AFResult> mAfList;
    /**
     * Set to false by onDecodeError so that onResume asks the presenter to decode again.
     */
    private boolean mIsSuccess = true;
    /**
     * PPG samples per block, computed in update() with the same 50-unit width as the ECG block.
     */
    private int mPpgBlockSize;
    /**
     * Set when the remark or collection state changes here, alongside the result intents sent back
     * to the caller.
     */
    private boolean dataIsUpdate = false;
    /**
     * Passed to every ECGPresenter.work call to choose filtered or unfiltered data. Both filter
     * toggles flip it and decode again.
     */
    private boolean isFilter = true;
    DeviceInfo lastDeviceInfo;
    private TextView tvFilterStatus;
    EcgDealDialog mEcgDealDialog;
    /**
     * From the intent. In chat view the duration comes from the download event's file header
     * instead of the record's start and end times, and mCheckUserId is filled, which blocks
     * editing.
     */
    private boolean isChatView = false;
    private boolean disableConsult = false;
    /**
     * Recording length in whole seconds, shown in mTvDuration and copied into the PDF data.
     */
    private long mDuration;
    private ECGHrInfo mEcgHrInfo;
    private final int validTime = 30;
    /**
     * Preference read in setManufacturerMode. Together with manufacturer or production mode, it
     * turns on the global and current amplitude readouts.
     */
    private boolean valueSwitchPhoneShowAd = false;
    /**
     * Runs on the "get-AD" background thread. Every new decode clears its queue so that no stale
     * scan reports values for a replaced array.
     */
    private final Handler mHandler;
    /**
     * Records whether the PPG wave request has already been sent, so onDecode only sends it when
     * initData could not read a suitable header.
     */
    private boolean isPreparePpg = false;
    /**
     * Time of the last accepted manufacturer screenshot click, used to drop repeated clicks.
     */
    long mLastTime = 0L;
    /**
     * Set by analysisAf to the normal or suspected-AF sentence, then copied into the PDF data.
     */
    private String mDiseaseStr = "";

    /**
     * The thread starts when the activity is constructed, before onCreate, so mHandler can be
     * final and is never null. onDestroy quits its looper, which ends the thread.
     */
    public ECGActivity() {
        //计算AD值的后台线程
        HandlerThread thread = new HandlerThread("get-AD");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * The order of the init calls matters. initSetting loads the walk speed and gain that initView
     * shows, and initView must find the views before initData writes the date, tags and icons into
     * them. disableConsult is only known after initData, and setManufacturerMode runs last so it
     * can override the visibility set earlier.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();

        pdfCreator = new PDFCreator(this);

        setContentView(R.layout.activity_ecg);
        initSetting();
        initView();
        initData();
        initCheck();
        if (disableConsult) {
            mIvConsult.setVisibility(View.GONE);
        }
        // Registered after initData has created mEcgPresenter, since several event handlers call
        // it.
        EventBus.getDefault().register(this);
        setManufacturerMode();
    }

    /**
     * Parsed from the intent's key_data JSON in initData. onEcgUploadFinished and
     * queryEcgInfoByIdSuccess later replace it with merged copies from
     * ECGModel.updateLocalEcgInfo.
     */
    ECGInfo mEcgInfo;

    //区分厂家模式下得多个功能点
    private void setManufacturerMode() {
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);
        if (Config.isManufacturer() || DebugController.beProducMode) {

            View.OnClickListener listener = new View.OnClickListener() {//厂家模式操作Listener
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.manufacturer_remark://修改标示
                            // Request code 1004. onActivityResult copies markData and testAbbr
                            // back from the returned ECGInfo JSON when the result is RESULT_OK.
                            Intent intent = new Intent(ECGActivity.this, ManufacturerModifyRemarkActivity.class);
                            intent.putExtra("remark", mEcgInfo.dataRemark);
                            intent.putExtra("fileId", mEcgInfo.id);
                            intent.putExtra("userId", mEcgInfo.userId);
                            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                            startActivityForResult(intent, 1004);
                            break;
                        case R.id.manufacturer_save_data://保存本地，即截图保存到制定目录
                            // A screenshot is refused until the record has mark data, which the
                            // 1004 remark screen supplies.
                            if (TextUtils.isEmpty(mEcgInfo.markData)) {
                                toast(R.string.please_make_and_save);
                                return;
                            }
                            long nowTime = System.currentTimeMillis();
                            // A click is accepted only when at least 1000 ms have passed since the
                            // last accepted one. For example, 800 ms after it the click is
                            // dropped, and 1500 ms after it the screenshot runs and the timestamp
                            // moves.
                            if (nowTime-mLastTime<1000)//防抖动
                                return;
                            mLastTime = nowTime;
                            screen.manufactureScreenShot();
                            break;
                        case R.id.manufacturer_switch_filter://切换滤波和滤波前
                            isFilter = !isFilter;
                            tvFilterStatus.setText(isFilter ? "已滤波" : "未滤波");
                            // Decodes again with the other filter choice. The new samples arrive
                            // through onDecode, which also clears pending amplitude scans.
                            mEcgPresenter.work(isFilter, isChatView);
                            break;
                        default:
                            break;
                    }
                }
            };

            ImageView ivSave = (ImageView) findViewById(R.id.manufacturer_save_data);
            ImageView ivRemark = (ImageView) findViewById(R.id.manufacturer_remark);
            LinearLayout llManufacturer = (LinearLayout) findViewById(R.id.ecg_ll_manufacturer);
            TextView tvSwithFilter = (TextView) findViewById(R.id.manufacturer_switch_filter);
            tvFilterStatus = (TextView) findViewById(R.id.tv_filter_status);
            tvFilterStatus.setText(isFilter ? "已滤波" : "未滤波");
            ivSave.setOnClickListener(listener);
            ivRemark.setOnClickListener(listener);
            tvSwithFilter.setOnClickListener(listener);
            llManufacturer.setVisibility(View.VISIBLE);
            ivSave.setVisibility(View.VISIBLE);
            ivRemark.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share).setVisibility(View.GONE);
            findViewById(R.id.iv_collection).setVisibility(View.GONE);
            findViewById(R.id.iv_remake).setVisibility(View.GONE);
        }
    }


    /**
     * 厂家模式下计算当前改数据最大值和最小值
     */
    private void manufacturerSetGlobleRangeY(final float[] mItemPoints) {
        final TextView tvMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
        final TextView tvMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);

        tvMax.setText(String.format("全局最大:%s", "--"));
        tvMin.setText(String.format("全局最小:%s", "--"));
        final Activity activity = this;
        mHandler.post(() -> {
            try {
                float maxAD = 0;//最大值
                float minAD = 0;//最小
                // Starts at mValidIndex so the first 30 seconds are left out; with mSample 512 the
                // scan begins at index 15360. If the array is no longer than that, nothing is
                // scanned and both readouts show 0.0.
                for (int i = mValidIndex; i < mItemPoints.length; i++) {//过滤前30秒
                    float showPoint = reverse ?
                            mPoints[i] * -1 : mPoints[i];
                    // The displayed value is negated, and negated once more when reverse is on, so
                    // the readout follows what is drawn.
                    final float ad = showPoint * -1;
                    XJKLog.i(TAG, "AD:" + ad);
                    //比较取其中最大，最小值
                    if (maxAD == 0 || maxAD < ad)
                        maxAD = ad;
                    if (minAD == 0 || ad < minAD)
                        minAD = ad;
                }
                final float finalMaxAD = maxAD;
                final float finalMinAD = minAD;
                // TextViews can only be changed on the UI thread, so the result is handed back
                // through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tvMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
                        TextView tvMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
                        // Rounded half-up to two decimals through BigDecimal; for example 0.125
                        // shows as 0.13.
                        tvMax.setText(String.format("全局最大:%s", new BigDecimal(finalMaxAD).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + ""));
                        tvMin.setText(String.format("全局最小:%s", new BigDecimal(finalMinAD).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + ""));
                    }
                });
            } catch (Exception e) {
                // Any failure during the scan is only logged, and the readouts keep "--".
                e.printStackTrace();
                XJKLog.i(TAG, "获取AD值异常：" + e.getLocalizedMessage());
            }
        });
    }

    /**
     * @param maxAD
     * @param minAD 设置当前窗口页数据最大值最小值
     */
    private void manufacturerSetCurrentRangeY(float maxAD, float minAD) {
        XJKLog.i(TAG, "最大值：" + maxAD + " 最小值：" + minAD);
        TextView tvMax = (TextView) findViewById(R.id.manufacturer_ad_max);
        TextView tvMin = (TextView) findViewById(R.id.manufacturer_ad_min);
        tvMax.setText(getString(R.string.current_max, String.valueOf(new BigDecimal(maxAD).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
        tvMin.setText(getString(R.string.current_min, String.valueOf(new BigDecimal(minAD).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
        if (isChatView) {
            mDuration = (event.fileHead.endTime / 1000) - (event.fileHead.startTime / 1000) -2;
            setTime(mDuration);
        }
    }

    /**
     * Filled with the related user in chat view. A non-empty value makes the remark and collection
     * buttons show a no-permission toast.
     */
    private String mCheckUserId;

    private void initCheck() {
        StringUtils.isEmpty(mCheckUserId);
    }

    @Override
    protected void onResume() {
        // Decodes again only after a failed decode, for example after returning from another
        // screen.
        super.onResume();
        if (!mIsSuccess) {
            mEcgPresenter.work(isFilter, isChatView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any loading dialog, such as the PDF progress, so it does not stay up while the
        // activity is stopped.
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mHandler != null) {
            // Ends the background thread; any amplitude scan still queued is dropped.
            mHandler.getLooper().quit();
        }
        // On API 27 and above the orientation request is set back to sensor portrait when leaving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        // When an ECG recording starts, the presenter's work is stopped.
        if (event.startEcg) {
            mEcgPresenter.stop();
        }
    }

    /**
     * 获取配置
     */
    private void initSetting() {
        mContext = this;
        mUnit = DensityUtils.getEcgUnit(this);//点位转换，即转换单位
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25.0f);
        mGain = SharedUtils.getFloat("ecg_gain", 10.0f);
        mSinglePageLines = SharedUtils.getInt("key_ecg_single_page_lines", 3);
        mSharePages = SharedUtils.getInt("key_share_pages", 5);
    }

    /**
     * 初始化控件
     */
    private void initView() {

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.btn_set);
        mllSavePdf = (LinearLayout) findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mTvYsfc = (TextView) findViewById(R.id.tv_ysfc);
        mTvFilterState = (TextView) findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = (ImageView) findViewById(R.id.iv_reverse);
        mIvPpg = (ImageView) findViewById(R.id.iv_PPG);
        mIvZoom = (ImageView) findViewById(R.id.iv_zoom);
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mZoomView = (ZoomView) findViewById(R.id.zoom_view);
        // setSetting needs mTvSetting, so it comes after that view is found. It also writes the
        // loaded values straight back to preferences.
        setSetting(mWalkSpeed, mGain, mSinglePageLines, mSharePages);
        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        mTvMarkHint = ((MarqueeTextView) findViewById(R.id.tv_mark_hint));

        mTvAvGhr = (TextView) findViewById(R.id.tv_avg_hr);
        // A stored analysis flag of 0 shows the zoom and PPG buttons. The default of 1 hides them,
        // and analysisAf hides the AF tag for the same value.
        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
            mIvZoom.setVisibility(View.VISIBLE);
            mIvPpg.setVisibility(View.VISIBLE);
        } else {
            mIvZoom.setVisibility(View.GONE);
            mIvPpg.setVisibility(View.GONE);
        }

        mIvConsult = (ImageView) findViewById(R.id.iv_consult);
        bindClick(new int[]{R.id.btn_set, R.id.btn_back, R.id.ecg_tv_create_pdf,
                R.id.ecg_tv_screen_shot, R.id.ecg_tv_save_pdf, R.id.iv_remake,
                R.id.iv_share, R.id.iv_consult, R.id.iv_consult});

        // isShowPpg is still false when this runs, so the PPG icon starts in its disabled look.
        if (isShowPpg) {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico);
        } else {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico_disable);
        }

        mIvReverse.setOnClickListener(this);
        mIvPpg.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mTvFilterState.setOnClickListener(this);
        mIvZoom.setOnClickListener(this);
        // Hidden gesture for showing the PDF save row. The first long press sets the tag to 0 and
        // starts an 8-second window, the second sets it to 1, and the third sees 1, shows the row
        // and clears the tag. A press after the window has closed only clears the tag. The count
        // is kept per view, but both views share one timer.
        View.OnLongClickListener longListenerShowNotify = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object triger = v.getTag();
                if (triger == null) {
                    v.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                    int now = (int) triger;
                    v.setTag(now + 1);
                    if (now == 1) {
                        mllSavePdf.setVisibility(View.VISIBLE);
                        v.setTag(null);
                    }
                } else {
                    v.setTag(null);
                }
                return true;
            }
        };

        mTvSetting.setOnLongClickListener(longListenerShowNotify);
        mPdfTriger.setOnLongClickListener(longListenerShowNotify);
        mIvCollection.setOnClickListener(this);
        // The adapter holds no list. Item count and all data come from activity fields, so
        // notifyDataSetChanged after update() is enough to redraw.
        adapter = new SingleRecyclerAdapter<Void>(ECGActivity.this, R.layout.item_ecg_ppg_block, null) {
            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int position) {
                final ECGPPGBlockView block = holder.view(R.id.ecg_ppg_block, ECGPPGBlockView.class, blockView -> {
                    // Sets the unit, the sample rate and the record start time in milliseconds,
                    // and passes the AF marker map when there is one.
                    blockView.setUnit(mUnit)
                            .setSampleRate(mSample)
                            .setStartTime(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime());
                    if (mAfResults != null && mAfResults.size() > 0)
                        blockView.setAfResults(mAfResults);
                });

                //首尾位置调整
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) (mUnit * 50), ViewGroup.LayoutParams.MATCH_PARENT);
                params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                if (position == 0) {
                    params.leftMargin = 0;
                } else {
                    params.leftMargin = 0;
                }
                block.setLayoutParams(params);
                // Block i starts at sample i * mBlockSize. For example, at 25 mm/s and 512 Hz a
                // block holds 1024 samples, so position 3 starts at sample 3072.
                block.setGain(mGain)
                        .setSampleRate(mSample)
                        .setWalkSpeed(mWalkSpeed)
                        .setPointCount(mBlockSize)
                        .setPvcData(mPointsPvc)
                        .setLastDeviceinfo(lastDeviceInfo)
                        .setData(mPoints, mBlockSize * position, reverse);

                // maxAndMin stays null until onDecodePpg, so the PPG range is 0 to 0 before that.
                int max = 0, min = 0;
                if (maxAndMin != null) {
                    max = maxAndMin[0];
                    min = maxAndMin[1];
                }
                // The PPG count is the difference between the floors of the cumulative end
                // positions, so fractions do not build up. At 25.6 Hz and 25 mm/s a block is 51.2
                // samples: position 0 gets 51, position 1 gets 102 - 51 = 51, and position 4 gets
                // 256 - 204 = 52.
                int size = (int) ((position + 1) * 50.0f / mPpgWalkSpeed * mPpgSample) - (int) (position * 50.0f / mPpgWalkSpeed * mPpgSample);
                block.setPpgRange(max, min)
                        .setPpgSampleRate(mPpgSample)
                        .setPpgWalkSpeed(mPpgWalkSpeed)
                        .setPpgPointCount(size)
                        .setPpgData(isShowPpg ? mPpgPointsFloat : new float[]{}, (int) (position * 50.0f / mPpgWalkSpeed * mPpgSample), reverse);
                Log.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "mSample = " + mSample + "ecgId = " + mEcgInfo.id);

            }

            @Override
            public int getItemCount() {
                // 0 before the first decode, so the strip stays empty until update() runs.
                return mBlockCount;
            }
        };
        mRecyclerView.setAdapter(adapter);

        final LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // Drives the progress bar and, in manufacturer mode with the switch on, picks the block
        // whose markers and Y range are shown.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstPosition = manager.findFirstVisibleItemPosition();

                {//设置滑动时滑动条位置
                    View firstView = manager.findViewByPosition(firstPosition);
                    int width = firstView.getWidth();
                    // Progress is on a 0-1000 scale. With blocks 500 px wide, 10 items and a 1000
                    // px list, total is 4000; first position 2 with left -100 gives offset 1100,
                    // so progress is 275.
                    int offset = firstPosition * width - firstView.getLeft();
                    int total = width * manager.getItemCount() - mRecyclerView.getWidth();
                    mProgressBar.setProgress(offset * 1000 / total);
                }

                // The rest of the method only runs when the phone switch is on and manufacturer or
                // production mode is active.
                if (!(valueSwitchPhoneShowAd) || !(Config.isManufacturer() || DebugController.beProducMode)) {//手机未开启开关不需要下面的逻辑，或者是不是为厂家模式或者开发者模式也直接退出,不需要获取当前最大最小值
                    return;
                }

                int lastPosition = manager.findLastVisibleItemPosition();
                View firstView = manager.findViewByPosition(firstPosition);
                //首项右边缘小于屏幕宽度的30%时，以第二项为目标，否则以首项为目标
                int firstViewLeft = firstView.getLeft();
                float marginLeft = firstView.getRight();
                // The threshold is 30% of the screen width plus 4 * mUnit. With a 1080 px screen
                // and mUnit 10 it is 364 px, so a first block whose right edge is at 300 px hands
                // focus to the next one.
                double haldScreen = getResources().getDisplayMetrics().widthPixels * 0.3 + (int) (4 * mUnit);
                int visible = (marginLeft < haldScreen && (firstPosition < lastPosition)) ?
                        (firstPosition + 1) : firstPosition;

                View visibleView;
                // Only the focused block shows its start and end markers and reports its Y range.
                // The first block's start marker is pushed in by 4 * mUnit.
                for (int i = firstPosition; i <= lastPosition; i++) {
                    visibleView = manager.findViewByPosition(i);
                    View vStart = visibleView.findViewById(R.id.img_start);
                    View vEnd = visibleView.findViewById(R.id.img_end);
                    ViewGroup.MarginLayoutParams startParam = (ViewGroup.MarginLayoutParams) vStart.getLayoutParams();
                    if (i == 0) {
                        startParam.leftMargin = (int) (mUnit * 4);
                    } else {
                        startParam.leftMargin = 0;
                    }
                    vStart.setLayoutParams(startParam);
                    if (visible == i) {
                        vStart.setVisibility(View.VISIBLE);
                        vEnd.setVisibility(View.VISIBLE);
                        ECGPPGBlockView ecgPPGBlock = (ECGPPGBlockView) visibleView.findViewById(R.id.ecg_ppg_block);
                        {//取当前
                            float maxAD = ecgPPGBlock.getMaxY();
                            float minAD = ecgPPGBlock.getMinY();
                            manufacturerSetCurrentRangeY(maxAD, minAD);
                            XJKLog.i(TAG, "visible:" + i + " maxY:" + maxAD + " minY:" + minAD);
                        }
                    } else {
                        vStart.setVisibility(View.GONE);
                        vEnd.setVisibility(View.GONE);
                    }
                }
            }
        });
        if (Config.isRegister()) {
            mIvPpg.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("key_data");
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if (isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }

        // With no record JSON it shows a toast and stops here, so no presenters are created and
        // nothing is decoded.
        if (TextUtils.isEmpty(data)) {
            toast(R.string.data_abnormal);
            return;
        }

        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);

        screen = new Screen(this, mEcgInfo);

        // A record without a local path is matched against the database by the file name in its
        // dataUrl.
        if (TextUtils.isEmpty(mEcgInfo.path)) {
            queryLocalData();
        }
        // Unless dhrStatus is 3, AF ranges come from the disease JSON with every quote removed. At
        // status 3 they are built only from dhrDisease entries whose rhythmDistype is 1.
        if (mEcgInfo.dhrStatus != 3) {
            if (mEcgInfo.disease != null) {
                mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", ""));
            }
        } else {
            if (mEcgInfo.dhrDisease != null) {
                ArrayList<DhrDiseaseInfo> diseases = mEcgInfo.dhrDisease.diseases;
                if (diseases != null) {
                    mAfList = new ArrayList<>();
                    for (DhrDiseaseInfo info : diseases) {
                        if (info.rhythmDistype == 1) {
                            AFResult afResult = new AFResult();
                            afResult.rhythmDistype = info.rhythmDistype;
                            afResult.start = info.start;
                            afResult.end = info.end;
                            mAfList.add(afResult);
                        }
                    }
                }
            }
        }
        ECGFileHeadV3 head;
        // The header is read from the raw path first and from the filtered path when that fails.
        // Its sample rates are used only when one of them yields a header.
        head = ECGFileHeadV3.fromFile(TAG, mEcgInfo.path);
        if (head == null) {
            head = ECGFileHeadV3.fromFile(TAG, mEcgInfo.filterPath);
        }

        if (head != null) {
            mSample = (int) head.fEcgSample;
            mPpgSample = head.fPpgGreenSample;
        }
        String deviceTypeVer = mEcgInfo.dataUrl;
        // Any non-empty dataUrl sets a rate here: 256 for "jkc" or "txj", otherwise 512. So the
        // deviceTypeVer checks below only apply when dataUrl is empty, and the configured ratio is
        // the last resort.
        if (mSample == 0 && !TextUtils.isEmpty(deviceTypeVer)) {
            if (deviceTypeVer.contains("jkc")) {//没有采样率时按文件地址判断
                mSample = 256;
            } else if (deviceTypeVer.contains("txj")) {
                mSample = 256;
            } else {
                mSample = 512;
            }
        }

        //各个手表的采样率机之间不一样
        if (mSample == 0) {
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")) {
                mSample = 256;
            }
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "jkw")) {
                mSample = 512;
            }
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "jkc")) {
                mSample = 256;
            }
        }

        if (mSample == 0) {//上述方式没法提取时使用配置的采样率
            mSample = (int) Config.getSampleRatio();
        }

        // A PPG rate of zero or outside the open range 24 to 28 falls back to 25.6. For example
        // 25.0 is kept, while 30 or 0 become 25.6.
        if (mPpgSample > -0.0000001 && mPpgSample < 0.0000001)//采样率为0
            mPpgSample = 25.6f;
        else if (mPpgSample >= 28 || mPpgSample <= 24) {
            mPpgSample = 25.6f;
        }

        // Index of the sample 30 seconds in, where the global amplitude scan starts.
        mValidIndex = mSample * 30;//30秒开始
        XJKLog.e("波形异常", "当前采样率13：" + mSample);

        EXCURSION_LEN = mSample * 1;//上移动1s

        // Must run after mEcgInfo is parsed. It decides the AF tag and mDiseaseStr.
        analysisAf();

        long start = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        // Outside chat view the duration is the difference of the parsed start and end times in
        // seconds. In chat view mDuration stays 0 until EcgDownloadOverEvent arrives.
        if (!isChatView) {
            long end = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000L;
            mDuration = end - (start/1000L);
        }
        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(start));
        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        // The PPG presenter is built first because the ECG presenter is given it.
        mPpgPresenter = applyPresenter(new PPGPresenter(ECGActivity.this, mEcgInfo));
        mEcgPresenter = applyPresenter(new ECGPresenter(this, mEcgInfo, mPpgPresenter));

        // Starts decoding. The samples come back through onDecode, onDecodePpg or onDecodeError.
        mEcgPresenter.work(isFilter, isChatView);
        //显示浮动PPGview
        if (head != null && (head.byDataType == 14 || head.byDataType == 24 || head.byDataType == 16 || head.byDataType == 26)) {
            mPpgPresenter.showWaveWithAgr();
            isPreparePpg = true;
        } else {
            isPreparePpg = false;
        }

        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        if (mEcgInfo.counselStatus != 1) {
            int counselStatus = mEcgInfo.counselStatus;
        }
        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) != DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            boolean isRegister = Config.isRegister();
        }

        mEcgPresenter.downLoadFileByType(mEcgInfo);
    }

    /**
     * Takes the last path segment of dataUrl without its extension, so ".../records/12345.ecg"
     * gives "12345". It then copies path and filterPath from the first stored record whose path
     * contains that text, for the same user, with isShow true.
     */
    private void queryLocalData() {
        String url = mEcgInfo.dataUrl;
        String timeStamp = "";
        if (!TextUtils.isEmpty(url)) {
            try {
                timeStamp = url.substring(url.lastIndexOf("/") + 1);
                // If the name has no dot this substring throws after the file name is already set,
                // so the whole last segment is used as the search text.
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }

        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }
        QueryBuilder queryBuilder = new QueryBuilder(ECGInfo.class)
                .where("path like ? ", "%" + timeStamp + "%")
                .whereAppendAnd()
                .whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd()
                .whereEquals("isShow", true);

        List<ECGInfo> list = DataBaseHelper.getInstance().query(queryBuilder);
        if (list != null && list.size() > 0) {
            ECGInfo ecgInfo = list.get(0);
            mEcgInfo.path = ecgInfo.path;
            mEcgInfo.filterPath = ecgInfo.filterPath;
        }
    }

    /**
     * Hides the AF tag in register mode, when the analysis flag is 1, or when the current watch
     * counts as a hospital watch. Otherwise it shows sinus rhythm or suspected AF and sets
     * mDiseaseStr to match.
     */
    private void analysisAf() {
        if (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            mTvYsfc.setVisibility(View.GONE);
            return;
        }
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        boolean isHospitolWatch = (device != null && DiseaseDetectConfig.getInstance().isHospitolWatch(device.id)) ? true : false;
        if (!isHospitolWatch) {
            // From dhrStatus 3 on, the tag is always shown and decided only by dhrDisease. Below
            // that it needs analysis == 1, and either disease source may report AF.
            if (mEcgInfo.dhrStatus >= 3) {
                mTvYsfc.setVisibility(View.VISIBLE);
                if (!DhrDisease.hasAf(mEcgInfo.dhrDisease)) {
                    mTvYsfc.setText(getResources().getString(R.string.sr));
                    mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
                    mDiseaseStr = getString(R.string.this_ecg_normal);
                } else {
                    mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
                    mDiseaseStr = getString(R.string.this_ecg_ysfc);
                    mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
                }
            } else {
                if (mEcgInfo.analysis == 1 && (DhrDisease.hasAf(mEcgInfo.dhrDisease) || Disease.hasAf(mEcgInfo.disease))) {
                    mTvYsfc.setVisibility(View.VISIBLE);
                    mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
                    mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
                    mDiseaseStr = getString(R.string.this_ecg_ysfc);
                } else {
                    if (mEcgInfo.analysis == 1) {
                        mTvYsfc.setVisibility(View.VISIBLE);
                        mTvYsfc.setText(getResources().getString(R.string.sr));
                        mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
                        mDiseaseStr = getString(R.string.this_ecg_normal);
                    } else {
                        mTvYsfc.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            mTvYsfc.setVisibility(View.GONE);
        }
    }

    private void setTime(long time) {
        mTvDuration.setText(formatTime(time));
    }

    /**
     * Splits whole seconds into minutes and seconds for the localized pattern; for example 125
     * gives 2 and 5.
     */
    private String formatTime(long time) {
        long min = time / 60;
        long sec = time % 60;
        return String.format(Locale.getDefault(), getString(R.string.date_min_second), min, sec);
    }

    private void setSetting(float ws, float gain, int singlePageLines, int sharePages) {
        // The PPG walk speed always follows the ECG walk speed, and all four values are persisted
        // each time.
        this.mPpgWalkSpeed = this.mWalkSpeed = ws;
        this.mGain = gain;
        SharedUtils.putFloat("ecg_walk_speed", ws);
        SharedUtils.putFloat("ecg_gain", gain);
        SharedUtils.putInt("key_ecg_single_page_lines", singlePageLines);
        SharedUtils.putInt("key_share_pages", sharePages);
        // "##.#" drops a trailing zero, so 25.0 shows as "25" and 12.5 as "12.5".
        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), FORMAT_SET, df.format(mWalkSpeed), mGain));
    }

    private int mValidIndex;

    /**
     * Recomputes block geometry from the current speeds and rates and redraws from the first
     * block. If the first AF start is far enough in, it then scrolls near that episode.
     */
    private void update() {
        // Returns while there are fewer than two ECG samples, so PPG or AI results that arrive
        // first are kept but not drawn yet.
        if (mPoints == null || mPoints.length <= 1)
            return;

        mBlockSize = (int) (50.0f / mWalkSpeed * mSample);
        mPpgBlockSize = (int) (50.0f / mPpgWalkSpeed * mPpgSample);
        // For example 256 Hz at 25 mm/s gives 512 samples per block, so 10000 samples need
        // ceil(19.53) = 20 blocks.
        mBlockCount = (int) Math.ceil(mPoints.length * 1.0f / mBlockSize);
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);

        notifyDataSetChanged(true);
        if (mStartPoint > 0) {
            final int blockSize = mBlockSize;
            // Posted so that it runs after the reset layout, letting the first visible block have
            // a width.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager manager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
                    View afView = manager.findViewByPosition(manager.findFirstVisibleItemPosition());
                    if (afView != null) {
                        int width = afView.getWidth();
                        int total = width * manager.getItemCount() - mRecyclerView.getWidth();
                        int anInt = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        //跳转到第一个房颤起始点附近
                        int position = anInt / blockSize - 1;
                        if (position < 0)
                            position = 0;
                        manager.scrollToPositionWithOffset(position,
                                -width / 2);
                    }
                }
            });
        }
    }

    /**
     * Rebinds every block from the fields. scrollToHeader resets to block 0, which a pending AF
     * scroll from update() can then override.
     */
    private void notifyDataSetChanged(boolean scrollToHeader) {
        adapter.notifyDataSetChanged();
        if (scrollToHeader) {
            mRecyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

    /**
     * AI annotation data from onAiDataPrepared, passed to each block as PVC data.
     */
    ECGView.AIDataInfo mPointsPvc;

    @Override
    public void onDecode(BaseECGPresenter.DecodedData data) {
        if (data.heartResult != null) {
            mEcgHrInfo = ECGHrInfo.from(data.heartResult);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
            DataBaseHelper.getInstance().insert(mEcgHrInfo);
        }
        float[] points = data.data[0];
        mHandler.removeCallbacksAndMessages(null);
        mPoints = points;

        if (mAfList != null && mAfList.size() > 0) {
            // Close to the start this comes out zero or negative, which turns off the AF scroll.
            // For example, a start of 1000 shifted by 512 gives 488 - 2048.
            mStartPoint = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - START_AF_MARGIN;//取起始点向左移动START_AF_MARGIN个点作为起始绘图点
            XJKLog.d(TAG, "************************ mStartPoint = " + mStartPoint);
            setAFList(mAfList);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        update();
        if (valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
            manufacturerSetGlobleRangeY(points);
        }
        if (!isPreparePpg) {
            // The header is read again from the file on disk, switching to the filtered file when
            // the raw one is missing.
            File file = new File(mEcgInfo.path);
            if (!file.exists()) {
                file = new File(mEcgInfo.filterPath);
            }
            ECGFileHeadV3 head;
            head = ECGFileHeadV3.fromFile(TAG, file.getAbsolutePath());
            //显示浮动PPGview
            if (head != null && (head.byDataType == 14 || head.byDataType == 24 || head.byDataType == 16 || head.byDataType == 26)) {
                mPpgPresenter.showWaveWithAgr();
                isPreparePpg = true;
            }
        }
        notifyDataSetChanged(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCalculateHrSuccess(Txj3HeatResult heart) {
        if (heart != null) {
            mEcgHrInfo = ECGHrInfo.from(heart);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
            DataBaseHelper.getInstance().insert(mEcgHrInfo);
        }

    }


    @Override
    public void onDecodeError() {
        // Only sets the flag; the decode is retried in onResume.
        mIsSuccess = false;
    }

    @Override
    public void onError(String s) {
        // The dialog cannot be cancelled, and only a positive confirm closes the activity.
        new ConfirmDialog(this).setTxt(getString(R.string.file_not_exist)).setBtnFirst("").setCancel(false).setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void confirm(ConfirmDialog dialog, boolean sure) {
                dialog.dismiss();
                if (sure) {
                    finish();
                }
            }
        }).show();
    }

    @Override
    public void onDecodeBig(long start, long end, float[] data) {
    }


    /**
     * PPG [max, min] from onDecodePpg, divided by 10 to match the scale of mPpgPointsFloat.
     */
    int[] maxAndMin;
    /**
     * AF markers keyed by shifted sample index, ascending, with 0 for an episode start and 1 for
     * its end. If an end and a later start share an index, the later put wins.
     */
    Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {

        @Override
        public int compare(Integer o1, Integer o2) {
            return o1 - o2;
        }
    });
    private Map<Integer, String> mPvcResults = new TreeMap<>(new Comparator<Integer>() {

        @Override
        public int compare(Integer o1, Integer o2) {
            return o1 - o2;
        }
    });

    @Override
    public void onDecodePpg(int[] points) {
        mHandler.removeCallbacksAndMessages(null);
        if (mPoints != null && valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
            manufacturerSetGlobleRangeY(mPoints);
        }
        int offsetSeconds = (int) (2 * mPpgSample);//跳过前2秒数据
        if (points.length <= offsetSeconds)
            return;
        mPpgPoints = Arrays.copyOfRange(points, offsetSeconds, points.length);//移除开始数据
        if (mPpgPoints.length > 0) {
            maxAndMin = PPGActivity.getPpgMaxAndMin(mPpgPoints, mPpgSample, true
            );
            // Integer division by 10, so the range uses the same scale as the floats below.
            maxAndMin[0] = maxAndMin[0] / 10;
            maxAndMin[1] = maxAndMin[1] / 10;

            mPpgPointsFloat = new float[mPpgPoints.length];
            for (int i = 0; i < mPpgPoints.length; i++) {
                mPpgPointsFloat[i] = mPpgPoints[i] / 10.0f;
            }
            mProgressBar.setVisibility(View.VISIBLE);
            XJKLog.d(TAG, "onDecodePPG success mPPGPoints.size = " + mPpgPoints.length);
            update();
        }

    }

    /***
     * @param points
     * @return 获取ppg波形数据的最大值和最小值
     */
    public static int[] getPPGMaxAndMin(float[] points, float mPPGSample) {
        int[] data = new int[2];
        int size = (int) (mPPGSample * 10);
        if (points == null || points.length <= 0) {//未获取到数据
            return data;
        }
        int count = points.length / size;
        if (points.length % size > 0)
            count++;
        int end = 0;
        List<Float[]> maxAndMinList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int len = size;
            if (points.length - end < size) {
                len = points.length - end;
            }
            float max = Float.MIN_VALUE;
            float min = Float.MAX_VALUE;
            for (int j = 0; j < len; j++) {//过滤无效值
                float v = points[end + j];
                if (((int) (v * 10) & 1) == 1) {//奇数为有效值
                    if (v > max) {
                        max = v;
                    }
                    if (v < min) {
                        min = v;
                    }
                }
            }
            // A window with no odd-tenths values keeps its starting max and min.
            maxAndMinList.add(new Float[]{max, min, max - min});

            end += len;
        }
        Collections.sort(maxAndMinList, new Comparator<Float[]>() {

            @Override
            public int compare(Float[] lsh, Float[] rsh) {
                return lsh[2].compareTo(rsh[2]);
            }
        });
        data[0] = (int) (maxAndMinList.get((int) (maxAndMinList.size() / 2 + 0.5))[0] + 0.0f);//取中间值
        data[1] = (int) (maxAndMinList.get((int) (maxAndMinList.size() / 2 + 0.5))[1] + 0.0f);//取中间值
        return data;
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String remark) {
        setRemakeText(ecgInfo.id, remark);
        mEcgInfo.dataRemark = remark;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", com.garvefen.hp.utils.JsonUtils.toJson(ecgInfo));
        setResult(101, intent);
    }


    @Override
    public void onCollectError(String msg) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollect) {
        ToastUtils.show(this, getString(isCollect ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(isCollect ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollect ? 1 : 0;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", com.garvefen.hp.utils.JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }

    @Override
    public void downLoadPpgFailed() {
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String markData) {
    }

    private PDFCreator pdfCreator;

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo aiDataInfo) {
        mPointsPvc = aiDataInfo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
        boolean txjConnected = false;
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            txjConnected = true;
        } else {
            txjConnected = false;
        }

        if (txjConnected) {
            waitUploading();

            String txjEventTime = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            TXJEventManager.getInstance().downloadFromTxj(txjEventTime);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> dhrTag) {
    }


    @Override
    public void waitUploading() {
        showDataProcessing();
    }

    private void dismissDataProcessing() {
        if (mEcgDealDialog != null) {
            mEcgDealDialog.dismiss();
        }
    }

    /**
     * The dialog is created once. Cancel closes the activity, and confirm does nothing in this
     * processing state.
     */
    private void showDataProcessing() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onConfirmClickListen() {

                }

                @Override
                public void onCancelClickListen() {
                    finish();
                }
            });
        }
        mEcgDealDialog.setContent(getString(R.string.data_processing), false);
        mEcgDealDialog.show();
    }

    /**
     * 数据处理中dialog状态改为数据处理结束
     */
    private void changeDataProcessing() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
        }
        mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
            @Override
            public void onConfirmClickListen() {
                mEcgPresenter.generateOrder(SharedUtils.getString("key_user_id"), mEcgInfo.id);
            }

            @Override
            public void onCancelClickListen() {
                finish();
            }
        });
        mEcgDealDialog.setContent(getString(R.string.data_deal_finish_is_save), true);
        mEcgDealDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgUploadFinished(EcgUploadFinishEvent event) {
        XJKLog.d(TAG, "文件发送完成 ------");
        if (event.mEcgInfo != null && event.mEcgInfo.path.equals(mEcgInfo.path)) {
            XJKLog.d(TAG, "文件发送完成 ------配对成成功");
            mEcgInfo = ECGModel.updateLocalEcgInfo(event.mEcgInfo, mEcgInfo);
            DataBaseHelper.getInstance().insert(mEcgInfo);
            changeDataProcessing();
        }
    }

    @Override
    public void confirmAfSuccess(String id) {
    }

    @Override
    public void confirmAfFailure(String msg) {
    }

    @Override
    public void unPay() {
        changeDataProcessing();
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo) {
        Intent toBigImage = new Intent(this, ConfirmPayActivity.class);
        toBigImage.putExtra("ext_order_info", new Gson().toJson(generatorOrderInfo));
        toBigImage.putExtra(EXT_OPERATION_TYPE, String.valueOf(2));
        toBigImage.putExtra("ext_pay_for_type", 1);
        toBigImage.putExtra("ext_ecg_info", new Gson().toJson(mEcgInfo));
        QueryBuilder queryBuilder = new QueryBuilder(SensorFileInfo.class)
                .whereEquals("ECGMd5", mEcgInfo.md5)
                .whereAppendOr()
                .whereEquals("md5", mEcgInfo.md5)
                .whereAppendOr()
                .whereEquals("path", mEcgInfo.path);
        List<SensorFileInfo> list = DataBaseHelper.getInstance().query(queryBuilder);
        if (list != null && list.size() > 0) {
            SensorFileInfo sensorFileInfo = list.get(0);
            toBigImage.putExtra("ext_sensorfile_info", new Gson().toJson(sensorFileInfo));
        }
        startActivity(toBigImage);
        XJKLog.i("ECGActivity", "关闭ECG:生成订单成功");
    }

    @Override
    public void onGeneratrOrderFailed(String msg) {
        toast(msg);
        finish();
    }

    @Override
    public void notifySample(int sample) {
        mSample = sample;
    }

    /**
     * 处理传感器文件保存完成事件
     *
     * @param sensorFileStoreEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTXJFileDownload(SensorFileStoreEvent sensorFileStoreEvent) {
        EventBus.getDefault().removeStickyEvent(sensorFileStoreEvent);
        XJKLog.e(TAG, "贴心集文件保存完成：" + sensorFileStoreEvent.mEcgInfo.startTime);
        if (StringUtils.equals(sensorFileStoreEvent.mEcgInfo.startTime, mEcgInfo.startTime)) {//是本条记录需要处理
            mEcgInfo.path = sensorFileStoreEvent.mEcgInfo.path;
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
            if (SharedUtils.getInt("key_vip_type", 0) != 0)
                dismissDataProcessing();
        }
    }

    /**
     * eventbus 支付成功
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedEcgPaySuccess(EcgPaySuccessEvent event) {
        if (event.mEcgInfo != null) {
            mEcgInfo.hasPay = true;
            DataBaseHelper.getInstance().insert(mEcgInfo);
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
        }
    }

    /**
     * 取消支付
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCacel(CancelEcgPayEvent event) {
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.iv_remake:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent remark = new Intent(this, ModifyRemarkActivity.class);
                remark.putExtra("remark", mEcgInfo.dataRemark);
                remark.putExtra("fileId", mEcgInfo.id);
                remark.putExtra("userId", mEcgInfo.userId);
                remark.putExtra("isCollect",mEcgInfo.isCollect);
                remark.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                startActivityForResult(remark, 1003);
                break;
            case R.id.iv_PPG://PPG波形
                // PPG can be turned on only when PPG samples exist. Turning it off is always
                // allowed.
                if (!isShowPpg) {//PPG未显示时需要有PPG数据才能显示
                    if (mPpgPoints == null || mPpgPoints.length <= 0) {
                        toast(getResources().getString(R.string.have_not_ppg_now));
                        return;
                    }
                }
                isShowPpg = !isShowPpg;
                mIvPpg.setImageResource(isShowPpg ? R.drawable.ecg_ppg_ico : R.drawable.ecg_ppg_ico_disable);
                notifyDataSetChanged(false);
                break;
            case R.id.iv_zoom:
                final boolean show = !mZoomView.isShowZoom();
                mZoomView.enableShowZoom(show);
                mIvZoom.setImageResource(show ? R.drawable.ecg_zoomin_ico : R.drawable.ecg_zoomin_ico_disable);

                // The zoom view gets a bitmap of the list's parent taken at the moment it opens,
                // so later scrolling is not shown in it.
                mZoomView.setBitmap(show ? ViewUtils.getViewBitmap((View) mRecyclerView.getParent()) : null);

                break;
            case R.id.tv_setting:
                final ECGActivity activity = this;
                new ECGSettingDialog(activity)
                        .setCheckGain(mGain)
                        .setCheckWalkSpeed(mWalkSpeed)
                        .setSinglePageLines(mSinglePageLines)
                        .setSharePages(mSharePages)
                        .setOnChangeListener((ws, gain, singlePageLines, sharePages) -> {
                            // setSetting saves all four values. Calling update() afterwards
                            // rebuilds the block geometry for the new speed and gain.
                            activity.setSetting(ws, gain, singlePageLines, sharePages);
                            activity.mEcgTableView.setGain(gain);
                            activity.mEcgTableView.invalidate();
                            activity.mSinglePageLines = singlePageLines;
                            activity.mSharePages = sharePages;
                            activity.update();
                        }).show();
                break;
            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;
            case R.id.ecg_tv_save_pdf:
                screen.saveEcgReport();
                break;
            case R.id.ecg_tv_screen_shot:
                screen.screenShot();
                break;
            case R.id.ecg_tv_filter_state:
                isFilter = !isFilter;
                mEcgPresenter.work(isFilter, isChatView);
                break;
            case R.id.iv_reverse:
                reverse = !reverse;
                notifyDataSetChanged(false);
                // A faint translucent tint marks that reverse is on.
                mIvReverse.setBackgroundColor(reverse ? 0x0D000000 : 0);
                break;
            case R.id.iv_collection:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // Sends the opposite collection flag. The icon only changes when
                // onCollectUpdateSuccess reports back.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId,
                        mEcgInfo.isOwn, mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");
                break;
            case R.id.iv_consult:

                mEcgPresenter.queryCounselStatus();

                break;
            case R.id.iv_share://导出pdf
                // Snapshots the current arrays, display settings and record fields for the PDF.
                // The PDF opens in a preview screen when creation finishes.
                PDFCreator.DrawData data = new PDFCreator.DrawData();
                data.mPoints = mPoints;
                data.mSample = mSample;
                data.mWalkSpeed = mWalkSpeed;
                data.mPpgPoints = mPpgPoints;
                data.mPpgSample = mPpgSample;
                data.mPpgWalkSpeed = mPpgWalkSpeed;
                data.maxAndMin = maxAndMin;
                data.mEcgHrInfo = mEcgHrInfo;
                data.mAfResults = mAfResults;
                data.mGains = new float[]{mGain};
                data.reverse = reverse;
                data.isShowPpg = isShowPpg;
                data.mSinglePageLines = mSinglePageLines;
                data.mSharePages = mSharePages;
                data.id = mEcgInfo.id;
                data.startTime = mEcgInfo.startTime;
                data.mDuration = mDuration;
                data.mDiseaseStr = mDiseaseStr;
                data.deviceTypeVer = mEcgInfo.deviceTypeVer;
                data.dhrStatus = mEcgInfo.dhrStatus;
                data.dhrDisease = mEcgInfo.dhrDisease;

                pdfCreator.create(data, new PDFCreator.OnPDFCreate() {
                    @Override
                    public void onStart() {
                        showLoading(getString(R.string.share_data_generation));
                    }

                    @Override
                    public void onFinish(String path) {
                        dismissLoading();
                        Intent intent2Pdf = new Intent(ECGActivity.this, sharePdqPreviewActivity.class);
                        intent2Pdf.putExtra("pdf_path", path);
                        startActivity(intent2Pdf);
                    }

                    @Override
                    public void onFailed() {//生成失败
                        toast(R.string.request_data_failed);
                        dismissLoading();
                    }

                    @Override
                    public void onLowMemory() {
                        toast(R.string.low_memory_for_ecg);
                        showToastDialog(getResources().getString(R.string.low_memory_for_ecg), null);
                    }
                });


                break;

            default:
                break;
        }
    }

    @Override
    public void queryCounselStatusSuccess(CounselStatusInfo info) {
        CounselDoctorUtils.turnCounselDoctor(this, info, mEcgInfo);
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        XJKLog.i(TAG, "查询ECG信息返回：" + ecgInfo.toString() + " \r\n本地：" + mEcgInfo.toString());
        if (StringUtils.equals(ecgInfo.userId, this.mEcgInfo.userId)) {
            if (StringUtils.equals(ecgInfo.id, this.mEcgInfo.id) || StringUtils.equals(ecgInfo.md5, this.mEcgInfo.md5)) {//网络信息
                XJKLog.i(TAG, "查询ECG信息返回，更新本地：" + ecgInfo.toString() + " \r\n本地：" + mEcgInfo.toString());
                mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
                analysisAf();
            }
        }
    }


    /**
     * Adds start and end markers for each entry with rhythmDistype 1, each shifted by
     * EXCURSION_LEN. For example, AF 5000 to 9000 with a 512 shift gives 4488 -> 0 and 8488 -> 1.
     */
    public void setAFList(List<AFResult> mAfList) {
        mAfResults.clear();
        if (mAfList != null && mAfList.size() > 0) {
            for (AFResult afResult : mAfList) {
                if (afResult.rhythmDistype == 1) {
                    int start = getExcursionPoint(afResult.start, EXCURSION_LEN);
                    int end = getExcursionPoint(afResult.end, EXCURSION_LEN);
                    mAfResults.put(start, 0);
                    mAfResults.put(end, 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {//截图生成报告
            if (!Config.isManufacturer() && !DebugController.beProducMode)
                screen.onCaptureScreen(requestCode, data);
            else
                screen.manufacturerCaptureScreen(data);
        } else if (resultCode == 1001) {
            setResult(100);
        } else if (requestCode == 1003 && resultCode == 1002) {
            ECGInfo updateEcgInfo = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            mEcgInfo.dataRemark = updateEcgInfo.dataRemark;

            Intent intent = new Intent();
            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent);

            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {//厂家模式下修改标示
            ECGInfo ecgInfo = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            mEcgInfo.markData = ecgInfo.markData;
            mEcgInfo.testAbbr = ecgInfo.testAbbr;

        }
    }


    //生成报告
    private void showCreateDialog() {
        if (screen.getDocument() != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }
        RenameDialog dialog = new RenameDialog(mContext, R.style.AppTheme);
        dialog.setTiltle(getString(R.string.please_input_report_title));
        dialog.setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = (String) v.getTag();
                screen.createEcgReportWithName(title);
            }
        });
        dialog.show();
        dialog.inputFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A stored offline remark for this file id is shown instead of the remark passed in.
     */
    private void setRemakeText(String dataId, String remark) {
        List<OffLineRemakeInfo> list = DataBaseHelper.getInstance().query(new QueryBuilder(OffLineRemakeInfo.class)
                .whereEquals("fileId", dataId));

        if (list != null && list.size() > 0) {
            mTvMarkHint.setText(list.get(0).getDataRemark());
        } else {
            mTvMarkHint.setText(remark);
        }
    }

    @Override
    public void onBackPressed() {
        //只有华为手机需要增加
        if(com.garvefen.hp.utils.DeviceInfoUtils.isHuawei()) {
            startActivity(new Intent(this, PortraitAdapterActivity.class));
        }
        super.onBackPressed();
    }

    /**
     * Moves a sample index left by offset, and any negative result becomes 2. For example, (1000,
     * 512) gives 488 and (300, 512) gives 2.
     */
    public static int getExcursionPoint(int oldPoint, int offset) {
        int value = oldPoint - offset;
        if (value < 0)
            value = 2;
        return value;
    }
}
