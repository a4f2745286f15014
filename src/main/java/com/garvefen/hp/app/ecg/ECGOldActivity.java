/*
 * Shows one stored ECG record, passed in as JSON under the intent extra "key_data", as a
 * horizontally scrolling strip of fixed-length blocks, with an optional PPG trace and an AF or
 * sinus label. initData resolves the sample rate from the recording's file header, then from
 * device strings, then from Config, creates the PPG and ECG presenters and starts decoding. The
 * presenters call back into onDecode and onDecodePpg, which store samples in fields that update()
 * and the nested ECGBlockAdapter read directly. The share button renders those samples page by
 * page onto bitmaps through drawWave and drawECGPPG, saves each page as a PNG, joins the pages
 * into a landscape A4 PDF and opens a preview. Manufacturer or production mode adds screen capture
 * to PDF and PNG, a zipped upload with the mark text, a filter toggle and AD range readouts, while
 * remark and collection edits go back to the caller through result codes.
 */
package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.itextpdf.text.Document;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.ppg.PPGPresenter;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ZipUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.FileDirUtils;
import java.io.FileInputStream;
import com.garvefen.hp.app.ppg.PPGActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import android.view.KeyEvent;
import com.google.gson.Gson;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.CancelEcgPayEvent;
import com.garvefen.hp.event.EcgPaySuccessEvent;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.widget.RenameDialog;
import java.text.ParseException;
import android.graphics.Matrix;
import android.graphics.Path;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import android.content.Context;
import android.support.annotation.NonNull;
import com.garvefen.hp.utils.SingleRecyclerAdapter;

