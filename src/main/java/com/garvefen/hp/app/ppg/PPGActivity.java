/*
 * Shows one PPG green-channel recording as a horizontally scrolling strip of 50 mm waveform
 * blocks, and renders it as a multi-page landscape A4 PDF for sharing. onCreate loads the display
 * settings, binds the views and parses the intent's JSON record, reading the sample rate from the
 * recording file's head before handing the record to PPGPresenter. Decoded samples return through
 * onDecodePpg, which trims them, stores a display range in maxAndMin and sizes the adapter.
 * Sharing runs drawWave on a pool thread: each page is drawn to a bitmap and saved as a PNG whose
 * path joins mBitmaps, and the last page triggers savePdf. mPpgSample must be known before
 * mPpgPointNumOneLine, on which the page layout depends, is computed.
 */
package com.garvefen.hp.app.ppg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.sharePdqPreviewActivity;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.AFUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.hp.widget.RenameDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class PPGActivity extends BaseActivity implements PPGView, View.OnClickListener {

    public static final String EXT_OPERATION_TYPE = "ext_operation_type";

    /**
     * 正在处理数据的dialog
     */
    EcgDealDialog mEcgDealDialog;


    private static final float WAVE_CROP_FACTOR = 1.5F;


    private Activity mContext;

    /**
     * PPG界面上面的滚动条
     */
    private ProgressBar mProgressBar;
    /**
     * 显示PPG获取的日期
     */
    private TextView mTvDate;
    /**
     * 显示PPG波形长度
     */
    private TextView mTvDuration;
    /**
     * PPG的显示设置：波形走速、增益
     */
    private TextView mTvSetting;
    private Button mBtnSet;
    /**
     * 批注提示
     */
    private MarqueeTextView mTvMarkHint;
    /**
     * 保存PDF的操作区域
     */
    private LinearLayout mllSavePdf;
    /**
     * PPG的平均心率数值
     */
    private TextView mTvAvgHr;
    private TextView mTvYsfc;
    /**
     * 滤波状态
     */
    private TextView mTvFilterState;
    private TextView tvFilterStatus;

    private ConstraintLayout container;

    private TextView mTvHeartRateNum;
    private ImageView mIvReverse;
    private ImageView mIvCollection;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mManager;
    private View mPdfTriger;

    /**
     * Screen pixels per millimetre; sets the table scale and the 50 mm width of each block view.
     */
    private float mUnit;
    /**
     * Number of 50 mm blocks, returned by the adapter as its item count and recomputed by update.
     */
    private int mBlockCount;
    /**
     * Walk speed in mm/s, persisted under "ecg_walk_speed"; 25 gives ten seconds of samples per
     * printed row, and any other value gives five.
     */
    private float mWalkSpeed;
    /**
     * Walk speed used for the block and page geometry; setSetting keeps it equal to mWalkSpeed.
     */
    private float mPpgWalkSpeed;
    /**
     * Gain read and persisted with the other settings; here only the table view and the
     * calibration pulse height use it.
     */
    private float mGain;

    /**
     * 是否反转数据
     */
    private boolean reverse = false;
    /**
     * Static, so every instance shares it; initData overwrites it with two seconds of samples.
     */
    private static int EXCURSION_LEN = 51;

    private PPGListItem mPpgInfo;
    private PPGPresenter mPpgPresenter;
    private Adapter mAdapter;
    private ECGHrInfo mEcgHrInfo;
    private ECGTableView mEcgTableView;
    /**
     * Decoded samples with the first two seconds dropped; null until onDecodePpg runs, and every
     * drawing path reads it.
     */
    int[] mPpgPoints;
    /**
     * Baseline of the last calibration pulse drawn by drawTable.
     */
    private float mCalibrationBase;
    /**
     * Height in pixels of one printed row, set by drawWave before the frame, table and wave are
     * drawn.
     */
    private float mLineH;
    /**
     * Samples per second taken from the file head, or 25.6 when the head gives zero or cannot be
     * read.
     */
    private float mPpgSample;
    /**
     * Pixels per millimetre on the printed page, before the 0.7 page scale is applied.
     */
    private float mPrinterUnit = DensityUtils.getPrinterUnit();
    /**
     * Rows per printed page, persisted under "key_ecg_single_page_lines" (default 3).
     */
    private int mSinglePageLines;
    /**
     * Largest number of pages put into a shared PDF (default 5).
     */
    private int mSharePages;
    /**
     * Rows needed to print every sample; recomputed at the start of each page in drawWave.
     */
    private int mTotalLines;
    /**
     * Recording length in whole seconds; stays 0 when the screen is opened as a chat view.
     */
    private long mDuration;
    private String mCheckUserId;

    /**
     * Samples per 50 mm block as computed by update; the adapter derives its own block offsets
     * with floating-point arithmetic.
     */
    private int mPpgBlockSize;

    /**
     * Report PDF opened by createEcgReportWithName and closed by saveEcgReport; while it is
     * non-null no second report can be created and screenshots are added to it.
     */
    private Document mDocument;
    /**
     * Directory that holds the page PNGs and the shared PDFs.
     */
    private String shareFilePath;
    /**
     * Time of the first long press in the hidden gesture that reveals the PDF save area.
     */
    private long mSettingPdfTime;

    private static final int RQ_SCREEN_CAPTURE = 101;
    private static final int START_AF_MARGIN = 102;

    /**
     * ARGB colours for the bold (every 5 mm) and thin (every 1 mm) grid lines on printed pages.
     */
    private static final int LINE_COLOR = 0xafff0000;
    private static final int THIN_LINE_COLOR = 0x77666666;


    /**
     * Background looper thread; onDecodePpg clears anything pending on mHandler, and onDestroy
     * quits the thread.
     */
    private HandlerThread mThread;
    private Handler mHandler;

    private static final String FORMAT_SET = "%smm/s";

    /**
     * Set to false by onDecodeError so that onResume asks the presenter to decode again.
     */
    private boolean mIsSuccess = true;
    private boolean dataIsUpdate = false;
    private boolean isFilter = true;

    private String mDiseaseStr = "";

    private ImageView mIvConsult;
    private IWXAPI iwxapi;


    /**
     * Block index recorded by setStateBefor and scrolled back to by restoreStateAfter; 0 until
     * set.
     */
    private int mAlterBlockIndex = 0;
    /**
     * Samples in one printed row: sample rate times 10 at 25 mm/s, otherwise times 5, so 25.6 Hz
     * gives 256 or 128.
     */
    private int mPpgPointNumOneLine = 0;
    private final int VALID_TIME = 30;
    /**
     * Index 30 seconds (VALID_TIME) into the samples, set by initData: 768 at 25.6 Hz.
     */
    private int mValidIndex;
    /**
     * Float copy of mPpgPoints, handed to the block views and used for the first point of each
     * printed row.
     */
    float[] mPpgPointsFloat;
    private DeviceInfo lastDeviceInfo;
    private boolean valueSwitchPhoneShowAd = false;


    /**
     * Absolute paths of the current share's page PNGs, in page order; cleared when drawWave starts
     * at sample 0, and read by savePdf.
     */
    private ArrayList<String> mBitmaps = new ArrayList<>();
    private boolean isChatView = false;

    private boolean disableConsult = false; //是否有咨询入口



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        // The looper thread is started before any view exists, so mHandler is ready as soon as
        // data arrives.
        mThread = new HandlerThread("get-AD");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        setContentView(R.layout.activity_ppg);
        // initSetting must run before initView, which writes the loaded settings back through
        // setSetting; initData needs the bound views to show the date, duration and rhythm label.
        initSetting();
        initView();
        initData();
        // The on-screen table is shown without its calibration pulse.
        mEcgTableView.setDrawCalibration(false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A failed decode reported through onDecodeError is retried each time the screen returns
        // to the foreground.
        if (!mIsSuccess) {
            mPpgPresenter.showWaveWithGrn();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the loading indicator that sharePic shows before it starts the preview screen.
        dismissLoading();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the looper behind mHandler; callbacks still queued there are dropped.
        mThread.quit();
        // On API 27 and above, the orientation request is switched to sensor portrait as the
        // screen closes.
        if (Build.VERSION.SDK_INT >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * 心电的属性设置
     */
    private void initSetting() {
        mContext = this;
        mUnit = DensityUtils.getEcgUnit(this);
        // Defaults: 25 mm/s walk speed, gain 10 (the expression evaluates to 10.0), three rows per
        // page and five shared pages.
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25);
        mGain = SharedUtils.getFloat("ecg_gain", (float) (1.0 * 10) / 1);
        mSinglePageLines = SharedUtils.getInt("key_ecg_single_page_lines", 3);
        mSharePages = SharedUtils.getInt("key_share_pages", 5);
    }

    private void initView() {
        mProgressBar = findViewById(R.id.progress_bar);
        mTvDate = findViewById(R.id.tv_date);
        mTvSetting = findViewById(R.id.tv_setting);
        // Underlined, anti-aliased text marks the speed label as tappable; a tap opens the
        // settings dialog, and three long presses reveal the save area.
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mBtnSet = findViewById(R.id.btn_set);
        mllSavePdf = findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = findViewById(R.id.tv_duration);
        mTvYsfc = findViewById(R.id.tv_ysfc);

        mTvFilterState = findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = findViewById(R.id.iv_reverse);
        mIvCollection = findViewById(R.id.iv_collection);
        mRecyclerView = findViewById(R.id.recycle_view);

        // This runs before initData has read the sample rate, so mPpgPointNumOneLine is 0 here
        // until initData recomputes it; it also writes the loaded settings back to preferences
        // unchanged.
        setSetting(mWalkSpeed, mGain, mSinglePageLines, mSharePages);

        mEcgTableView = findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);

        mTvMarkHint = findViewById(R.id.tv_mark_hint);
        container = findViewById(R.id.container);
        mTvAvgHr = findViewById(R.id.tv_avg_hr);
        mIvConsult = findViewById(R.id.iv_consult);

        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.iv_remake).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);
        mIvReverse.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);

        // Horizontal layout: one item per 50 mm block, scrolled from left to right in time order.
        mManager = new LinearLayoutManager(this);
        mTvFilterState.setOnClickListener(this);
        //滚动轴方向设置
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        //recycleview显示设置
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //进度条的更新
                int first = mManager.findFirstVisibleItemPosition();
                View view = mManager.findViewByPosition(first);
                int width = view.getWidth();
                // Progress is on a 0 to 1000 scale taken from pixel position and assumes
                // equal-width items: first visible item 3, width 500, left −120, 20 items and a
                // 1080 px list give scrollLeft 1620, range 8920 and progress 181.
                int scrollLeft = first * width - view.getLeft();
                int range = mManager.getItemCount() * width - mRecyclerView.getWidth();
                mProgressBar.setProgress(scrollLeft * 1000 / range);

                XJKLog.i(TAG, "mRecyclerView,scrollx:" + mRecyclerView.getScrollX() +
                        " firstVisibleChild.x:" + view.getX());
                boolean open = PPGActivity.this.valueSwitchPhoneShowAd;

                if (open && (Config.isManufacturer() || DebugController.beProducMode)) {

                    int childCount = mManager.findLastVisibleItemPosition();
                    View firstVisibleChild = view;

                    int firstVisibleChildLeft = firstVisibleChild.getLeft();
                    int firstVisibleChildRight = firstVisibleChild.getRight();

                    double boundWidth = getResources().getDisplayMetrics().widthPixels;
                    double boundLeft = boundWidth * 0.3;

                    int includeOutMinStartTime;
                    if (firstVisibleChildRight < boundLeft) {
                        includeOutMinStartTime = -1;
                    } else if (firstVisibleChildRight == boundLeft) {
                        includeOutMinStartTime = 0;
                    } else {
                        includeOutMinStartTime = 1;
                    }


                    for (int i = first; i <= childCount; i++) {
                        View fixChild = mManager.findViewByPosition(i);
                        View imgStart = fixChild.findViewById(R.id.img_start);
                        View imgEnd = fixChild.findViewById(R.id.img_end);

                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Hidden gesture counted in the pressed view's tag. The first long press stores 0 and
        // starts an 8-second window, the second stores 1, and the third inside the window shows
        // the PDF save area and clears the tag. A press after the window clears the tag, so the
        // next press starts over. Both views share the window start but keep separate counts.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object tag = v.getTag();
                if (tag == null) {

                    v.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                    int count = (int) tag;

                    v.setTag(count + 1);

                    if (count == 1) {
                        mllSavePdf.setVisibility(View.VISIBLE);
                        v.setTag(null);
                    }
                } else {
                    v.setTag(null);

                }

                return true;
            }
        };
        mTvSetting.setOnLongClickListener(longClickListener);
        mPdfTriger.setOnLongClickListener(longClickListener);
        mIvCollection.setOnClickListener(this);



    }

    /**
     * Reads the record from the intent's "key_data" JSON plus the chat-view and consult flags. An
     * empty or unparseable record shows an error toast and returns before the presenter is
     * created. Otherwise it resolves the recording path, reads the sample rate, derives the
     * sample-based sizes, fills the header views and starts decoding.
     */
    private void initData() {
        Intent intent = getIntent();
        String ecgInfoJson = intent.getStringExtra("key_data");
        isChatView = intent.getBooleanExtra("isChatView", false);
        disableConsult = intent.getBooleanExtra("disableConsult", false);

        if (isChatView) {
            // In chat view, the id of the viewed user comes from the "related_user" preference.
            mCheckUserId = SharedUtils.getString("related_user");
        }

        if (TextUtils.isEmpty(ecgInfoJson)) {
            toast(R.string.data_abnormal);
            return;
        }
        mPpgInfo = JsonUtils.fromJson(ecgInfoJson, PPGListItem.class);
        if (mPpgInfo == null) {
            toast(R.string.data_abnormal);
            return;
        }

        // Without a recording path, the local database is searched for one that matches the
        // fileId's base name.
        if (mPpgInfo != null && TextUtils.isEmpty(mPpgInfo.grnpath)) {
            queryLocalData();
        }

        if (!TextUtils.isEmpty(mPpgInfo.grnpath)) {
            FileInputStream inputStream = null;
            try {
                File file = new File(mPpgInfo.grnpath);
                inputStream = new FileInputStream(file);

                // Only the fixed-length V3 head is read. FileHead.parseHead turns it into the
                // bytes that ECGFileHeadV3 parses, and the green-channel rate is taken from the
                // result. Any failure is logged and leaves the rate at 0.
                byte[] headByte = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                inputStream.read(headByte);
                byte[] bytes = FileHead.parseHead(headByte);
                ECGFileHeadV3 fileHead = new ECGFileHeadV3();
                fileHead.parse(bytes);
                mPpgSample = fileHead.fPpgGreenSample;

            } catch (Exception e) {
                XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A rate within 1e-8 of zero counts as missing and is replaced by 25.6 Hz.
        if (mPpgSample > -0.00000001 && mPpgSample < 0.00000001) {
            //采样率为0时使用默认采样率
            mPpgSample = 25.6f;

        }

        // Recomputed here because setSetting ran earlier with a zero rate.
        mPpgPointNumOneLine = (int) (mPpgSample * ((mWalkSpeed == 25) ? 10 : 5));
        mValidIndex = (int) (VALID_TIME * mPpgSample);
        XJKLog.e(TAG, "当前采样率13：" + mPpgSample);

        // Two seconds of samples, truncated: 25.6 × 2 = 51.2 gives 51.
        EXCURSION_LEN = (int) (mPpgSample * 2);


        long startTime = mPpgInfo.startTime;
        if (isChatView) {

        } else {
            // Each millisecond timestamp is truncated to seconds before subtracting, so a start of
            // 1500 ms and an end of 62999 ms give 62 − 1 = 61 s.
            mDuration = mPpgInfo.endTime / 1000 - startTime / 1000;
        }

        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));
        mTvAvgHr.setText(String.valueOf(mPpgInfo.averageRate));

        // The presenter is built from the parsed record and asked to show the green waveform at
        // once; results come back through the PPGView callbacks.
        mPpgPresenter = applyPresenter(new PPGPresenter(this, mPpgInfo));
        mPpgPresenter.showWaveWithGrn();
        shareFilePath = FileDirUtils.getDirFilePath("share");

        // A label is shown in both cases. When AFUtils reports the AF type, it shows a
        // suspected-AF label and sets mDiseaseStr, which the printed analysis line uses; otherwise
        // it shows a sinus-rhythm label.
        if (StringUtils.equals(AFUtils.getType(mContext, mPpgInfo), mContext.getResources().getString(R.string.af_brief_ecg_af))) {
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else {
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));

        }
    }

    /**
     * 查询本地数据
     */
    private void queryLocalData() {
        // Takes the fileId's last path segment without its extension, so "dir/abc123.dat" gives
        // "abc123". If the segment has no dot, the second substring throws, the catch logs it, and
        // the whole segment is kept.
        String timeStamp = "";
        String fileId = mPpgInfo.fileId;
        if (!TextUtils.isEmpty(fileId)) {
            try {
                timeStamp = fileId.substring(fileId.lastIndexOf("/") + 1, fileId.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }

        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }

        // Matches rows whose path contains that name, belong to the same user and are marked as
        // shown; only the first row's grnpath is copied into mPpgInfo.
        QueryBuilder<PPGListItem> qb = new QueryBuilder<>(PPGListItem.class);
        String likeColumn = "path like ? ";
        String likeContent = "%" + timeStamp + "%";
        qb.where(likeColumn, likeContent)
                .whereAppendAnd()
                .whereEquals("userId", mPpgInfo.userId)
                .whereAppendAnd()
                .whereEquals("isShow", true);

        List<PPGListItem> query = DataBaseHelper.getInstance().query(qb);
        if (query != null && query.size() > 0) {
            PPGListItem item = query.get(0);
            mPpgInfo.grnpath = item.grnpath;
        }
    }

    private void setTime(long time) {
        String textTime = formatTime(time);
        mTvDuration.setText(textTime);

    }

    /**
     * Whole minutes and the remaining seconds, so 125 s gives 2 and 5, formatted by the
     * date_min_second string.
     */
    private String formatTime(long timeSecond) {
        long minTime = timeSecond / 60;
        long secondTime = timeSecond % 60;

        return String.format(Locale.getDefault(), getString(R.string.date_min_second),
                minTime, secondTime);
    }

    /**
     * Applies and persists all four settings; both walk-speed fields get the same value, and the
     * row length is recomputed from the current sample rate.
     */
    private void setSetting(float speed, float gain, int singlePage, int sharePage) {
        mWalkSpeed = speed;
        mPpgWalkSpeed = speed;
        mGain = gain;
        SharedUtils.putFloat("ecg_walk_speed", speed);
        SharedUtils.putFloat("ecg_gain", gain);
        SharedUtils.putInt("key_ecg_single_page_lines", singlePage);
        SharedUtils.putInt("key_share_pages", sharePage);

        //格式化显示走速
        DecimalFormat decimalFormat = new DecimalFormat("##.#");
        // The "##.#" pattern shows 25 as "25mm/s" and 12.5 as "12.5mm/s".
        mTvSetting.setText(String.format(Locale.getDefault(), "%smm/s",
                decimalFormat.format(mWalkSpeed)));
        //ppg
        mPpgPointNumOneLine = (int) (mPpgSample * ((mWalkSpeed == 25) ? 10 : 5));
    }

    /**
     * Needs at least two samples. Block size is 50 mm of samples: at 25 mm/s and 25.6 Hz, 50 / 25
     * × 25.6 = 51.2 truncates to 51, and 1000 samples give ceil(1000 / 51) = 20 blocks.
     * notifyDataSetChanged then rebinds every block with the current speed and range.
     */
    private void update() {
        if (mPpgPoints == null || mPpgPoints.length <= 1) {
            return;
        }
        XJKLog.e(TAG, "当前采样率14：" + mPpgSample + "ecgId = " + mPpgInfo.fileId);
        mPpgBlockSize = (int) (50 / mPpgWalkSpeed * mPpgSample);
        mBlockCount = (int) Math.ceil(mPpgPoints.length * 1f / mPpgBlockSize);
        XJKLog.e(TAG, "mBlockSize = " + mPpgBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mPpgInfo.fileId);
        mAdapter.notifyDataSetChanged();

        if (mStartPoint > 0) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View statueView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                }
            });
        }
    }

    @Override
    public void onDecodeError() {
        // Only records the failure; onResume retries the decode.
        mIsSuccess = false;
    }

    @Override
    public void onError(String msg) {
        // The msg argument is not displayed. The non-cancelable dialog shows a file-not-found text
        // and finishes the screen when it is confirmed.
        new ConfirmDialog(PPGActivity.this).setTxt(getString(R.string.file_not_exist))

                .setBtnFirst("").setCancel(false).setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void confirm(ConfirmDialog dialog, boolean isConfirm) {
                dialog.dismiss();
                if (isConfirm) {
                    finish();
                }
            }
        }).show();
    }

    /**
     * Receives the decoded samples and drops the first two seconds (51 samples at 25.6 Hz). If
     * nothing remains it returns and leaves the earlier state untouched; otherwise it builds the
     * float copy, the display range and the block count, then scrolls to mAlterBlockIndex.
     */
    @Override
    public void onDecodePpg(int[] points) {
        // Callbacks still pending on the background handler are discarded whenever new samples
        // arrive.
        mHandler.removeCallbacksAndMessages(null);
        int cutStart = (int) (2.0f * mPpgSample); //舍弃开头2秒的数据
        if (points.length <= cutStart) {
            return;
        }

        mPpgPoints = Arrays.copyOfRange(points, cutStart, points.length);

        if (mPpgPoints != null && mPpgPoints.length > 0) {
            mPpgPointsFloat = new float[mPpgPoints.length];
            for (int i = 0; i < mPpgPoints.length; i++) {
                mPpgPointsFloat[i] = mPpgPoints[i];
            }
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The range is first estimated from odd-valued samples only (third argument true);
        // getPpgMaxAndMin falls back to all samples when needed.
        maxAndMin = getPpgMaxAndMin(mPpgPoints, mPpgSample, true);
        update();
        restoreStateAfter();


    }


    /**
     * {max, min} display range shared by the block views and the printed pages; null until the
     * first decode.
     */
    int[] maxAndMin;

    /**
     * Estimates a display range that is not driven by outlier stretches. Data is split into
     * 10-second groups: 256 samples at 25.6 Hz, so 600 samples give groups of 256, 256 and 88.
     * Each group's max, min and span are collected, the groups are sorted by span, and the entry
     * at index size / 2 is used. The "+ 0.5" is added after integer division and truncated away,
     * so both 5 and 4 groups pick index 2. Null or empty data returns {32767, -32768}.
     */
    public static int[] getPpgMaxAndMin(int[] data, float sampleRate, boolean bIsFixedLft) {
        int[] maxAndMin = {Short.MAX_VALUE, Short.MIN_VALUE};

        int secondPoints = (int) (sampleRate * 10);
        if (data != null && data.length > 0) {
            List<Integer[]> sortList = new ArrayList<>();
            int groupCount = data.length / secondPoints;
            int remainedCount = data.length % secondPoints;
            if (remainedCount > 0) {
                groupCount += 1;
            }
            int totalPoint = 0;
            for (int j = 0; j < groupCount; j++) {
                int indexGroup = 0;
                if (data.length - totalPoint < secondPoints) {
                    indexGroup = data.length - totalPoint;
                } else {
                    indexGroup = secondPoints;
                }

                int max = Integer.MIN_VALUE;
                int min = Integer.MAX_VALUE;
                for (int i = 0; i < indexGroup; i++) {
                    int temp = data[totalPoint + i];
                    // With bIsFixedLft, only samples whose lowest bit is set are counted; a group
                    // without any such sample adds nothing to the list.
                    if (bIsFixedLft) {
                        if ((temp & 0x0001) != 1) {
                            continue;
                        }

                        if (temp > max) {
                            max = temp;
                        }
                        if (temp < min) {
                            min = temp;
                        }

                    } else {
                        if (temp > max) {
                            max = temp;
                        }
                        if (temp < min) {
                            min = temp;
                        }
                    }

                }

                // Groups that counted no samples are left out instead of adding their sentinel
                // values.
                if (max != Integer.MIN_VALUE && min != Integer.MAX_VALUE) {
                    Integer[] array = {max, min, max - min};
                    sortList.add(array);
                }
                totalPoint = totalPoint + indexGroup;

            }

            if (sortList.size() > 0) {
                Collections.sort(sortList, new Comparator<Integer[]>() {
                    @Override
                    public int compare(Integer[] o1, Integer[] o2) {
                        return o1[2].compareTo(o2[2]);
                    }
                });

                float max = sortList.get((int) (sortList.size() / 2 + 0.5))[0];
                float min = sortList.get((int) (sortList.size() / 2 + 0.5))[1];
                maxAndMin[0] = (int) max;
                maxAndMin[1] = (int) min;

            } else {
                // If no group had an odd sample, the whole estimate is redone over all samples.
                if (bIsFixedLft) {
                    return getPpgMaxAndMin(data, sampleRate, false);
                }
            }
        }

        return maxAndMin;
    }

    private void dismissDataProcessing() {
        if (mEcgDealDialog != null) {
            mEcgDealDialog.dismiss();
        }
    }


    /**
     * Creates the processing dialog once; its confirm button does nothing, and cancel finishes the
     * screen.
     */
    private void showDataProcessing() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(PPGActivity.this);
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




    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_setting) {
            // The dialog opens with the current settings and with gain locked. A change persists
            // the settings, repaints the table with the new gain and resizes the blocks, because
            // block length depends on walk speed.
            ECGSettingDialog ecgSettingDialog = new ECGSettingDialog(this);
            ecgSettingDialog.setCheckGain(mGain).setCheckWalkSpeed(mWalkSpeed)
                    .setSinglePageLines(mSinglePageLines)
                    .setSharePages(mSharePages)
                    .setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                        @Override
                        public void change(float speed, float gain, int singlePage, int sharePage) {

                            setSetting(speed, gain, singlePage, sharePage);
                            mEcgTableView.setGain(gain);
                            mEcgTableView.invalidate();
                            mSinglePageLines = singlePage;
                            mSharePages = sharePage;
                            update();
                        }
                    });
            ecgSettingDialog.show();
            ecgSettingDialog.disableGainSetting();
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.iv_share) {

            // An existing PDF found by getSharePdf is shared directly; otherwise the pages are
            // rendered on a pool thread from sample 0 while a loading indicator is shown.
            String sharePDF = getSharePdf();
            if (!TextUtils.isEmpty(sharePDF)) {
                sharePic(sharePDF);
            } else {
                showLoading(getString(R.string.share_data_generation));

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Without decoded samples there is nothing to draw, so the indicator is
                        // cleared and an error toast is shown.
                        if (mPpgPoints != null && mPpgPoints.length > 0) {
                            drawWave(0); //从第一页开始绘制
                        } else {
                            toast(R.string.request_data_failed);
                            dismissLoading();
                        }
                    }
                });
            }


        } else if (id == R.id.iv_reverse) {
            onClickEcgReverse();
        } else if (id == R.id.ecg_tv_create_pdf) {
            showCreateDialog();
        } else if (id == R.id.ecg_tv_screen_shot) {
            screenShot();
        } else if (id == R.id.ecg_tv_save_pdf) {
            saveEcgReport();
        }
    }

    private int mStartPoint = 0;


    /**
     * Records the index of the block the user is looking at: the first visible block, or the next
     * one when the first block's right edge lies left of 30% of the display width. On a 1080 px
     * display the bound is 324, so a first block ending at x = 200 gives way to the next.
     */
    private void setStateBefor() {

        int first = mManager.findFirstVisibleItemPosition();
        View firstVisibleView = mManager.findViewByPosition(first);
        int last = mManager.findLastVisibleItemPosition();
        if (firstVisibleView != null) {
            int right = firstVisibleView.getRight();
            double bound = getResources().getDisplayMetrics().widthPixels * 0.3;
            if (right < bound && first < last) {
                first++;
            }

            View fixChild = mManager.findViewByPosition(first);
            ECGPPGBlockView viewById = fixChild.findViewById(R.id.ecg_ppg_block);
            mAlterBlockIndex = viewById.getBlock();
        }
    }

    /**
     * Scrolls so that block mAlterBlockIndex starts half a block width to the left of the list
     * edge; does nothing before any item is laid out.
     */
    private void restoreStateAfter() {


        View firstVisibleView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());

        if (firstVisibleView != null) {
            int position = mAlterBlockIndex >= 0 ? mAlterBlockIndex : 0;
            mManager.scrollToPositionWithOffset(position, -firstVisibleView.getWidth() / 2);
        }
    }

    @Override
    public void downLoadPpgFailed() {
        toast(R.string.file_download_failed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The capture result is used only outside manufacturer and production mode.
        if (requestCode == RQ_SCREEN_CAPTURE) {
            if (!Config.isManufacturer() && !DebugController.beProducMode) {
                onCaptureScreen(requestCode, data);
            }
        }
    }

    /**
     * The title dialog is opened through runOnUiThread, whatever thread delivers the bitmap; on
     * save, the bitmap and the typed title are added to the open report and the outcome is
     * toasted.
     */
    private void onCaptureScreen(int requestCode, Intent data) {
        if (requestCode == RQ_SCREEN_CAPTURE) {
            ScreenCaptureHelper.getInstance(mContext).
                    getBitmapFromCaptureIntent(getApplicationContext(), data,
                            new ScreenCaptureHelper.ScreenCaptureListener() {
                                @Override
                                public void onScreenCapture(final Bitmap bitmap) {
                                    PPGActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RenameDialog renameDialog = new RenameDialog(mContext, R.style.AppTheme);
                                            renameDialog.setTiltle(getString(R.string.please_input_introduction))
                                                    .setSaveListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            String chartTitle = (String) v.getTag();
                                                            boolean isSuccess = PDFHandleHelper.getInstance()
                                                                    .screenShotEcgReport(mDocument,
                                                                            mContext, bitmap, chartTitle);
                                                            if (isSuccess) {
                                                                toast(R.string.screenshot_success);
                                                            } else {
                                                                toast(R.string.screenshot_failed);
                                                            }
                                                        }
                                                    });
                                            renameDialog.show();
                                            renameDialog.inputFocus();
                                        }
                                    });
                                }
                            });
        }
    }

    /**
     * Only one report can be open at a time; the typed title becomes the document name.
     */
    private void showCreateDialog() {
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }

        RenameDialog renameDialog = new RenameDialog(mContext, R.style.AppTheme);
        renameDialog.setTiltle(getString(R.string.please_input_report_title))
                .setSaveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String chartTitle = (String) v.getTag();
                        createEcgReportWithName(chartTitle);
                    }
                });
        renameDialog.show();
        renameDialog.inputFocus();
    }

    /**
     * In manufacturer or production mode, the PDF sits beside the recording with its extension
     * replaced by .pdf, so "data/x.grn" becomes "data/x.pdf". Otherwise it is named by the current
     * time inside the PDF directory. A recording path without a dot makes the substring call
     * throw.
     */
    private String manufactureGetPdfPath(PPGListItem ecgInfo) {
        String pdfPath;
        //生产模式有数据的分享路径。
        String ecgPath = ecgInfo.grnpath;
        if (Config.isManufacturer() || DebugController.beProducMode) {

            //去掉ecg的后缀名称 例如pdf/20161111/20161111121212.ecg
            String substring = ecgPath.substring(0, ecgPath.lastIndexOf("."));

            //生成pdf文件 pdf/20161111/20161111121212.pdf
            pdfPath = substring + ".pdf";

        } else {
            //获取pdf 生成路径
            String date = DateUtils.format_YYYYHHMMSS(System.currentTimeMillis());
            pdfPath = FileUtils.getPDFPath() + File.separator + date + ".pdf";
        }


        return pdfPath;
    }

    /**
     * Patient fields default to the "empty" string. Sex 0 maps to male and any other value to
     * female, and an unparseable birthday keeps the default age. A null document from
     * PDFHandleHelper only causes a toast, and mDocument stays null so another attempt is allowed.
     */
    private void createEcgReportWithName(String docName) {
        String pdfPath;
        pdfPath = manufactureGetPdfPath(mPpgInfo);
        String userName = getString(R.string.empty);
        String userSex = getString(R.string.empty);
        String userAge = getString(R.string.empty);
        UserInfo userInfo = UserModel.getLocalUserInfo();

        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                userName = userInfo.name;
            }

            if (userInfo.sex == 0) {
                userSex = getString(R.string.gender__man);
            } else {
                userSex = getString(R.string.gender__woman);
            }

            if (!TextUtils.isEmpty(userInfo.birthday)) {
                try {
                    String age = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                    userAge = age;
                } catch (ParseException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        mDocument = PDFHandleHelper.getInstance().createEcgReport(docName, pdfPath,
                userName, userSex, userAge);
        if (mDocument == null) {

            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * Screen capture needs a report that is already open, plus MediaProjection from API 21; the
     * result arrives in onActivityResult under RQ_SCREEN_CAPTURE.
     */
    private void screenShot() {
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
            return;
        }

        if (Build.VERSION.SDK_INT < 21) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Intent captureIntent = ScreenCaptureHelper.getInstance(mContext).
                    getMediaProjectionManager().createScreenCaptureIntent();
            startActivityForResult(captureIntent, RQ_SCREEN_CAPTURE);
        }
    }

    /**
     * Closing the document finishes the file; clearing the field allows the next report.
     */
    private void saveEcgReport() {
        if (mDocument != null) {
            PDFHandleHelper.getInstance().closeDocument(mDocument);
            mDocument = null;
            toast(R.string.save_pdf_success);
        } else {
            toast(R.string.save_pdf_failed);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private Rect rect;
    private Rect srcRect;

    /**
     * Renders one landscape page, starting at sample ppgStartPoint, into a bitmap scaled by 0.7,
     * in this order: frame, header and footer text, grid, waveform. drawPpg saves the page and
     * calls drawWave again when another page is due, so pages are drawn by recursion on the same
     * pool thread. Only the call that draws no further page builds the PDF and then deletes the
     * page PNGs.
     */
    private void drawWave(int ppgStartPoint) {
        // A share that starts at sample 0 discards the page paths from any earlier share.
        if (ppgStartPoint == 0 && mBitmaps != null) {
            mBitmaps.clear();

        }

        float factor = 0.7f;

        float mm_s = mWalkSpeed;
        int sharePage = mSharePages;//分享的页数


        // Rows needed for all samples, rounded up: 1000 samples at 256 per row give 4.
        if (mPpgPoints.length % mPpgPointNumOneLine > 0) {
            mTotalLines = mPpgPoints.length / mPpgPointNumOneLine + 1;
        } else {
            mTotalLines = mPpgPoints.length / mPpgPointNumOneLine;

        }

        int mLines = mSinglePageLines;

        // One big grid square (5 mm) in page pixels.
        float grid_big = mPrinterUnit * 5 * factor;


        int headH = 294;
        int bottomH = 280;
        // The grid area is 30 big squares tall and is split evenly between rows, so 3 rows get 10
        // squares each.
        mLineH = 30.0f / mLines * grid_big;          //一行的高度

        // A4 landscape, 297 × 210 mm, in page pixels times 0.7; at 10 px per mm this gives 2079 ×
        // 1470. RGB_565 has no alpha channel, so the white fill is opaque.
        Bitmap dst = Bitmap.createBitmap((int) (((int) (297 * mPrinterUnit) + 1) * factor), (int) (((int) (210 * mPrinterUnit) + 1) * factor), Bitmap.Config.RGB_565);

        int bitmapW = dst.getWidth();
        int bitmapH = dst.getHeight();
        rect = new Rect(0, 0, bitmapW, bitmapH);
        srcRect = new Rect(0, 0, bitmapW, bitmapH);

        Canvas canvas = new Canvas(dst);
        Paint pr = new Paint();
        canvas.drawColor(Color.WHITE);

        // Bottom of the footer: table height, plus the 294 px header, one pixel and the 280 px
        // footer.
        int yMax = (int) mLineH * mLines + headH + 1 + bottomH;

        // The table starts four big squares from the left edge.
        float nPosOffsetX = 5 * grid_big - grid_big;  //表格左侧的起始横坐标
        Paint headpaint = new Paint();
        headpaint.setColor(Color.DKGRAY);
        headpaint.setStrokeWidth(1.4f);
        headpaint.setTextSize(28);
        headpaint.setAntiAlias(true);

        // Text is drawn before the table because drawTable changes headpaint's stroke and size,
        // and the walk-speed label relies on the 28 px size set above. more is 0 throughout this
        // chain, so drawTable draws no calibration pulse.
        drawFrameLine(mLines, grid_big, headH, dst, canvas, pr, nPosOffsetX, 0, factor);
        drawTitleAndContentText(sharePage, mLines, bottomH, dst, bitmapW, yMax, canvas, nPosOffsetX, mm_s, headpaint, grid_big, headH, factor, ppgStartPoint);//文字内容
        float startPos = drawTable(mm_s, mLines, grid_big, headH, bottomH, yMax, canvas, pr, nPosOffsetX, 0, headpaint, factor);
        boolean bRet = drawPpg(mm_s, true, sharePage, mLines, dst, canvas, pr, nPosOffsetX, startPos, 0, grid_big, factor, ppgStartPoint);

        // true means drawPpg has already rendered the next page, and the PDF is built by that
        // deeper call.
        if (bRet) {  //已继续绘制下一页
            return;
        } else {
            try {
                // savePdf posts sharePic on success; on failure the indicator is cleared and an
                // error toast is shown. In both cases the page PNGs are deleted once the PDF
                // attempt ends.
                savePdf();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        toast(R.string.create_pdf_failed);
                    }
                });
            }
            deleteSharePic();
        }
    }


    /**
     * Draws the page's waveform row by row from sample ppgStartPoint, saves the page as a PNG and
     * decides whether to render the next page. The display range is mapped onto 20 mm (four big
     * squares), and each sample advances walkSpeed / sampleRate mm, so at 25 mm/s and 25.6 Hz a
     * 256-sample row spans 250 mm, the full 50-square table. Returns true only when it has drawn
     * the following page itself.
     */
    private boolean drawPpg(float mm_s, boolean bWave, int sharePage, int lines, Bitmap dst,
                            Canvas canvas, Paint pr, float nPosOffsetX, float nPosOffsetY, float more, float grid_big, float factor, int ppgStartPoint) {

        pr.setAntiAlias(true);
        //设置画笔样式
        pr.setStyle(Paint.Style.STROKE);
        pr.setStrokeWidth(3.0f * factor);
        pr.setColor(Color.BLACK);

        Paint ppgText = new Paint();

        ppgText.setColor(Color.DKGRAY);
        ppgText.setStrokeWidth(factor * 2.0f);
        ppgText.setTextSize(40 * factor);
        ppgText.setAntiAlias(true);

        int ppgEndPos = mPpgPoints.length;

        XJKLog.d(TAG, "PPG 区域 开始" + ",ppgStartPoint:" + ppgStartPoint);
        // These defaults keep the scale finite when maxAndMin is null.
        int max = 1, min = 0;
        if (maxAndMin != null) {
            max = maxAndMin[0];
            min = maxAndMin[1];
        }

        // Two big squares (10 mm) are added to each row baseline, so the 20 mm band between the
        // baseline and four squares above it is centred on the row's mid-line.
        float xMax = mPrinterUnit * 5f * 2 * factor;
        float xPoint_gap = mPrinterUnit * factor * mPpgWalkSpeed / mPpgSample;
        float nPosOffsetMore = mPrinterUnit * 20 * factor / (max - min);

        Path path = new Path();
        // The first baseline is placed relative to the table's centre line, nPosOffsetY. With 3
        // rows (odd), the mid-lines fall at centre − mLineH, centre and centre + mLineH. With 2
        // rows of 15 squares each (even), they fall 7.5 squares above and below the centre. xMax
        // is then added to each.
        int lineParity = lines % 2;
        //第一行波形的基线
        float ppgCenter = (lineParity == 0
                ? nPosOffsetY - (lines / 2 - 1) * mLineH - 30.0f / lines / 2.0f * grid_big
                : nPosOffsetY - ((lines + 1) / 2 - 1) * mLineH) + xMax;

        XJKLog.d(TAG, "波形长度 ppgStartPoint = " + ppgStartPoint + " ppgEndPos:" + ppgEndPos + " page:" + ppgStartPoint / (mPpgPointNumOneLine * lines) + " time end:" + (ppgStartPoint + ppgEndPos) / mPpgSample + " ppgLen:" + mPpgPoints.length);

        int startPos = ppgStartPoint;
        int xLine_Start = startPos;
        boolean bFirstPoint = true;
        int markCurrentLines = 0;
        boolean bNextPage;
        // Each pass draws one sample. A full row flushes the path and moves to the next baseline.
        // A full page either stops at the share-page limit or reaches the break with bNextPage
        // true. Running out of data also breaks with bNextPage true, which the check after the
        // loop turns to false.
        while (true) {
            if (startPos < ppgEndPos) {
                if (bFirstPoint) {
                    // Each row's path begins with a move, so consecutive rows are not joined by a
                    // line.
                    path.moveTo(nPosOffsetX + more, (mPpgPointsFloat[xLine_Start] - min) * (-1.0f) * nPosOffsetMore + ppgCenter);
                    bFirstPoint = false;
                }
                int nextIndex = xLine_Start + 1;
                float value = mPpgPoints[xLine_Start];
                float y = (value - min) * (-1.0f) * nPosOffsetMore + ppgCenter;
                //波形限制在基线与其上方4个大格之间
                if (y > ppgCenter) {
                    y = ppgCenter;
                } else if (y < ppgCenter - grid_big * 4) {
                    y = ppgCenter - grid_big * 4;
                }

                int nextPos = startPos + 1;
                // The x position restarts every row: with 256 samples per row, sample 300 sits in
                // column 44.
                float x = startPos % mPpgPointNumOneLine * xPoint_gap + nPosOffsetX + more;
                path.lineTo(x, y);

                XJKLog.d(TAG, "导出PPG 波形--------------- X = " + x + " y = " + y + "  startPos = " + nextPos + " ppgCenter = " + ppgCenter + " mPPGPointNumOneLine" + mPpgPointNumOneLine);

                bWave = markMitHr(bWave, lines, canvas, nPosOffsetX, grid_big, factor, ppgText, ppgCenter, nextPos, value, y, x);

                // A row ends when the next absolute index is a multiple of the row length, as when
                // nextPos reaches 256 after samples 0 to 255.
                if (nextPos <= 0 || nextPos % mPpgPointNumOneLine != 0) {
                    startPos = nextPos;
                    xLine_Start = nextIndex;
                    continue;
                }

                //一行结束
                canvas.drawPath(path, pr);
                markCurrentLines++;

                // markCurrentLines counts only the rows drawn in this call, so a multiple of lines
                // means this page is full.
                if (markCurrentLines <= 0 || markCurrentLines % lines != 0) {
                    //计算下一行的基线
                    if (lineParity == 0) { //偶数
                        // With 2 rows, after the first row 1 + 1 < 1.5 is false, so the second
                        // baseline is centre + 7.5 squares + xMax.
                        ppgCenter = markCurrentLines + 1 < (lines + 1) / 2.0f
                                ? nPosOffsetY - (lines / 2 - markCurrentLines - 1) * mLineH - 30.0f / lines / 2.0f * grid_big + xMax
                                : nPosOffsetY + (markCurrentLines - lines / 2) * mLineH + 30.0f / lines / 2.0f * grid_big + xMax;
                    } else {
                        int half = (lines + 1) / 2;
                        ppgCenter = markCurrentLines < half
                                ? nPosOffsetY - (half - markCurrentLines - 1) * mLineH + xMax
                                : nPosOffsetY + (markCurrentLines - half + 1) * mLineH + xMax;
                    }
                    path.reset();
                    XJKLog.d(TAG, "-------------------------------- ppgCurrentLines = " + markCurrentLines);
                    bFirstPoint = true;
                    startPos = nextPos;
                    xLine_Start = nextIndex;
                    continue;
                }

                // Pages are counted from absolute sample 0: with 256 samples per row, 3 rows and 5
                // share pages, the check succeeds at nextPos 3840 (3840 / 768 = 5), so no sixth
                // page is drawn.
                xLine_Start = nextIndex;
                //一页结束，达到分享页数时不再继续
                if (nextPos / (mPpgPointNumOneLine * lines) == sharePage) {
                    bNextPage = false;
                    break;
                }
            }
            bNextPage = true;
            break;
        }

        // Flushes the partial last row when the data ends in the middle of a row.
        canvas.drawPath(path, pr);
        XJKLog.d(TAG, "PPG 区域 结束");

        // The page file is named from fileId, "share" and the starting row number, so a start at
        // sample 768 with 256 per row gives row 3; savePhotoToSdCard recycles dst.
        boolean ret = savePhotoToSdCard(dst, "", String.valueOf(mPpgInfo.fileId + "share" + ppgStartPoint / mPpgPointNumOneLine));//share file name
        System.gc();
        // Reaching the last sample means no further page, whatever the loop decided. A failed
        // save, from a write error or low memory, also stops paging, so the PDF holds the pages
        // saved so far.
        bNextPage = xLine_Start == mPpgPoints.length ? false : bNextPage;
        if (ret && bNextPage) {
            XJKLog.i(TAG, "导出下一页，ppgStartPoint:" + xLine_Start);
            drawWave(xLine_Start);
            return true;
        }

        return false;


    }

    /**
     * AF markers come from the adapter's map, keyed by sample index. At index 0 and at the data
     * length, any key beyond the data length also counts, so a marker past the end still shows at
     * the page edge.
     */
    private boolean hasAfDataPpg(int currentIndex) {
        int totaLens = mPpgPoints.length;

        if (currentIndex == 0 || currentIndex
                == totaLens) {
            for (Map.Entry<Integer, Integer> next : mAdapter.getAfResults().entrySet()) {
                if (next.getKey() > totaLens) {
                    return true;
                }
            }
        }
        return mAdapter.getAfResults().containsKey(currentIndex);
    }


    /**
     * Same lookup, but returns the marker value: 0 for an AF start and 1 for an end. For other
     * indices it unboxes the map value, so callers check hasAfDataPpg first.
     */
    private int getAfTypePpg(int currentIndex) {
        int totaLens = mPpgPoints.length;

        if (currentIndex == 0 || currentIndex == totaLens) {
            for (Map.Entry<Integer, Integer> next : mAdapter.getAfResults().entrySet()) {
                if (next.getKey() > totaLens) {
                    return next.getValue();
                }
            }
        }
        return mAdapter.getAfResults().get(currentIndex);
    }

    /**
     * Draws an AF label only when the index has a marker and the "key_is_show_analysis_result"
     * preference is 0; the marker check comes first, so getAfTypePpg sees only keys that exist.
     * The label is pulled left so it ends one square past the table's right edge, and it is drawn
     * 40 px above the point, since drawPpg clamps points to at most the baseline. Returns bWave
     * unchanged.
     */
    private boolean markMitHr(boolean bWave, int lines, Canvas canvas, float nPosOffsetX, float grid_big, float factor, Paint ppgText, float nPosOffsetY, int currentIndex, float value, float ppg_y, float x) {
        if (hasAfDataPpg(currentIndex) && SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
            String analysisTypeStr = ECGPPGBlockView.getAfShowType(getAfTypePpg(currentIndex));
            if (!TextUtils.isEmpty(analysisTypeStr)) {
                CharSequence charSequence = analysisTypeStr;
                Rect bounds = new Rect();
                ppgText.getTextBounds(charSequence.toString(), 0, charSequence.length(), bounds);
                int width = bounds.width();
                float textX = x;
                float textRight = nPosOffsetX + 50 * grid_big + grid_big;
                //文字超出右边界时左移
                if (textX + width > textRight) {
                    textX = textRight - width;
                }
                float textY;

                textY = ppg_y <= nPosOffsetY ? ppg_y - 40 : ppg_y + bounds.height() + 40;
                ppgText.setColor(Color.BLACK);
                canvas.drawText(charSequence.toString(), textX, textY, ppgText);
            }


        }

        return bWave;
    }

    /**
     * Draws the page grid: vertical lines every 1 mm across 50 big squares, and horizontal lines
     * every 1 mm outward from the table's centre, every fifth line bold. Then come the optional
     * calibration pulses and the time scale. Returns the centre line's y, which drawPpg uses as
     * its reference.
     */
    private float drawTable(float mm_s, int lines, float grid_big, int headH, int bottomH, int yMax, Canvas canvas, Paint pr, float nPosOffsetX, float more, Paint headpaint, float factor) {
        //画表格
        pr.setStyle(Paint.Style.STROKE);

        float xEnd = nPosOffsetX + 5 * grid_big * 10 + more;

        //纵向的格线
        int verticalIndex = 0;
        for (float xPos = nPosOffsetX; xPos < xEnd; xPos = verticalIndex * mPrinterUnit * factor + nPosOffsetX) {
            if (verticalIndex % 5 == 0) {  //加粗标识5的倍数
                pr.setColor(LINE_COLOR);
                pr.setStrokeWidth(factor * 3.0f);
            } else {
                pr.setColor(THIN_LINE_COLOR);
                pr.setStrokeWidth(factor * 2.0f);
            }
            canvas.drawLine(xPos, headH, xPos, yMax - bottomH, pr);
            verticalIndex++;
        }

        int tableH = yMax - headH;
        // Integer division: with a 600 px grid, yMax is 1175, tableH is 881 and the centre is (881
        // − 280) / 2 + 294 = 594.
        float ecgLineY = (tableH - bottomH) / 2 + headH;
        pr.setColor(LINE_COLOR);
        canvas.drawLine(nPosOffsetX, ecgLineY, xEnd, ecgLineY, pr);
        //从中线向上下画横向格线
        int horizontalIndex = 1;
        // Lines outside the header-to-footer band are skipped, so the loop can run past the table
        // without drawing anything.
        for (float offset = mPrinterUnit * factor; offset < tableH; offset = horizontalIndex * mPrinterUnit * factor) {
            float nTempLH = ecgLineY - offset;
            float nTempLB = ecgLineY + offset;

            if (horizontalIndex % 5 == 0) {
                //加粗标识5的倍数
                pr.setColor(LINE_COLOR);
                pr.setStrokeWidth(factor * 3.0f);
            } else {
                pr.setColor(THIN_LINE_COLOR);
                pr.setStrokeWidth(factor * 2.0f);
            }
            if (nTempLH >= headH) {
                canvas.drawLine(nPosOffsetX, nTempLH, xEnd, nTempLH, pr);
            }
            if (nTempLB <= yMax - bottomH) {
                canvas.drawLine(nPosOffsetX, nTempLB, xEnd, nTempLB, pr);
            }
            horizontalIndex++;
        }


        /*
        画定标线
         */

        if (more != 0) {
            // Drawn only for a non-zero more. Row mid-lines are computed as in drawPpg but without
            // xMax. Each pulse is a 1 mm lead, a 2 mm top and a 1 mm tail, with a height of gain ×
            // 2 squares / 10, which is 2 squares (10 mm) at gain 10.
            pr.setColor(Color.BLUE);
            pr.setStrokeWidth(factor * 3.0f);

            for (int i = 0; i < lines; i++) {
                if (lines % 2 == 0) { //偶数
                    if ((i + 1) < ((lines + 1) / 2f)) {
                        mCalibrationBase = ecgLineY - ((lines / 2 - i - 1) * mLineH) - grid_big * (30.0f / lines / 2.0f);
                    } else {
                        mCalibrationBase = ecgLineY + ((i - lines / 2) * mLineH) + grid_big * (30.0f / lines / 2.0f);

                    }
                } else {
                    int half = (lines + 1) / 2;
                    if (i < half) {
                        mCalibrationBase = ecgLineY - ((half - i - 1) * mLineH);
                    } else {
                        mCalibrationBase = ecgLineY + ((i - half + 1) * mLineH);
                    }
                }
                float calibrationTop = mCalibrationBase - mGain * (grid_big * 2.0f) / 10.0f;
                canvas.drawLine(nPosOffsetX, mCalibrationBase, nPosOffsetX + mPrinterUnit * factor, mCalibrationBase, pr);
                canvas.drawLine(nPosOffsetX + mPrinterUnit * factor, mCalibrationBase, nPosOffsetX + mPrinterUnit * factor, calibrationTop, pr);
                canvas.drawLine(nPosOffsetX + mPrinterUnit * factor, calibrationTop, nPosOffsetX + mPrinterUnit * 3.0f * factor, calibrationTop, pr);
                canvas.drawLine(nPosOffsetX + mPrinterUnit * 3.0f * factor, mCalibrationBase, nPosOffsetX + mPrinterUnit * 3.0f * factor, calibrationTop, pr);
                canvas.drawLine(nPosOffsetX + mPrinterUnit * 3.0f * factor, mCalibrationBase, nPosOffsetX + mPrinterUnit * 4.0f * factor, mCalibrationBase, pr);
            }
        }

        pr.setColor(Color.BLACK);
        pr.setStrokeWidth(factor * 2.0f);
        headpaint.setColor(Color.DKGRAY);
        headpaint.setStrokeWidth(factor * 2.0f);
        headpaint.setTextSize(40 * factor);
        headpaint.setAntiAlias(true);
        //画出时间刻度
        for (int i = 0; i < (mm_s == 25 ? 11 : 6); i++) {
            // At 25 mm/s there are 11 ticks every 5 squares (25 mm), labelled 0S to 10S; at other
            // speeds, 6 ticks every 10 squares, labelled 0S to 5S. Each tick is 2 mm tall, with
            // its label 3 mm below the grid.
            float step = (mm_s == 25 ? 5 : 10) * grid_big;
            float x = nPosOffsetX + i * step + more;
            canvas.drawLine(x, yMax - bottomH, x, yMax - mPrinterUnit * 2.0f * factor - bottomH, pr);
            canvas.drawText(i + "S", x, yMax - bottomH + mPrinterUnit * 3.0f * factor, headpaint);

        }

        return ecgLineY;
    }


    /**
     * Outlines the row area (lines × mLineH below starPointY, 50 big squares wide) with pr as it
     * is on entry, then draws the page border with a 10 × factor stroke. That width stays set on
     * pr afterwards, and drawTable sets its own widths.
     */
    private void drawFrameLine(int lines, float grid_big, int starPointY, Bitmap dst, Canvas canvas, Paint pr, float nPosOffsetX, float more, float factor) {
        //draw the small frame
        pr.setStyle(Paint.Style.STROKE);
        float line = starPointY;
        float xEnd = nPosOffsetX + 5 * grid_big * 10 + more;
        canvas.drawLine(nPosOffsetX, line, xEnd, line, pr);
        canvas.drawLine(nPosOffsetX, line + mLineH * lines, xEnd, line + mLineH * lines, pr);
        canvas.drawLine(xEnd, line, xEnd, line + mLineH * lines, pr);
        canvas.drawLine(nPosOffsetX, line, nPosOffsetX, line + lines * mLineH, pr);

        pr.setStrokeWidth(factor * 10);

        //画大框框
        canvas.drawLine(0, 0, dst.getWidth(), 0, pr);
        canvas.drawLine(dst.getWidth(), 0, dst.getWidth(), dst.getHeight(), pr);
        canvas.drawLine(0, dst.getHeight(), dst.getWidth(), dst.getHeight(), pr);
        canvas.drawLine(0, 0, 0, dst.getHeight(), pr);
    }


    /**
     * Writes the page text: a centred title with a rule under it; a patient line with name, phone
     * passed through StringUtils.security, sex and age; a measurement line with start time,
     * duration and average rate, with the app name and logo right-aligned; a second rule; the
     * disclaimer near the bottom; the page counter; the AF analysis and advice lines below the
     * grid; and the walk speed above the grid's right edge. Each item on a line starts at the
     * previous item's measured width plus a 5 mm gap.
     */
    private void drawTitleAndContentText(int sharePage, int lines, int bottomH, Bitmap dst, int width, int hight, Canvas canvas, float nPosOffsetX, float mm_s, Paint headpaint, float grid_big, int headH, float factor, int ppgStartPoint) {
        float stroe = factor * 3.0f; //标题的线宽
        float fontStroe = factor * 50; //信息的字体大小
        Paint headPaint = new Paint();
        headPaint.setColor(Color.DKGRAY);
        headPaint.setStrokeWidth(stroe);
        headPaint.setTextSize(70 * factor);
        headPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        String title = getString(R.string.ppg_inspection_report);
        headPaint.getTextBounds(title, 0, title.length(), bounds);
        int tw = bounds.width();
        int th = bounds.height();
        float y = th + 100 * factor;
        canvas.drawText(title, (width / 2 - tw / 2), y, headPaint);

        y = y + 0;

        float lineX = mPrinterUnit * 2 * factor;
        float lineEnd = width - lineX;
        //标题下的分割线
        canvas.drawLine(lineX, y + factor * 20, lineEnd, y + factor * 20, headPaint);

        y = y + (factor * 20 + stroe + 2);

        float margin = 10 * factor;
        headPaint.setTextSize(fontStroe);

        UserModel.getLocalUserInfo();
        float receiverGap = mPrinterUnit * 5 * factor;
        float x = 0 + receiverGap;
        String userName = mPpgInfo.userName;
        String userPhone = mPpgInfo.userPhoneNumber;
        if (!TextUtils.isEmpty(userPhone)) {
            userPhone = StringUtils.security(userPhone, 3, 4);
        }
        String textName = getString(R.string.name_content, userName + " " + userPhone);
        Rect boundsText = new Rect();
        headPaint.getTextBounds(textName, 0, textName.length(), boundsText);
        int width1 = boundsText.width();
        float height = boundsText.height();
        float infoY = y + height + margin;

        canvas.drawText(textName, x, infoY, headPaint);

        float x1 = width1 + receiverGap + x;
        String textSex = getString(R.string.sex_content, mPpgInfo.sex == 0 ? "男" : "女");
        Rect boundsSex = new Rect();
        headPaint.getTextBounds(textSex, 0, textSex.length(), boundsSex);
        int widthSex = boundsSex.width();
        canvas.drawText(textSex, x1, infoY, headPaint);

        float x2 = x1 + (widthSex + receiverGap);
        String ageStr = "";
        if (mPpgInfo.birthday != null) {
            ageStr = String.valueOf(UserInfo.getAge(mPpgInfo.birthday));
        }

        String textAge = getString(R.string.age_content, ageStr);
        Rect boundsAge = new Rect();
        headPaint.getTextBounds(textAge, 0, textAge.length(), boundsAge);
        canvas.drawText(textAge, x2, infoY, headPaint);

        //测量时间 时长 平均心率
        y = y + (height + margin + margin);
        String textTime = getString(R.string.measure_time_content, DateUtils.getTimeString(mPpgInfo.startTime, 1));
        Rect boundsTime = new Rect();
        headPaint.getTextBounds(textTime, 0, textTime.length(), boundsTime);
        int widthTime = boundsTime.width();
        float heightTime = boundsTime.height();
        float timeY = y + heightTime + margin;
        canvas.drawText(textTime, x, timeY, headPaint);

        float x4 = x + (widthTime + receiverGap);
        String textDrth = getString(R.string.time_length_content, formatTime(mDuration));
        Rect boundsDrth = new Rect();
        headPaint.getTextBounds(textDrth, 0, textDrth.length(), boundsDrth);
        int widthDrth = boundsDrth.width();
        canvas.drawText(textDrth, x4, timeY, headPaint);

        float x6 = x4 + (widthDrth + receiverGap);
        String textAVH = getString(R.string.avg_content, mPpgInfo.averageRate);
        Rect boundsAvh = new Rect();
        headPaint.getTextBounds(textAVH, 0, textAVH.length(), boundsAvh);
        canvas.drawText(textAVH, x6, timeY, headPaint);


        String appName = getString(R.string.app_name);
        Rect boundsAppName = new Rect();
        headPaint.getTextBounds(appName, 0, appName.length(), boundsAppName);
        int widthAppname = boundsAppName.width();

        float appX = width - widthAppname - receiverGap;

        canvas.drawText(appName, appX, timeY, headPaint);


        //绘制header的logo

        headPaint.setAntiAlias(true);
        headPaint.setFilterBitmap(true);

        // The launcher icon is scaled by 0.5 × factor and drawn just left of the app name, with
        // its bottom on the text baseline.
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
        Matrix matrix = new Matrix();
        matrix.preScale(0.5f * factor, 0.5f * factor);
        Bitmap b = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);

        canvas.drawBitmap(b, appX - b.getWidth() - receiverGap, timeY - b.getHeight(), headPaint);

        y = y + (heightTime + margin + margin) + margin + factor * 2;

        canvas.drawLine(lineX + 0, y, lineEnd, y, headPaint);

        //底部相关信息
        String textProtClar = getString(R.string.ecg_report_disclaimer);
        Rect boundsProtClar = new Rect();
        headPaint.getTextBounds(textProtClar, 0, textProtClar.length(), boundsProtClar);
        int widthProtClar = boundsProtClar.width();
        float x8 = (width - widthProtClar) / 2;
        canvas.drawText(textProtClar, x8, dst.getHeight() - 120 * factor, headPaint);


        float tableBottom = hight - bottomH;
        float pageY = mPrinterUnit * 8f * factor + tableBottom;
        // Rows are rounded up to pages and capped at sharePage. 10 rows at 3 per page give 4
        // pages, and a page starting at sample 768 with 256 per row and 3 rows is page 2, so it
        // shows "(2/4)".
        int totalPages = mTotalLines % lines == 0 ? mTotalLines / lines : mTotalLines / lines + 1;
        totalPages = totalPages <= sharePage ? totalPages : sharePage;
        String textPage = "(" + (ppgStartPoint / (mPpgPointNumOneLine * lines) + 1) + "/" + totalPages + ")";
        Rect boundsPage = new Rect();
        headPaint.getTextBounds(textPage, 0, textPage.length(), boundsPage);
        int widthPage = boundsPage.width();
        canvas.drawText(textPage, (width - widthPage) / 2, pageY, headPaint);


        y = tableBottom + mPrinterUnit * 8f * factor;
        // mDiseaseStr is empty unless initData found the AF type.
        String textSug = getString(R.string.af_analysis_content, mDiseaseStr);
        Rect boundsSug = new Rect();
        headPaint.getTextBounds(textSug, 0, textSug.length(), boundsSug);
        int heightSug = boundsSug.height();

        canvas.drawText(textSug, receiverGap, y, headPaint);

        String str = getString(R.string.physician_advice);
        y = y + (heightSug + mPrinterUnit * 2f * factor);
        Rect boundsAdvice = new Rect();
        headPaint.getTextBounds(str, 0, str.length(), boundsAdvice);
        canvas.drawText(str, receiverGap, y, headPaint);

        String deviceName = "";
        String deviceType = mPpgInfo.deviceTypeVer;


        if (!TextUtils.isEmpty(deviceType)) {
            if (deviceType.contains("jkw")) {
                deviceName = getString(R.string.jkwear);
            } else if (deviceType.contains("jkc")) {
                deviceName = getString(R.string.jkcare);
            } else if (deviceType.contains("txj")) {
                deviceName = getString(R.string.ecg_list_device_txj);
            }
        }

        // Uses headpaint, which still has the 28 px size from drawWave because this method runs
        // before drawTable resizes it.
        String ppgWalkSpeed = mm_s + "mm/s";
        Rect boundsSpeed = new Rect();
        headpaint.getTextBounds(ppgWalkSpeed, 0, ppgWalkSpeed.length(), boundsSpeed);
        int widthSpeed = boundsSpeed.width();

        x8 = (float) width - grid_big * 5 - widthSpeed;


        canvas.drawText(ppgWalkSpeed, x8, headH - factor * 5, headpaint);
    }

    /**
     * Builds a landscape A4 PDF in shareFilePath with one full-page image per saved PNG, in
     * mBitmaps order, named from the start time, walk speed, reverse flag, rows per page and
     * fileId. If writing fails, the stream is closed, the partial file is deleted and the
     * exception is rethrown for drawWave to report; on success, sharePic is posted to the main
     * thread.
     */
    public void savePdf() throws Exception {

        Rectangle rectPageSize = new Rectangle(PageSize.A4);
        rectPageSize.rotate();
        Document document = new Document(rectPageSize);

        String name = DateUtils.getTimeString(mPpgInfo.startTime, 6) + "_" + mWalkSpeed + "mm_s" + (reverse ?
                "_R_" : "") + mSinglePageLines + "lines_page" + mPpgInfo.fileId + ".pdf";
        final String fileName = shareFilePath + name;
        FileOutputStream pdfOut = new FileOutputStream(fileName);
        try {
            PdfWriter.getInstance(document, pdfOut);
            document.open();
            for (String pathImage : mBitmaps) {
                Image img = Image.getInstance(pathImage);// 插入图片

                document.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
                document.newPage();
                // Zero margins and an absolute position at the origin let each image, scaled to
                // the page size, cover the whole page.
                document.setMargins(0, 0, 0, 0);
                img.setAbsolutePosition(0, 0);
                img.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
                document.add(img);

            }
            document.close();
        } catch (Exception e) {
            pdfOut.close();
            new File(fileName).delete();
            throw e;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharePic(fileName);
            }
        });
    }




    /**
     * Saves a page at 80% scale as "<fileName>.png" in shareFilePath, creating the folder if
     * needed. The source bitmap is recycled here, so callers must not draw on it afterwards. A
     * failed write deletes the file and returns false without recording it; otherwise the path
     * joins mBitmaps.
     */
    public boolean savePhotoToSdCard(Bitmap bitmap, String fileFolderName, String fileName) {
        FileOutputStream fOut = null;
        File folder = new File(shareFilePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Bitmap bitmap1;
        {
            Matrix matrix = new Matrix();
            matrix.setScale(0.8f, 0.8f);
            bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // The combined size of both bitmaps is measured before recycling and feeds the memory
        // check below.
        long byteCount = bitmap.getByteCount() + bitmap1.getByteCount();
        bitmap.recycle();
        System.gc();
        XJKLog.i(TAG, "剩余内存,freeMemory：" + Runtime.getRuntime().freeMemory() + " maxMemery:" + Runtime.getRuntime().maxMemory() + " totalMemory:" + Runtime.getRuntime().totalMemory());
        File downloadFile = new File(shareFilePath, fileName + ".png");
        boolean saved = true;
        try {
            fOut = new FileOutputStream(downloadFile);
            if (bitmap1 != null && bitmap1.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                fOut.flush();
            }
        } catch (FileNotFoundException e) {
            saved = false;
            downloadFile.delete();
            e.printStackTrace();
        } catch (IOException e) {
            saved = false;
            downloadFile.delete();
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        bitmap1.recycle();
        System.gc();
        if (!saved) {
            return false;
        }
        mBitmaps.add(downloadFile.getAbsolutePath());

        // If the two bitmaps' size plus the current heap would reach the heap limit, the page is
        // kept but false is returned, which stops drawPpg from rendering more pages; the user is
        // warned on the main thread.
        if (byteCount + Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String content = "手机内存不足，无法生成更多心电图";
                    toast(content);
                    showToastDialog(content, null);
                }
            });

            return false;
        }

        return true;
    }


    private void onClickEcgReverse() {
    }




    /***
     * 分享PDF
     * @param pdfPath
     */
    private void sharePic(String pdfPath) {
        // The preview receives the path under "pdf_path"; the indicator is cleared in onStop once
        // the preview covers this screen.
        showLoading(getString(R.string.share_data_generation));
        Intent intent = new Intent(PPGActivity.this, sharePdqPreviewActivity.class);
        intent.putExtra("pdf_path", pdfPath);
        startActivity(intent);
    }


    /**
     * 删除单个文件
     *
     * @return 单个文件删除成功，返回true；否则返回false。
     */
    private boolean deleteSingleFile(String filePath) {
        // 得到将要删除文件的对象
        File file = new File(filePath);
        // 如果文件存在且是一个文件，则进行删除
        if (file.exists() && file.isFile()) {
            // 删除文件，如果删除成功，返回true
            if (file.delete()) {
                XJKLog.e("--Method--",
                        "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
                return true;
            } else {
                // Both failure cases, a refused delete and a missing or non-regular file, show a
                // toast naming the path; success is only logged.
                ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed, filePath));
                return false;
            }
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed_not_exist, filePath));
            return false;
        }
    }


    /**
     * 删除文件夹以及目录下的文件
     *
     * @return 目录下的所有文件都删除成功，返回true；否则返回false.
     */
    private boolean deleteDirectory(String path) {
        // 如果path不以文件分隔符结尾，自动添加文件分隔符
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File dirFile = new File(path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        boolean flag = true;
        // 获取传入路径下的所有文件
        File[] files = dirFile.listFiles();

        // 循环遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // 删除子文件
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                // Subdirectories are deleted recursively. The first failure stops the loop, shows
                // a toast and leaves the remaining entries and the directory in place.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        //删除当前空目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--",
                    "Copy_Delete.deleteDirectoryKeepOneMonth: 删除目录" + path + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, path));
            return false;
        }
    }


    /**
     * Deletes the page PNGs after the PDF attempt; the path list itself is kept until the next
     * drawWave(0) clears it.
     */
    private void deleteSharePic() {
        if (mBitmaps == null || mBitmaps.size() <= 0) {
            return;
        }
        for (int i = 0; i < mBitmaps.size(); i++) {
            File file = new File(mBitmaps.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 获取已生成的分享文件
     *
     * @return
     */
    private String getSharePdf() {
        // Looks for an earlier shared PDF whose path contains a name built from the start time,
        // gain, walk speed, reverse flag, rows per page and fileId, and returns the first match in
        // listing order. A missing directory, no match or any exception gives null, and the caller
        // then renders the pages again.
        try {
            File baseshareFile = new File(shareFilePath);
            if (!baseshareFile.exists()) {
                return null;
            }
            File[] listFiles = new File(shareFilePath).listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    String path = file.getPath();
                    String pdfName = DateUtils.getTimeString(mPpgInfo.startTime, 6) +
                            "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ?
                            "_R_" : "") + mSinglePageLines + "lines_page" + mPpgInfo.fileId + ".pdf";
                    if (path.contains(pdfName)) {
                        return path;
                    }
                }
            }

        } catch (Exception e) {
            XJKLog.i(TAG, "getSharePDF:" + e.getLocalizedMessage());
        }

        return null;

    }


    /**
     * Shows the remark stored offline for fileId (first matching row) in the marquee hint, or
     * defaultText when there is no row.
     */
    private void setRemakeText(final String fileId, final String defaultText) {
        List<OffLineRemakeInfo> query = DataBaseHelper.getInstance()
                .query(new QueryBuilder<>(OffLineRemakeInfo.class)
                        .whereEquals("fileId", fileId));

        if (query != null && query.size() > 0) {
            OffLineRemakeInfo remakeInfo = query.get(0);
            //设置其批注
            mTvMarkHint.setText(remakeInfo.getDataRemark());

        } else {
            mTvMarkHint.setText(defaultText);
        }
    }

    /**
     * Shifts a start index back by shiftPoint and replaces a negative result with 2: (100, 51)
     * gives 49, and (10, 51) gives 2.
     */
    public static int getExcursionPoint(int startPoint, int shiftPoint) {
        int i = startPoint - shiftPoint;

        return i < 0 ? 2 : i;
    }

    @Override
    public void confirmAfSuccess(String msg) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    /**
     * One item per 50 mm block. AF markers are kept in a map ordered by ascending sample index,
     * which hasAfDataPpg and getAfTypePpg also read for the printed pages.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.HV> {
        private Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {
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

        Map<Integer, Integer> getAfResults() {
            return mAfResults;
        }

        /**
         * Only results with rhythmDistype 1 are kept. Each one adds its start index with value 0
         * and its end index with value 1, so AF from 300 to 900 gives {300: 0, 900: 1}, and a
         * later result at the same index overwrites the earlier value. No rebind is triggered
         * here.
         */
        public void setAfList(List<AFResult> mAFList) {
            this.mAfResults.clear();
            if (mAFList != null && mAFList.size() > 0) {
                for (AFResult item : mAFList) {
                    if (item.rhythmDistype == 1) {
                        this.mAfResults.put(PPGActivity.getExcursionPoint(item.start, 0), 0);
                        this.mAfResults.put(getExcursionPoint(item.end, 0), 1);
                    }
                }
            }
        }

        @Override
        public HV onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each block is 50 mm wide (mUnit × 50) and fills the height (-1 is MATCH_PARENT); AF
            // markers are passed on only if they are present when the holder is created.
            View container = View.inflate(parent.getContext(),
                    R.layout.item_ecg_ppg_block, null);
            ECGPPGBlockView mView = container.findViewById(R.id.ecg_ppg_block);
            if (mAfResults != null && mAfResults.size() > 0) {
                mView.setAfResults(mAfResults);
            }
            mView.setUnit(mUnit)
                    .setDrawMode(2)
                    .setStartTime(mPpgInfo.startTime);
            mView.setLayoutParams(new ConstraintLayout.LayoutParams((int) (mUnit * 50), -1));
            return new HV(container);
        }

        @Override
        public void onBindViewHolder(HV holder, int position) {
            // Block offsets are computed in floats and truncated at each boundary, so consecutive
            // blocks tile with no gap or overlap. At 25 mm/s and 25.6 Hz, block 0 covers samples 0
            // to 50 (51 samples), block 3 starts at 153 with 51, and block 4 starts at 204 with
            // 52. The range stays 0/0 before the first decode.
            int mPPGMax = 0, mPPGMin = 0;

            if (maxAndMin != null) {
                mPPGMax = maxAndMin[0];
                mPPGMin = maxAndMin[1];
            }
            holder.mView
                    .setPpgRange(mPPGMax, mPPGMin)
                    .setPpgSampleRate(mPpgSample)
                    .setPpgWalkSpeed(mPpgWalkSpeed)
                    .setPpgPointCount((int) ((position + 1) * 50.0f / mPpgWalkSpeed * mPpgSample) - (int) ((position * 50.0f) / mPpgWalkSpeed * mPpgSample))
                    .setPpgData(mPpgPointsFloat, (int) ((position * 50.0f) / mPpgWalkSpeed * mPpgSample), reverse);

            XJKLog.e(TAG, "mBlockSize = " + mPpgBlockSize + "mBlockCount = " + mBlockCount + "mPPGSample = " + mPpgSample + "ecgId = " + mPpgInfo.fileId);

        }

        @Override
        public int getItemCount() {
            return mBlockCount;
        }

        /**
         * Holds the inflated item and its ECGPPGBlockView, which is looked up once per holder.
         */
        class HV extends RecyclerView.ViewHolder {
            View container;
            ECGPPGBlockView mView;

            HV(View itemView) {
                super(itemView);
                container = itemView;
                mView = container.findViewById(R.id.ecg_ppg_block);
            }
        }
    }


}
