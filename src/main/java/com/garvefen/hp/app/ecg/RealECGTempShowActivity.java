/*
 * Shows a cached real-time ECG recording as a horizontally scrolling strip of waveform blocks,
 * together with its duration, average heart rate and a walk-speed/gain setting the user can
 * change. onCreate reads the cache entity from the intent and loads speed and gain from
 * preferences. It then joins the cached sample chunks into one array and passes it to onDecode,
 * which stores it in mPoints and rebuilds the adapter through update. A sticky
 * SensorFileStoreEvent later supplies the stored ECGInfo. In manufacturer or production debug mode
 * this turns on remark, save and filter-switch controls: the presenter re-decodes the file, and a
 * screen capture is composed into a report image, written as PDF and PNG, and uploaded. A
 * background HandlerThread computes the global AD extremes off the UI thread and is quit in
 * onDestroy.
 */
package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ECGRealDataCacheEntity;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealECGTempShowActivity extends BaseActivity implements ECGView, View.OnClickListener {

    /**
     * Bundle key under which jump2Me stores the serialized cache entity and onCreate reads it
     * back.
     */
    private static final String DATA_KEY = "data.key";
    /**
     * The first argument is already a string from DecimalFormat; the second is the gain with one
     * decimal, so speed 25 and gain 10 give "25mm/s 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    private Activity mContext;
    private ProgressBar mProgressBar;
    private TextView mTvDate;
    private TextView mTvSetting;
    private TextView mTvDuration;
    private TextView mTvAvGhr;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mManager;
    private ECGTableView mEcgTableView;
    private Adapter mAdapter;
    private ImageView mIvReverse;
    private ImageView mIvCollection;

    /**
     * Both stay -1 until the settings dialog reports values through its four-argument callback;
     * they are handed back to the dialog each time it opens.
     */
    private int mShareLines = -1;
    private int mSharePages = -1;
    /**
     * Pixel unit from DensityUtils.getEcgUnit; every block view is laid out 50 * mUnit pixels
     * wide, and the grid view uses the same unit.
     */
    private float mUnit;
    private float mWalkSpeed;
    private float mGain;
    /**
     * The whole sample array being displayed. Each onDecode replaces it, and each block reads its
     * own slice by offset.
     */
    private float[] mPoints;
    /**
     * When true, blocks are bound with the reverse flag, and the global AD scan flips the sign of
     * each sample.
     */
    private boolean reverse = false;
    /**
     * Samples drawn per block; mBlockCount is the adapter's item count. Both are set only in
     * update.
     */
    private int mBlockSize;
    private int mBlockCount;
    /**
     * When positive, update scrolls to this pixel offset. For example, 1000 with 300-pixel blocks
     * scrolls to block 3 shifted 100 pixels left, so the view starts at pixel 1000 of the strip.
     */
    private int mStartPoint = 0;
    /**
     * Whole seconds shown as the recording length, with the first two seconds taken off.
     */
    private long mDuration;

    private ECGRealDataCacheEntity mECGCache;
    /**
     * Starting value only; initSampleRate overwrites it in onCreate and again in every onDecode.
     */
    private int mSampleRate = (int) Config.getSampleRatio();
    /**
     * Null until the sticky SensorFileStoreEvent arrives, so the consult, remark and save actions
     * each check it before use.
     */
    private ECGInfo ecgInfo = null;
    private static final int RQ_SCREEN_CAPTURE = 101;
    private Document mDocument;
    private ECGPresenter mEcgPresenter;
    /**
     * Read from preferences in setManufacturerMode; it gates both the current-block and the global
     * AD value displays.
     */
    private boolean valueSwitchPhoneShowAd = false;
    /**
     * Posts run on a dedicated started HandlerThread, so the global AD scan stays off the UI
     * thread. The initializer calls start() before getLooper() so that a looper exists. onDecode
     * drops queued scans and onDestroy quits the looper.
     */
    private Handler mHandler = new Handler(new HandlerThread("get-AD") {{
        start();
    }}.getLooper());
    /**
     * Seconds skipped before the global AD scan starts; mValidIndex = sampleRate * 30, for example
     * 7680 at 256 Hz.
     */
    private final int VALID_TIME = 30;
    private int mValidIndex;
    /**
     * Set from ECGStateEvent: true when the finished measurement lasted at least 12000 ms.
     */
    private boolean isFullTenMills;
    /**
     * Toggled by the filter-switch button and passed to the presenter's work call.
     */
    private boolean isFilter = true;
    /**
     * Time of the last accepted save click, used to ignore repeats within one second.
     */
    private long mLastTime = 0;

    public RealECGTempShowActivity() {
    }

    /**
     * Entry point: puts the entity into the intent extras under DATA_KEY, so the entity must be
     * Serializable.
     */
    public static void jump2Me(Context context, ECGRealDataCacheEntity entity) {
        Intent intent = new Intent(context, RealECGTempShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_KEY, entity);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and lets this screen show over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mContext = this;
        // switchFilter is still false here, so the rate comes from the device state rather than a
        // file header.
        initSampleRate(switchFilter);
        setContentView(R.layout.activity_real_ecg_temp_show);
        Bundle bundle = getIntent().getExtras();
        // A missing bundle or entity finishes the screen before EventBus registration; onDestroy
        // therefore wraps unregister in a try.
        if (bundle == null) {
            finish();
        } else {
            mECGCache = (ECGRealDataCacheEntity) bundle.getSerializable(DATA_KEY);
            if (mECGCache == null) {
                finish();
            } else {
                // Order matters. initView needs mUnit, mWalkSpeed and mGain from initSetting, and
                // initData writes into the views. EventBus registers last because a sticky
                // SensorFileStoreEvent is delivered right on registration, and its handler touches
                // views.
                initSetting();
                initView();
                initData();
                EventBus.getDefault().register(this);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mProgressBar = findViewById(R.id.progress_bar);
        mTvDate = findViewById(R.id.tv_date);
        mTvSetting = findViewById(R.id.tv_setting);
        // Underlines the setting label, marking it as clickable text that opens the settings
        // dialog.
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mTvDuration = findViewById(R.id.tv_duration);
        mTvAvGhr = findViewById(R.id.tv_avg_hr);
        mIvReverse = findViewById(R.id.iv_reverse);
        // setSetting also writes the values back to preferences and may change the global sample
        // ratio from the connected device.
        setSetting(mWalkSpeed, mGain);
        mEcgTableView = findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.ll_add_mark).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);
        findViewById(R.id.iv_reverse).setOnClickListener(this);
        mIvCollection = findViewById(R.id.iv_collection);
        mRecyclerView = findViewById(R.id.recycle_view);
        mManager = new LinearLayoutManager(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        // No backing list is used; the item count comes from mBlockCount, which stays 0 until
        // update runs.
        mAdapter = new Adapter(this, null);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstItemPosition = mManager.findFirstVisibleItemPosition();
                View firstView = mManager.findViewByPosition(firstItemPosition);
                if (firstView != null) {
                    /*计算滚动位置 设置进度条*/
                    int unitWidth = firstView.getWidth();
                    int firstVisibleStart = firstItemPosition * unitWidth - firstView.getLeft();
                    int remainderWidth = (mManager.getItemCount() * unitWidth - mRecyclerView.getWidth());
                    int progress = firstVisibleStart * 1000 / remainderWidth;
                    mProgressBar.setProgress(progress);
                }

                //valueSwitchPhoneShowAd为是否展示AD值
                //Config.isManufacturer()为厂商版本
                if (valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
                    int lastItemPosition = mManager.findLastVisibleItemPosition();
                    XJKLog.i(TAG, "getY:" + firstView.getY());
                    int rightLocation = firstView.getRight();
                    int displayWidth = getResources().getDisplayMetrics().widthPixels;
                    int targetPosition = firstItemPosition;
                    if (rightLocation < displayWidth * 0.3d && (firstItemPosition < lastItemPosition)) {//对当前的条目是否可以显示AD值进行处理
                        targetPosition = firstItemPosition + 1;
                    }
                    // Every visible block is visited so markers left from an earlier target are
                    // hidden, while the target shows its start and end markers and reports its max
                    // and min Y.
                    for (int firstIndex = firstItemPosition; firstIndex <= lastItemPosition; firstIndex++) {
                        View currentView = mManager.findViewByPosition(firstIndex);
                        View startImgView = currentView.findViewById(R.id.img_start);
                        View endImgView = currentView.findViewById(R.id.img_end);
                        if (targetPosition == firstIndex) {
                            startImgView.setVisibility(View.VISIBLE);
                            endImgView.setVisibility(View.VISIBLE);
                            //取得当前显示的最大值 Y 和 最小值 Y
                            float currentMaxY = ((ECGBlockView) currentView.findViewById(R.id.ecg_block)).getMaxY();
                            float currentMinY = ((ECGBlockView) currentView.findViewById(R.id.ecg_block)).getMinY();
                            manufacturerSetCurrentRangeY(currentMaxY, currentMinY);
                        } else {
                            startImgView.setVisibility(View.GONE);
                            endImgView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        mIvCollection.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // With no chunks, the data-abnormal message is shown and onDecode never runs, so the
        // adapter keeps zero items.
        if (mECGCache == null || mECGCache.datas == null || mECGCache.datas.size() == 0) {
            toast(R.string.data_abnormal);
            return;
        }
        //截掉前两秒的数据
        this.mDuration = (mECGCache.endTime / 1000 - mECGCache.startTime / 1000 - 2);
        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(mECGCache.startTime));
        mTvAvGhr.setText(String.valueOf(mECGCache.ecgHrInfo.AVGHr));

        //拼接数据，传给base绘制
        float[] allDatas = new float[mECGCache.len];
        int currentPointIndex = 0;
        for (float[] data : mECGCache.datas) {
            int len = data.length;
            System.arraycopy(data, 0, allDatas, currentPointIndex, len);
            currentPointIndex += len;
        }
        if (currentPointIndex > 0) {
            // 原始数组长度
            int length = allDatas.length;
            // 截取出来的数组（我们用来画屏幕的数组）
            if (length > 0) {
                // The joined samples are wrapped as single-channel DecodedData and sent through
                // onDecode, the same path the presenter's re-decoded data takes.
                float[] realPoints = Arrays.copyOfRange(allDatas, 0, allDatas.length);
                // 把所有点复制到当前数组中
                System.arraycopy(allDatas, 0, realPoints, 0, length);
                BaseECGPresenter.DecodedData decodedData = new BaseECGPresenter.DecodedData();
                decodedData.data = new float[][]{realPoints};
                onDecode(decodedData);
            }
        }
    }

    private void initSetting() {
        // Defaults of 25 for walk speed and 10 for gain apply when nothing has been stored yet.
        mUnit = DensityUtils.getEcgUnit(this);
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25.0F);
        mGain = SharedUtils.getFloat("ecg_gain", 10.0F);
    }

    private void setTime(long second) {
        mTvDuration.setText(formatTime(second));
    }

    /**
     * Being sticky, the event reaches this screen even if posted before registration; removing it
     * stops later registrations from receiving it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void received(SensorFileStoreEvent event) {
        //接收文件存储事件中的心电信息
        EventBus.getDefault().removeStickyEvent(event);
        this.ecgInfo = event.mEcgInfo;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            setManufacturerMode();
        }
    }

    /**
     * 厂商模式：显示备注、保存、切换滤波按钮
     */
    private void setManufacturerMode() {
        // The presenter is built with the stored ECGInfo, so the filter switch can re-decode that
        // recording.
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);
        mEcgPresenter = applyPresenter(new ECGPresenter(this, ecgInfo));
        if (Config.isManufacturer() || DebugController.beProducMode) {
            View.OnClickListener manufacturerListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.manufacturer_remark:
                            if (ecgInfo != null) {
                                long startTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime).getTime();
                                long endTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.endTime).getTime();
                                // Times are parsed from yyyyMMddHHmmss strings; recordings shorter
                                // than 10 s are rejected.
                                if ((endTime - startTime) < 10000) {
                                    toast(R.string.ecg_data_too_short);
                                    return;
                                }
                                // Looks up the record by md5 in the local database; a non-empty id
                                // on the first row is required, otherwise the saving-to-service
                                // message is shown.
                                List<ECGInfo> queryList = DataBaseHelper.getInstance().
                                        query(new QueryBuilder<>(ECGInfo.class).
                                                whereEquals("md5", ecgInfo.md5));
                                if (queryList != null && queryList.size() > 0 && !TextUtils.isEmpty(queryList.get(0).id)) {
                                    Intent intent = new Intent(RealECGTempShowActivity.this, ManufacturerModifyRemarkActivity.class);
                                    intent.putExtra("remark", ecgInfo.dataRemark);
                                    intent.putExtra("fileId", ecgInfo.id);
                                    intent.putExtra("userId", ecgInfo.userId);
                                    intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
                                    // Request code 1004 is handled in onActivityResult, which
                                    // copies the returned markData into ecgInfo.
                                    startActivityForResult(intent, 1004);
                                } else {
                                    toast(R.string.saveing_ecg_to_service);
                                }
                            } else {
                                toast(R.string.saveing_ecg_file);
                            }
                            break;
                        case R.id.manufacturer_save_data:
                            if (ecgInfo != null) {
                                long startTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime).getTime();
                                long endTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.endTime).getTime();
                                if ((endTime - startTime) < 10000) {
                                    toast(R.string.ecg_data_too_short);
                                    return;
                                }
                                // A remark is required because the report's title and conclusion
                                // are taken from markData.
                                if (TextUtils.isEmpty(ecgInfo.markData)) {
                                    toast(R.string.please_remake_and_save);
                                    return;
                                }
                                //防止重复点击
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - mLastTime < 1000) {
                                    return;
                                }
                                mLastTime = currentTime;
                                List<ECGInfo> queryList = DataBaseHelper.getInstance().
                                        query(new QueryBuilder<>(ECGInfo.class).
                                                whereEquals("md5", ecgInfo.md5));
                                if (queryList != null && queryList.size() > 0 && !TextUtils.isEmpty(queryList.get(0).id)) {
                                    manufactureScreenShot();
                                } else {
                                    toast(R.string.saveing_ecg_to_service);
                                }
                            } else {
                                toast(R.string.saveing_ecg_file);
                            }
                            break;
                        // setStateBefor records the block in focus before the presenter
                        // re-decodes. switchFilter makes the next onDecode read the rate from the
                        // file header and scroll back to that block.
                        case R.id.manufacturer_switch_filter:
                            isFilter = !isFilter;
                            switchFilter = true;
                            setStateBefor();
                            mEcgPresenter.work(isFilter, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            ImageView saveDataView = findViewById(R.id.manufacturer_save_data);
            ImageView remarkView = findViewById(R.id.manufacturer_remark);
            LinearLayout manufacturerLayout = findViewById(R.id.ecg_ll_manufacturer);
            TextView switchFilterView = findViewById(R.id.manufacturer_switch_filter);
            saveDataView.setOnClickListener(manufacturerListener);
            remarkView.setOnClickListener(manufacturerListener);
            switchFilterView.setOnClickListener(manufacturerListener);
            manufacturerLayout.setVisibility(View.VISIBLE);
            saveDataView.setVisibility(View.VISIBLE);
            remarkView.setVisibility(View.VISIBLE);
            // If this layout has no share view, the method returns before hiding the share,
            // collection and remake views.
            if (findViewById(R.id.iv_share) == null) {
                return;
            }
            findViewById(R.id.iv_share).setVisibility(View.GONE);
            findViewById(R.id.iv_collection).setVisibility(View.GONE);
            findViewById(R.id.iv_remake).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent mECGStateEvent) {
        // A new measurement starting closes this screen; otherwise it records whether the finished
        // one lasted at least 12 s.
        if (mECGStateEvent.startEcg) {
            finish();
        } else {
            if ((mECGStateEvent.endTime - mECGStateEvent.startTime) < 12000) {
                isFullTenMills = false;
            } else {
                isFullTenMills = true;
            }
        }
    }

    /**
     * 拼接时间
     */
    private String formatTime(long second) {
        // Negative values are clamped to 0; for example, 125 s yields 2 and 5 for the
        // minutes-seconds string.
        if (second < 0) {
            second = 0;
        }
        long min = second / 60;
        long realSec = second % 60;
        return String.format(Locale.getDefault(), getString(R.string.date_min_second), min, realSec);
    }

    /**
     * 设置走速增益
     */
    private void setSetting(float walkSpeed, float gain) {
        this.mWalkSpeed = walkSpeed;
        this.mGain = gain;
        //根据设备修改采样率
        WatchInfoPacket watchInfoPacket = BTController.getInstance().getCurrentDevice();
        if (watchInfoPacket != null) {
            if (watchInfoPacket.id.contains("JKC")) {
                Config.setSampleRatio(256);
            } else {
                Config.setSampleRatio(512.71f);
            }
        }

        SharedUtils.putFloat("ecg_walk_speed", walkSpeed);
        SharedUtils.putFloat("ecg_gain", gain);
        // "##.#" drops a zero fraction: 25.0 shows as "25" and 12.5 as "12.5".
        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), FORMAT_SET, df.format(this.mWalkSpeed), this.mGain));
    }

    /**
     * 按走速和采样率重新分块并刷新列表
     */
    private void update() {
        // Each block holds 50 / walkSpeed seconds of samples. For example, 25 mm/s at 256 Hz gives
        // 512 samples, and 10000 points give ceil(19.53) = 20 blocks, the last one partial.
        // mPoints must already be set.
        mBlockSize = (int) (50.0F / this.mWalkSpeed * this.mSampleRate);
        mBlockCount = (int) Math.ceil(this.mPoints.length * 1f / mBlockSize);
        // A new adapter is set instead of notifying the old one, so every block is rebound with
        // the new block size and count.
        mAdapter = new Adapter(this, null);
        mRecyclerView.setAdapter(mAdapter);
        if (mStartPoint > 0) {
            // Posted so the first block has been laid out and has a width to divide the offset by.
            mRecyclerView.post(() -> {
                View target = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                if (target == null) {
                    return;
                }
                int offset = mStartPoint;
                mManager.scrollToPositionWithOffset(offset / target.getWidth(), -offset % target.getWidth());
            });
        } else {
            // Otherwise the progress bar and the scroll position are reset to the start.
            mProgressBar.setProgress(0);
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Block index saved by setStateBefor and consumed by restoreStateAfter after a filter switch.
     */
    private int mAlterBlockIndex = 0;

    /**
     * Uses the same 30% rule as the scroll listener to find the block in focus, then stores that
     * block view's getBlock value. Any exception, such as no laid-out view, leaves the previous
     * index in place.
     */
    private void setStateBefor() {
        try {
            int firstVisibleItemIndex = mManager.findFirstVisibleItemPosition();
            View firstImportentView = mManager.findViewByPosition(firstVisibleItemIndex);
            int lastVisibleItemIndex = mManager.findLastVisibleItemPosition();

            int currentLastLocation = firstImportentView.getRight();
            int firstItemLastLocation = getResources().getDisplayMetrics().widthPixels;
            int currentAlterIndex = firstVisibleItemIndex;
            if ((currentLastLocation < firstItemLastLocation * 0.3d && (currentAlterIndex < lastVisibleItemIndex))) {
                currentAlterIndex = currentAlterIndex + 1;
            }
            try {
                mAlterBlockIndex = ((ECGBlockView) mManager.findViewByPosition(currentAlterIndex).findViewById(R.id.ecg_block))
                        .getBlock();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scrolls the saved block into view with its start half a block width left of the viewport
     * edge; a negative index is clamped to 0. Nothing happens when no item is laid out.
     */
    private void restoreStateAfter() {
        View firstImportentView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
        if (firstImportentView != null) {
            int firstBlockWidth = firstImportentView.getWidth();
            int targetIndex = mAlterBlockIndex < 0
                    ? 0
                    : mAlterBlockIndex;
            mManager.scrollToPositionWithOffset(targetIndex, -firstBlockWidth / 2);
        }
    }

    /**
     * 截屏pdf画面
     */
    private void manufactureScreenShot() {
        // MediaProjection screen capture needs API 21. The permission intent's result comes back
        // to onActivityResult with RQ_SCREEN_CAPTURE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        Intent smallPermission = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager().createScreenCaptureIntent();
        startActivityForResult(smallPermission, RQ_SCREEN_CAPTURE);
    }

    /**
     * markData is split on commas and the first part becomes the title: "A,B" gives "A", and text
     * without a comma gives "". ecgInfo must be non-null.
     */
    private String getPdfTitle() {
        String title = "";
        //获取pdf标题
        String markData = this.ecgInfo.markData;
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null) {
                title = split[0];
            }
        }
        return title;
    }

    /**
     * The second comma-separated part becomes the conclusion: "A,B,C" gives "B". "A," gives ""
     * because split drops trailing empty strings, leaving one element.
     */
    private String getPDFDetail() {
        String markData = this.ecgInfo.markData;
        String detail = "";
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null && split.length > 1) {
                detail = split[1];
            }
        }
        return detail;
    }

    /**
     * Builds the report image: the same width as the capture and 500 px taller, on white. It has a
     * bold 50 px centred title at baseline 100, then report time, device number and inspector
     * lines, then the capture, then a 40 px centred conclusion.
     */
    private Bitmap manufacturerDrawScreen(Bitmap bitmap) {
        int padding = 50;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight() + 500;
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        /*画标题*/
        Paint paint = new Paint();
        paint.setTextSize(50);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        String title = getPdfTitle();
        Rect titleBound = new Rect();


        paint.getTextBounds(title, 0, title.length(), titleBound);

        int titleWidth = titleBound.width();
        int titleHeight = titleBound.height();

        int titleLocationX = newBitmap.getWidth() / 2 - titleWidth / 2;
        int titleLocationY = 100;
        canvas.drawText(title, titleLocationX, titleLocationY, paint);
        /*画标题*/
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        /*画报告时间*/
        int reportTextLocationX = 0, reportTextLocationY = padding + titleHeight + titleLocationY;
        String reportTimeText = getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
        Rect reportTimeBound = new Rect();
        paint.getTextBounds(reportTimeText, 0, reportTimeText.length(), reportTimeBound);
        int reportTextWidth = reportTimeBound.width();
        int reportTextHeight = reportTimeBound.height();
        canvas.drawText(reportTimeText, reportTextLocationX, reportTextLocationY, paint);
        /*画报告时间*/

        /*画设备编号*/
        int deviceNumberLocationX = 0;
        int deviceNumberLocationY = reportTextLocationY + padding + reportTextHeight;
        String deviceNumber = getString(R.string.device_num, FileInfo.getDeviceNumberFromFile(ecgInfo.path));
        Rect deviceNumberBound = new Rect();
        paint.getTextBounds(deviceNumber, 0, deviceNumber.length(), deviceNumberBound);
        int deviceNumberWidth = deviceNumberBound.width();
        int deviceNumberHeight = deviceNumberBound.height();
        canvas.drawText(deviceNumber, deviceNumberLocationX, deviceNumberLocationY, paint);
        /*画设备编号*/

        /*画操作人*/
        int inspectorLocationX = deviceNumberLocationX + 150 + deviceNumberWidth;
        int inspectorLocationY = deviceNumberLocationY;
        UserInfo userInfo = UserModel.getLocalUserInfo();
        // The user's name is preferred, with the phone number used when the name is empty and ""
        // when there is no local user.
        String userInfoText = userInfo != null ? TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name : "";
        String inspectorText = getString(R.string.inspector, userInfoText);
        Rect inspectorBound = new Rect();
        paint.getTextBounds(inspectorText, 0, inspectorText.length(), inspectorBound);
        int inspectorWidth = inspectorBound.width();
        int inspectorHeight = inspectorBound.height();
        canvas.drawText(inspectorText, inspectorLocationX, inspectorLocationY, paint);
        /*画操作人*/

        /*绘制图片*/
        int imgLocationX, imgLocationY;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        int bitmapHeight = bitmap.getHeight();
        int i = bitmap.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        //居中显示图片
        imgLocationX = newBitmap.getWidth() / 2 - bitmap.getWidth() / 2;
        imgLocationY = newBitmap.getHeight() / 2 - bitmap.getHeight() / 2;
        // The capture is centred horizontally, with its top 50 px below the inspector baseline
        // plus that line's text height.
        canvas.drawBitmap(bitmap, imgLocationX, inspectorLocationY + inspectorHeight + padding, null);
        /*绘制图片*/

        /*绘制结论*/
        int conclusionLocationX, conclusionLocationY;
        // The conclusion baseline sits 0.8 * padding, which is 40 px, below the bottom of the
        // capture.
        conclusionLocationY = (int) (inspectorLocationY + padding + inspectorHeight + bitmap.getHeight() + padding * 0.8);
        paint.setTextSize(40);
        String pdfDetail = getPDFDetail();
        Rect conclusionBound = new Rect();
        paint.getTextBounds(pdfDetail, 0, pdfDetail.length(), conclusionBound);
        int conclusionWidth = conclusionBound.width();
        int conclusionHeight = conclusionBound.height();
        //居中显示结论
        conclusionLocationX = newBitmap.getWidth() / 2 - conclusionWidth / 2;
        canvas.drawText(pdfDetail, conclusionLocationX, conclusionLocationY, paint);
        /*绘制结论*/
        return newBitmap;
    }

    /**
     * The helper delivers the captured bitmap. The flatMap runs on the io scheduler: it composes
     * the report, recycles the capture, writes the PDF, then writes a PNG and emits its path for
     * upload.
     */
    private void manufacturerCaptureScreen(Intent data) {
        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data,
                new ScreenCaptureHelper.ScreenCaptureListener() {
                    @Override
                    public void onScreenCapture(Bitmap mCaptureBitmap) {
                        Observable.just(mCaptureBitmap)
                                .flatMap(new Function<Bitmap, ObservableSource<String>>() {
                                    @Override
                                    public ObservableSource<String> apply(Bitmap fullBitmap) throws Exception {
                                        Bitmap bitmap = manufacturerDrawScreen(fullBitmap);
                                        fullBitmap.recycle();

                                        manufacturerSaveEcgReport(bitmap);

                                        if (bitmap == null) {
                                            toast(R.string.pdf_transformation_img_failed);
                                            throw new IOException(getString(R.string.pdf_transformation_img_failed));
                                        }
                                        String filePath = ecgInfo.path;
                                        // The PNG sits beside the recording file: its path up to
                                        // the last dot, plus ".png".
                                        String outPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".png";
                                        File imgFile = new File(outPath);
                                        FileOutputStream out = new FileOutputStream(imgFile);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        /*在图片数据之后追加写入屏幕xdpi*/
                                        out.write(CommonUtils.intToBytesNet(Float.floatToIntBits(getResources().getDisplayMetrics().xdpi)));
                                        out.close();
                                        bitmap.recycle();
                                        return Observable.just(outPath);
                                    }
                                }).subscribeOn(Schedulers.io())
                                .subscribe(new SampleObserver<String>() {
                                    @Override
                                    public void onNext(String imgPath) {
                                        File file = new File(imgPath);
                                        String deviceNumber = FileInfo.getDeviceNumberFromFile(ecgInfo.path);
                                        String reportTime = DateUtils.getTimeString(System.currentTimeMillis(), 1);
                                        UserInfo userInfo = UserModel.getLocalUserInfo();
                                        String inspector = userInfo != null ? (!TextUtils.isEmpty(userInfo.name) ? userInfo.name : "") : "";
                                        String fileName = file.getName();
                                        // The multipart upload carries device number, report time,
                                        // operator name (or "" when unknown) and the PNG file.
                                        RequestParams params = new RequestParams();
                                        params.addParams("deviceNumber", deviceNumber);
                                        params.addParams("reportTime", reportTime);
                                        params.addParams("operator", inspector);
                                        params.addParams("file", new FileBody(file.getAbsolutePath(), fileName));
                                        HttpEngine.upload().manufacturerUploadReport(params)
                                                .enqueue(new Call.Callback<Result<String>>() {
                                                    @Override
                                                    public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                                                        try {
                                                            XJKLog.d("-----------", response.body().result);
                                                            // The local PNG is deleted only on a successful
                                                            // result. A reason equal to R.string.correct shows
                                                            // the generic success message; any other reason is
                                                            // shown as returned.
                                                            if (response.body().isSuccess()) {
                                                                file.delete();
                                                            }
                                                            boolean equals = StringUtils.equals(getString(R.string.correct), response.body().reason);
                                                            if (equals) {
                                                                toast(getString(R.string.save_success));
                                                            } else {
                                                                toast(response.body().reason);
                                                            }
                                                        } catch (Exception e) {
                                                            // Failures while reading the response body are only
                                                            // logged.
                                                            XJKLog.d("Upload", "上传失败：" + e.getLocalizedMessage());
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Result<String>> call, Throwable t) {
                                                        t.printStackTrace();
                                                        XJKLog.d("Upload", "上传失败：" + t.getLocalizedMessage());
                                                        toast(R.string.operation_failed);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * 厂商版pdf专用
     *
     * @param manufacturerReport 报告图片
     */
    private void manufacturerSaveEcgReport(Bitmap manufacturerReport) {
        // Writes a one-page A4 PDF holding the report image, compressed to PNG bytes and scaled by
        // PDFHandleHelper from the display metrics.
        String manufacturePdfPath = manufactureGetPdfPath(ecgInfo);
        Rectangle rectangle = new Rectangle(PageSize.A4);
        Document document = new Document(rectangle);
        FileOutputStream fileOutputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            manufacturerReport.compress(Bitmap.CompressFormat.PNG, 100, baos);
            fileOutputStream = new FileOutputStream(manufacturePdfPath);
            PdfWriter pdfWriter = PdfWriter.getInstance(document, fileOutputStream);
            document.open();
            Image image = Image.getInstance(baos.toByteArray());

            Rectangle pageSize = new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight());
            document.setPageSize(pageSize);
            document.newPage();

            document.setMargins(0, 0, 0, 0);

            int imgWidth = manufacturerReport.getWidth();
            int imgHeight = manufacturerReport.getHeight();
            float PageWidth = PageSize.A4.getWidth();
            float PageHeight = PageSize.A4.getHeight();

            //按比例缩放


            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Point outPoint = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(outPoint);
            PDFHandleHelper.getInstance().manufactureScaleImageToRealSize(image, metrics);

            // iText measures from the bottom-left, so this centres the image horizontally at the
            // top of the page. For example, on A4 (595 x 842 pt) a 500 x 300 scaled image lands at
            // x 47, y 542.
            image.setAbsolutePosition((int) ((PageWidth - image.getScaledWidth()) / 2), (int) (PageHeight - image.getScaledHeight()));
            document.add(image);



            //close the document
            document.close();

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, and close errors are only printed.
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String manufactureGetPdfPath(final ECGInfo ecgInfo) {
        String path = ecgInfo.path;
        String pdfPath;
        // In manufacturer or production mode the PDF takes the recording path with a ".pdf"
        // ending; otherwise it goes to the PDF folder named by the current time.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            String pdfSuffix = ".pdf";
            String prefix = path.substring(0, path.lastIndexOf("."));
            pdfPath = prefix + pdfSuffix;
        } else {
            pdfPath = FileUtils.getPDFPath() + File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis()) + ".pdf";
        }
        return pdfPath;
    }

    /**
     * Shows placeholders, then scans on the get-AD thread from mValidIndex to the end. The caller
     * passes mPoints itself, so floats and mPoints are the same array. The first scanned sample
     * seeds both extremes, and results are posted to the UI thread. Recordings shorter than 30 s
     * skip the loop and show 0 for both.
     */
    private void manufacturerSetGlobleRangeY(float[] floats) {
        TextView globleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
        TextView globleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
        globleMax.setText("全局最大:--");
        globleMin.setText("全局最小:--");
        mHandler.post(() -> {
            try {
                /*有效起始位置之后的数据*/
                int validIndex = mValidIndex;
                /*默认的max和min*/
                float defaultMax = 0, defaultMin = 0;
                for (int i = validIndex; i < floats.length; i++) {
                    /*如果不反转，直接取值 如果反转则数据*（-1）*/
                    float data = reverse ? (-1) * mPoints[i] : mPoints[i];
                    /*数据要*（-1）*/
                    float finalData = (-1) * data;
                    XJKLog.i(TAG, "AD:" + finalData);
                    float max = defaultMax;
                    // The first scanned sample seeds both the max and the min.
                    if (i == validIndex || defaultMax < finalData) {
                        max = finalData;
                    }
                    float min = defaultMin;
                    if (i == validIndex || finalData < defaultMin) {
                        min = finalData;
                    }
                    defaultMax = max;
                    defaultMin = min;
                }
                /*获取将要展示的globle数据*/
                final float finalMax = defaultMax;
                final float finalMin = defaultMin;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView globleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
                        TextView globleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
                        /*展示globle数据*/
                        globleMax.setText(getString(R.string.global_max, String.valueOf(new BigDecimal(finalMax).setScale(2, 4).floatValue())));
                        globleMin.setText(getString(R.string.global_min, String.valueOf(new BigDecimal(finalMin).setScale(2, 4).floatValue())));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                XJKLog.i(TAG, "获取AD值异常：" + e.getLocalizedMessage());
            }
        });
    }

    private void manufacturerSetCurrentRangeY(float maximum, float minimum) {
        XJKLog.i(TAG, "最大值：" + maximum + " 最小值：" + minimum);
        TextView currentMax = (TextView) findViewById(R.id.manufacturer_ad_max);
        TextView currentMin = (TextView) findViewById(R.id.manufacturer_ad_min);
        // Shows the target block's extremes with the same half-up, two-decimal rounding as the
        // global labels.
        currentMax.setText(getString(R.string.current_max, String.valueOf(new BigDecimal(maximum).setScale(2, 4).floatValue())));
        currentMin.setText(getString(R.string.current_min, String.valueOf(new BigDecimal(minimum).setScale(2, 4).floatValue())));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister is wrapped because onCreate can finish before registering.
        try {
            mECGCache = null;
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Quitting the get-AD looper drops queued scans and ends that thread.
        mHandler.getLooper().quit();
        /*恢复竖屏方向*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and above, sensor-portrait orientation is requested again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Has no backing list: the item count is mBlockCount. Each position binds its block view to
     * mPoints starting at mBlockSize * position, using the current rate, unit, gain, speed and
     * reverse flag.
     */
    class Adapter extends SingleRecyclerAdapter<Void> {

        public Adapter(Context context, List<Void> data) {
            super(context, R.layout.item_ecg_block, data);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {
            ECGBlockView view = holder.view(R.id.ecg_block, ECGBlockView.class);
            // The block's time axis starts 2000 ms after the recording start, matching the two
            // seconds taken off the shown duration.
            view.setSampleRate(mSampleRate)
                    .setUnit(mUnit)
                    .setStartTime(mECGCache.startTime + 2 * 1000)
                    .setLayoutParams(new ConstraintLayout.LayoutParams((int) (mUnit * 50.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            view.setGain(mGain)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setData(mPoints, mBlockSize * position, reverse);
        }

        @Override
        public int getItemCount() {
            return mBlockCount;
        }
    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {
        // The rate is recomputed first, from the file header when switchFilter is set, so update
        // sizes blocks with it.
        initSampleRate(switchFilter);
        // Queued global scans refer to the previous data, so they are dropped before mPoints is
        // replaced.
        mHandler.removeCallbacksAndMessages(null);
        mPoints = decodedData.data[0];
        mProgressBar.setVisibility(View.VISIBLE);
        update();
        if (valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
            manufacturerSetGlobleRangeY(decodedData.data[0]);
        }
        if (switchFilter) {
            // Posted so the new adapter's blocks are laid out before the saved block is restored.
            mRecyclerView.post(this::restoreStateAfter);
        }
    }

    /**
     * The remaining ECGView callbacks here and below are empty; of the presenter's results, this
     * screen acts only on onDecode.
     */
    @Override
    public void onError(String error) {

    }

    @Override
    public void confirmAfSuccess(String msg) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String msg) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo startEcgInfo, boolean couldEdit) {

    }

    @Override
    public void onCollectError(String msg) {

    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo mECGInfo) {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> tipsList) {

    }

    @Override
    public void onDecodeError() {

    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo info) {

    }

    @Override
    public void onGeneratrOrderFailed(String message) {

    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo mECGInfo, String remark) {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_reverse:
                onClickEcgReverse();
                break;
            case R.id.iv_consult:
                // Consulting a doctor needs the stored info, at least 10 s of data and a non-empty
                // database id for the same md5; the doctor chooser then gets the info as JSON.
                if (this.ecgInfo == null) {
                    toast(R.string.data_progress_please_wait);
                } else {
                    long strartTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime).getTime();
                    long endTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.endTime).getTime();
                    if ((endTime - strartTime) < 10000) {
                        toast(R.string.have_to_measure_ten_seconds_before_you_can_consult_doctor);
                        return;
                    }
                    List<ECGInfo> queryList = DataBaseHelper.getInstance().
                            query(new QueryBuilder<>(ECGInfo.class).
                                    whereEquals("md5", this.ecgInfo.md5));

                    if (queryList != null && queryList.size() > 0 && !TextUtils.isEmpty(queryList.get(0).id)) {
                        Intent intent = new Intent(this, ChooseDoctorActivity.class);
                        intent.putExtra("hasData", true);
                        intent.putExtra("ecgData", JsonUtils.toJson(this.ecgInfo));
                        startActivity(intent);
                    } else {
                        toast(R.string.data_progress_please_wait);
                    }
                }
                break;
            // The dialog opens with the current values. Both callbacks persist through setSetting,
            // redraw the grid with the new gain and rebuild the blocks through update; the
            // four-argument one also keeps the share lines and pages.
            case R.id.tv_setting:
                ECGSettingDialog dialog = new ECGSettingDialog(this);
                dialog.setCheckGain(mGain).setCheckWalkSpeed(mWalkSpeed).setSinglePageLines(mShareLines)
                        .setSharePages(mSharePages).setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                    public void change(float walkSpeed, float gain) {
                        setSetting(walkSpeed, gain);
                        mEcgTableView.setGain(gain);
                        mEcgTableView.invalidate();
                        update();
                    }

                    @Override
                    public void change(float walkSpeed, float gain, int singleLines, int sharePages) {
                        setSetting(walkSpeed, gain);
                        mShareLines = singleLines;
                        mSharePages = sharePages;
                        mEcgTableView.setGain(gain);
                        mEcgTableView.invalidate();
                        update();
                    }
                }).show();
                break;
        }
    }

    /**
     * Flipping the flag rebinds the bound blocks, and the button gets a faint translucent tint
     * while reversed. The global AD labels are not recomputed here.
     */
    private void onClickEcgReverse() {
        reverse = !reverse;
        mAdapter.notifyDataSetChanged();
        if (reverse) {
            mIvReverse.setBackgroundColor(0x0D000000);
        } else {
            mIvReverse.setBackgroundColor(0x00000000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1001 for request 1000 marks the record's counselStatus as 1.
        if (requestCode == 1000 && resultCode == 1001) {
            ecgInfo.counselStatus = 1;
        }
        if (requestCode == RQ_SCREEN_CAPTURE) {
            if (Config.isManufacturer() || DebugController.beProducMode) {
                manufacturerCaptureScreen(data);
            }
        } else if (requestCode == 1004) {
            // Only markData is copied from the returned JSON, so a later save builds its title and
            // conclusion from the edited remark.
            if (resultCode == RESULT_OK) {
                ECGInfo newEcgInfo = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
                ecgInfo.markData = newEcgInfo.markData;
            }
        }
    }

    //---------------切换滤波----------------------
    boolean switchFilter = false;

    @Override
    public void onDecodeBig(long startTime, long endTime, float[] datas
    ) {

    }

    /**
     * With false, the rate is 256 for a JKWEAR device when RealECGActivity.mNeedReduceSample is
     * set, else the Config ratio truncated (512.71 gives 512). With true, the rate is read from
     * the V3 file header at ecgInfo.path, falling back to Config without a path. A read failure
     * keeps the previous rate; mValidIndex is recomputed either way.
     */
    private void initSampleRate(boolean recoverr) {
        if (!recoverr) {
            if (RealECGActivity.mNeedReduceSample && (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR)) {
                mSampleRate = 256;
            } else {
                mSampleRate = (int) Config.getSampleRatio();
                XJKLog.e("波形异常", "当前采样率16：" + mSampleRate);
            }
        } else {
            if (ecgInfo != null && !TextUtils.isEmpty(ecgInfo.path)) {
                File flie = new File(ecgInfo.path);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(flie);

                    byte[] headBuffer = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                    // One read fills the header buffer, which FileHead.parseHead converts before
                    // ECGFileHeadV3 parses fEcgSample from it.
                    fis.read(headBuffer);
                    headBuffer = FileHead.parseHead(headBuffer);

                    ECGFileHeadV3 fileHead = new ECGFileHeadV3();
                    fileHead.parse(headBuffer);

                    mSampleRate = (int) fileHead.fEcgSample;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mSampleRate = (int) Config.getSampleRatio();
                XJKLog.e("波形异常", "当前采样率16_1：" + mSampleRate);
            }

        }
        mValidIndex = mSampleRate * VALID_TIME;
    }

    @Override
    public void onAiDataPrepared(AIDataInfo info) {

    }

    @Override
    public void notifySample(int len
    ) {

    }
}