/**
 * Older ECG viewer, kept for reference. It shows one recording as horizontally scrolling blocks,
 * with an optional PPG trace, PDF export and AF marks.
 *
 * Screen for one stored ECG record: draws its waveform in fixed-size blocks, can overlay PPG,
 * shows the AF/sinus label, and returns edits to the caller through result codes.
 *
 * 心电，脉搏波界面
 *
 * Renders an ECG record, with optional PPG, page by page into share images and then a PDF.
 *
 * @description 心电图、血氧图
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this screen; initData overwrites it with one
     * second of samples (mSample), and getExcursionPoint subtracts it from each AF start and end
     * before those positions are used for marks and scrolling.
     */
    private static int EXCURSION_LEN = 512;
    /**
     * Public key name for an operation type; onGenerateOrderSuccess puts an extra under the same
     * literal string on the payment intent.
     */
    public static final String EXT_OPERATION_TYPE = "ext_operation_type";
    /**
     * Same pattern as the literal format string in both setSetting overloads: walk speed through
     * DecimalFormat "##.#", then gain to one decimal, so 25 and 10 give "25mm/s 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";
    private static final int LINE_COLOR = -1342242816;
    /**
     * Request code for the screen-capture permission intent; it equals
     * REQUEST_CODE_SCREEN_CAPTURE, so captures started by screenShot and by manufactureScreenShot
     * both land in this branch of onActivityResult, which then picks a handler by mode.
     */
    private static final int RQ_SCREEN_CAPTURE = 101;
    /**
     * Same value as the literal 2048 that onDecode subtracts from the shifted first AF start to
     * get mStartPoint.
     */
    private static final int START_AF_MARGIN = 2048;
    private static final int THIN_LINE_COLOR = 2003199590;
    private static final float WAVE_CROP_FACTOR = 1.5F;

    /**
     * Screen scale from DensityUtils.getEcgUnit; each block view is laid out mUnit * 50 pixels
     * wide, and the grid table view receives the same unit.
     */
    float mUnit;
    /**
     * PPG paper speed; the four-argument setSetting sets it equal to the ECG walk speed, and it
     * drives PPG points per block, per printed line and the PPG horizontal step.
     */
    float mPpgWalkSpeed;
    /**
     * 波速
     * 走纸速度
     * 保存选择的Walkspeed倍数
     */
    float mWalkSpeed;
    /**
     * Created in initData after the PPG presenter; the click handlers, event subscribers and
     * onResume that call it rely on initData having reached that point.
     */
    private ECGPresenter mEcgPresenter;

    /**
     * Time of the last accepted manufacturer save click; clicks less than one second later are
     * ignored.
     */
    long mLastTime;

    //画布区域
    private Rect rect;
    /**
     * Set to the full page bitmap bounds each time a share page is drawn, together with rect.
     */
    private Rect srcRect;

    /**
     * Its long press, like the one on the settings text, counts toward the gesture that reveals
     * the PDF controls.
     */
    private View mPdfTriger;
    private Button mBtnSet;
    private LinearLayoutManager mManager;
    private RecyclerView mRecyclerView;

    /**
     * This activity itself, set in initSetting; passed to dialogs and to ScreenCaptureHelper.
     */
    private Activity mContext;

    private ConstraintLayout container;
    /**
     * Created and registered in regToWx at the end of onCreate.
     */
    private IWXAPI iwxapi;

    /**
     * 设备信息
     */
    DeviceInfo lastDeviceInfo;

    private TextView mTvSetting;
    private TextView mTvDate;
    private TextView mTvDuration;
    private ImageView mIvPpg;
    private ImageView mIvReverse;
    private ImageView mIvConsult;
    /**
     * Icon follows mEcgInfo.isCollect: 1 shows the drawable named "disable", 0 the one named
     * "enable".
     */
    private ImageView mIvCollection;

    /**
     * Scroll indicator updated in onScrolled on a 0 to 1000 scale; made visible once ECG or PPG
     * data has been decoded.
     */
    private ProgressBar mProgressBar;

    /**
     * Record being shown, parsed from the intent extra "key_data"; many handlers change its fields
     * in place (path, remark, collection, payment, mark data) and serialise it back into result
     * intents.
     */
    ECGInfo mEcgInfo;
    /**
     * PPG maximum and minimum from PPGActivity.getPpgMaxAndMin, each divided by 10 in onDecodePpg;
     * drawECGPPG multiplies them by 10 again, and the adapter passes them to each block as the PPG
     * range.
     */
    int[] maxAndMin;//最大最小值
    //采样率
    int mSample;

    /**
     * ECGBlockAdapter reads this activity's fields at bind time, so a change to speed, gain,
     * reverse or PPG shows only after notifyDataSetChanged.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * 病症相关
     */
    private List<AFResult> mAfList;
    /**
     * Number of blocks, ceil(mPoints.length / mBlockSize), set in update() and returned as the
     * adapter's item count.
     */
    int mBlockCount;
    /**
     * ECG samples per block: (50 / walk speed) seconds times the sample rate, e.g. 25 mm/s at 256
     * Hz gives 2 s, 512 samples.
     */
    int mBlockSize;
    //基线
    private float mCalibrationBase;
    /**
     * Related user id, loaded only in chat view; when non-empty, remark and collection edits are
     * refused.
     */
    private String mCheckUserId;
    /**
     * Report opened by createECGReportWithName or manufactureCreateECGReportWithName and filled by
     * screen captures; saveECGReport closes it and sets it back to null, and showCreateDialog
     * refuses a new one while it is open.
     */
    private Document mDocument;
    //采集时间
    private long mDuration;
    /**
     * Processing dialog, created lazily and reused; showDataProcessing and changeDataProcessing
     * set different text and button actions on it.
     */
    EcgDealDialog mEcgDealDialog;
    /**
     * Heart-rate result from a decode; supplies the average shown on screen and the rate labels
     * and summary on share pages, which are skipped while it is null.
     */
    private ECGHrInfo mEcgHrInfo;
    /**
     * Grid background view; receives the unit and gain, and is invalidated when the gain changes.
     */
    private ECGTableView mEcgTableView;
    /**
     * 增益
     * 保存选择的增益倍数
     */
    float mGain;
    /**
     * Posts to the "get-AD" background thread; onDecode and onDecodePpg clear its pending
     * callbacks before replacing sample arrays.
     */
    private Handler mHandler;
    //每行的高度
    private float mLineH;
    //数据点
    float[] mPoints;
    /**
     * PVC data from onAiDataPrepared, handed to each block view on bind.
     */
    ECGView.AIDataInfo mPointsPvc;
    /**
     * PPG samples per block, computed in update() like mBlockSize: (50 / PPG speed) times the PPG
     * rate, e.g. 51 at 25 mm/s and 25.6 Hz.
     */
    private int mPpgBlockSize;
    /**
     * PPG samples per printed line: ten seconds at 25 mm/s, five seconds at any other speed, e.g.
     * 256 at 25.6 Hz.
     */
    int mPpgPointNumOneLine;
    /**
     * PPG samples with the first two seconds dropped; mPpgPointsFloat holds the same values
     * divided by 10 for the block views.
     */
    int[] mPpgPoints;
    float[] mPpgPointsFloat;
    private PPGPresenter mPpgPresenter;
    /**
     * PPG sample rate from the file header, replaced by 25.6 in initData when zero or not strictly
     * between 24 and 28.
     */
    float mPpgSample;
    /**
     * Time of the first long press in the three-press sequence; later presses compare against it.
     */
    private long mSettingPdfTime;
    /**
     * 每份多少页
     * 分页次数
     */
    private int mSharePages;
    /**
     * 每页多少行
     * 每页ecg行数
     * 一页多少行（多少份心电图）
     */
    private int mSinglePageLines; //一页多少行报告
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private HandlerThread mThread;
    /**
     * 总行数
     * 总共行数
     */
    private int mTotalLines;
    private TextView mTvAvGhr;
    private TextView mTvFilterState;
    private TextView mTvHeartRateNum;
    private MarqueeTextView mTvMarkHint;
    private TextView mTvYsfc;
    /**
     * First sample scanned for the manufacturer global range, 30 seconds in (30 * mSample).
     */
    private int mValidIndex;
    private LinearLayout mllSavePdf;
    /**
     * PDF所在的文件夹路径
     */
    private String shareFilePath;
    /**
     * Filter state label shown in manufacturer mode; bound only in setManufacturerMode.
     */
    private TextView tvFilterStatus;
    /**
     * 是否反相
     * When set, every sample's sign is flipped before plotting.
     * 是否翻转（上下颠倒）
     */
    boolean reverse = false;
    /**
     * 是否显示PPG
     */
    boolean isShowPpg = false;//控制是否显示ppg视图
    /**
     * Set in onDecode from the first AF start; update() scrolls to that AF only when the value is
     * positive.
     */
    private int mStartPoint = 0;
    /**
     * Set false by onDecodeError; onResume then starts decoding again.
     */
    private boolean mIsSuccess = true;
    /**
     * Set true when a remark or collection change succeeds.
     */
    private boolean dataIsUpdate = false;
    /**
     * Passed to every mEcgPresenter.work call; toggled by the filter controls, filtered by
     * default.
     */
    private boolean isFilter = true;
    /**
     * From the intent extra "isChatView"; decides where the duration comes from and whether a
     * related user id is loaded.
     */
    private boolean isChatView = false;//是否在聊天想情况调用
    /**
     * From the intent extra "disableConsult"; onCreate hides the consult icon when it is set.
     */
    private boolean disableConsult = false;
    /**
     * Blank final, so it is assigned, to 30, in the constructor.
     */
    private final int VALID_TIME;
    /**
     * Read from the shared preference "switch_phone_show_ad"; together with manufacturer or
     * production mode it enables block cursors and the AD range readouts.
     */
    private boolean valueSwitchPhoneShowAd;
    private DateUtils mDateUtils;
    /**
     * Becomes true once mPpgPresenter.showWaveWithAgr has been called, so initData and onDecode
     * request the PPG wave at most once between them.
     */
    private boolean isPreparePpg;
    /**
     * Report wording for the AF analysis, set in analysisAf; stays empty when the label is hidden.
     */
    private String mDiseaseStr;
    /**
     * Block index saved by setStateBefor and used by restoreStateAfter.
     */
    private int mAlterBlockIndex;//表示当前被修改view的下标
    /**
     * Marks a saved scroll position; restoreStateAfter clears it after use, so a saved position is
     * restored once.
     */
    private boolean isSetState;
    /**
     * Sorted map from shifted sample index to 0 for an AF start or 1 for an AF end; filled by
     * setAFList and read by hasAfData, getAfType and the block views.
     */
    Map<Integer, Integer> mAfResults;
    private Map<Integer, String> mPvcResults;
    //一行的点数
    private int mPointNumOneLine;
    /**
     * Absolute paths of the PNG pages written by savePhotoToSDCard, in page order; savePDF turns
     * each into a page, deleteSharePic removes the files, and an export starting at sample 0
     * clears the list.
     */
    private ArrayList<String> mBitmaps;
    /**
     * A4 纸打印单位
     */
    private float mPrinterUnit;

    /**
     * Sets defaults, gives both TreeMaps an ascending integer comparator, and reads mPrinterUnit
     * before onCreate runs.
     */
    public ECGOldActivity() {
        VALID_TIME = 30;
        valueSwitchPhoneShowAd = false;
        mDateUtils = new DateUtils();
        isPreparePpg = false;
        mLastTime = 0L;
        mDiseaseStr = "";
        mAlterBlockIndex = 0;
        isSetState = false;
        // Ascending key order, so iterating mAfResults walks the marks from earliest to latest
        // sample.
        mAfResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() - o2.intValue();
            }
        });
        mPvcResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() - o2.intValue();
            }
        });
        mPointNumOneLine = 0;
        mBitmaps = new ArrayList<>();
        mPrinterUnit = DensityUtils.getPrinterUnit();
    }

    /**
     * Order matters: initSetting loads the speed, gain and page settings that initView shows
     * through setSetting; initData needs the views and creates the presenters; the disableConsult
     * flag read by initData is applied only after it. The handler thread exists before any decode
     * can post to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        mThread = new HandlerThread("get-AD");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        setContentView(R.layout.activity_ecg_old);
        initSetting();
        initView();
        initData();
        initCheck();
        if (disableConsult) mIvConsult.setVisibility(View.GONE);
        // Pairs with the unregister in onDestroy; the subscriber methods below use mEcgInfo and
        // the presenters that initData set up.
        EventBus.getDefault().register(this);

        setManufacturerMode();
        // Creates the IWXAPI instance through WXAPIFactory and registers it under the given id.
        regToWx("YOUR_WX_APP_ID");
    }

    private void setManufacturerMode() {
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);
        // Everything below applies only in manufacturer or production mode: it wires the save,
        // remark and filter controls, shows the manufacturer bar and hides the share, collection
        // and remark icons.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.manufacturer_save_data:
                            // Saving needs mark data, which arrives from
                            // ManufacturerModifyRemarkActivity through the 1004 result in
                            // onActivityResult.
                            if (TextUtils.isEmpty(mEcgInfo.markData)) {
                                toast(R.string.please_make_and_save);//请先编辑再保存
                                return;
                            }
                            /* 不能连续点击 */
                            long now = System.currentTimeMillis();
                            // A click within one second of the last accepted one is dropped.
                            if (now - mLastTime < 1 * 1000) {
                                return;
                            }
                            mLastTime = now;

                            // Starts the capture permission flow; the captured bitmap is then
                            // handled by manufacturerCaptureScreen.
                            manufactureScreenShot();
                            break;
                        case R.id.manufacturer_remark:
                            Intent intent = new Intent(ECGOldActivity.this, ManufacturerModifyRemarkActivity.class);
                            intent.putExtra("remark", mEcgInfo.dataRemark);
                            intent.putExtra("fileId", mEcgInfo.id);
                            intent.putExtra("userId", mEcgInfo.userId);
                            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                            // Result 1004 with RESULT_OK copies markData and testAbbr back into
                            // mEcgInfo.
                            startActivityForResult(intent, 1004);
                            break;
                        case R.id.manufacturer_switch_filter:
                            isFilter = !isFilter;
                            // Saves the current block before decoding again, so onDecode can
                            // scroll back to it through restoreStateAfter.
                            setStateBefor();
                            tvFilterStatus.setText(isFilter ? "已滤波" : "未滤波");

                            mEcgPresenter.work(isFilter, isChatView);
                            break;
                    }
                }
            };
            ImageView manufacturerSave = findViewById(R.id.manufacturer_save_data);
            ImageView manufacturerRemark = findViewById(R.id.manufacturer_remark);
            LinearLayout llManufacturer = findViewById(R.id.ecg_ll_manufacturer);
            TextView ecgSwitchFilter = findViewById(R.id.manufacturer_switch_filter);
            tvFilterStatus = findViewById(R.id.tv_filter_status);
            tvFilterStatus.setText(isFilter ? "已滤波" : "未滤波");
            manufacturerSave.setOnClickListener(listener);
            manufacturerRemark.setOnClickListener(listener);
            ecgSwitchFilter.setOnClickListener(listener);

            llManufacturer.setVisibility(View.VISIBLE);
            manufacturerSave.setVisibility(View.VISIBLE);
            manufacturerRemark.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share).setVisibility(View.GONE);
            findViewById(R.id.iv_collection).setVisibility(View.GONE);
            findViewById(R.id.iv_remake).setVisibility(View.GONE);
        }
    }

    /**
     * Title is the first comma-separated field of markData, e.g. "Title,Detail" gives "Title";
     * markData without a comma gives an empty title.
     */
    private String getPDFTitle() {
        String title = "";
        String markData = mEcgInfo.markData;
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null) {
                title = split[0];
            }
        }
        return title;
    }

    /**
     * Detail is the second comma-separated field, e.g. "A,B,C" gives "B"; empty when markData has
     * no comma.
     */
    private String getPDFDetail() {
        String detail = "";
        String markData = mEcgInfo.markData;
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null) {
                if (split.length >= 2) {
                    detail = split[1];
                }
            }
        }
        return detail;
    }

    /**
     * Opens a manufacturer report at the path from manufactureGetPDFPath and keeps it in
     * mDocument; a null result shows a failure toast and leaves mDocument null.
     */
    private void manufactureCreateECGReportWithName(String name) {
        String filePath = manufactureGetPDFPath(mEcgInfo);
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(filePath);
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
            return;
        }
    }

    /**
     * Composes the capture into a taller white bitmap: bold centred title from markData, report
     * time, device number and inspector on one row, the capture centred, then the detail text
     * centred below it.
     */
    private Bitmap manufacturerDrawScreen(Bitmap src) {
        int bigHeight = src.getHeight() + 500;
        // The extra 500 pixels hold the header rows and the detail line; RGB_565 has no alpha, and
        // the canvas is filled white first.
        Bitmap big = Bitmap.createBitmap(src.getWidth(), bigHeight , Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(big);
        canvas.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setTextSize(50);
        p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        int x = 100, y = 100;
        String s = getPDFTitle();
        Rect rect = new Rect();
        // Text is centred by starting at half the bitmap width minus half the measured text width,
        // e.g. a 1080-wide bitmap and 400-wide text start at 340.
        p.getTextBounds(s, 0, s.length(), rect);
        int width = rect.width();
        int height = rect.height();
        //居中
        canvas.drawText(s, big.getWidth()/2 - width/2, y, p);
        y += height + 50;
        p.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        x = 0;
        s = getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
        rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        width = rect.width();
        height = rect.height();
        canvas.drawText(s, x, y, p);
        y += height + 50;

        // In manufacturer or production mode the device number comes from the recording at path if
        // that file exists, else from filterPath if that exists, else stays empty; in other modes
        // it is read from path directly.
        String code = "";
        if (Config.isManufacturer() || DebugController.beProducMode) {
            String noFilterPath = mEcgInfo.path;
            String filterPath = mEcgInfo.filterPath;
            if (!TextUtils.isEmpty(noFilterPath)) {
                if (new File(mEcgInfo.path).exists()) code = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
                else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) code = FileInfo.getDeviceNumberFromFile(filterPath);
            } else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) code = FileInfo.getDeviceNumberFromFile(filterPath);
        } else {
            code = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
        }
        s = getString(R.string.device_num, code);
        rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        width = rect.width();
        height = rect.height();
        canvas.drawText(s, x, y, p);
        x += width + 150;

        // Inspector is the local user's name, or the phone number when the name is empty; empty
        // when there is no local user.
        UserInfo userInfo = UserModel.getLocalUserInfo();
        String name = "";
        if (userInfo != null) {
            if (TextUtils.isEmpty(userInfo.name)) name = userInfo.phone;
            else name = userInfo.name;
        }
        s = getString(R.string.inspector, name);
        rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        width = rect.width();
        height = rect.height();
        canvas.drawText(s, x, y, p);
        y += height + 50;

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = false;
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;

        int h = src.getHeight();
        int w = src.getWidth();
        Bitmap resize = Bitmap.createScaledBitmap(src, src.getWidth(), src.getHeight(), false);
        int left = big.getWidth()/2;
        int space = (big.getHeight() - y)/2;
        int offsetX = big.getWidth()/2 - resize.getWidth()/2;
        canvas.drawBitmap(resize, offsetX, y, null);

        // y is an int, so the compound assignment truncates: a 900-pixel capture adds 900 + 40.0 =
        // 940.
        y += resize.getHeight() + 50*0.8;
        p.setTextSize(40);
        s = getPDFDetail();
        rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        width = rect.width();
        height = rect.height();
        canvas.drawText(s, big.getWidth()/2 - width/2, y, p);
        return big;
    }

    /**
     * Once the capture bitmap arrives, composition, PDF write, PNG write and upload all run on an
     * io scheduler thread.
     */
    private void manufacturerCaptureScreen(Intent data) {
        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(final Bitmap bitmap) {
                Observable.just(bitmap)
                        .flatMap(new Function<Bitmap, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(Bitmap src) throws Exception {
                                // The composed bitmap holds a drawn copy, so the source capture is
                                // recycled.
                                Bitmap bitmap = manufacturerDrawScreen(src);
                                src.recycle();
                                // In this mode manufactureGetPDFPath gives an extensionless record
                                // file an extension and updates mEcgInfo.path, so the path cut at
                                // its last dot below normally carries an extension.
                                manufacturerSaveECGReport(bitmap);
                                if (bitmap == null) {
                                    toast(R.string.pdf_transformation_img_failed);
                                    throw new IOException(getString(R.string.pdf_transformation_img_failed));
                                }
                                String path = mEcgInfo.path;
                                // The PNG lands beside the record, e.g. "/d/rec.dat" becomes
                                // "/d/rec.png"; uploadTestItemData later moves it to a suffixed
                                // name.
                                path = path.substring(0, path.lastIndexOf(".")) + ".png";
                                File file = new File(path);
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                // After the PNG data the file gets four extra bytes: the bit
                                // pattern of the display's xdpi as produced by
                                // CommonUtils.intToBytesNet.
                                out.write(CommonUtils.intToBytesNet(Float.floatToIntBits(getResources().getDisplayMetrics().xdpi)));
                                out.close();
                                bitmap.recycle();
                                return Observable.just(path);
                            }
                        }).subscribeOn(Schedulers.io())
                        .subscribe(new SampleObserver<String>() {
                            // No observeOn is applied, so onNext runs on the io thread and the
                            // blocking upload in uploadTestItemData runs there too.
                            @Override
                            public void onNext(String s) {
                                File pdf = new File(s);
                                uploadTestItemData(s, mEcgInfo);
                            }
                        });
            }
        });
    }


    /**
     * Writes the capture image, a copy of the recording and the mark text next to the record, zips
     * the three, and uploads the zip. It emits true only when the server accepts it. Any exception
     * is logged and yields false.
     */
    private Observable<Boolean> uploadTestItemData(final String ecgFilePath, final ECGInfo ecgTestItemInfo) {
        try {
            String gzip = ".zip";
            File ecgFile = new File(ecgFilePath);
            // Suffix built from the test abbreviation with every "/" turned into a space, so it
            // can sit in a file name, e.g. "A/B" gives "_A B".
            String infoAbbr = ("_" + ecgTestItemInfo.testAbbr).replace("/", " ");
            // Holds the record's extension with its dot, e.g. ".dat" for "/x/rec.dat"; the three
            // paths below swap it for the suffix plus ".png", plus the original extension, or plus
            // ".txt".
            String pdfFileAbsulotePath = ecgTestItemInfo.path.substring(ecgTestItemInfo.path.lastIndexOf("."));
            // With path "/x/rec.dat" and abbreviation "T1": image "/x/rec_T1.png", data copy
            // "/x/rec_T1.dat", text "/x/rec_T1.txt".
            String pdfFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + ".png");
            String dataFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + pdfFileAbsulotePath);
            String txtFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + ".txt");
            File srcFile = new File(ecgTestItemInfo.path);
            File pdfFile = new File(pdfFilePath);
            // Moves the PNG written by manufacturerCaptureScreen to the suffixed image name.
            ecgFile.renameTo(pdfFile);

            File dataFile = new File(dataFilePath);
            // createNewFile leaves an existing file as is. The recording is then copied in; without
            // a recording on disk the file stays empty.
            dataFile.createNewFile();
            FileUtils.copyFile(srcFile, dataFile);

            File txtFile = new File(txtFilePath);
            txtFile.createNewFile();
            // The text file receives markData in the platform default charset, replacing any
            // earlier content.
            FileOutputStream fos = new FileOutputStream(txtFile);
            fos.write(ecgTestItemInfo.markData.getBytes());
            fos.close();
            File unzipFile = new File(txtFilePath);

            UploadFileBean result = new UploadFileBean();
            String[] filePaths = new String[]{pdfFile.getPath(), dataFile.getPath(), unzipFile.getPath()};
            // Zip directory comes from FileUtils.getSensorPath for the record's start time, and
            // the archive name is the fixed "testitemzip.zip", so uploads for the same start time
            // reuse one name.
            String zipFilePath = FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(ecgTestItemInfo.startTime).getTime());
            ZipUtils.zip(filePaths, zipFilePath, "testitemzip" + gzip);
            File zipTestItem = new File(zipFilePath + File.separator + "testitemzip" + gzip);

            // Upload metadata: not own data, type "all", compressed flag "1", blank remark, device
            // type from the record file name, and the zip's name, md5 and path.
            result.isOwn = 0;
            result.type = "all";
            result.isCompress = String.valueOf(1);
            result.dataRemark = "";
            result.deviceTypeVer = LocalModel.getFileDeviceType(srcFile.getName());
            result.name = zipTestItem.getName();
            result.md5 = SecurityUtils.md5(zipTestItem);
            result.filepath = zipTestItem.getPath();
            // Device number lookup mirrors manufacturerDrawScreen; if it finds nothing, this
            // activity's mEcgInfo.deviceNumber is used.
            if (Config.isManufacturer() || DebugController.beProducMode) {
                String originFilePath = ecgTestItemInfo.path;
                String filterPath = ecgTestItemInfo.filterPath;
                if (!TextUtils.isEmpty(originFilePath)) {
                    if (new File(ecgTestItemInfo.path).exists()) {
                        result.deviceNumber = FileInfo.getDeviceNumberFromFile(ecgTestItemInfo.path);
                    } else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) {
                        result.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                    }
                } else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) {
                    result.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                }

                if (TextUtils.isEmpty(result.deviceNumber) && !TextUtils.isEmpty(mEcgInfo.deviceNumber)) {
                    result.deviceNumber = mEcgInfo.deviceNumber;
                }
                result.markData = ecgTestItemInfo.markData;
            }

            XJKLog.i("历史数据：", "bean:" + result.toString());
            // commonUploadExecute returns the response directly, so this call blocks the calling
            // thread until the server answers.
            Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(result);
            if (response.isSuccessful()) {
                Result uploadResult = response.body();
                if (uploadResult != null && uploadResult.isSuccess()) {
                    XJKLog.i("历史数据：", "上传结果:" + uploadResult.result);
                    // When the server reason equals the literal "正确" the toast shows a fixed saved
                    // message; otherwise it shows the reason text.
                    toast(StringUtils.equals("正确", response.body().reason) ? "保存成功" : response.body().reason);
                    // The image, data copy, text file and zip are deleted only after a successful
                    // upload; the failure paths leave them on disk.
                    pdfFile.delete();
                    dataFile.delete();
                    unzipFile.delete();
                    zipTestItem.delete();
                    return Observable.just(true);
                } else {
                    XJKLog.d("Upload", "上传失败：" + (uploadResult != null ? uploadResult.reason : "body is null"));
                    toast(R.string.operation_failed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.e("历史数据：", "上传文件异常：" + e.getLocalizedMessage());
            toast(R.string.operation_failed);
        }
        // Reached on an unsuccessful HTTP response, a rejected or empty body, or any exception.
        return Observable.just(false);
    }

    /**
     * Same value as RQ_SCREEN_CAPTURE; onActivityResult checks only RQ_SCREEN_CAPTURE.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 101;


    /**
     * Writes the bitmap as one A4 portrait PDF page at the path from manufactureGetPDFPath,
     * encoding it to PNG in memory first because the PDF Image is built from those bytes.
     */
    private void manufacturerSaveECGReport(Bitmap bitmap) {
        String pdfPath = manufactureGetPDFPath(mEcgInfo);
        Rectangle pageSize = new Rectangle(PageSize.A4);
        Document document = new Document(pageSize);

        //根据路径创建PDF
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FileOutputStream out = null;
        try {
            //把图片转换为二进制数组
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            //写到文件
            out = new FileOutputStream(pdfPath);
            // The writer is attached before open so the document has an output stream when pages
            // are added.
            PdfWriter.getInstance(document, out);

            document.open();
            Image image = Image.getInstance(stream.toByteArray());

            document.setPageSize(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
            document.newPage();
            document.setMargins(0, 0, 0, 0);

            bitmap.getWidth();
            bitmap.getHeight();
            float pdfWidth = PageSize.A4.getWidth();
            float pdfHeight = PageSize.A4.getHeight();

            //获取像素与密度
            DisplayMetrics dm = getResources().getDisplayMetrics();

            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            PDFHandleHelper helper = PDFHandleHelper.getInstance();
            // The helper scales the image using the display metrics; the placement below uses its
            // scaled size.
            helper.manufactureScaleImageToRealSize(image, dm);

            //居中
            float dx = 0.0f;
            float dy = 0.0f;

            // Centred horizontally and aligned to the top: the PDF origin is bottom-left, so dy =
            // page height minus scaled height puts the image's top on the page top. On A4 595 x
            // 842 a 500 x 600 image gets dx 47.5, cast to 47, and dy 242.
            dx = (pdfWidth - image.getScaledWidth()) / 2.0f;
            dy = pdfHeight - image.getScaledHeight();
            image.setAbsolutePosition((int) dx, (int) dy);//图片距离左下角的位置


            document.add(image);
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
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In normal mode this returns a new timestamped PDF name. In manufacturer or production mode
     * it returns a PDF beside the record file. A record file without an extension is first renamed
     * using its file header, and the new path is saved to the database. In that case a PDF path
     * beside the renamed file is returned, and info.path is changed in place.
     */
    private String manufactureGetPDFPath(ECGInfo info) {
        String db = info.path;
        String pdfPath;
        if (!Config.isManufacturer() && !DebugController.beProducMode) {
            // Outside manufacturer and production mode the PDF is named by the current time under
            // FileUtils.getPDFPath.
            pdfPath = FileUtils.getPDFPath() + File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis()) + ".pdf";
        } else {
            if (new File(db).getName().contains(".")) {
                // Replaces the extension, e.g. "/d/rec.dat" gives "/d/rec.pdf".
                pdfPath = db.substring(0, db.lastIndexOf(".")) + ".pdf";
            } else {
                // The extension comes from the file header; the rename and the database insert
                // happen before any PDF is written.
                String extendName = FileInfo.getExtendNameByFileHead(db);
                String path = db + extendName;
                FileUtils.renameFile(db, path);
                info.path = path;
                DataBaseHelper.getInstance().insert(info);
                // Built from the old path, so "/d/rec" gives "/d/rec.pdf" while the recording
                // itself is now "/d/rec" plus its extension.
                pdfPath = db + ".pdf";
            }
        }
        return pdfPath;
    }

    /**
     * Media projection needs API 21; the permission intent returns to onActivityResult under code
     * 101, where manufacturer mode hands it to manufacturerCaptureScreen.
     */
    private void manufactureScreenShot() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            MediaProjectionManager mMediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            startActivityForResult(
                    mMediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_CODE_SCREEN_CAPTURE);
        }
    }

    /**
     * Shows placeholders, then on the "get-AD" thread scans samples from mValidIndex to the end
     * and posts the rounded global maximum and minimum back to the UI thread.
     */
    private void manufacturerSetGlobleRangeY(final float[] bytes) {
        final TextView manufactureAdMaxGlobal = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
        final TextView manufactureAdMinGlobal = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
        manufactureAdMaxGlobal.setText("全局最大:--");
        manufactureAdMinGlobal.setText("全局最小:--");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    float maxSave = 0f;
                    float minSave = 0f;
                    // onDecode passes the array it has just stored in mPoints, so this length
                    // bounds the mPoints reads; a record shorter than 30 seconds leaves the loop
                    // empty and both values at 0.
                    for (int i = mValidIndex; i < bytes.length; i++) {
                        float ad = reverse ? mPoints[i] * -1 : mPoints[i];
                        // Two sign steps: without reverse ad is the negated sample, with reverse
                        // it is the sample itself, e.g. 0.8 gives -0.8 and 0.8.
                        ad = ad * -1;
                        XJKLog.i(TAG, "AD:" + ad);
                        // A running value of exactly 0 counts as unset and is replaced by any ad,
                        // which seeds both extremes from the first sample scanned.
                        if (0f == maxSave || maxSave < ad) {
                            maxSave = ad;
                        }
                        if (0f == minSave || ad < minSave) {
                            minSave = ad;
                        }
                    }
                    final float finalMaxSave = maxSave;
                    final float finalMinSave = minSave;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView manufctureAdMaxGlobal = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
                            TextView manufctureAdMinGlobal = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
                            // Rounded to two decimals, half up, e.g. 1.236 shows as 1.24.
                            manufctureAdMaxGlobal.setText("全局最大:" + new BigDecimal(finalMaxSave).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                            manufctureAdMinGlobal.setText("全局最小:" + new BigDecimal(finalMinSave).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "获取AD值异常：" + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Shows the current block's vertical extremes, rounded to two decimals half up, in the
     * manufacturer labels.
     */
    private void manufacturerSetCurrentRangeY(float rangeY, float min) {
        XJKLog.i(TAG, "最大值：" + rangeY + " 最小值：" + min);
        TextView manufactureAdMax = (TextView) findViewById(R.id.manufacturer_ad_max);
        TextView manufactureAdMin = (TextView) findViewById(R.id.manufacturer_ad_min);
        manufactureAdMax.setText(getString(R.string.current_max, String.valueOf(new BigDecimal(rangeY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
        manufactureAdMin.setText(getString(R.string.current_min, String.valueOf(new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
    }


    private void regToWx(String appId) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), appId, false);
        // 将该app注册到微信
        iwxapi.registerApp(appId);

    }

    /**
     * Only in chat view: duration from the downloaded file head in whole seconds, minus 2, e.g.
     * start 1,000,000 ms and end 1,032,500 ms give 1032 - 1000 - 2 = 30.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
        if (isChatView) {
            mDuration = event.fileHead.endTime / 1000L - event.fileHead.startTime / 1000L - 2L;
            setTime(mDuration);
        }
    }

    private void initCheck() {
        StringUtils.isEmpty(mCheckUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a decode has failed, every later resume starts decoding again, since nothing in
        // this class sets the flag back to true.
        if (!mIsSuccess) {
            mEcgPresenter.work(isFilter, isChatView);
        }
    }


    /**
     * Dismisses the loading indicator shown by sharePic and the share button when the screen
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissLoading();
    }


    /**
     * Unregisters from EventBus and stops the "get-AD" thread; on API 27 and above it also
     * requests sensor-portrait orientation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mThread.quit();
        if (Build.VERSION.SDK_INT >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * ECG通道切换、开始、停止通知事件接收
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        // A new ECG measurement starting stops this screen's presenter.
        if (event.startEcg) {
            mEcgPresenter.stop();
        }
    }

    /**
     * Loads persisted display settings; defaults are 25 mm/s, 10 mm/mV, 3 lines per page and 5
     * share pages.
     */
    private void initSetting() {
        mContext = this;
        mUnit = DensityUtils.getEcgUnit(this);
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25.0F);
        mGain = SharedUtils.getFloat("ecg_gain", 10.0F);
        mSinglePageLines = SharedUtils.getInt("key_ecg_single_page_lines", 3);
        mSharePages = SharedUtils.getInt("key_share_pages", 5);
    }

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
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // setSetting also writes the values back to preferences, ties the PPG speed to the ECG
        // speed and derives points per line; the sample rates are still 0 here, so initData
        // recomputes both per-line counts once the rates are known.
        setSetting(mWalkSpeed, mGain, mSinglePageLines, mSharePages);
        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        mTvMarkHint = (MarqueeTextView) findViewById(R.id.tv_mark_hint);

        container = (ConstraintLayout) findViewById(R.id.container);

        mTvAvGhr = (TextView) findViewById(R.id.tv_avg_hr);
        mIvConsult = (ImageView) findViewById(R.id.iv_consult);

        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.iv_remake).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);
        // isShowPpg starts false, so this picks the disabled PPG icon.
        if (isShowPpg) {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico);
        } else {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico_disable);
        }
        mIvReverse.setOnClickListener(this);
        mIvPpg.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mManager = new LinearLayoutManager(this);
        mTvFilterState.setOnClickListener(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        // Created with a null list; the item count comes from mBlockCount, which stays 0 until
        // update() runs.
        mAdapter = new ECGBlockAdapter(this, this, R.layout.item_ecg_ppg_block, null);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Progress on a 0 to 1000 scale: scrolled = item width * first index - first
                // item's left edge, against width * item count - RecyclerView width. Width 500,
                // index 3, left -200, 10 items, 1080 view: 1700 * 1000 / 3920 = 433.
                int itemIndex = mManager.findFirstVisibleItemPosition();
                View first = mManager.findViewByPosition(itemIndex);
                int width = first.getWidth();
                int totleScroll = width * itemIndex - first.getLeft();

                int maxScroll = width * mManager.getItemCount() - mRecyclerView.getWidth();
                mProgressBar.setProgress(totleScroll * 1000 / maxScroll);
                if (valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
                    int lastItemIndex = mManager.findLastVisibleItemPosition();
                    int left = first.getLeft();
                    int right = first.getRight();

                    // Current block is the first visible item, unless its right edge is left of
                    // 30% of the screen width and a later item is visible, then the next one; on a
                    // 1080-pixel screen the threshold is 324.
                    double width_20 = getResources().getDisplayMetrics().widthPixels * 0.3;
                    int currentIndex = 0;
                    if (right < width_20 && itemIndex < lastItemIndex) {
                        //第一个条目大部分已滑出屏幕，选中下一个
                        currentIndex = itemIndex + 1;
                    } else {
                        currentIndex = itemIndex;
                    }

                    // Start and end cursors show only on the current block, whose vertical
                    // extremes go to the manufacturer labels.
                    for (int i = itemIndex; i <= lastItemIndex; i++) {
                        View inneritem = mManager.findViewByPosition(i);
                        View startCursor = inneritem.findViewById(R.id.img_start);
                        View endCursor = inneritem.findViewById(R.id.img_end);
                        if (currentIndex == i) {
                            startCursor.setVisibility(View.VISIBLE);
                            endCursor.setVisibility(View.VISIBLE);

                            float maxY = ((ECGPPGBlockView) inneritem.findViewById(R.id.ecg_ppg_block)).getMaxY();
                            float minY = ((ECGPPGBlockView) inneritem.findViewById(R.id.ecg_ppg_block)).getMinY();
                            manufacturerSetCurrentRangeY(maxY, minY);
                            XJKLog.i(TAG, "visible:" + i + " maxY:" + maxY + " minY:" + minY);
                        } else {
                            startCursor.setVisibility(View.GONE);
                            endCursor.setVisibility(View.GONE);
                        }

                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //8秒内连续长按三次，显示导出PDF入口
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The view tag counts presses: null means no sequence, 0 after the first press
                // (which records the time), 1 after the second. A third press within 8 seconds of
                // the first reveals the PDF controls and resets the tag; any press after 8 seconds
                // resets it to null without starting a new sequence.
                Object tag = view.getTag();
                if (tag == null) {
                    view.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - mSettingPdfTime < 8 * 1000) {
                        int time = (int) tag;
                        view.setTag(time + 1);
                        if (time == 1) {
                            mllSavePdf.setVisibility(View.VISIBLE);
                            view.setTag(null);
                        }
                    } else {
                        view.setTag(null);
                    }
                }
                return true;
            }
        };

        // Both views share this listener and mSettingPdfTime, but each counts presses in its own
        // tag.
        mTvSetting.setOnLongClickListener(onLongClickListener);
        mPdfTriger.setOnLongClickListener(onLongClickListener);
        mIvCollection.setOnClickListener(this);
    }

    private void initData() {
        String data = getIntent().getStringExtra("key_data");
        // Chat-view records load the related user id, which later blocks remark and collection
        // edits.
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if (isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        // With no record the method stops here, before sample rate, duration and presenters are
        // set up.
        if (TextUtils.isEmpty(data)) {
            toast(R.string.data_abnormal);
            return;
        }
        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
        //查询本地同名文件是否存在
        if (mEcgInfo != null) {
            // A record without a local path is matched against the database by the file name in
            // its dataUrl.
            if (TextUtils.isEmpty(mEcgInfo.path)) {
                queryLocalData();
            }
        }

        // dhrStatus 3 takes AF ranges from dhrDisease, keeping only rhythmDistype 1; any other
        // status serialises the disease object, strips every double quote and hands the text to
        // JsonUtils.getAfList.
        if (mEcgInfo.dhrStatus != 3) {
            if (mEcgInfo != null && mEcgInfo.disease != null) {
                mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", ""));
            }
        } else {
            if (mEcgInfo != null && mEcgInfo.dhrDisease != null) {
                ArrayList<DhrDiseaseInfo> diseases = mEcgInfo.dhrDisease.diseases;
                if (diseases != null) {
                    mAfList = new ArrayList<>();
                    for (DhrDiseaseInfo dhrDiseaseInfo : diseases) {
                        //只保留房颤
                        if (dhrDiseaseInfo.rhythmDistype == 1) {
                            AFResult temp = new AFResult();
                            temp.rhythmDistype = dhrDiseaseInfo.rhythmDistype;
                            temp.start = dhrDiseaseInfo.start;
                            temp.end = dhrDiseaseInfo.end;
                            mAfList.add(temp);
                        }

                    }
                }
            }
        }
        // Header read from the file at path, or at filterPath when path does not exist; on any
        // failure the error is logged and the header keeps its defaults, so the rates fall through
        // to the fallbacks below.
        ECGFileHeadV3 ecgFileHead = new ECGFileHeadV3();
        FileInputStream ecgFileInputStream = null;
        try {
            File ecgFile = new File(mEcgInfo.path);
            if (!ecgFile.exists()) {
                ecgFile = new File(mEcgInfo.filterPath);
            }
            ecgFileInputStream = new FileInputStream(ecgFile);
            // Only the first V3_FILE_HEAD_LEN bytes are read, passed through FileHead.parseHead
            // and then parsed.
            byte[] fileHeadBuffer = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            ecgFileInputStream.read(fileHeadBuffer);
            byte[] fileHead = FileHead.parseHead(fileHeadBuffer);
            ecgFileHead.parse(fileHead);

        } catch (Exception e) {
            XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
        } finally {
            if (ecgFileInputStream != null) {
                try {
                    ecgFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Holds dataUrl at this point; it is reassigned to deviceTypeVer for the second fallback.
        String mDeviceTypeVer = mEcgInfo.dataUrl;

        //从文件中读取采样率
        if (!TextUtils.isEmpty(mEcgInfo.path)) {
            // Rates come from the header only when path is set; a record known only by filterPath
            // leaves mSample at 0 here.
            mSample = (int) ecgFileHead.fEcgSample;
            mPpgSample = ecgFileHead.fPpgGreenSample;
        }

        // First fallback, from dataUrl: containing "jkc" or "txj" gives 256, any other non-empty
        // value 512; an empty dataUrl leaves 0.
        if (mSample == 0) {
            //据字符串判断
            if (!TextUtils.isEmpty(mDeviceTypeVer)) {
                //通过后台的文字判断
                if (mDeviceTypeVer.contains("jkc")) {
                    mSample = 256;
                } else if (mDeviceTypeVer.contains("txj")) {
                    mSample = 256;
                } else {
                    mSample = 512;
                }
            }
        }

        if (mSample == 0) {
            //据设备类型判断
            mDeviceTypeVer = mEcgInfo.deviceTypeVer;
            // Second fallback, by exact deviceTypeVer: "txj" and "jkc" give 256, "jkw" 512. The
            // last fallback is Config.getSampleRatio().
            if (StringUtils.equals(mDeviceTypeVer, "txj")) {
                mSample = 256;
            }
            if (StringUtils.equals(mDeviceTypeVer, "jkw")) {
                mSample = 512;
            }
            if (StringUtils.equals(mDeviceTypeVer, "jkc")) {
                mSample = 256;
            }
        }

        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }

        // PPG rate becomes 25.6 when effectively zero or not strictly between 24 and 28, e.g. 25.0
        // is kept while 24 and 30 become 25.6.
        if (mPpgSample > -0.0000001f && mPpgSample < 0.0000001f) {
            mPpgSample = 25.6f;
        } else if (mPpgSample >= 28 || mPpgSample <= 24) {
            mPpgSample = 25.6f;
        }

        // Points per printed line: ten seconds at 25 mm/s, five at any other speed, e.g. 256 Hz
        // gives 2560 or 1280.
        mPointNumOneLine = mSample * (mWalkSpeed == 25 ? 10 : 5);
        mPpgPointNumOneLine = (int) (mPpgSample * (mPpgWalkSpeed == 25 ? 10 : 5));
        mValidIndex = 30 * mSample;
        XJKLog.e("波形异常", "当前采样率13：" + mSample);
        // e.g. 256 at 256 Hz; AF positions are shifted back by this many samples before use.
        EXCURSION_LEN = 1 * mSample;
        // Runs after initView because it writes to mTvYsfc.
        analysisAf();
        long startTimeLong = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        if (!isChatView) {
            // Outside chat view the duration is end minus start in whole seconds; in chat view it
            // waits for EcgDownloadOverEvent.
            mDuration = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000 - startTimeLong / 1000;
        }
        setTime(mDuration);

        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTimeLong));

        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);

        // The PPG presenter is created first because the ECG presenter receives it.
        mPpgPresenter = applyPresenter(new PPGPresenter(this, mEcgInfo));
        mEcgPresenter = applyPresenter(new ECGPresenter(this, mEcgInfo, mPpgPresenter));
        mEcgPresenter.work(isFilter, isChatView);
        int dataType = ecgFileHead.byDataType;
        // For these four header data types the PPG wave is requested now; otherwise onDecode
        // repeats the check with a fresh header read.
        if (dataType == 14 || dataType == 24
                || dataType == 16 || dataType == 26) {
            mPpgPresenter.showWaveWithAgr();
            isPreparePpg = true;
        } else {
            isPreparePpg = false;
        }
        // isCollect 1 selects the drawable named "disable", 0 the one named "enable".
        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        // Share PNGs and PDFs are written under this directory.
        shareFilePath = FileDirUtils.getDirFilePath("share");

        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) != DiseaseDetectConfig.CONFIG_NOT_SHOW && Config.isRegister()) {
        }
        // Asks the presenter to fetch the record's file by type; results return through the view
        // callbacks.
        mEcgPresenter.downLoadFileByType(mEcgInfo);

    }

    /**
     * 数据库缓存在本地的數據
     */
    private void queryLocalData() {
        String timeStamp = "";
        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(dataUrl)) {
            try {
                // Takes the text after the last "/" and before the last ".", e.g. "a/b/abc123.dat"
                // gives "abc123"; a name with no dot makes the second substring throw, which is
                // logged, and timeStamp keeps the whole last segment.
                timeStamp = dataUrl.substring((dataUrl.lastIndexOf("/") + 1), dataUrl.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }
        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }
        // Matches rows whose path contains that stem, for the same user and with isShow true; only
        // the first row's path and filterPath are copied.
        QueryBuilder localDataBuilder = new QueryBuilder(ECGInfo.class)
                .where("path like ? ", "%" + timeStamp + "%")
                .whereAppendAnd()
                .whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd()
                .whereEquals("isShow", true);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(localDataBuilder);
        if (ecgInfos != null && ecgInfos.size() > 0) {
            ECGInfo localEcgInfo = ecgInfos.get(0);
            mEcgInfo.path = localEcgInfo.path;
            mEcgInfo.filterPath = localEcgInfo.filterPath;
        }
    }

    /**
     * Picks the label in priority order: a hospital watch hides it; a doctor-revised result is
     * shown as written; with analysis 1, AF in either disease object shows suspected AF; analysis
     * 1 otherwise shows sinus rhythm; anything else hides it.
     */
    private void analysisAf() {
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        boolean isHospitalWatch = device != null && DiseaseDetectConfig.getInstance().isHospitolWatch(device.id);

        if (isHospitalWatch) {
            //医院版不显示疑似房颤
            mTvYsfc.setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(mEcgInfo.doctorReviseResult)) {
            //医生修定结果不为空 显示医生修定结果
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(mEcgInfo.doctorReviseResult);
            // Colour and report wording depend on whether the revised text equals the AF string
            // resource; any other revised text counts as normal.
            if (StringUtils.equals(mEcgInfo.doctorReviseResult, getResources().getString(R.string.af_brief_ecg_af))) {
                mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c99ff6664));
                mDiseaseStr = getString(R.string.this_ecg_ysfc);
            } else {
                mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c9945ad86));
                mDiseaseStr = getString(R.string.this_ecg_normal);
            }
        } else if (mEcgInfo.analysis == 1
                && (DhrDisease.hasAf(mEcgInfo.dhrDisease) || Disease.hasAf(mEcgInfo.disease))) {
            //智能分析结果是房颤或逸博的结果是房颤 显示疑似房颤
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else if (mEcgInfo.analysis == 1) {
            //智能分析结果不是房颤都显示窦性心率
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c9945ad86));
            mDiseaseStr = getString(R.string.this_ecg_normal);
        } else {
            //都不是  隐藏
            mTvYsfc.setVisibility(View.GONE);
        }
    }

    private void setTime(long time) {
        mTvDuration.setText(formatTime(time));
    }

    /**
     * Seconds to minutes and seconds through the date_min_second format, e.g. 125 gives 2 and 5.
     */
    private String formatTime(long time) {
        long m = time / 60;
        long s = time % 60;
        return String.format(Locale.getDefault(), getString(R.string.date_min_second), m, s);
    }

    /**
     * Two-argument variant: updates speed and gain only, leaving PPG speed, page settings and PPG
     * points per line unchanged.
     */
    private void setSetting(float mSpeed, float mGain) {
        this.mWalkSpeed = mSpeed;
        this.mGain = mGain;

        SharedUtils.putFloat("ecg_walk_speed", mSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);

        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(
                Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(this.mWalkSpeed), this.mGain));
        mPointNumOneLine = (int) (mSample * (mWalkSpeed == 25 ? 10 : 5));
    }

    /**
     * Persists all four values, and the PPG paper speed follows the ECG speed.
     */
    private void setSetting(float mEcgWalkSpeed, float mGain, int mSinglePageLines, int sharePages) {
        this.mWalkSpeed = mEcgWalkSpeed;
        this.mPpgWalkSpeed = mEcgWalkSpeed;
        this.mGain = mGain;
        SharedUtils.putFloat("ecg_walk_speed", mEcgWalkSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);
        SharedUtils.putInt("key_ecg_single_page_lines", mSinglePageLines);
        SharedUtils.putInt("key_share_pages", sharePages);

        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(
                Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(this.mWalkSpeed), this.mGain));
        mPointNumOneLine = (int) (mSample * (mWalkSpeed == 25 ? 10 : 5));
        mPpgPointNumOneLine = (int) (mPpgSample * (mPpgWalkSpeed == 25 ? 10 : 5));
    }

    /**
     * Recomputes block sizing from the current speeds and rates, rebinds the strip and, when an AF
     * start is known, scrolls to it.
     */
    private void update() {
        // Fewer than two samples leave nothing to lay out, and the adapter keeps its previous
        // count.
        if (mPoints == null || mPoints.length <= 1) {
            return;
        }

        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);

        mBlockSize = (int) ((50f / mWalkSpeed) * mSample);
        mPpgBlockSize = (int) ((50f / mPpgWalkSpeed) * mPpgSample);
        // e.g. 10000 samples in 512-sample blocks gives ceil(19.53) = 20 blocks.
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
        // mStartPoint is positive only after onDecode found an AF list, so mAfList.get(0) exists
        // inside the posted task; posting waits for layout so a child's width is known.
        if (mStartPoint > 0) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View chileView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                    if (chileView != null) {
                        int width = chileView.getWidth();
                        int itemCount = mManager.getItemCount();
                        int rvWidth = mRecyclerView.getWidth();
                        // Position of the block before the one holding the shifted AF start: start
                        // 5000 with EXCURSION_LEN 256 gives 4744 / 512 = 9, minus one, position 8;
                        // negative results become 0.
                        int point = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        int position = point / mBlockSize - 1;
                        position = position < 0 ? 0 : position;
                        // A negative offset of half an item width places the chosen block's start
                        // half a block left of the viewport edge.
                        mManager.scrollToPositionWithOffset(position, -width / 2);
                    }
                }
            });
        }
    }

    /**
     * Flipping reverse rebinds every block, and the icon gets a faint background tint while
     * reversed.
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

    /**
     * Turning PPG on needs decoded PPG samples; turning it off is allowed without them.
     */
    private void onClickPPG() {
        if (!isShowPpg && (mPpgPoints == null || mPpgPoints.length <= 0)) {
            return;
        }
        isShowPpg = !isShowPpg;
        if (isShowPpg) {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico);
        } else {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico_disable);
        }
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {
        // The heart-rate summary is rebuilt only when the decode carries one; otherwise the
        // previous mEcgHrInfo stays.
        if (decodedData.heartResult != null) {
            mEcgHrInfo = ECGHrInfo.from(decodedData.heartResult);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
        }

        // Only the first channel is shown.
        float[] floats = decodedData.data[0];
        // Drops a pending global-range scan before mPoints is replaced.
        mHandler.removeCallbacksAndMessages(null);
        mPoints = floats;
        if (mAfList != null && mAfList.size() > 0) {
            // First AF start shifted back by EXCURSION_LEN and by 2048 more; 5000 gives 4744 -
            // 2048 = 2696 and update() scrolls, 1000 gives 744 - 2048 < 0 and it does not.
            mStartPoint = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - 2048;
            XJKLog.d(TAG, "************************ mStartPoint = " + mStartPoint);
            // Fills mAfResults before update() rebinds the blocks that draw the marks.
            setAFList(mAfList);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        update();
        // Global range readout only with the phone AD switch on and in manufacturer or production
        // mode.
        if(valueSwitchPhoneShowAd){
            if(Config.isManufacturer() || DebugController.beProducMode){
                manufacturerSetGlobleRangeY(floats);
            }
        }
        // Restores the block saved by setStateBefor, if any, after the new data is bound.
        restoreStateAfter();

        // PPG not yet requested: the header is read again, and the same four data types as in
        // initData, written here in hex, request the PPG wave.
        if (!isPreparePpg) {
            ECGFileHeadV3 ecgFileHeadV3 = new ECGFileHeadV3();
            FileInputStream is = null;
            try {
                File file = new File(mEcgInfo.path);
                if (!file.exists()) {
                    file = new File(mEcgInfo.filterPath);
                }
                is = new FileInputStream(file);
                byte[] bytes = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                is.read(bytes);
                byte[] fileHead = FileHead.parseHead(bytes);
                //解析文件头信息
                ecgFileHeadV3.parse(fileHead);
            } catch (Exception e) {
                XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (ecgFileHeadV3.byDataType == 0x0E
                    || ecgFileHeadV3.byDataType == 0x18
                    || ecgFileHeadV3.byDataType == 0x10
                    || ecgFileHeadV3.byDataType == 0x1A) {
                //PPG数据点准备
                mPpgPresenter.showWaveWithAgr();
                isPreparePpg = true;
            }
        }
    }

    @Override
    public void onDecodeError() {
        mIsSuccess = false;
    }

    @Override
    public void onError(String message) {
        // Shows a non-cancelable file-missing dialog; only a positive confirm finishes the screen.
        new ConfirmDialog(this)
                .setTxt(getString(R.string.file_not_exist))
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog confirmDialog, boolean ok) {
                        confirmDialog.dismiss();
                        if (ok) {
                            finish();
                        }
                    }
                }).show();
    }

    @Override
    public void onDecodePpg(int[] ppgPoints) {
        mHandler.removeCallbacksAndMessages(null);
        // Drops the first two seconds, e.g. 51 points at 25.6 Hz; input no longer than that
        // returns early and leaves any earlier PPG in place.
        int skip = (int) (2f * mPpgSample);
        if (ppgPoints.length <= skip) {
            return;
        }
        mPpgPoints = Arrays.copyOfRange(ppgPoints, skip, ppgPoints.length);
        if (mPpgPoints == null || mPpgPoints.length <= 0) {
            return;
        }

        // The range is divided by 10 in integer arithmetic, 1234 becoming 123, while the per-point
        // copies use float division, 1234 becoming 123.4.
        maxAndMin = PPGActivity.getPpgMaxAndMin(mPpgPoints, mPpgSample, true);
        maxAndMin[0] = maxAndMin[0] / 10;
        maxAndMin[1] = maxAndMin[1]/10;

        mPpgPointsFloat = new float[mPpgPoints.length];

        for (int i = 0; i < mPpgPoints.length; i++) {
            mPpgPointsFloat[i] = ((float) mPpgPoints[i]) / 10;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        XJKLog.d(TAG, "onDecodePPG success mPPGPoints.size = " + mPpgPoints.length);

        // Rebinds the blocks so they pick up the PPG arrays, then restores any saved scroll
        // position.
        update();
        restoreStateAfter();
    }

    /**
     * Reports the new remark to the caller with result code 101 and the record's JSON; the shown
     * text prefers an offline remark, through setRemakeText.
     */
    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String newRemark) {
        setRemakeText(ecgInfo.id, newRemark);
        mEcgInfo.dataRemark = newRemark;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(101, intent);
    }

    /**
     * Reports the collection change with result code 102; a later remark change replaces it with
     * 101, since the last setResult before finishing is the one returned.
     */
    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollection) {
        ToastUtils.show(this, getString(isCollection ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(
                isCollection ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollection ? 1 : 0;
        dataIsUpdate = true;

        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }

    /**
     * update() touches the adapter, so it is run on the UI thread.
     */
    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo pointsPvc) {
        mPointsPvc = pointsPvc;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * With a TXJ_RXD device connected, shows the processing dialog and asks the device for the
     * file at the record's event time, which onTXJFileDownload then picks up; otherwise only the
     * txj_ble_disconnect_ecglist toast appears.
     */
    @Override
    public void onTxjFileNotDownloadFromDevice() {
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            waitUploading();
            String timeStr = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            TXJEventManager.getInstance().downloadFromTxj(timeStr);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        XJKLog.i(TAG, "查询ECG信息返回：" + ecgInfo.toString() + " \r\n" + "本地：" + mEcgInfo.toString());
        // Server fields replace local ones only for the same user and either the same id or the
        // same md5; the AF label is then evaluated again.
        if (StringUtils.equals(ecgInfo.userId, mEcgInfo.userId) &&
                (StringUtils.equals(ecgInfo.id, mEcgInfo.id)
                        || StringUtils.equals(ecgInfo.md5, mEcgInfo.md5))) {
            XJKLog.i(TAG, "查询ECG信息返回，更新本地：" + ecgInfo.toString() + " \r\n" + "本地：" + mEcgInfo.toString());
            mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
            analysisAf();
        }
    }

    /**
     * The presenter's rate replaces the one resolved in initData; the points-per-line counts are
     * not recomputed here.
     */
    @Override
    public void notifySample(int sample) {
        mSample = sample;
    }

    @Override
    public void waitUploading() {
        showDataProcessing();
    }

    // 数据处理中的对话框
    private void dismissDataProcessing() {
        if (mEcgDealDialog != null)
            mEcgDealDialog.dismiss();
    }

    /**
     * Cancel finishes the screen and confirm does nothing; the second argument of setContent is
     * false here and true in changeDataProcessing.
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

    // 数据处理完成后的对话框
    private void changeDataProcessing() {
        // Reuses the dialog but replaces its listener, so confirm now creates an order for the
        // stored user id and this record.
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
        // Matches the finished upload by local path, merges the server fields into mEcgInfo,
        // stores it and offers the finished dialog.
        if (event.mEcgInfo != null && event.mEcgInfo.path.equals(mEcgInfo.path)) {
            XJKLog.d(TAG, "文件发送完成 ------配对成成功");
            mEcgInfo = ECGModel.updateLocalEcgInfo(event.mEcgInfo, mEcgInfo);
            DataBaseHelper.getInstance().insert(mEcgInfo);
            changeDataProcessing();
        }
    }

    @Override
    public void unPay() {
        changeDataProcessing();
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo) {
        //生成订单成功
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(generatorOrderInfo));
        intent.putExtra("ext_operation_type", String.valueOf(2));
        intent.putExtra("ext_pay_for_type", 1);
        intent.putExtra("ext_ecg_info", new Gson().toJson(mEcgInfo));

        // Attaches the first sensor-file row whose ECGMd5 or md5 equals the record's md5, or whose
        // path equals its path, when one exists.
        QueryBuilder<SensorFileInfo> builder = new QueryBuilder<>(SensorFileInfo.class)
                .whereEquals("ECGMd5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("md5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("path", mEcgInfo.path);

        List<SensorFileInfo> sensorFileInfos = DataBaseHelper.getInstance().query(builder);
        if (sensorFileInfos != null && sensorFileInfos.size() > 0) {
            SensorFileInfo sensorFileInfo = sensorFileInfos.get(0);
            intent.putExtra("ext_sensorfile_info", new Gson().toJson(sensorFileInfo));
        }
        startActivity(intent);
        XJKLog.i("ECGActivity", "关闭ECG:生成订单成功");
    }

    @Override
    public void onGeneratrOrderFailed(String msg) {
        toast(msg);
        finish();
    }

    /**
     * 贴心集文件保存到本地后执行
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTXJFileDownload(SensorFileStoreEvent event) {
        // Removing the sticky event keeps it from being delivered again to later subscribers.
        EventBus.getDefault().removeStickyEvent(event);
        XJKLog.e(TAG, "贴心集文件保存完成：" + event.mEcgInfo.startTime);
        // Matches by start-time string, switches to the stored file and decodes again; the
        // processing dialog is dismissed here only for a non-zero VIP type.
        if (StringUtils.equals(event.mEcgInfo.startTime, mEcgInfo.startTime)) {
            mEcgInfo.path = event.mEcgInfo.path;
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
            if(SharedUtils.getInt("key_vip_type", 0)!=0){
                dismissDataProcessing();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedEcgPaySuccess(EcgPaySuccessEvent event) {
        if (event.mEcgInfo != null) {
            // Marks the record paid, saves it and decodes again.
            mEcgInfo.hasPay = true;
            //更新数据
            DataBaseHelper.getInstance().insert(mEcgInfo);
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
        }
    }

    /**
     * A cancelled payment closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCacel(CancelEcgPayEvent event) {
        //取消此次报告的支付
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_PPG:
                //点击PPG选择按钮
                onClickPPG();
                break;
            case R.id.iv_remake:
                // Viewing a related user's data in chat view blocks remark and collection edits.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent remarkIntent = new Intent(this, ModifyRemarkActivity.class);
                remarkIntent.putExtra("remark", mEcgInfo.dataRemark);
                remarkIntent.putExtra("fileId", mEcgInfo.id);
                remarkIntent.putExtra("userId", mEcgInfo.userId);
                remarkIntent.putExtra("isCollect", mEcgInfo.isCollect);
                remarkIntent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                // A 1002 result for request 1003 copies the new remark back in onActivityResult.
                startActivityForResult(remarkIntent, 1003);
                break;
            case R.id.iv_consult:
                Intent intent1 = new Intent(this, ChooseDoctorActivity.class);
                intent1.putExtra("hasData", true);
                intent1.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                startActivity(intent1);
                break;
            case R.id.iv_collection:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // Toggles collection: 0 becomes 1, any other value 0.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn, mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");

                break;

            case R.id.iv_reverse:
                onClickEcgReverse();
                break;
            case R.id.iv_share:
                // Reuses a PDF already built for the same start time, gain, speed, reverse, PPG
                // and lines-per-page settings; otherwise builds one on a new thread starting at
                // sample 0.
                String path = getSharePDF();
                if (!TextUtils.isEmpty(path)) {
                    sharePic(path);
                    return;
                }
                showLoading(getString(R.string.share_data_generation));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPoints == null || mPoints.length <= 0) {
                            toast(R.string.request_data_failed);
                            dismissLoading();
                            return;
                        }
                        // Rendering, PNG writing and PDF assembly all run on this worker thread,
                        // through drawWave's recursion from page to page.
                        drawWave(0, isShowPpg, 0);
                    }
                }).start();
                break;
            case R.id.ecg_tv_filter_state:
                // Unlike the manufacturer toggle, no scroll position is saved first.
                isFilter = !isFilter;
                mEcgPresenter.work(isFilter, isChatView);
                break;

            case R.id.ecg_tv_screen_shot:
                screenShot();
                break;

            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;

            case R.id.ecg_tv_save_pdf:
                saveECGReport();
                break;

            case R.id.tv_setting://设置
                ECGSettingDialog ecgSettingDialog = new ECGSettingDialog(this);
                ecgSettingDialog.setCheckGain(mGain)
                        .setCheckWalkSpeed(mWalkSpeed)
                        .setSinglePageLines(mSinglePageLines)
                        .setSharePages(mSharePages)
                        .setOnChangeListener(new ECGSettingDialog.OnChangeListener() {

                            @Override
                            public void change(float walkSpeed, float gain, int singlePageLines, int sharePages) {
                                // After saving the settings, update() recomputes block sizes from
                                // the new walk speed.
                                setSetting(walkSpeed, gain, singlePageLines, sharePages);
                                mEcgTableView.setGain(gain);
                                mEcgTableView.invalidate();
                                mSinglePageLines = singlePageLines;
                                mSharePages = sharePages;
                                update();
                            }
                        }).show();
                break;
            default:
                break;
        }

    }

    //生成pdf
    private void showCreateDialog() {
        // Only one open report at a time; it must be saved before another is created.
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }
        RenameDialog dialog = new RenameDialog(mContext, R.style.AppTheme).setTiltle(
                getString(R.string.please_input_report_title)).setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hands the entered title over through the clicked view's tag.
                String title = (String) v.getTag();
                createECGReportWithName(title);
            }
        });
        dialog.show();
        dialog.inputFocus();
    }

    private void createECGReportWithName(final String reportTitle) {
        // In manufacturer or production mode this may rename the record file and update the
        // database, as manufactureGetPDFPath does.
        String path = manufactureGetPDFPath(mEcgInfo);

        UserInfo userInfo = UserModel.getLocalUserInfo();
        String userName = getString(R.string.empty);
        String userSex = getString(R.string.empty);
        String userAge = getString(R.string.empty);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                userName = userInfo.name;
            }
            // Sex 0 maps to the male string, anything else to the female one; age stays
            // R.string.empty when the birthday fails to parse.
            userSex = userInfo.sex == 0 ? getString(R.string.gender__man) : getString(R.string.gender__woman);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                try {
                    userAge = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mDocument = PDFHandleHelper.getInstance().createEcgReport(reportTitle, path, userName, userSex, userAge);
        if (null == mDocument) {
            toast(R.string.create_pdf_failed);
        }
    }

    //截屏，将截屏保存到pdf文件
    private void screenShot() {
        // Captures are appended to the open report, so one must exist.
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
            return;
        }

        //截屏功能调用需要需求API版本达到21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        // After permission, onActivityResult sends captures outside manufacturer mode to
        // onCaptureScreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //请求截屏授权
            MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, RQ_SCREEN_CAPTURE);
        }
    }

    //保存生成的pdf文件
    private void saveECGReport() {
        // Closing writes the report; clearing mDocument lets showCreateDialog start another.
        if (mDocument != null) {
            PDFHandleHelper.getInstance().closeDocument(mDocument);
            mDocument = null;
            toast(R.string.save_pdf_success);
        } else {
            toast(R.string.save_pdf_failed);
        }

    }


    /**
     * 保存上一个未显示完整的Block Item position
     */
    private void setStateBefor() {

        // Picks the block the same way as the manufacturer cursor in onScrolled and stores that
        // block view's own block index, not the adapter position.
        int lastPos = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(lastPos);
        int lastLastPos = mManager.findLastVisibleItemPosition();
        if (view != null) {
            int rightx = view.getRight();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // e.g. on a 1080-pixel screen a first item whose right edge is at 300 yields the next
            // item.
            if ((rightx < screenWidth * 0.3) && (lastPos < lastLastPos)) {
                lastPos += 1;
            }
            View firstView = mManager.findViewByPosition(lastPos);
            ECGPPGBlockView blockView = (ECGPPGBlockView) firstView.findViewById(R.id.ecg_ppg_block);
            mAlterBlockIndex = blockView.getBlock();
            isSetState = true;
        }
    }


    private void restoreStateAfter() {
        int firstPos = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(firstPos);
        // Acts once per saved state and only while a child is laid out; a negative saved index
        // becomes 0.
        if (view != null && isSetState) {
            int index = mAlterBlockIndex;
            if (mAlterBlockIndex < 0) {
                index = 0;
            }
            isSetState = false;
            mManager.scrollToPositionWithOffset(index, -view.getWidth() / 2);
            XJKLog.d(TAG, "mRecyclerView,mManager move to  = " + (-view.getWidth() / 2));
        }
    }

    public void setAFList(List<AFResult> afResultList) {
        mAfResults.clear();
        if (afResultList != null && afResultList.size() > 0) {
            for (AFResult result : afResultList) {
                //rhythmDistype 为1时记录房颤的起止点
                if (result.rhythmDistype == 1) {
                    // Start 3000 and end 9000 with EXCURSION_LEN 256 give {2744: 0, 8744: 1}; two
                    // marks at the same shifted index keep the last value put.
                    mAfResults.put(getExcursionPoint(result.start, EXCURSION_LEN), 0);//0为起点，1为终点
                    mAfResults.put(getExcursionPoint(result.end, EXCURSION_LEN), 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Captures go to the manufacturer or the normal handler by mode. Result code 1001 from any
        // other request sets this screen's result to 100, and it is checked before the 1003 and
        // 1004 branches.
        if (requestCode == RQ_SCREEN_CAPTURE) {   //如果是截图请求
            if(Config.isManufacturer() || DebugController.beProducMode){
                manufacturerCaptureScreen(data);
            } else {
                onCaptureScreen(requestCode,data);
            }

        } else if (resultCode == 1001) {
            setResult(100);
        } else if (requestCode == 1003 && resultCode == 1002) {
            // Copies only the remark from the returned record, returns the updated record with
            // code 101 and refreshes the remark line.
            String ecgStr = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo = JsonUtils.fromJson(ecgStr, ECGInfo.class);

            mEcgInfo.dataRemark = ecgInfo.dataRemark;
            Intent intent_result = new Intent();
            intent_result.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent_result);

            //更新数据
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // Copies the mark data and test abbreviation that the manufacturer save needs.
            String ecgStr = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo = JsonUtils.fromJson(ecgStr, ECGInfo.class);

            mEcgInfo.markData = ecgInfo.markData;
            mEcgInfo.testAbbr = ecgInfo.testAbbr;
        }
    }

    /**
     * Asks for a caption on the UI thread, then appends the capture and caption to the open report
     * through PDFHandleHelper.screenShotEcgReport.
     */
    private void onCaptureScreen(int requestCode,Intent data){
        if (requestCode == RQ_SCREEN_CAPTURE) {   //如果是截图请求
            ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(),data,new ScreenCaptureHelper.ScreenCaptureListener() {
                @Override
                public void onScreenCapture(final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RenameDialog dialog = new RenameDialog(mContext, R.style.AppTheme).setTiltle(
                                    getString(R.string.please_input_introduction)).setSaveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, bitmap, (String) v.getTag())) {
                                        toast(R.string.screenshot_success);
                                    } else {
                                        toast(R.string.screenshot_failed);
                                    }


                                }
                            });
                            dialog.show();
                            dialog.inputFocus();
                        }
                    });
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the screen before the default handling runs.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Single-argument layout: six lines per page at full printer scale, at most five pages. Each
     * page draws header, grid, calibration pulses and trace, saves a PNG and recurses for the next
     * page; the last page also builds the PDF and deletes the PNGs.
     */
    private void drawWave(int position) {
        if (position == 0) {
            if (mBitmaps != null) mBitmaps.clear();
        }
        float space = mWalkSpeed;//实际走纸速度
        // Lines needed for the whole record, rounded up: 10000 samples at 2560 per line give 4.
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        //每行高度(一格为1 mm)
        mLineH = mPrinterUnit * 5f * 5f;

        //网格左边界
        float gridLeft = mPrinterUnit * 5f * 5f - mPrinterUnit * 5f;
        // The page bitmap is 297 by 210 printer units plus one pixel each way.
        Bitmap bm = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);
        rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        Canvas canvas = new Canvas(bm);
        Paint ga = new Paint();
        //填充整个画布为白色.
        canvas.drawColor(0xFFFFFFFF);
        //先画logo和标题
        int startH = 420;
        // The grid runs from startH to endH - 400 (gridBottom), six rows of mLineH plus one pixel;
        // the 400 below hold the page number, analysis and advice.
        int endH = (int) mLineH * 6 + startH + 1 + 400;
        int topW = 100;
        Paint tp = new Paint();
        tp.setColor(Color.DKGRAY);
        tp.setStrokeWidth(3);
        tp.setTextSize(70);
        //提高清晰度
        tp.setAntiAlias(true);
        Rect rect = new Rect();
        String str = getString(R.string.ecg_inspection_report);
        tp.getTextBounds(str, 0, str.length(), rect);
        //标题水平居中
        int fontWidth = rect.width();
        int fontHeight = rect.height();
        canvas.drawText(str, bm.getWidth() / 2 - fontWidth / 2, topW + fontHeight, tp);
        topW = topW + fontHeight + 20;
        canvas.drawLine(mPrinterUnit * 2, topW, bm.getWidth() - mPrinterUnit * 2, topW, tp);
        topW = topW + (int) tp.getStrokeWidth();
        tp.setTextSize(50);
        UserInfo localUserInfo = UserModel.getLocalUserInfo();
        String name = "";
        if (localUserInfo != null) {
            if (TextUtils.isEmpty(localUserInfo.name)) {
                name = localUserInfo.phone;
            } else {
                name = localUserInfo.name;
            }
        }
        str = getString(R.string.name_content, name);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        int infoY = topW + fontHeight + 30;
        canvas.drawText(str, mPrinterUnit * 5f, infoY, tp);
        str = getString(R.string.sex_content, localUserInfo.sex == 0 ? "男" : "女");
        int nameWidth = fontWidth;
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, mPrinterUnit * 5f + nameWidth + mPrinterUnit * 5f, infoY, tp);
        if (localUserInfo.birthday != null) {
            str = getString(R.string.age_content, UserInfo.getAge(localUserInfo.birthday) + "");
        } else {
            str = getString(R.string.age_content, "");
        }
        int sexWidth = fontWidth;
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, (mPrinterUnit * 5f) + nameWidth + (mPrinterUnit * 5f) + sexWidth + (mPrinterUnit * 5f), infoY, tp);

        str = getString(R.string.measure_time_content, mEcgInfo.startTime);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        int timeY = infoY + 30 + fontHeight;
        canvas.drawText(str, mPrinterUnit * 5f, timeY, tp);

        String time = formatTime(mDuration);
        str = getString(R.string.time_length_content, time);
        int measureWidth = fontWidth;
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, mPrinterUnit * 5f + measureWidth + mPrinterUnit * 5f, timeY, tp);

        if (mEcgHrInfo != null) {
            str = getString(R.string.avg_content, mEcgHrInfo.AVGHr);
            int timeWidth = fontWidth;
            rect = new Rect();
            tp.getTextBounds(str, 0, str.length(), rect);
            fontWidth = rect.width();
            fontHeight = rect.height();
            canvas.drawText(str, mPrinterUnit * 5f + measureWidth + mPrinterUnit * 5f + timeWidth + mPrinterUnit * 5f, timeY, tp);

            str = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);
            int averageWidth = fontWidth;
            rect = new Rect();
            tp.getTextBounds(str, 0, str.length(), rect);
            fontWidth = rect.width();
            fontHeight = rect.height();
            canvas.drawText(str, mPrinterUnit * 5f + measureWidth + mPrinterUnit * 5f + timeWidth + mPrinterUnit * 5f + averageWidth + mPrinterUnit * 5f, timeY, tp);

            str = getString(R.string.min_hr_content, mEcgHrInfo.minHr);
            int maxHrWidth = fontWidth;
            rect = new Rect();
            tp.getTextBounds(str, 0, str.length(), rect);
            fontWidth = rect.width();
            fontHeight = rect.height();
            canvas.drawText(str, mPrinterUnit * 5f + measureWidth + mPrinterUnit * 5f + timeWidth + mPrinterUnit * 5f + averageWidth + mPrinterUnit * 5f + maxHrWidth + mPrinterUnit * 5f, timeY, tp);
        }

        str = getString(R.string.app_name);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, bm.getWidth() - fontWidth - (mPrinterUnit * 5f), timeY, tp);

        tp.setAntiAlias(true);
        tp.setFilterBitmap(true);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);

        Matrix matrix = new Matrix();
        matrix.preScale(0.5f, 0.5f);

        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

        canvas.drawBitmap(bitmap, bm.getWidth() - fontWidth - (mPrinterUnit * 5f) - bitmap.getWidth() - (mPrinterUnit * 5f), timeY - bitmap.getHeight(), tp);

        topW = timeY + 30;
        canvas.drawLine(mPrinterUnit * 2, topW, bm.getWidth() - mPrinterUnit * 2, topW, tp);


        str = getString(R.string.ecg_report_disclaimer);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, (bm.getWidth() - fontWidth) / 2, (int) bm.getHeight() - 120, tp);

        //页数
        int totalPage = 0;
        // Pages of six lines, rounded up and capped at 5; currentPage is the 1-based page of the
        // first sample, e.g. position 15360 with 2560 per line is page 2.
        if (mTotalLines % 6 == 0) {
            totalPage = mTotalLines / 6;
        } else {
            totalPage = mTotalLines / 6 + 1;
        }
        if (totalPage > 5) totalPage = 5;
        int currentPage = position / (mPointNumOneLine * 6) + 1;
        str = "(" + currentPage + "/" + totalPage + ")";
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        //网格下边界
        float gridBottom = endH - 400;
        canvas.drawText(str, (bm.getWidth() - fontWidth) / 2, mPrinterUnit * 8 + gridBottom, tp);

        String analysisStr = "";
        int analysisHeight = 0;
        // The AI or expert conclusion is printed only when the disease-detect config shows it for
        // the last device.
        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) != DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            analysisStr = getAnalysisStr();
            rect = new Rect();
            tp.getTextBounds(analysisStr, 0, analysisStr.length(), rect);
            fontWidth = rect.width();
            analysisHeight = rect.height();
            canvas.drawText(analysisStr, mPrinterUnit * 5f, mPrinterUnit * 8 + gridBottom, tp);
        }
        analysisStr = getString(R.string.physician_advice);
        rect = new Rect();
        tp.getTextBounds(analysisStr, 0, analysisStr.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(analysisStr, mPrinterUnit * 5f, mPrinterUnit * 8 + gridBottom + analysisHeight + mPrinterUnit * 2, tp);

        //绘制表格
        Paint mGridPain = ga;
        mGridPain.setStyle(Paint.Style.STROKE);
        // Grid width is 255 units: 50 big squares of 5 units for the trace plus one on the left
        // for the calibration pulse.
        float gridRight = gridLeft + mPrinterUnit * 5f * 5f * 10f + mPrinterUnit * 5f;
        //竖线
        int j = 0;
        // Vertical lines every unit, every fifth in the bold colour.
        for (float x = gridLeft; x < gridRight; x = j * mPrinterUnit + gridLeft) {
            mGridPain.setColor(j % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            mGridPain.setStrokeWidth(2);
            canvas.drawLine(x, startH, x, gridBottom, mGridPain);
            j++;
        }

        //横线,从中线向上下两侧展开
        float base = ((endH - startH - 400) / 2) + startH;
        // Horizontal lines start at the grid's middle and step one unit up and down, every fifth
        // bold, kept between startH and gridBottom.
        mGridPain.setColor(0xAFFF0000);
        canvas.drawLine(gridLeft, base, gridRight, base, mGridPain);
        int k = 1;
        for (float offset = mPrinterUnit; offset < endH - startH; offset = k * mPrinterUnit) {
            mGridPain.setColor(k % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            mGridPain.setStrokeWidth(2);
            if ((base - offset) >= startH) {
                canvas.drawLine(gridLeft, base - offset, gridRight, base - offset, mGridPain);
            }
            if ((base + offset) <= gridBottom) {
                canvas.drawLine(gridLeft, base + offset, gridRight, base + offset, mGridPain);
            }
            k++;
        }
        //定标脉冲
        mGridPain.setColor(0xFF0000FF);
        mGridPain.setStrokeWidth(3);
        // One pulse per row at that row's centre: 1 unit flat, a rise of 10 units * gain / 10 (10
        // units at gain 10), 2 units across, back down and 1 unit flat.
        for (int m = 0; m < 6; m++) {
            int currentLine = m + 1;
            // Rows 0 to 2 sit above the middle with centre base - (2 - row) * mLineH - 10 units,
            // rows 3 to 5 below with base + (row - 3) * mLineH + 15 units; the trace loop moves
            // between rows with the same rule.
            if (currentLine < 7 / 2.0f) {
                mCalibrationBase = base - (3 - currentLine) * mLineH - mPrinterUnit * 5f * 2f;
            } else {
                mCalibrationBase = base + (m - 3) * mLineH + mPrinterUnit * 5f * 3f;
            }
            canvas.drawLine(gridLeft, mCalibrationBase, gridLeft + mPrinterUnit, mCalibrationBase, mGridPain);
            canvas.drawLine(gridLeft + mPrinterUnit, mCalibrationBase, gridLeft + mPrinterUnit, mCalibrationBase - mPrinterUnit * 5f * 2f * mGain / 10f, mGridPain);
            canvas.drawLine(gridLeft + mPrinterUnit, mCalibrationBase - mPrinterUnit * 5f * 2f * mGain / 10f, gridLeft + mPrinterUnit * 3, mCalibrationBase - mPrinterUnit * 5f * 2f * mGain / 10f, mGridPain);
            canvas.drawLine(gridLeft + mPrinterUnit * 3, mCalibrationBase, gridLeft + mPrinterUnit * 3, mCalibrationBase - mPrinterUnit * 5f * 2f * mGain / 10f, mGridPain);
            canvas.drawLine(gridLeft + mPrinterUnit * 3, mCalibrationBase, gridLeft + mPrinterUnit * 4, mCalibrationBase, mGridPain);
        }
        mGridPain.setColor(0xFF000000);
        mGridPain.setStrokeWidth(2);


        tp = new Paint();
        tp.setColor(Color.DKGRAY);
        tp.setStrokeWidth(2);
        tp.setTextSize(40);
        //提高清晰度
        tp.setAntiAlias(true);
        //秒刻度
        for (int n = 0; n < (space == 25 ? 11 : 6); n++) {
            // Second ticks: 11 labels, 0S to 10S, every 5 big squares at 25 mm/s; otherwise 6
            // labels every 10 big squares.
            canvas.drawLine(gridLeft + mPrinterUnit * 5f + mPrinterUnit * 5f * (space == 25 ? 5 : 10) * n, gridBottom, gridLeft + mPrinterUnit * 5f * (space == 25 ? 5 : 10) * n + mPrinterUnit * 5f, endH - mPrinterUnit * 2 - 400, mGridPain);
            canvas.drawText(n + "S", gridLeft + n * (mPrinterUnit * 5f * (space == 25 ? 5 : 10)) + mPrinterUnit * 5f, mPrinterUnit * 3 + gridBottom, tp);
        }


        canvas.drawLine(gridLeft, startH, gridRight, startH, mGridPain);
        canvas.drawLine(gridLeft, startH + 6 * mLineH, gridRight, startH + 6 * mLineH, mGridPain);
        canvas.drawLine(gridRight, startH, gridRight, startH + 6 * mLineH, mGridPain);
        canvas.drawLine(gridLeft, startH, gridLeft, startH + 6 * mLineH, mGridPain);

        // Thick border around the whole page.
        mGridPain.setStrokeWidth(10);
        canvas.drawLine(0, 0, bm.getWidth(), 0, mGridPain);
        canvas.drawLine(bm.getWidth(), 0, bm.getWidth(), bm.getHeight(), mGridPain);
        canvas.drawLine(0, bm.getHeight(), bm.getWidth(), bm.getHeight(), mGridPain);
        canvas.drawLine(0, 0, 0, bm.getHeight(), mGridPain);

        String deviceStr = mEcgInfo.deviceTypeVer;
        String deviceType = "";
        if (!TextUtils.isEmpty(deviceStr)) {
            if (deviceStr.contains("jkw")) {
                deviceType = getString(R.string.jkwear);
            } else if (deviceStr.contains("jkc")) {
                deviceType = getString(R.string.jkcare);
            } else if (deviceStr.contains("txj")) {
                deviceType = getString(R.string.ecg_list_device_txj);
            }
        }
        // Device name from deviceTypeVer, the lead label, and the filter parameter string filled
        // with walk speed and gain.
        str = deviceType + "   Ⅰ导联   " + getString(R.string.ecg_filter_parameter, space, mGain);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        canvas.drawText(str, bm.getWidth() - mPrinterUnit * 5f * 5f - fontWidth, 415, tp);

        //新建路径
        mGridPain.setAntiAlias(true);
        mGridPain.setStyle(Paint.Style.STROKE);
        mGridPain.setStrokeWidth(5);
        mGridPain.setColor(0xFF000000);


        // Vertical scale is mPrinterUnit * gain per sample unit; the horizontal step is
        // mPrinterUnit * speed / rate per sample, e.g. 25 / 256, about 0.098 units, so 2560
        // samples span 250 units.
        float baseScale = (mPrinterUnit * mGain / 1);//比例
        float space2MM = (mPrinterUnit * space / mSample);//每点距离

        Path mPath = new Path();
        int size = mPoints.length;
        float firstPoint = mPoints[position];
        // Used only to stop on a zero sample rate.
        int secondPoints = mSample * (space > 12.5f ? 1 : 2);
        if (secondPoints == 0) {
            XJKLog.e(TAG, "\u975e\u6cd5\u6570\u636e\u4ea7\u751f,\u6ce2\u5f62\u7ed8\u5236\u5f02\u5e38,sampleRatio:" + Config.getSampleRatio());
            return;
        }

        int mCurrentLines = 0;
        // The first row's centre, matching row 0 of the calibration pulses.
        float center = base - 2 * mLineH - mPrinterUnit * 5f * 2f;
        mPath.moveTo(gridLeft + mPrinterUnit * 5f, center);

        //第一页的首个心率不标注
        boolean hrLabelSkipped = false;
        int xIndex = position + 1;
        // Plotting starts after position; the path begins at the row start on the centre line, not
        // at the first sample's value.
        for (int i = position + 1; i < size; i++) {
            float sampY = reverse ? -1 * mPoints[xIndex++] : mPoints[xIndex++];
            //前10个点置零
            sampY = xIndex < 10 ? 0 : sampY;
            //限幅
            float pointY = sampY * baseScale;
            // Clips each row to 10 units below and 15 units above its centre, so a row spans
            // exactly mLineH (25 units); positive samples go down the canvas.
            if (pointY > mPrinterUnit * 5f * 2f) {
                pointY = mPrinterUnit * 5f * 2f + center;
            } else if (pointY < -mPrinterUnit * 5f * 3f) {
                pointY = -mPrinterUnit * 5f * 3f + center;
            } else {
                pointY += center;
            }
            int startPos = i + 1;
            // X wraps every mPointNumOneLine samples, (i mod points per line) * step, right of the
            // calibration square.
            float pointX = (i % mPointNumOneLine) * space2MM + gridLeft + mPrinterUnit * 5f;
            XJKLog.d(TAG, "--------------- X = " + pointX + " y = " + pointY + "  startPos = " + startPos +
                    " center = " + center);
            mPath.lineTo(pointX, pointY);
            //画心率
            if (mEcgHrInfo != null) {
                if (mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                    for (int mNum = 0; mNum < mEcgHrInfo.resultList.size(); mNum++) {
                        // Entries come from the first result list; one matches when its index
                        // minus a rate-dependent offset (305 + rate at 256 Hz, 609 + rate
                        // otherwise) equals the next sample position, e.g. index 1000 at 256 Hz
                        // marks position 439.
                        ECGHrTimeInfo mECGHrTimeInfo = mEcgHrInfo.resultList.get(0).get(mNum);
                        if (mSample == 256) {
                            if (mECGHrTimeInfo.index - 305 - mSample == startPos) {
                                str = String.valueOf(mECGHrTimeInfo.ecgHr);
                                if (sampY < 0) {
                                    pointY = pointY - 10;
                                } else {
                                    pointY = pointY + 20 * 2;
                                }
                                if (pointY < -mPrinterUnit * 5f * 3f + center + 30) {
                                    pointY = -mPrinterUnit * 5f * 3f + center + 30;
                                } else if (pointY > mPrinterUnit * 5f * 2f + center) {
                                    pointY = mPrinterUnit * 5f * 2f + center;
                                }
                                // The first match on page 1 is skipped; on later pages every match
                                // is drawn.
                                if (hrLabelSkipped || currentPage > 1) {
                                    canvas.drawText(str, pointX, pointY, tp);
                                } else {
                                    hrLabelSkipped = true;
                                }
                                break;
                            }
                        } else {
                            if (mECGHrTimeInfo.index - 609 - mSample == startPos) {
                                str = String.valueOf(mECGHrTimeInfo.ecgHr);
                                if (sampY < 0) {
                                    pointY = pointY - 10;
                                } else {
                                    pointY = pointY + 20 * 2;
                                }
                                if (pointY < -mPrinterUnit * 5f * 3f + center + 30) {
                                    pointY = -mPrinterUnit * 5f * 3f + center + 30;
                                } else if (pointY > mPrinterUnit * 5f * 2f + center) {
                                    pointY = mPrinterUnit * 5f * 2f + center;
                                }
                                if (hrLabelSkipped || currentPage > 1) {
                                    canvas.drawText(str, pointX, pointY, tp);
                                } else {
                                    hrLabelSkipped = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Row end: the row is drawn, and after six rows the page is complete. Unless the page
            // count has reached 5, the page PNG is saved and the next page is drawn by recursion
            // from startPos; with 2560 per line pages end at 15360, 30720, and 76800 stops.
            if (startPos > 0 && startPos % mPointNumOneLine == 0) {
                canvas.drawPath(mPath, mGridPain);
                mCurrentLines++;
                if (mCurrentLines > 0) {
                    if (mCurrentLines % 6 == 0) {
                        if (startPos / (mPointNumOneLine * 6) != 5) {
                            canvas.drawPath(mPath, mGridPain);
                            savePhotoToSDCard(bm, "", String.valueOf(mEcgInfo.id + "share" + position / mPointNumOneLine));
                            drawWave(startPos);
                            return;
                        } else {
                            break;
                        }
                    }
                }
                // Next row's centre, by the same rule as the calibration pulses.
                if (mCurrentLines + 1 < 7 / 2.0f) {
                    center = base - (3 - mCurrentLines - 1) * mLineH - mPrinterUnit * 5f * 2f;
                } else {
                    center = base + (mCurrentLines - 3) * mLineH + mPrinterUnit * 5f * 3f;
                }
                mPath.reset();
                //重新设置路径起点
                mPath.moveTo(gridLeft + mPrinterUnit * 5f, center);
                XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + mCurrentLines);
            }
            if (startPos % secondPoints == 0) {
                int second = startPos / mSample;
            }
        }
        // Reached for the last page: draws the partial row, saves the page, builds the PDF and
        // deletes the page PNGs.
        canvas.drawPath(mPath, mGridPain);
        savePhotoToSDCard(bm, "", String.valueOf(mEcgInfo.id + "share" + position / mPointNumOneLine));
        try {
            savePDF();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSharePic();
    }

    /**
     * 绘制波形
     *
     */
    private void drawWave(int ecgStartPoint, boolean isShowPpg, int ppgStartPoint) {
        // An export from sample 0 clears the page list left by any earlier run.
        if (ecgStartPoint == 0) {
            if (mBitmaps != null) {
                mBitmaps.clear();
            }
        }
        float sec = mWalkSpeed;
        // Only the first page skips its first heart-rate label.
        boolean isFisrt = (ecgStartPoint == 0);

        int sharePages = mSharePages;
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        int lines = mSinglePageLines;
        float gridUnit = mPrinterUnit; // 小格的实际尺寸
        // One big square at 0.7 scale, 5 * mPrinterUnit * 0.7; it is passed to the helpers below
        // as both the big-square size and the grid unit.
        float single = mPrinterUnit * 5 * 0.7f; // 大格的实际尺寸（已缩放）

        float scale = 0.7f;

        int paddingTop = 294;
        int paddingBottom = 280;

        // The grid is 30 big squares tall, split evenly between rows: 3 lines give 10 big squares
        // per row, 4 give 7.5.
        mLineH = 30.0f / lines * single;

        // The page is 0.7 of the 297 by 210 printer units used by the single-argument layout.
        int pic_w = (int) ((int) ((297 * mPrinterUnit) + 1) * scale);
        int pic_h = (int) ((int) ((210 * mPrinterUnit) + 1) * scale);

        // Layout height for the header and table helpers; the table's bottom edge is this minus
        // paddingBottom.
        int height = paddingTop + (int) mLineH * lines + 1 + paddingBottom;

        Bitmap mBitmap = Bitmap.createBitmap(pic_w, pic_h, Bitmap.Config.RGB_565);
        int width = mBitmap.getWidth();
        int height2 = mBitmap.getHeight();

        rect = new Rect(0, 0, width, height2);
        srcRect = new Rect(0, 0, width, height2);

        Canvas c = new Canvas(mBitmap);
        Paint paint = new Paint();
        //背景
        c.drawColor(Color.WHITE);

        int h = height;
        // The grid starts four big squares from the left edge.
        float paddingLeft = 5 * single - single;
        Paint textPaintTitle = new Paint();
        textPaintTitle.setColor(Color.DKGRAY);
        textPaintTitle.setStrokeWidth(1.4f);
        textPaintTitle.setTextSize(28);
        textPaintTitle.setAntiAlias(true);

        // 画方格（表格）
        drawFrameLine(lines, single, paddingTop, mBitmap, c, paint, paddingLeft, single, scale);

        //顶部文字
        drawTitleAndContentText(ecgStartPoint, sharePages, lines, paddingBottom, mBitmap, width, h, c, paddingLeft, sec, textPaintTitle, single, paddingTop, scale);

        //表格，返回值作为波形的中心线
        float ecgCenter = drawTable(sec, lines, single, paddingTop, paddingBottom, h, c, paint, paddingLeft, single, textPaintTitle, scale);

        //绘制波形
        boolean needNextPage = drawECGPPG(ecgStartPoint, sec, isFisrt, sharePages, lines, mBitmap, c, paint, paddingLeft, ecgCenter, single, single, scale, isShowPpg, ppgStartPoint);
        // drawECGPPG recurses into drawWave for each following page and then returns true, so only
        // the call for the last page (or a zero-rate stop, which also returns true and skips this)
        // builds the PDF and removes the PNGs.
        if (!needNextPage) {//最后一页，保存PDF并删除分享图片
            try {
                savePDF();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteSharePic();
        }
    }

    /**
     * True when a mark sits exactly at startPos; at position 0 and at the last position it is also
     * true when any mark lies beyond the data, so a mark shifted past the end still shows at the
     * last sample.
     */
    private boolean hasAfData(int startPos) {
        int endPos = mPoints.length;
        if (startPos == 0 || startPos == endPos) {
            for (Map.Entry<Integer, Integer> afResult : mAfResults.entrySet()) {
                if (afResult.getKey() > endPos) {
                    return true;
                }
            }
        }
        return mAfResults.containsKey(startPos);
    }

    /**
     * Callers check hasAfData first: for an index without a mark, get returns null, which cannot
     * be unboxed to int. At 0 or the end it returns the type of the earliest mark beyond the data.
     */
    private int getAfType(int startPos) {
        int endPos = mPoints.length;
        if (startPos == 0 || startPos == endPos) {
            for (Map.Entry<Integer, Integer> afResult : mAfResults.entrySet()) {
                if (afResult.getKey() > endPos) {
                    return afResult.getValue();
                }
            }
        }
        return mAfResults.get(startPos);
    }

    /**
     * Draws one page's ECG rows from ecgStartPoint and, when asked, PPG rows below them, saves the
     * page and recurses into drawWave for the next. From drawWave, single and gridUnit are both
     * one scaled big square, scale is 0.7 and line the lines per page. Returns true after drawing
     * a following page or on a zero sample rate, false for the last page.
     */
    private boolean drawECGPPG(int ecgStartPoint, float sec, boolean isFisrt, int sharePages, int line, Bitmap mBitmap, Canvas c, Paint paint, float paddingLeft, float ecgCenter, float single, float gridUnit, float scale, boolean isShowPpg, int ppgStartPoint) {
        //2、绘制ECG波形
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(Color.BLACK);

        Paint paint2 = new Paint();
        paint2.setColor(Color.DKGRAY);
        paint2.setStrokeWidth(2 * scale);
        paint2.setTextSize(40 * scale);
        paint2.setAntiAlias(true);

        float printerGain = mGain / 1.0f;
        // xwidth scales amplitude, 0.7 * mPrinterUnit * gain per sample unit; yheight is the
        // horizontal step, 0.7 * mPrinterUnit * speed / rate. At 25 mm/s and 256 Hz, 2560 samples
        // cover 175 units, exactly 50 big squares.
        float xwidth = mPrinterUnit * scale * printerGain;//y  幅度
        float yheight = mPrinterUnit * scale * sec / mSample;//x 间隔，时间间隔

        // -----------------------------2、画ECG波形--------------------------------------
        paint.setColor(Color.BLACK);

        XJKLog.d(TAG, "ECG 区域 开始");

        int pointNum = this.mPoints.length;
        float[] points = this.mPoints;
        int index = ecgStartPoint + 1;
        float point = points[ecgStartPoint];//第一个点的值
        // Used only to stop on a zero sample rate.
        int point_sec = sec > 12.5f ? 1 : 2;//波形加快了一倍
        point_sec = mSample * point_sec;
        if (point_sec == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        Path path = new Path();

        /***************************************画整个心电图一个的部分*******************************************************/

        //基线计算
        float baseLine;
        // Rows are centred on ecgCenter; with H = mLineH, an odd count puts the middle row on it
        // (3 rows: center - H, center, center + H), an even count straddles it by H / 2 (4 rows:
        // center - 1.5H, -0.5H, +0.5H, +1.5H).
        if (line % 2 == 0) {
            //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
            baseLine = (ecgCenter - (line / 2 - 1) * mLineH - 30f / line / 2f * gridUnit);
        } else {
            baseLine = (ecgCenter - ((line + 1) / 2 - 1) * mLineH);//因为0行也占一个位置，所以需要+1
        }
        // ---------------------2.1、移动画笔到链接点---------------------------

        float preX = paddingLeft + single, pre, curY1, currX;

        path.moveTo(preX, baseLine);
        int currentLines = 0;//当前行数
        boolean needNextPage = true;
        XJKLog.d(TAG, "波形长度 ecgStartPoint = " + index + " ecgEndPos:" + pointNum + " page:" + index / (mPointNumOneLine * line) + " time end:" + (index + pointNum) / mSample + " ecgLen:" + mPoints.length);
        // Reads from ecgStartPoint + 1 on; the path starts at the row's baseline rather than at
        // the first sample's value.
        while (index < pointNum) {
            float value;
            if (this.reverse) {
                value = points[index++] * -1;
            } else {
                value = points[index++];
            }
            // The first ten samples of the whole record are drawn as zero.
            if (index < 10) { // 起始的点置零
                value = 0;
            }
            pre = value * xwidth;

            // Clipped to half a row either side of the baseline, e.g. 5 big squares each way with
            // 3 rows.
            if (pre > (30f / line / 2f * gridUnit)) {
                curY1 = baseLine + (30f / line / 2f * gridUnit);
            } else if (pre < (-30f / line / 2f * gridUnit)) {
                curY1 = baseLine + (-30f / line / 2f * gridUnit);
            } else {
                curY1 = baseLine + pre;
            }
            // X resets every mPointNumOneLine samples, starting one big square right of the grid
            // edge, where the calibration pulse sits.
            currX = (index - 1) % mPointNumOneLine * yheight + paddingLeft + single;
            XJKLog.d(TAG, "--------------- X = " + currX + " y = " + curY1 + "  startPos = " + index + " center = " + baseLine);

            path.lineTo(currX, curY1);
            //每次打印取第一个数据填充数据
            if (mEcgHrInfo != null && mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                // Same heart-rate matching as the single-argument layout; the label goes 10 pixels
                // above negative samples and 40 below others, clamped inside the row with 30 *
                // scale of room at the top.
                for (int i = 0; i < mEcgHrInfo.resultList.get(0).size(); i++) {
                    ECGHrTimeInfo ecgHrInfo = mEcgHrInfo.resultList.get(0).get(i);
                    // 心率索引带有与采样率相关的偏移
                    if (mSample == 256f) {
                        if (ecgHrInfo.index - 305 - mSample != index) {
                            continue;
                        }
                        String s = String.valueOf(ecgHrInfo.ecgHr);
                        float textY;
                        if (value < 0) {
                            textY = curY1 - 10;
                        } else {
                            textY = curY1 + 40;
                        }
                        float topY = baseLine + (-30f / line / 2f * gridUnit) + 30 * scale;
                        float bottomY = baseLine + (30f / line / 2f * gridUnit);
                        if (textY < topY) {
                            textY = topY;
                        } else if (textY > bottomY) {
                            textY = bottomY;
                        }
                        // isFisrt is true only on the first page and is cleared by the first
                        // match, so that match's label is not drawn.
                        if (!isFisrt) {
                            c.drawText(s, currX, textY, paint2);
                        }
                        isFisrt = false;
                        break;
                    } else {
                        if (ecgHrInfo.index - 609 - mSample != index) {
                            continue;
                        }
                        String s = String.valueOf(ecgHrInfo.ecgHr);
                        float textY;
                        if (value < 0) {
                            textY = curY1 - 10;
                        } else {
                            textY = curY1 + 40;
                        }
                        float topY = baseLine + (-30f / line / 2f * gridUnit) + 30 * scale;
                        float bottomY = baseLine + (30f / line / 2f * gridUnit);
                        if (textY < topY) {
                            textY = topY;
                        } else if (textY > bottomY) {
                            textY = bottomY;
                        }
                        if (!isFisrt) {
                            c.drawText(s, currX, textY, paint2);
                        }
                        isFisrt = false;
                        break;
                    }
                }
            }
            // AF start and end marks, "S" or "E", are drawn at the sample; x is pulled left so the
            // text ends by the grid's right edge, paddingLeft + 51 big squares.
            if (hasAfData(index)) {
                String showAfType = getAFShowType(getAfType(index));
                if (!TextUtils.isEmpty(showAfType)) {
                    Rect bounds = new Rect();
                    paint2.getTextBounds(showAfType, 0, showAfType.length(), bounds);
                    int width = bounds.width();
                    float maxWidth = paddingLeft + 50f * gridUnit + gridUnit;
                    float tempWidth = (float) width;
                    if (currX + tempWidth > maxWidth) {
                        currX = maxWidth - tempWidth;
                    }
                    paint2.setColor(Color.BLACK);
                    // The mark goes 40 pixels above a point at or above the baseline, and its own
                    // height plus 40 below a point under it.
                    float afBaseY = curY1 <= baseLine ? curY1 - 40 : curY1 + bounds.height() + 40;
                    c.drawText(showAfType, currX, afBaseY, paint2);
                }
            }

            // Row end: the row is drawn, and after line rows the page is full. The page number is
            // index / (points per line * lines); reaching sharePages stops further pages, e.g. 3
            // lines of 2560 give 38400 / 7680 = 5.
            if (index > 0 && index % mPointNumOneLine == 0) {
                // ---------------------2.3、开启下一行的绘制---------------------------
                c.drawPath(path, paint);
                currentLines++; // 当前行数累加
                if (currentLines > 0 && currentLines % line == 0) {
                    // 一页画满，判断是否为最后一页
                    int curPage = index / (mPointNumOneLine * line);
                    if (curPage == sharePages) {
                        needNextPage = false;
                    }
                    break;
                }

                // The next row's baseline follows the same odd or even layout as the first.
                if (line % 2 == 0) {
                    //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                    if (currentLines + 1 < (line + 1) / 2f) {//因为0行也占一个位置，所以需要+1
                        baseLine = ecgCenter - (line / 2 - currentLines - 1) * mLineH - (30f / line / 2f * gridUnit);
                    } else {
                        baseLine = ecgCenter + (currentLines - line / 2) * mLineH + (30f / line / 2f * gridUnit);
                    }
                } else {
                    //因为0行也占一个位置，所以需要+1
                    int index1 = (line + 1) / 2;
                    if (currentLines < index1) {//因为0行也占一个位置，所以需要+1
                        baseLine = ecgCenter - (index1 - currentLines - 1) * mLineH;//注意这里的减法是从当前点的上方开始计算
                    } else {
                        baseLine = ecgCenter + (currentLines - index1 + 1) * mLineH;//注意这里的加法是从当前点的下方开始计算
                    }
                }
                path.reset();
                path.moveTo(preX, baseLine);
                XJKLog.d(TAG, "-------------------------------- currentLines = " + currentLines);
            }
        }
        // Draws the last, possibly partial, row.
        c.drawPath(path, paint);

        XJKLog.d(TAG, "ECG 区域 结束");

        // PPG 波形部分（显示在ECG 波形下面）

        int ecgStartPoint_paint = index;
        // ecgStartPoint_paint holds the ECG index where the next page continues; this holds the
        // PPG one.
        int ppgStartPoint_paint;
        // Cleared when the PPG reaches the page limit or is not drawn, so the next page is drawn
        // without PPG.
        boolean reachEndPoint = true;//下一页是否继续绘制PPG
        paint.setColor(Color.RED);
        if (isShowPpg && mPpgPoints != null && mPpgPoints.length > 0) {
            pointNum = mPpgPoints.length;
            int startPoint = ppgStartPoint;
            XJKLog.d(TAG, "PPG 区域 开始,ppgStartPoint:" + startPoint);
            int max = 1, min = 0;
            if (maxAndMin != null) {
                // Back to the raw scale, since onDecodePpg divided both by 10.
                max = maxAndMin[0] * 10;
                min = maxAndMin[1] * 10;
            }
            // Each PPG row sits 2 big squares below its ECG row's baseline.
            float paddingTop = mPrinterUnit * 5 * 2 * scale;
            // Horizontal step is 0.7 * mPrinterUnit * PPG speed / PPG rate, so 256 points at 25.6
            // Hz and 25 mm/s span 50 big squares like the ECG.
            float yheight1 = mPrinterUnit * scale * mPpgWalkSpeed / mPpgSample;//x 间隔，时间间隔
            float gain = mGain;
            // The min to max range maps onto 14 units, 4 big squares; values are inverted so min
            // sits on the baseline and larger values rise, clamped between the baseline and 4 big
            // squares above.
            float xwidth1 = mPrinterUnit * 20 * scale / (max - min);

            Path path1 = new Path();
            //基线计算
            float baseLine_ppg;
            if (line % 2 == 0) {
                //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                baseLine_ppg = (ecgCenter - (line / 2 - 1) * mLineH - (30f / line / 2f * gridUnit)) + paddingTop;
            } else {
                baseLine_ppg = (ecgCenter - ((line + 1) / 2 - 1) * mLineH) + paddingTop;//因为0行也占一个位置，所以需要+1
            }

            // ---------------------1.4、移动画笔到链接点---------------------------
            float ppgCurX;
            path1.moveTo(preX, baseLine_ppg);

            XJKLog.d(TAG, "波形长度 ppgStartPoint = " + startPoint
                    + " ppgEndPos:" + pointNum
                    + " page:" + startPoint / (mPpgPointNumOneLine * line)
                    + " time end:" + (startPoint + pointNum) / mPpgSample
                    + " ppgLen:" + mPpgPoints.length
            );

            int flag_ppg = 0;

            // startPoint and ppgStartPoint begin equal and both step by one per point, so they
            // stay in step.
            while (ppgStartPoint < pointNum) {
                //镜像翻转
                float v = ((float) mPpgPoints[startPoint++] - min) * -1 * xwidth1 + baseLine_ppg;
                if (v > baseLine_ppg) {
                    v = baseLine_ppg;
                } else if (v < -gridUnit * 4 + baseLine_ppg) {
                    v = -gridUnit * 4 + baseLine_ppg;
                }
                int index1 = ppgStartPoint + 1;
                ppgCurX = ppgStartPoint % mPpgPointNumOneLine * yheight1 + paddingLeft + single;
                path1.lineTo(ppgCurX, v);

                XJKLog.d(TAG, "导出PPG 波形--------------- X = " + ppgCurX + " y = " + v + "  startPos = " + index1 + " ppgCenter = " + baseLine_ppg + " mPPGPointNumOneLine" + mPpgPointNumOneLine);

                // Same row and page logic as the ECG, counted in PPG points per line.
                if (index1 > 0 && index1 % mPpgPointNumOneLine == 0) {
                    // ---------------------1.6、开启下一行的绘制---------------------------
                    c.drawPath(path1, paint);
                    flag_ppg++; // 当前行数累加
                    if (flag_ppg > 0 && flag_ppg % line == 0) {
                        int curPage = index1 / (mPpgPointNumOneLine * line);
                        if (curPage == sharePages) {
                            reachEndPoint = false;
                        }
                        break;
                    }

                    if (line % 2 == 0) {
                        //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                        if (flag_ppg + 1 < (line + 1) / 2f) {//因为0行也占一个位置，所以需要+1
                            baseLine_ppg = (ecgCenter - (line / 2 - flag_ppg - 1) * mLineH - (30f / line / 2f * gridUnit)) + paddingTop;
                        } else {
                            baseLine_ppg = (ecgCenter + (flag_ppg - line / 2) * mLineH + (30f / line / 2f * gridUnit)) + paddingTop;
                        }
                    } else {
                        //因为0行也占一个位置，所以需要+1
                        int index2 = (line + 1) / 2;
                        if (flag_ppg < index2) {//因为0行也占一个位置，所以需要+1
                            baseLine_ppg = ((ecgCenter - (index2 - flag_ppg - 1) * mLineH)) + paddingTop;//注意这里的减法是从当前点的上方开始计算
                        } else {
                            baseLine_ppg = ((ecgCenter + (flag_ppg - index2 + 1) * mLineH)) + paddingTop;//注意这里的加法是从当前点的下方开始计算
                        }
                    }
                    path1.reset();
                    path1.moveTo(preX, baseLine_ppg);
                    XJKLog.d(TAG, "-------------------------------- ppgCurrentLines = " + flag_ppg);
                }
                if (index1 % point_sec == 0) {
                    int sample = index1 / mSample;
                }

                ppgStartPoint = index1;
            }
            ppgStartPoint_paint = startPoint;

            //结束 导出PPG 波形
            c.drawPath(path1, paint);
            XJKLog.d(TAG, "PPG 区域 结束");
        } else {
            ppgStartPoint_paint = ppgStartPoint;
            reachEndPoint = false;
        }

        // 保存这张图
        boolean b = savePhotoToSDCard(mBitmap, "", String.valueOf(mEcgInfo.id + "share" + ecgStartPoint / mPointNumOneLine));

        // Hints the runtime to collect now that savePhotoToSDCard has recycled the page bitmap.
        System.gc();

        // The next page follows only when the PNG save reported enough memory, ECG data remains
        // and the page limit was not hit; otherwise false lets the caller build the PDF from the
        // pages so far. The recursion is synchronous, one stack level per page.
        if (b && ecgStartPoint_paint != this.mPoints.length && needNextPage) {//画下一页
            XJKLog.i(TAG, "导出下一页，ecgStartPoint:" + ecgStartPoint_paint + " ppgStartPoint:" + ppgStartPoint_paint);
            drawWave(ecgStartPoint_paint, reachEndPoint && isShowPpg, ppgStartPoint_paint);
            return true;
        }
        return false;

    }


    /**
     * 画ppg波形
     *
     * @return 数据异常, 或当前页已保存并继续绘制时返回true
     */
    private boolean drawPPG(int sIndex, float sampleRation, boolean isCurrent, int totalLine, int lineCount, Bitmap target, Canvas canvas, Paint paint, float startX, float startY, float moveXDistance, float scale, float mm) {
        // Without maxAndMin the range defaults to 0 to 1.
        int min = 0, max = 1;
        if (maxAndMin != null) {
            max = maxAndMin[0];
            min = maxAndMin[1];
        }

        float printUnit = mPrinterUnit;
        float walkSpeed = mPpgWalkSpeed;
        float sample = mPpgSample;
        // The range is scaled to 20 printer units: gain = 20 * mPrinterUnit / (max - min).
        float gain = mPrinterUnit * 20 / (max - min);//增益取20mm,将波形值范围缩放到20mm

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * mm);
        paint.setColor(Color.BLACK);

        // Horizontal step per point: mPrinterUnit * mm * sampleRation / PPG rate, where
        // sampleRation is the walk speed argument.
        float xPoint = printUnit * mm * sampleRation / sample;//每个点的X轴间距
        Path path = new Path();

        int len = mPpgPoints.length;

        //采样点数,为0时数据异常
        int index = (int) (sample * (sampleRation > 12.5f ? 1 : 2));
        // Stops on a zero PPG rate.
        if (index == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        int lindex = lineCount % 2;//lindex==0,双数行,否则单数行
        float firstLineY;
        // Same odd or even row layout as drawECGPPG, but the half-row offset multiplies by scale,
        // and the path starts 100 pixels below the first row position.
        if (lindex == 0) {
            //双数行需要将X轴居中
            firstLineY = startY - (lineCount / 2 - 1) * mLineH - 30f / lineCount / 2f * scale;
        } else {
            firstLineY = startY - ((lineCount + 1) / 2 - 1) * mLineH;//设置起始高度
        }

        float tempStartY = firstLineY + 100;
        float lineStartX = startX + moveXDistance;
        path.moveTo(lineStartX, tempStartY);//将路径移动至计算出的点位
        int curStartIndex = sIndex;
        int currentLines = 0;
        for (int x = curStartIndex; x < len; ) {

            float pointWaveValue = mPpgPoints[x++];
            if (XJKApplication.debug) {
                XJKLog.i(TAG, "当前PPG点:" + pointWaveValue);
            }

            float y = -1 * (pointWaveValue - min) * gain + tempStartY;//居中处理

            // y is clamped to half a row either side of startY, not of the current row.
            float maxYPos = startY + 30f / lineCount / 2f * scale;
            if (y > maxYPos) {
                y = maxYPos;
            } else {
                float minYPos = startY - 30f / lineCount / 2f * scale;
                if (y < minYPos) {
                    y = minYPos;
                }
            }
            float x1 = curStartIndex % mPointNumOneLine * xPoint + startX + moveXDistance;
            curStartIndex = x;
            XJKLog.d(TAG, "--------------- X = " + x1 + " y = " + y + "  startPos = " + curStartIndex + " center = " + tempStartY);
            path.lineTo(x1, y);

            // Rows wrap every mPointNumOneLine points, the ECG per-line count; at a page end a
            // page number other than totalLine saves the page and continues through drawWave,
            // whose result ends this call.
            if (curStartIndex > 0 && curStartIndex % mPointNumOneLine == 0) {//判断当前是否到达行尾

                canvas.drawPath(path, paint);
                currentLines++;
                if (currentLines > 0 && currentLines % lineCount == 0) {//判断当前页是否已绘制至底部
                    //页码与指定页码不同时保存当前页并继续绘制
                    int i = curStartIndex / (mPointNumOneLine * lineCount);
                    if (i != totalLine) {
                        canvas.drawPath(path, paint);
                        if (savePhotoToSDCard(target, "", String.valueOf(mEcgInfo.id + "share" + sIndex / mPointNumOneLine))) {
                            drawWave(x, isShowPpg, 0);//继续绘制
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        break;
                    }
                }

                //到达行尾进入换行操作
                if (lindex == 0) {
                    //设置初始高度 对称式布局
                    if ((currentLines + 1) < (lineCount + 1) / 2f) {
                        tempStartY = startY - (lineCount / 2 - 1 - currentLines) * mLineH - 30f / lineCount / 2f * scale;
                    } else {
                        tempStartY = startY + (currentLines - lineCount / 2) * mLineH + 30f / lineCount / 2f * scale;
                    }
                } else {
                    int lineHalf = (lineCount + 1) / 2;
                    if (currentLines < lineHalf) {
                        tempStartY = startY - (lineHalf - 1 - currentLines) * mLineH;
                    } else {
                        tempStartY = startY + (currentLines + 1 - lineHalf) * mLineH;
                    }
                }
                path.reset();
                path.moveTo(lineStartX, tempStartY);
                XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentLines);
            }


            if (x % index == 0) {

                float ppgWalkSpeed = mPpgSample;
            }
        }

        //结束绘制
        canvas.drawPath(path, paint);
        // Last page: saved without building the PDF.
        savePhotoToSDCard(target, "", String.valueOf(mEcgInfo.id + "share" + sIndex / mPointNumOneLine));
        System.gc();
        return false;
    }

    /**
     * 绘制表格
     */
    private float drawTable(
            float wavePaper,
            int point,
            float scale,
            int top,
            int y_point,
            int bottom,
            Canvas canvas,
            Paint paint,
            float startX,
            float moveXDistance,
            Paint textPaint,
            float mm
    ) {
        // From drawWave: point is lines per page, scale one big square, top the top padding,
        // y_point the bottom padding, bottom the layout height, startX the left padding,
        // moveXDistance one big square and mm 0.7. Draws the grid between top and bottom -
        // y_point, calibration pulses and second ticks, and returns the grid's middle line as the
        // ECG centre.
        int startHeight = top;
        int endHeight = bottom - y_point;
        paint.setStyle(Paint.Style.STROKE);

        float x;
        //绘制列
        int x_cell = 0;
        float unit = mPrinterUnit;
        // Grid width: 50 big squares plus one more for the calibration pulse.
        float endX = startX + 5 * scale * 10 + moveXDistance;

        // Columns every mPrinterUnit * mm, every fifth bold and thicker.
        for (x = startX; x < endX; ) {
            paint.setColor(x_cell % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            paint.setStrokeWidth(x_cell % 5 == 0 ? 3 * mm : 2 * mm);//绘制格子->粗线(大格),细线(小格)
            canvas.drawLine(x, startHeight, x, endHeight, paint);
            x = (startX + (++x_cell) * unit * mm);
        }

        int height = bottom - top;
        // Middle of the grid: (bottom - top - y_point) / 2 in integer arithmetic, below top.
        float y = (height - y_point) / 2 + startHeight;
        paint.setColor(0xAFFF0000);
        //中间线
        canvas.drawLine(startX, y, endX, y, paint);
        int y_cell = 1;
        unit = mPrinterUnit;
        // Horizontal lines go outward from the middle line one step per cell, every fifth bold,
        // each side kept within top and the grid bottom.
        while (unit < height) {//横线
            //当前高度-单元高度
            float v0_5 = y - unit;
            //当前高度+单元高度
            float v1_0 = y + unit;

            paint.setColor(y_cell % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            paint.setStrokeWidth(y_cell % 5 == 0 ? 3 * mm : 2 * mm);//绘制格子->粗线(大格),细线(小格)
            //从中间线开始向上下对称处理
            if (v0_5 >= top) {
                canvas.drawLine(startX, v0_5, endX, v0_5, paint);
            }

            if (v1_0 <= (bottom - y_point)) {
                canvas.drawLine(startX, v1_0, endX, v1_0, paint);
            }
            y_cell++;
            //当前格子px
            unit = (y_cell * mPrinterUnit * mm);
        }

        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3 * mm);
        // A calibration pulse at each row centre, with the same odd or even layout as drawECGPPG
        // and a height of gain * 2 big squares / 10, e.g. 2 big squares at gain 10.
        for (int i = 0; i < point; i++) {
            if (point % 2 == 0) {
                if ((i + 1) < (point + 1) / 2f) {
                    mCalibrationBase = y - (point / 2 - 1 - i) * mLineH - scale * (30f / point / 2f);
                } else {
                    mCalibrationBase = y + (i - point / 2) * mLineH + scale * (30f / point / 2f);
                }
            } else {
                int lindex = (point + 1) / 2;
                if (i < lindex) {
                    mCalibrationBase = y - (lindex - 1 - i) * mLineH;
                } else {
                    mCalibrationBase = y + (i + 1 - lindex) * mLineH;
                }
            }
            //定标方波
            canvas.drawLine(startX, mCalibrationBase, startX + mPrinterUnit * mm, mCalibrationBase, paint);

            float cur = startX + mPrinterUnit * mm;
            canvas.drawLine(cur, mCalibrationBase, cur, mCalibrationBase - mGain * (2 * scale) / 10, paint);
            canvas.drawLine(cur, mCalibrationBase - mGain * (2 * scale) / 10, startX + mPrinterUnit * 3 * mm, mCalibrationBase - mGain * (2 * scale) / 10, paint);
            cur = startX + mPrinterUnit * 3 * mm;
            canvas.drawLine(cur, mCalibrationBase, cur, mCalibrationBase - (2 * scale) * mGain / 10, paint);
            canvas.drawLine(cur, mCalibrationBase, startX + mPrinterUnit * 4 * mm, mCalibrationBase, paint);
        }

        //画x轴,补全坐标轴
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2 * mm);

        textPaint.setColor(Color.DKGRAY);
        textPaint.setStrokeWidth(2 * mm);
        textPaint.setTextSize(40 * mm);
        textPaint.setAntiAlias(true);

        // Second ticks: at 25 mm/s 11 labels, 0S to 10S, every 5 big squares; otherwise 6 labels
        // every 10 big squares.
        for (int j = 0; j < (wavePaper == 25 ? 11 : 6); j++) {
            //x轴刻度线
            canvas.drawLine((wavePaper == 25 ? 5 : 10) * scale * j + (startX + moveXDistance), bottom - y_point, startX + (wavePaper == 25 ? 5 : 10) * scale * j + scale, bottom - mPrinterUnit * 2 * mm - y_point, paint);
            //x轴-刻度t
            canvas.drawText(
                    j + "S",
                    startX + j * ((wavePaper == 25 ? 5 : 10) * scale) + scale,
                    bottom - y_point + mPrinterUnit * 3 * mm,
                    textPaint
            );
        }
        // drawECGPPG centres its rows on this value.
        return y;
    }

    /**
     * 绘制图片外边框
     */
    private void drawFrameLine(int point,
                               float scale,
                               int top,
                               Bitmap target,
                               Canvas canvas,
                               Paint paint,
                               float startX,
                               float moveXDistance,
                               float mm
    ) {
        // Called with scale and moveXDistance both one big square and mm 0.7; boxes the grid,
        // mLineH * point tall (30 big squares), so mLineH must already be set, and draws a thick
        // border around the whole bitmap.
        paint.setStyle(Paint.Style.STROKE);
        float startY = top;
        float endX = startX + 5 * scale * 10 + moveXDistance;

        //绘制外边框
        canvas.drawLine(startX, startY, endX, startY, paint);
        canvas.drawLine(startX, startY + mLineH * point, endX, startY + mLineH * point, paint);
        canvas.drawLine(endX, startY, endX, startY + mLineH * point, paint);
        canvas.drawLine(startX, startY, startX, startY + mLineH * point, paint);

        paint.setStrokeWidth(10 * mm);
        canvas.drawLine(0, 0, target.getWidth(), 0, paint);
        canvas.drawLine(target.getWidth(), 0, target.getWidth(), target.getHeight(), paint);
        canvas.drawLine(0, target.getHeight(), target.getWidth(), target.getHeight(), paint);
        canvas.drawLine(0, 0, 0, target.getHeight(), paint);
    }


    /**
     * 页头与内容
     */
    private void drawTitleAndContentText(int sIndex, int maxPages, int point, int y_point, Bitmap target, int width, int height, Canvas canvas, float wavePaper, float filter, Paint paint, float startX, int top, float mm) {
        // From drawWave: point is lines per page, y_point the bottom padding, wavePaper the left
        // padding, filter the walk speed, startX one big square, top the top padding and mm 0.7.
        // Draws title, user and measurement rows, app name and icon, disclaimer, page number, AF
        // conclusion, advice and the device line above the grid.
        float sizeTemp = mm * 3;
        float contentTextSize = mm * 50;
        //title
        Paint titlePaint = new Paint();
        titlePaint.setColor(Color.DKGRAY);
        titlePaint.setStrokeWidth(sizeTemp);
        titlePaint.setTextSize(70 * mm);
        titlePaint.setAntiAlias(true);
        Rect rect = new Rect();

        String text = getString(R.string.ecg_inspection_report);
        //绘制检测报告
        titlePaint.getTextBounds(text, 0, text.length(), rect);
        int w = rect.width();
        // Title baseline is the text height plus 100 * mm from the top.
        float titleY = rect.height() + 100 * mm;
        canvas.drawText(text, width / 2 - w / 2, titleY, titlePaint);

        //画标题线
        float lineStartX = mPrinterUnit * 2 * mm;
        float lineEndX = width - lineStartX;
        canvas.drawLine(lineStartX, titleY + 20 * mm, lineEndX, titleY + 20 * mm, titlePaint);

        float lineGap = 10 * mm;
        float contentTop = titleY + (20 * mm + sizeTemp + 2);
        //设置内容字体大小
        titlePaint.setTextSize(contentTextSize);
        UserInfo userInfo = UserModel.getLocalUserInfo();

        float padding = mPrinterUnit * 5 * mm;
        float left = padding;
        StringBuilder name = new StringBuilder();
        if (userInfo != null) name.append(userInfo.name).append(" ");
        String phone = userInfo != null ? userInfo.phone : "";
        // The phone number is masked by StringUtils.security with 3 and 4 before display.
        if (!TextUtils.isEmpty(phone)) {
            phone = StringUtils.security(phone, 3, 4);
        }
        name.append(phone);
        String s = getString(R.string.name_content, name.toString());
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        int w1 = rect.width();
        float nameHeight = rect.height();
        float firstRowY = contentTop + nameHeight + lineGap;
        canvas.drawText(s, left, firstRowY, titlePaint);
        // Fields in a row are placed left to right, each after the previous text width plus one
        // scaled big square.
        left = w1 + padding + left;
        //sex
        s = getString(R.string.sex_content, userInfo == null ? "" : userInfo.sex == 0 ? "男" : "女");
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        w1 = rect.width();
        canvas.drawText(s, left, firstRowY, titlePaint);
        left += w1 + padding;
        //age
        s = getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        canvas.drawText(s, left, firstRowY, titlePaint);

        //第二行
        float secondRowTop = contentTop + (nameHeight + lineGap + lineGap);
        left = padding;
        s = getString(R.string.measure_time_content, mEcgInfo.startTime);
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        w1 = rect.width();
        float timeHeight = rect.height();
        float secondRowY = secondRowTop + timeHeight + lineGap;
        canvas.drawText(s, left, secondRowY, titlePaint);
        left += w1 + padding;
        s = getString(R.string.time_length_content, formatTime(mDuration));
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        w1 = rect.width();
        canvas.drawText(s, left, secondRowY, titlePaint);
        left += w1 + padding;
        if (mEcgHrInfo != null) {
            s = getString(R.string.avg_content, mEcgHrInfo.AVGHr);
            titlePaint.getTextBounds(s, 0, s.length(), rect);
            w1 = rect.width();
            canvas.drawText(s, left, secondRowY, titlePaint);
            left += w1 + padding;
            s = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);
            titlePaint.getTextBounds(s, 0, s.length(), rect);
            w1 = rect.width();
            canvas.drawText(s, left, secondRowY, titlePaint);
            left += w1 + padding;
            s = getString(R.string.min_hr_content, mEcgHrInfo.minHr);
            titlePaint.getTextBounds(s, 0, s.length(), rect);
            canvas.drawText(s, left, secondRowY, titlePaint);
        }

        //右侧应用名称与图标
        String appName = getString(R.string.app_name);
        titlePaint.getTextBounds(appName, 0, appName.length(), rect);
        float appNameX = width - rect.width() - padding;
        canvas.drawText(appName, appNameX, secondRowY, titlePaint);

        Bitmap bitmapReal;
        titlePaint.setAntiAlias(true);//增加清晰度
        titlePaint.setFilterBitmap(true);

        Bitmap bitmapRes = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
        Matrix matrix = new Matrix();
        // The icon is scaled to 0.5 * mm, 0.35 of its resource size.
        matrix.preScale(0.5f * mm, 0.5f * mm);//图标缩放
        bitmapReal = Bitmap.createBitmap(bitmapRes, 0, 0, bitmapRes.getWidth(), bitmapRes.getHeight(), matrix, false);
        canvas.drawBitmap(bitmapReal, appNameX - bitmapReal.getWidth() - padding, secondRowY - bitmapReal.getHeight(), titlePaint);

        //绘制分割线
        float dividerY = secondRowTop + (timeHeight + lineGap + lineGap) + lineGap + mm * 2;
        canvas.drawLine(lineStartX, dividerY, lineEndX, dividerY, titlePaint);

        //免责声明
        String disclaimer = getString(R.string.ecg_report_disclaimer);
        titlePaint.getTextBounds(disclaimer, 0, disclaimer.length(), rect);
        // The disclaimer is centred 120 * mm above the bottom of the bitmap.
        canvas.drawText(disclaimer, (width - rect.width()) / 2, target.getHeight() - 120 * mm, titlePaint);

        float bottomY = height - y_point;
        //测量图片总页码
        int total = mTotalLines % point == 0 ? mTotalLines / point : mTotalLines / point + 1;
        // Total pages: lines rounded up to whole pages, capped at maxPages, e.g. 20 lines at 3 per
        // page give 7, capped to 5; the current page is sIndex / (points per line * lines) plus
        // one.
        total = total > maxPages ? maxPages : total;
        // 当前第几页
        int i = sIndex / (mPointNumOneLine * point);
        StringBuilder builder = new StringBuilder("(");
        builder.append(i + 1).append("/").append(total).append(")");
        String s1 = builder.toString();
        titlePaint.getTextBounds(s1, 0, s1.length(), rect);
        canvas.drawText(s1, (width - rect.width()) / 2, mPrinterUnit * 8 * mm + bottomY, titlePaint);

        //AF结论
        float afY = bottomY + mPrinterUnit * 8 * mm;
        // The AF conclusion uses mDiseaseStr, empty when analysisAf hid the label.
        String s2 = getString(R.string.af_analysis_content, mDiseaseStr);
        titlePaint.getTextBounds(s2, 0, s2.length(), rect);
        int h2 = rect.height();
        canvas.drawText(s2, padding, afY, titlePaint);

        s2 = getString(R.string.physician_advice);
        titlePaint.getTextBounds(s2, 0, s2.length(), rect);
        canvas.drawText(s2, padding, afY + (h2 + mPrinterUnit * 2 * mm), titlePaint);

        //绘制备注 --- 设备 --- 导联 --- 滤波频率 --- 增益
        String deviceTypeVer = mEcgInfo.deviceTypeVer;
        String deviceName = "";
        if (!TextUtils.isEmpty(deviceTypeVer)) {
            if (deviceTypeVer.contains("jkw")) {
                deviceName = getString(R.string.jkwear);
            } else if (deviceTypeVer.contains("jkc")) {
                deviceName = getString(R.string.jkcare);
            } else if (deviceTypeVer.contains("txj")) {
                deviceName = getString(R.string.ecg_list_device_txj);
            }
        }
        String sb = deviceName + "   Ⅰ" + "导联" + "   " +
                getString(R.string.ecg_filter_parameter, filter, mGain);

        paint.getTextBounds(sb, 0, sb.length(), rect);
        w = rect.width();

        // Drawn with the title paint that drawWave passes in, right-aligned five big squares from
        // the edge and 5 * mm above the grid's top.
        canvas.drawText(sb, width - startX * 5 - w, top - mm * 5, paint);
    }

    /**
     * 将生成的bitmaps 合成pdf
     *
     * @throws Exception
     */
    public void savePDF() throws Exception {
        // Builds the PDF from mBitmaps in order, one A4 landscape page per PNG, then opens the
        // preview on the UI thread.
        final Rectangle pagesize = new Rectangle(PageSize.A4);
        pagesize.rotate();
        Document doc = new Document(pagesize);
        //新建文件输出流对象
        final String path = shareFilePath + DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6) + "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ? "_R_" : "") + (isShowPpg ? "_ppgecg_" : "_ecg_") + mSinglePageLines + "lines_page" + mEcgInfo.id + ".pdf";
        // The name encodes start time, gain, speed, reverse, PPG and lines per page plus the
        // record id, e.g. gain 10 and speed 25 give "_10.0mm_mv_25.0mm_s_ecg_3lines_page" then the
        // id; getSharePDF searches for the same key.
        FileOutputStream fileOutputStream = new FileOutputStream(path);

        //将创建的PDF写入到file中，实例化PdfWriter对象
        PdfWriter.getInstance(doc, fileOutputStream);
        //打开文档

        doc.open();
        for (String bitmap : mBitmaps) {
            //添加图片
            Image img = Image.getInstance(bitmap);

            // Each page is A4 with width and height swapped, and the image is stretched from the
            // origin to cover the whole page.
            doc.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));//PDF文档页面大小
            doc.newPage();//新建一个页面
            doc.setMargins(0, 0, 0, 0);//设置上下左右页边距。
            img.setAbsolutePosition(0, 0); //图片在pdf文档中的坐标位置
            img.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));//设置自定义大小,去除页面边距
            //添加图片到页面中
            doc.add(img);
        }

        doc.close();
        // savePDF runs on the worker thread, so the preview is started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharePic(path);
            }
        });
    }

    /**
     * 生成bitmap的png，保存到sd卡
     *
     * @param photo      要保存的图片，保存后被回收
     * @param picName    未使用
     * @param bitmapName 保存的png文件名（不含扩展名）
     * @return 内存不足时返回false，否则返回true
     */
    public boolean savePhotoToSDCard(Bitmap photo, String picName, String bitmapName) {
        //首先保存图片
        File dirFile = new File(shareFilePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();//新建文件夹
        }
        //1。先缩小图片
        //创建缩放比为0.8倍的Matrix矩阵
        Matrix matrix = new Matrix();
        // The copy is stored at 0.8 scale with filtering.
        matrix.setScale(0.8f, 0.8f);
        Bitmap bitMap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        //计算占用内存
        long tmpMemory = photo.getByteCount() + bitMap.getByteCount();
        //回收，释放内存
        photo.recycle();
        // The source page has been recycled, so callers must not draw on it after this call.
        System.gc();
        XJKLog.i(TAG, "剩余内存,freeMemory：" + Runtime.getRuntime().freeMemory() + " maxMemery:" + Runtime.getRuntime().maxMemory() + " totalMemory:" + Runtime.getRuntime().totalMemory());

        // Named by the caller, e.g. id + "share" + line index; an earlier file with the same name
        // is overwritten.
        File file = new File(shareFilePath, bitmapName + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitMap != null) {
                if (bitMap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    out.flush();
                }
            }
        } catch (FileNotFoundException e) {
            // On write errors the partial file is deleted.
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //回收，释放内存
        bitMap.recycle();
        System.gc();
        // Added whether or not the write succeeded.
        mBitmaps.add(file.getAbsolutePath());

        //内存不足
        if (tmpMemory + Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory()) {
            // When the bytes of both bitmaps plus the runtime's current total reach its maximum,
            // the user is warned and false is returned, which stops drawECGPPG from drawing
            // further pages.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = "手机内存不足，无法生成更多心电图";
                    toast(msg);
                    showToastDialog(msg, null);
                }
            });

            return false;
        }

        return true;
    }


    /**
     * Deletes one regular file and shows a toast when deletion fails or the file is missing;
     * returns whether it was deleted.
     */
    private boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                        + "成功！");
                return true;
            } else {
                ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed, filePath));
                return false;
            }
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed_not_exist, filePath));
            return false;
        }
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param filePath
     *            被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String filePath) {
        // Deletes the directory's contents recursively, stopping at the first failed deletion,
        // then the directory itself; a missing path or a non-directory returns false.
        boolean flag = true;
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag)
                    break;
            }
        }

        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectoryKeepOneMonth: 删除目录" + filePath
                    + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, filePath));
            return false;
        }
    }

    /**
     * Shows the loading indicator, dismissed in onStop, and opens the preview with the PDF path
     * under "pdf_path".
     */
    private void sharePic(String pdfPath) {
        showLoading(getString(R.string.share_data_generation));

        final Intent intent = new Intent(this, sharePdqPreviewActivity.class);
        intent.putExtra("pdf_path", pdfPath);//pdf文件的路径
        startActivity(intent);

    }


    /**
     * 删除生成的单个分享bitmap
     */
    private void deleteSharePic() {
        // Removes the page PNG files; the list itself is kept until the next export from sample 0
        // clears it.
        if (mBitmaps != null && mBitmaps.size() > 0) {
            for (int i = 0; i < mBitmaps.size(); i++) {
                File file = new File(mBitmaps.get(i));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取已经生成的PDF
     *
     * @return PDF路径，不存在时返回null
     */
    private String getSharePDF() {

        // Returns the first file in the share directory whose path contains the key built from the
        // current settings; null when the directory is missing or empty, nothing matches, or
        // building the key throws.
        try {
            if (!new File(shareFilePath).exists()) {
                return null;
            }
            File[] files = new File(shareFilePath).listFiles();
            if (files == null || files.length <= 0) {
                return null;
            }

            for (File file : files) {
                String _path = file.getPath();
                // Must match the name built in savePDF, or a fresh PDF is built on each share.
                String key = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6)
                        + "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ? "_R_" : "") + (isShowPpg ? "_ppgecg_" : "_ecg_") + mSinglePageLines + "lines_page" + mEcgInfo.id
                        + ".pdf";
                if (_path.contains(key)) {
                    return _path;
                }
            }
        } catch (Exception e) {

            XJKLog.i(TAG, "getSharePDF:" + e.getLocalizedMessage());
        }

        return null;

    }


    @Override
    public void onCollectError(String msg) {

    }


    @Override
    public void confirmAfSuccess(String data) {

    }

    @Override
    public void confirmAfFailure(String data) {

    }


    /**
     * 视图展示API
     */
    @Override
    public void downLoadPpgFailed() {

    }


    /**
     * @param fileId      文件id，用于查询离线备注
     * @param defaultText 没有离线备注时显示的文字
     */
    private void setRemakeText(String fileId, String defaultText) {
        // An offline remark stored for the file id takes precedence over the given text.
        List<OffLineRemakeInfo> offLineRemakeInfos = DataBaseHelper.getInstance().query(new QueryBuilder<OffLineRemakeInfo>(OffLineRemakeInfo.class).whereEquals("fileId", fileId));
        if (offLineRemakeInfos != null && offLineRemakeInfos.size() > 0) {
            mTvMarkHint.setText(offLineRemakeInfos.get(0).getDataRemark());
        } else {
            mTvMarkHint.setText(defaultText);
        }
    }

    private String getAnalysisStr() {
        String str;
        // dhrStatus 3 gives the expert-reading text with the AF or normal phrase from dhrDisease;
        // any other status gives the AI text with mDiseaseStr.
        switch (mEcgInfo.dhrStatus) {
            case 3:
                str = DhrDisease.hasAf(mEcgInfo.dhrDisease) ? getString(R.string.expert_read_content, getString(R.string.this_ecg_ysfc)) : getString(R.string.expert_read_content, getString(R.string.this_ecg_normal));
                break;
            default:
                str = getString(R.string.ai_analysis_content, mDiseaseStr);
        }
        return str;
    }

    /**
     * 0, an AF start, gives "S"; 1, an end, gives "E"; anything else null, which drawECGPPG skips.
     */
    private String getAFShowType(int type) {
        String txt = null;
        switch (type) {
            case 0:
                txt = "S";
                break;
            case 1:
                txt = "E";
                break;
            default:
                break;
        }
        return txt;
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String dataRemark) {

    }

    /**
     * Moves a sample position earlier by yMostZoomIn; a negative result becomes 2, e.g. (300, 256)
     * gives 44 and (100, 256) gives 2.
     */
    public static int getExcursionPoint(int pointSize, int yMostZoomIn) {
        int excursionPoint = pointSize - yMostZoomIn;
        return excursionPoint < 0 ? 2 : excursionPoint;
    }


    @Override
    public void onDecodeBig(long start, long end, float[] ecgValue) {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> ecgChunk) {

    }

    /**
     * Binds each block to a slice of the activity's arrays, reading the fields at bind time, so
     * changes reach it through notifyDataSetChanged.
     */
    class ECGBlockAdapter extends SingleRecyclerAdapter<Void> {
        final ECGOldActivity activity;

        ECGBlockAdapter(ECGOldActivity activity, Context context, int layoutId, List list) {
            super(context, layoutId, list);
            this.activity = activity;
        }

        @Override
        public void itemSet(@NonNull SingleRecyclerAdapter.SingleViewHolder holder, int position) {
            // Each bind sets gain, rate, speed, block size, PVC data and device info, and the ECG
            // data starting at mBlockSize * position, e.g. sample 1024 for position 2 with
            // 512-sample blocks; without maxAndMin the PPG range is 0 to 0.
            int ppgMin;
            int ppgMax = 0;
            // Initial setup of the block view when it is first created
            ((ECGPPGBlockView) holder.view(R.id.ecg_ppg_block, ECGPPGBlockView.class, view -> {
                // AF marks are handed over only if any exist when the block view is first set up.
                if (activity.mAfResults != null && activity.mAfResults.size() > 0) {
                    view.setAfResults(activity.mAfResults);
                }
                view.setUnit(activity.mUnit).setSampleRate(activity.mSample)
                        .setStartTime(DateUtils.parse_yyyyMMddHHmmss(activity.mEcgInfo.startTime).getTime())
                        .setLayoutParams(new ConstraintLayout.LayoutParams((int) (activity.mUnit * 50.0F), -1));
            })).setGain(activity.mGain).setSampleRate(activity.mSample).setWalkSpeed(activity.mWalkSpeed).setPointCount(activity.mBlockSize).setPvcData(activity.mPointsPvc).setLastDeviceinfo(activity.lastDeviceInfo).setData(activity.mPoints, activity.mBlockSize * position, activity.reverse);
            int defaultMin = 0;
            if(activity.maxAndMin != null) {
                ppgMax = activity.maxAndMin[0];
                ppgMin = activity.maxAndMin[1];
            }
            else {
                ppgMin = defaultMin;
            }

            // The PPG count is the difference of two truncated block boundaries, so the counts add
            // up to the true total: at 25 mm/s and 25.6 Hz the boundaries are 0, 51, 102, 153,
            // 204, 256, giving 51, 51, 51, 51, 52.
            ECGPPGBlockView blockView = holder.view(R.id.ecg_ppg_block, ECGPPGBlockView.class).setPpgRange(ppgMax, ppgMin).setPpgSampleRate(activity.mPpgSample).setPpgWalkSpeed(activity.mPpgWalkSpeed).setPpgPointCount(((int)(50f * (((float)(position + 1))) / activity.mPpgWalkSpeed * activity.mPpgSample)) - ((int)((50f * ((float)position)) / activity.mPpgWalkSpeed * activity.mPpgSample)));
            // Hidden PPG binds an empty array.
            float[] ppgData = !activity.isShowPpg ? new float[0] : activity.mPpgPointsFloat;
            blockView.setPpgData(ppgData, ((int)((50f * ((float)position)) / activity.mPpgWalkSpeed * activity.mPpgSample)), activity.reverse);
            XJKLog.e("波形异常", "mBlockSize = " + activity.mBlockSize + "mBlockCount = " + activity.mBlockCount + "mSample = " + activity.mSample + "ecgId = " + activity.mEcgInfo.id);
        }

        @Override
        public int getItemCount() {
            // 0 until update() has run.
            return activity.mBlockCount;
        }
    }
}
