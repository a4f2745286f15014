/*
 * Shows one recorded ECG full-screen as a horizontally scrolled list of fixed-width waveform
 * blocks, and turns the same samples into A4 report PDFs. JKCBigECGPresenter loads samples for a
 * time position: showNext gets the current time in milliseconds plus a signed jump. The presenter
 * then calls back onDecodeBig, onAiDataPrepared or the PDF decode hooks, while EventBus delivers
 * heart-rate, progress, measurement-state and download events on the main thread. Block size, row
 * length and every page scale derive from the shared mSample, mGain, mWalkSpeed and reverse
 * fields, so initData must resolve the sample rate before any drawing. Report pages are drawn into
 * bitmaps, saved as PNGs whose paths collect in mBitmaps, merged into one PDF by savePDF, and the
 * PNGs are then deleted; in manufacturing mode a screen capture is composed into a titled page,
 * written as a PDF beside the ECG file and uploaded as a PNG.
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
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.NoScrollLinearLayoutManager;
import com.garvefen.hp.widget.WaittingDialog;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import com.garvefen.hp.event.ECGHRSuccessEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.utils.FileUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.support.v7.widget.LinearLayoutManager;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.FileDirUtils;
import java.io.FileInputStream;
import android.support.v4.content.ContextCompat;
import com.garvefen.baseutils.javatools.uother.CheckOtherAppIsInstall;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import java.text.DecimalFormat;
import java.util.Locale;
import android.graphics.Matrix;
import android.graphics.Path;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import android.view.KeyEvent;
import com.garvefen.hp.widget.RenameDialog;
import java.text.ParseException;
import android.view.ViewGroup;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * ECG display screen. In manufacturer mode it adds save, filter and remark controls and hides
 * share, collection and remake.
 *
 * Full-screen ECG viewer: a horizontally paged waveform list with time-jump buttons, filter and
 * reverse toggles, favourites, consultation and a PDF export row that is hidden until unlocked by
 * long presses.
 *
 * Activity callback that renders a gain-stability ECG buffer as A4 landscape report pages. It
 * draws six waves per page, one wave per row, saves each page image, then builds a PDF from them.
 */
public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    /**
     * Container for the create-report, screenshot and save-report controls; it becomes visible
     * only through the long-press sequence set up in initView.
     */
    private LinearLayout mllSavePdf;
    // mm:mV
    private float mGain;//当前增益
    /**
     * Reassigned for each row while a report page is drawn: the y coordinate of that row's
     * baseline, where its 1 mV calibration pulse starts and where that row's waveform is centred.
     */
    private float mCalibrationBase;//标定脉冲
    /**
     * Set to 25 printer millimetres (5 × 5 × mPrinterUnit) by each report drawing method before it
     * lays out rows, so six rows span 150 mm.
     */
    private float mLineH;// 每行高度
    /**
     * Second long-press target; it shares the listener from initView, so presses on it count
     * toward revealing mllSavePdf just as presses on mTvSetting do.
     */
    private View mPdfTriger;
    private static final int LINE_COLOR = 0xafff0000;
    private static final int BIG_LINE_COLOR = 0xafff0000;
    private static final int THIN_LINE_COLOR = 0x77666666;
    /**
     * Row count of the data being printed, one row per mPointNumOneLine samples rounded up;
     * drawWave turns it into the page total at six rows per page.
     */
    private int mTotalLines;
    private float mUnit;//毫米单位
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    /**
     * Heart-rate summary (average, maximum, minimum) from the presenter, an EventBus event or the
     * database; report headers print these values only when it is non-null.
     */
    private ECGHrInfo mEcgHrInfo;
    /**
     * Atrial-fibrillation episodes parsed from the record's disease JSON; the adapter marks their
     * shifted start and end points, and update scrolls to the first one.
     */
    private List<AFResult> mAfList;
    private TextView mTvHeartRateNum;
    private TextView ivTimeVeracity;
    private TextView iv60MinLeft;
    private TextView iv60MinRight;

    private TextView ivGainStability;
    private TextView mTvYsfc;
    private TextView mTvAvGhr;
    /**
     * Background thread whose Handler runs sample scans off the UI thread; onDecodeBig drops its
     * pending tasks and onDestroy quits it.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private ECGInfo mEcgInfo;
    private TextView mTvDate;
    private JKCBigECGPresenter mEcgPresenter;
    /**
     * Samples per list item, derived from the walk speed so that each item covers 50 mm of paper;
     * updateBig shows a worked value.
     */
    private int mBlockSize;
    /**
     * Sample index 30 seconds into the data (mSample × 30); the global range scan starts here.
     */
    private int mValidIndex;
    /**
     * Number of list items: mPoints.length divided by mBlockSize, rounded up. getItemCount returns
     * it.
     */
    private int mBlockCount;
    /**
     * Decoded samples for the current position, replaced on each onDecodeBig; the list, the share
     * report and the range scan all read this array.
     */
    private float[] mPoints;
    /**
     * AI annotation data from onAiDataPrepared, handed to every bound block view.
     */
    private ECGView.AIDataInfo mPointsPvc;

    /**
     * Resolved in initData from the file header or from fallbacks; row length, block size and the
     * x scale of every report derive from it, and the report drawers stop early when it is 0.
     */
    private int mSample;//采样率
    private TextView mTvDuration;
    private MarqueeTextView mTvMarkHint;
    /**
     * Recording length in whole seconds, shown by setTime and printed in every report header.
     */
    private long mDuration;
    /**
     * update scrolls the list toward the first AF episode only while this is greater than 0.
     */
    private int mStartPoint=0;
    /**
     * Report opened by createECGReportWithName. Screenshots are appended to it, and saveECGReport
     * closes it and resets it to null; showCreateDialog refuses a new report while it is set.
     */
    private Document mDocument;
    private Rect srcRect;
    private Rect rect;
    /**
     * Reflects the horizontal scroll position; the scroll listener sets it in thousandths of the
     * scrollable width.
     */
    private ProgressBar mProgressBar;
    /**
     * Directory for share PNGs and generated PDFs, set once in initData; savePhotoToSDCard creates
     * it when missing and getSharePDF searches it.
     */
    private String shareFilePath;
    /**
     * Cleared when the presenter reports a decode error.
     */
    private boolean mIsSuccess = true;
    private NoScrollLinearLayoutManager mManager;
    private ImageView mIvConsult;
    /**
     * Set after a remark or collection change has been saved and returned through setResult.
     */
    private boolean dataIsUpdate = false;
    /**
     * WeChat API handle registered in onCreate; sharePic sends the report file through it.
     */
    private IWXAPI iwxapi;
    private ImageView mIvCollection;
    private ImageView mIvReverse;
    /**
     * Filter flag passed to every presenter load and PDF request; toggling it reloads the same
     * time position through showNext(true).
     */
    private boolean isFilter = true;//默认过滤
    private Button mBtnSet;
    private TextView mTvSetting;
    /**
     * This activity, kept for the dialogs and the screen-capture helper that need a context.
     */
    private Activity mContext;
    private boolean isChatView = false;//是否是来自咨询聊天界面

    private boolean disableConsult = false;//是否禁止发起咨询

    private String mCurrentTestType;//当前测试类别

    private static final int START_AF_MARGIN = 2048;
    /**
     * Shared request code for both screen-capture flows; onActivityResult chooses the
     * manufacturing path or the report path by mode, not by request.
     */
    private static final int RQ_SCREEN_CAPTURE = 101;
    private static final float WAVE_CROP_FACTOR = 1.5f;
    /**
     * Shift applied by getExcursionPoint to AF positions; initData resets it to one second of
     * samples before the AF list is mapped. Because the field is static, its value is shared by
     * every instance of the activity.
     */
    private static int EXCURSION_LEN = 512 ; //回探长度
    private final int validTime = 30;
    private boolean valueSwitchPhoneShowAd = false;//是否手机端显示广告
    private TextView mTvFilterState;

    // 为true时AD值取反
    private boolean reverse = false;//反向波形控制，默认不反向
    /**
     * Background grid view; it takes the same mm unit and gain as the blocks and is redrawn when
     * the gain changes.
     */
    private ECGTableView mEcgTableView;
    private RecyclerView mRecyclerView;

    private Adapter mAdapter;
    /**
     * Current position as epoch milliseconds. It starts at the record start and moves by nextTime
     * after each accepted jump.
     */
    long currentTimeSecond = 0;
    /**
     * Signed jump in milliseconds set by the time buttons, for example -600000 for ten minutes
     * back; showNext checks it against the record bounds.
     */
    int nextTime = 0;
    //上次点击保存的时间，用于防止重复点击
    long mLastTime;
    /**
     * Paper speed in mm/s, persisted in shared preferences; it sets the on-screen block size,
     * while reports are drawn at a fixed 25 mm/s.
     */
    private float mWalkSpeed;
    /**
     * Localised AF verdict text chosen by analysisAf.
     */
    private String mDiseaseStr = "";
    /**
     * Set from shared preferences only for chat-view launches; when it is non-empty, collection
     * and remark editing are refused.
     */
    private String mCheckUserId;
    /**
     * Block index remembered by setStateBefor, which restoreStateAfter uses as the adapter
     * position to return to.
     */
    private int mAlterBlockIndex = 0;
    private ConstraintLayout container;
    /**
     * Time of the first long press in the reveal sequence; later presses must come within 8
     * seconds of it.
     */
    private long mSettingPdfTime;

    /**
     * Attached to the loading dialog by updateView so that backing out of the wait closes the
     * screen; finish runs through runOnUiThread, so the listener works from any thread.
     */
    WaittingDialog.OnBackListener onBackListener = new WaittingDialog.OnBackListener() {
        @Override
        public void handleBackPress() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
    final int MAX_LINES_ONE_PAGE = 6;
    //每行横轴点数
    private int mPointNumOneLine = 0;
    /**
     * Absolute paths of page PNGs in drawing order. savePDF turns each entry into one PDF page, so
     * the list must be filled before savePDF runs; it is cleared at the start of each test report.
     */
    private ArrayList<String> mBitmaps = new ArrayList<>();
    /**
     * Treated as pixels per millimetre: every report bitmap is 297 × 210 units plus one pixel,
     * which is the A4 landscape size in mm.
     */
    private float mPrinterUnit = DensityUtils.getPrinterUnit();

    /**
     * The setup order matters. The worker thread must run before its Handler is built, and
     * settings must load before initView writes them to the label. initView also creates the
     * adapter that initData fills and whose AF list initData sets.
     */
    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // The thread is started before its Looper is read, because HandlerThread.getLooper returns
        // null for a thread that has not been started.
        mThread = new HandlerThread("get-AD");

        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        setContentView(R.layout.activity_ecg_big_v2);

        initSetting();
        initView();
        initData();
        initCheck();
        if (disableConsult) {
            mIvConsult.setVisibility(View.GONE);
        }

        // Registration follows initData, so events posted before this point are not delivered
        // here; onDestroy unregisters.
        EventBus.getDefault().register(this);
        setManufacturerMode();
        // Registers with the WeChat SDK so that the share button can send files.
        regToWx("YOUR_WX_APP_ID");
    }

    /**
     * Reads the ad switch first. Then, only for manufacturing or production-debug builds, it wires
     * the save, filter and remark controls and hides the consumer share, collection and remark
     * icons.
     */
    private void setManufacturerMode() {

        // Read before the mode check so that the scroll listener sees the stored value in every
        // mode; that listener also requires manufacturing mode.
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);

        if (!Config.isManufacturer() && !DebugController.beProducMode) {
            return;
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.manufacturer_save_data:
                        // Saving needs mark data (a title and a detail separated by a comma) to
                        // build the page.
                        if (TextUtils.isEmpty(mEcgInfo.markData)) {
                            toast(R.string.please_make_and_save);
                            return;
                        }
                        long currentTime = System.currentTimeMillis();
                        // Taps less than one second apart are ignored: a tap at 0 ms runs, one at
                        // 800 ms is dropped, and one at 1200 ms runs again, because mLastTime
                        // moves only on accepted taps.
                        if (currentTime - mLastTime < 1000) {
                            return;
                        }
                        mLastTime = currentTime;
                        // Starts the screen-capture consent flow; the result returns to
                        // onActivityResult.
                        manufactureScreenShot();
                        break;
                    case R.id.manufacturer_switch_filter:
                        // Same toggle as the filter label; showNext(true) reloads the current
                        // position with a zero offset.
                        isFilter = !isFilter;
                        showNext(true);
                        break;
                    case R.id.manufacturer_remark:
                        Intent intent = new Intent(BigECGActivityV2.this, ManufacturerModifyRemarkActivity.class);
                        intent.putExtra("remark", mEcgInfo.dataRemark);
                        intent.putExtra("fileId", mEcgInfo.id);
                        intent.putExtra("userId", mEcgInfo.userId);
                        intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                        // Request code 1004; when it returns RESULT_OK, onActivityResult copies
                        // markData and testAbbr back.
                        startActivityForResult(intent, 1004);
                        break;
                }
            }
        };
        ImageView mIvSaveData = findViewById(R.id.manufacturer_save_data);
        ImageView mIvRemark = findViewById(R.id.manufacturer_remark);
        LinearLayout mLlManufacturer = findViewById(R.id.ecg_ll_manufacturer);
        TextView mTvSwitchFilter = findViewById(R.id.manufacturer_switch_filter);
        mIvSaveData.setOnClickListener(onClickListener);
        mIvRemark.setOnClickListener(onClickListener);
        mTvSwitchFilter.setOnClickListener(onClickListener);

        // Shows the manufacturing toolbar; the three icons hidden below are the ordinary-user
        // actions.
        mLlManufacturer.setVisibility(View.VISIBLE);
        mIvSaveData.setVisibility(View.VISIBLE);
        mIvRemark.setVisibility(View.VISIBLE);

        //隐藏分享
        findViewById(R.id.iv_share).setVisibility(View.GONE);

        //隐藏收藏，重测，
        findViewById(R.id.iv_collection).setVisibility(View.GONE);

        findViewById(R.id.iv_remake).setVisibility(View.GONE);

    }

    /**
     * 创建ECG报告
     */
    private void manufactureCreateECGReportWithName(String name) {
        // Opens a manufacturing report document at the path from manufactureGetPDFPath and keeps
        // it in mDocument; a null result only raises a toast.
        String pdfPath = manufactureGetPDFPath(mEcgInfo);
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(pdfPath);
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * Returns the text before the first comma of markData, or an empty string when markData is
     * empty or has no comma; for A,B it returns A.
     */
    private String getPDFTitle() {
        String markData = mEcgInfo.markData;
        String title = "";
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] s = markData.split(",");
            if (s != null) {
                title = s[0];
            }
        }
        return title;
    }

    /**
     * Returns the text between the first and second commas of markData, or an empty string. For
     * A,B,C it returns B; for A, split drops the empty tail, so the result is empty.
     */
    private String getPDFDetail() {
        String markData = mEcgInfo.markData;
        String detail = "";
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] s = markData.split(",");
            if (s != null && s.length > 1) {
                detail = s[1];
            }
        }
        return detail;
    }

    /**
     * Builds a white RGB_565 page 500 px taller than the capture. It holds a bold centred title at
     * y 100, the report time, the device number and inspector on one line, the capture centred
     * horizontally, and the mark detail centred under it.
     */
    private Bitmap manufacturerDrawScreen(Bitmap bitmap) {
        //添加第一页标题等信息
        Bitmap pageImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 500, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(pageImage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(50);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        int textMarkY = 0;
        String title = getPDFTitle();
        Rect rect = new Rect();
        paint.getTextBounds(title, 0, title.length(), rect);
        int w = rect.width();
        int h = rect.height();
        // Baselines advance by each text height plus 50 px: a title 36 px high puts the time line
        // at 100 + 36 + 50 = 186.
        textMarkY = 100;
        canvas.drawText(title, pageImage.getWidth() / 2 - w / 2, textMarkY, paint);//画上标题
        textMarkY += h + 50;
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        final String strTime = getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
        rect = new Rect();
        paint.getTextBounds(strTime, 0, strTime.length(), rect);
        w = rect.width();
        h = rect.height();

        int textStartX = 0;
        canvas.drawText(strTime, textStartX, textMarkY, paint);
        textMarkY += (h + 50);

        String deviceNumber = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
        String strDevice = getString(R.string.device_num, deviceNumber);
        rect = new Rect();
        paint.getTextBounds(strDevice, 0, strDevice.length(), rect);
        w = rect.width();
        h = rect.height();
        canvas.drawText(strDevice, 0, textMarkY, paint);
        //检测人与设备号画在同一行
        textStartX += (w + 150);

        // The inspector is the local user's name, or the phone number when the name is empty, or
        // empty text when no user is stored.
        String doctor = "";
        UserInfo userInfo = UserModel.getLocalUserInfo();
        if (userInfo != null) {
            doctor = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
        }
        String strInspector = getString(R.string.inspector, doctor);
        rect = new Rect();
        paint.getTextBounds(strInspector, 0, strInspector.length(), rect);
        w = rect.width();
        h = rect.height();
        // Drawn to the right of the device number: its x is the device text width plus 150 px.
        canvas.drawText(strInspector, textStartX, textMarkY, paint);//画上检测设备、姓名等信息
        textMarkY += (h + 50);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        // Centred horizontally; because the page is exactly as wide as the capture, the capture
        // starts at x 0.
        canvas.drawBitmap(tmpBitmap, pageImage.getWidth() / 2 - tmpBitmap.getWidth() / 2, textMarkY, null);

        // Leaves 40 px (0.8 × 50) between the capture and the detail line, which is drawn at text
        // size 40.
        textMarkY = (int) (textMarkY + tmpBitmap.getHeight() + 0.8 * 50);
        //画上标记详情
        paint.setTextSize(40);
        String detail = getPDFDetail();
        rect = new Rect();
        paint.getTextBounds(detail, 0, detail.length(), rect);
        w = rect.width();
        h = rect.height();
        canvas.drawText(detail, pageImage.getWidth() / 2 - w / 2, textMarkY, paint);
        return pageImage;
    }

    /**
     * Turns the consent result into a bitmap. Then, on an IO thread, it composes the page, writes
     * the PDF, writes a PNG copy with the screen xdpi appended, and uploads that PNG with the
     * device number, report time and operator.
     */
    private void manufacturerCaptureScreen(Intent data) {
        ScreenCaptureHelper screenCaptureHelper = ScreenCaptureHelper.getInstance(mContext);

        screenCaptureHelper.getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(Bitmap bitmap) {
                Observable.just(bitmap).flatMap(new Function<Bitmap, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Bitmap bitmap) throws Exception {
                        // The capture is recycled right after the page is composed; only pageImage
                        // is used from here on.
                        Bitmap pageImage = manufacturerDrawScreen(bitmap);
                        bitmap.recycle();
                        // Writes the PDF beside the ECG file before the PNG is produced.
                        manufacturerSaveECGReport(pageImage);
                        if (pageImage == null) {
                            toast(R.string.pdf_transformation_img_failed);
                            throw new IOException(getString(R.string.pdf_transformation_img_failed));
                        }
                        // The PNG takes the ECG file path with its extension swapped, so
                        // /data/rec/a1.dat becomes /data/rec/a1.png.
                        String path = mEcgInfo.path.substring(0, mEcgInfo.path.lastIndexOf("."));
                        String picPath = path + ".png";
                        File targetFile = new File(picPath);
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        pageImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        //在图片数据后追加屏幕xdpi
                        byte[] dpiByte = CommonUtils.intToBytesNet(Float.floatToIntBits(getResources().getDisplayMetrics().xdpi));
                        // Appends four bytes after the PNG data: the float bits of the horizontal
                        // screen density, converted by CommonUtils.intToBytesNet.
                        fos.write(dpiByte);
                        fos.close();
                        pageImage.recycle();
                        return Observable.just(picPath);
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        final File file = new File(s);
                        final String deviceNumber = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
                        final String reportTime = DateUtils.getTimeString(System.currentTimeMillis(), 1);
                        final UserInfo userInfo = UserModel.getLocalUserInfo();
                        String doctor = "";
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.name)) {
                            doctor = userInfo.name;
                        }
                        final String operator = doctor;
                        RequestParams requestParams = new RequestParams();
                        // Multipart fields for the upload are the device number read from the ECG
                        // file, the report time, the operator name (empty when the user has no
                        // name) and the PNG.
                        requestParams.addParams("deviceNumber", deviceNumber);
                        requestParams.addParams("reportTime", reportTime);
                        requestParams.addParams("operator", operator);

                        requestParams.addParams("file", new FileBody(file.getAbsolutePath(), file.getName()));

                        Call<Result<String>> call = HttpEngine.upload().manufacturerUploadReport(requestParams);
                        call.enqueue(new Call.Callback<Result<String>>() {
                            @Override
                            public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                                try {
                                    XJKLog.d("-----------", response.body().result);
                                    // The local PNG is removed only when the server reports
                                    // success; a failed upload leaves it on disk.
                                    if (response.body().isSuccess()) {
                                        file.delete();
                                    }
                                    // When the reason equals 正确 the toast shows 保存成功; otherwise
                                    // the server's reason text is shown as returned.
                                    toast(StringUtils.equals("正确", response.body().reason) ? "保存成功" :
                                            response.body().reason);
                                } catch (Exception e) {
                                    XJKLog.d("Upload", "上传失败：" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onFailure(Call<Result<String>> call, Throwable t) {
                                // On a network failure it logs and shows the generic
                                // operation-failed toast; the PNG stays on disk.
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * In chat view the duration comes from the downloaded file head rather than from the record
	 * times. Both stamps are divided by 1000 and 2 s is subtracted: 1000000 and 1062500 give 1062
	 * − 1000 − 2 = 60 s.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
		if(isChatView) {
			long startTime = event.fileHead.startTime/1000;
			long endTime = event.fileHead.endTime/1000;
			long time = endTime - startTime - 2;
			mDuration = time;
			setTime(mDuration);
		}
	}

	/**
	 * 保存生产的心电报告
	 * @param bitmap
	 */
	private void manufacturerSaveECGReport(Bitmap bitmap) {
		// 创建PDF文件对象
		String pdfPath = manufactureGetPDFPath(mEcgInfo);
		// A4 portrait page; the image is placed against the top edge with zero margins.
		Rectangle pageRect = new Rectangle(PageSize.A4);
		Document document = new Document(pageRect);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		FileOutputStream fileOutputStream = null;
		try {
			// 根据bitmap生成byte[]
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			// 指定PDF文件保存路径
			fileOutputStream = new FileOutputStream(pdfPath);
			// 初始化PdfWriter
			PdfWriter.getInstance(document, fileOutputStream);
			// 打开创建的PDF文件
			document.open();
			// 通过byte数组创建itext的图片
			Image pdfImgElement = Image.getInstance(byteArrayOutputStream.toByteArray());
			// 重置原始的图片宽度和高度为A4尺寸
			document.setPageSize(new com.itextpdf.text.Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
			// 新建一页
			document.newPage();
			// 设置页面的边界
			document.setMargins(0, 0, 0, 0);

			float oldWidth = bitmap.getWidth();
			float oldHeight = bitmap.getHeight();

			float a4_width = PageSize.A4.getWidth();
			float a4_height = PageSize.A4.getHeight();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			Point screenSize = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(screenSize);

			// Lets PDFHandleHelper scale the image from the display metrics; the scaled size then
			// drives the placement below.
			PDFHandleHelper.getInstance().manufactureScaleImageToRealSize(pdfImgElement, dm);

			// iText measures y from the bottom, so the A4 height minus the scaled height puts the
			// image flush with the top. The x value centres it: a 500 pt wide image on the 595 pt
			// page starts at x 47.
			pdfImgElement.setAbsolutePosition((int) ((a4_width - pdfImgElement.getScaledWidth()) / 2), (int) (a4_height - pdfImgElement.getScaledHeight()));
			document.add(pdfImgElement);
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
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// Both streams are closed even after a failure. If the file stream was never
				// opened, close on null throws a NullPointerException, which the Exception catch
				// absorbs.
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获得生产心电报告的保存路径
	 * @param ecgInfo
	 * @return
	 */
	private String manufactureGetPDFPath(ECGInfo ecgInfo) {
		// Also used by the ordinary report flow, which outside manufacturing mode gets a new
		// timestamped file under FileUtils.getPDFPath on each call.
		String path = ecgInfo.path;
		// 非生产模式下使用带时间戳的文件名，否则沿用心电文件的路径
		if (!Config.isManufacturer() && !DebugController.beProducMode) {
			// 生成PDF文件
			path = FileUtils.getPDFPath()+ File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis()) + ".pdf";
		}else {
			// For example, /sd/ecg/r7.dat becomes /sd/ecg/r7.pdf.
			path = path.substring(0,path.lastIndexOf(".")) + ".pdf";
		}
		return path;
	}

	/**
	 * 生产截屏
	 */
	private void manufactureScreenShot() {
		// Screen capture through MediaProjection needs API 21; on older systems it returns without
		// any feedback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		//开始录屏
		MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
		//申请同意；会弹个信任框
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		// The system consent dialog returns through onActivityResult with RQ_SCREEN_CAPTURE, where
		// manufacturing mode routes to manufacturerCaptureScreen.
		startActivityForResult(captureIntent, RQ_SCREEN_CAPTURE);
	}

	/**
	 * 核对全局y轴数据
	 * @param points
	 */
	private void manufacturerSetGlobleRangeY(final float[] points) {
		// Shows placeholders, then scans the samples on the get-AD thread and posts the rounded
		// global maximum and minimum back to the UI.
		TextView tvGlobaleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
		TextView tvGlobaleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
		tvGlobaleMax.setText("全局最大:--");
		tvGlobaleMin.setText("全局最小:--");

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					float globaleMax = 0;
					float globaleMin = 0;
					// Skips the first 30 seconds (it starts from mValidIndex) and reads mPoints at
					// each index up to points.length.
					for(int i = BigECGActivityV2.this.mValidIndex; i < points.length; i++ ) {
						float ad = reverse ? BigECGActivityV2.this.mPoints[i] *-1: BigECGActivityV2.this.mPoints[i];
						// After the optional reverse flip every value is negated again, so with
						// reverse off the extremes are of the negated samples and with reverse on
						// they are of the raw samples.
						ad = ad * -1;
						XJKLog.i(TAG, "AD:" +ad);
						// Both extremes start at 0, and an extreme that is 0 is replaced by the
						// next value, so the first scanned sample seeds them.
						if(globaleMax == 0 || globaleMax < ad) {
							globaleMax = ad;
						}

						if(globaleMin == 0 || ad < globaleMin) {
							globaleMin = ad;
						}
					}
					final float  finalGlobaleMin = globaleMin;
					final float finalGlobaleMax= globaleMax;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView tvGlobaleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
							TextView tvGlobaleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);

							// Rounds half-up to two decimals for display, so 3.14159 shows as
							// 3.14.
							tvGlobaleMax.setText("全局最大:" + new BigDecimal(finalGlobaleMax).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
							tvGlobaleMin.setText("全局最小:" + new BigDecimal(finalGlobaleMin).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					XJKLog.i(TAG,"获取AD值异常：" + e.getLocalizedMessage());
				}
			}
		});
	}



	/**
	 * 显示y轴的当前最大最小值
	 * @param max
	 * @param min
	 */
	private void manufacturerSetCurrentRangeY(float max, float min) {
		// Shows the extremes of the block the scroll listener picked, rounded to two decimals, in
		// localised labels.
		XJKLog.i(TAG,"最大值：" + max + " 最小值：" + min);
		TextView tvMax = (TextView) findViewById(R.id.manufacturer_ad_max);
		TextView tvMin = (TextView) findViewById(R.id.manufacturer_ad_min);
		tvMax.setText(getString(R.string.current_max,String.valueOf(new BigDecimal(max).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
		tvMin.setText(getString(R.string.current_min,String.valueOf(new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
	}

	/**
	 * Creates the API against the application context and registers the app id; this must happen
	 * before sharePic can send anything.
	 */
	private void regToWx(String appId) {
		iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), appId, false); // init 注册微信
		iwxapi.registerApp(appId);
	}


	/**
	 * Main-thread handler for a finished heart-rate calculation. It keeps the result for report
	 * headers, updates the average label and stores the row in the database.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEcgHrSuccess(ECGHRSuccessEvent ecgHRSuccessEvent) {
		if(ecgHRSuccessEvent.ecgHrInfo != null) {
			this.mEcgHrInfo = ecgHRSuccessEvent.ecgHrInfo;
			ECGHrInfo ecgHrInfo = ecgHRSuccessEvent.ecgHrInfo;
			mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
			XJKLog.d(TAG, "*********avg = " + ecgHrInfo.AVGHr + "   max = " + ecgHrInfo.maxHr + " min = " + ecgHrInfo.minHr);
			DataBaseHelper.getInstance().insert(mEcgHrInfo);
		} else {
			XJKLog.d(TAG, "*******************");
		}
	}

	private void initCheck() {
		StringUtils.isEmpty(mCheckUserId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Requests sensor portrait orientation on API 27 and above while the screen is destroyed.
		if(android.os.Build.VERSION.SDK_INT >= 27){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// The presenter is null when initData returned early because data was missing.
		if (mEcgPresenter != null) {
			mEcgPresenter.onDestroy();
		}
		// Stops the get-AD thread; tasks still queued on mHandler are dropped.
		mThread.quit();
	}

	/**
	 * When a live ECG measurement starts, loading on this screen is stopped through the presenter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void receivedECGStateEvent(ECGStateEvent ecgStateEvent) {
		// 是否在测量心电标示
		boolean start = ecgStateEvent.startEcg;
		if(start) {
			mEcgPresenter.stop();
		}
	}

	/**
	 * Loads the screen's mm unit and the saved paper speed and gain, defaulting to 25 mm/s and 10
	 * mm/mV.
	 */
	private void initSetting() {
		mContext = this;
		//获取单位
		mUnit = DensityUtils.getEcgUnit(BigECGActivityV2.this);
		//走纸速度
		mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25);
		mGain = SharedUtils.getFloat("ecg_gain", 10);
	}

    private void initView() {

        mProgressBar = findViewById(R.id.progress_bar);
        mTvDate = (TextView) findViewById(R.id.tv_date);

        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        // Underlined label that opens the settings dialog on tap and counts long presses toward
        // the hidden PDF row.
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.btn_set);
        mllSavePdf = findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mTvYsfc = (TextView) findViewById(R.id.tv_ysfc);
        mTvFilterState = (TextView) findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = (ImageView) findViewById(R.id.iv_reverse);
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // Writes the loaded speed and gain straight back to preferences and shows them as the
        // label text.
        setSetting(mWalkSpeed, mGain);
        mEcgTableView = findViewById(R.id.ecg_table);
        // The grid view uses the same mm unit and gain as the block views so that the paper
        // squares line up.
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        mTvMarkHint = findViewById(R.id.tv_mark_hint);
        container = findViewById(R.id.container);
        mTvAvGhr = findViewById(R.id.tv_avg_hr);

        mIvConsult = findViewById(R.id.iv_consult);

        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.iv_remake).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);

        iv60MinLeft = findViewById(R.id.iv_60min_left);
        iv60MinLeft.setOnClickListener(this);
        iv60MinRight = findViewById(R.id.iv_60min_right);
        iv60MinRight.setOnClickListener(this);
        findViewById(R.id.iv_1s_left).setOnClickListener(this);
        findViewById(R.id.iv_1s_right).setOnClickListener(this);
        findViewById(R.id.iv_1min_left).setOnClickListener(this);
        findViewById(R.id.iv_1min_right).setOnClickListener(this);
        findViewById(R.id.iv_5min_left).setOnClickListener(this);
        findViewById(R.id.iv_5min_right).setOnClickListener(this);
        findViewById(R.id.iv_10min_left).setOnClickListener(this);
        findViewById(R.id.iv_10min_right).setOnClickListener(this);
        ivTimeVeracity = findViewById(R.id.iv_time_veracity);
        ivGainStability = findViewById(R.id.iv_gain_stability);
        ivTimeVeracity.setOnClickListener(this);
        ivGainStability.setOnClickListener(this);

        mIvReverse.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mTvFilterState.setOnClickListener(this);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);
        // The horizontal NoScrollLinearLayoutManager is the one that the scroll listener, update,
        // setStateBefor and restoreStateAfter query for visible items.
        mManager = new NoScrollLinearLayoutManager(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        // On each scroll it updates the progress bar. In manufacturing mode with the ad switch on,
        // it also marks the block nearest the left edge and shows that block's y range.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = mManager.findFirstVisibleItemPosition();
                View firstView = mManager.findViewByPosition(first);
                // Offset scrolled so far, assuming every item has the first visible item's width:
                // width × first − left.
                int totalDistance = firstView.getWidth() * first - firstView.getLeft();
                int itemCount = mManager.getItemCount();
                int allDistance = firstView.getWidth() * itemCount - mRecyclerView.getWidth();
                // Thousandths of the scrollable width. Items 500 px wide with item 3 first visible
                // at left −100 give 1600; 20 items in a 1000 px list give 9000; the progress is
                // 1600 × 1000 / 9000 = 177.
                int scal = totalDistance * 1000 / allDistance;
                mProgressBar.setProgress(scal);

                if (valueSwitchPhoneShowAd && (Config.isManufacturer() ||  DebugController.beProducMode)) {

                    int last = mManager.findLastVisibleItemPosition();
                    int left = firstView.getLeft();
                    int right = firstView.getRight();
                    int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
                    //屏幕宽度的30%
                    int target = first;
                    // The first item counts only while its right edge lies past 30% of the screen
                    // width. On a 1080 px screen, a right edge at 300 px (less than 324) moves the
                    // target to the next item.
                    if (right < mScreenWidth * 0.3 && first < last) {
                        target = first + 1;
                    }

                    for (int visible = first; visible <= last; visible++) {
                        View view = mManager.findViewByPosition(visible);
                        View startView = view.findViewById(R.id.img_start);
                        View endView = view.findViewById(R.id.img_end);
                        if (target == visible) {
                            startView.setVisibility(View.VISIBLE);
                            endView.setVisibility(View.VISIBLE);
                            // Reads the block's current y extremes for the manufacturing range
                            // labels.
                            float maxY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMaxY();
                            float minY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMinY();
                            manufacturerSetCurrentRangeY(maxY, minY);
                            XJKLog.i(TAG, "visible:" + visible + " maxY:" + maxY + " minY:" + minY);
                        } else {
                            startView.setVisibility(View.GONE);
                            endView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Reveal sequence: the first long press on a view stores tag 0 and the time, and the
        // second within 8 s stores 1. The third within 8 s shows mllSavePdf and clears the tag,
        // while a press after 8 s clears the tag so counting restarts. Each view keeps its own
        // count, but both share mSettingPdfTime.
        View.OnLongClickListener lcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object tag = v.getTag();
                if (tag == null) {
                    v.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else {//8秒内
                    if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                        Integer t = (Integer) tag;
                        v.setTag(t + 1);
                        if (t == 1) {
                            mllSavePdf.setVisibility(View.VISIBLE);
                            v.setTag(null);
                        }
                    } else {
                        v.setTag(null);
                    }
                }
                // Returning true consumes the long press, so the view's click action does not also
                // fire.
                return true;
            }
        };
        mTvSetting.setOnLongClickListener(lcl);
        mPdfTriger.setOnLongClickListener(lcl);
        mIvCollection.setOnClickListener(this);
    }

    /**
     * Reads the intent JSON and refreshes the record from the local database, then resolves the
     * sample rate and sets the row and offset lengths. It fills the header fields, creates the
     * presenter and requests the first load at the record start.
     */
    private void initData() {
        String json = getIntent().getStringExtra("key_data");
        // Chat-view launches take the duration from the download event and use the related_user id
        // to restrict editing.
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if(isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        // Without data the method returns after a toast: no presenter is created and the list
        // stays empty.
        if (TextUtils.isEmpty(json)) {
            toast(R.string.data_abnormal);
            return;
        }
        mEcgInfo = JsonUtils.fromJson(json, ECGInfo.class);
        // A record that has no local path is matched to a local file by the stamp in its data URL.
        if (mEcgInfo != null && TextUtils.isEmpty(mEcgInfo.path)) {
            queryLocalData();
        }
        // Keeps the intent copy so that its disease data and a non-zero analysis flag survive the
        // database refresh below.
        ECGInfo tempInfo = mEcgInfo;

        //重新查询本地数据
        QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class);
        // Looks up the stored record with the same user and md5; when one is found, the stored row
        // replaces the intent copy.
        builder.whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd()
                .whereIn("md5", mEcgInfo.md5);

        List<ECGInfo> query = DataBaseHelper.getInstance().query(builder);
        if (query.size() > 0) {
            mEcgInfo = query.get(0);
            mEcgInfo.disease = tempInfo.disease;
            if (tempInfo.analysis != 0) {
                mEcgInfo.analysis = tempInfo.analysis;
            }
        }
        //拿到af数据
        if (mEcgInfo != null && mEcgInfo.disease != null) {
            // The disease data is serialised back to JSON with every double quote removed before
            // JsonUtils.getAfList parses it.
            String afListStr = JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", "");
            mAfList = JsonUtils.getAfList(afListStr);
        }

        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(mEcgInfo.path)) {
            FileInputStream fis = null;
            try {
                File file = new File(mEcgInfo.path);
                fis = new FileInputStream(file);
                // Reads the fixed-length V3 header from the start of the file and takes its sample
                // rate; any read or parse failure leaves mSample at 0 for the fallbacks below.
                byte b[] = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                fis.read(b);
                byte[] fileBytes = FileHead.parseHead(b);
                ECGFileHeadV3 head = new ECGFileHeadV3();
                head.parse(fileBytes);
                mSample = (int) head.fEcgSample;
            } catch (Exception e) {
                XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // First fallback, from the data URL: 256 Hz when it contains jkc or txj, otherwise 512 Hz.
        if (mSample == 0 && !TextUtils.isEmpty(dataUrl)) {
            if (dataUrl.contains("jkc")) {
                mSample = 256;
            } else if (dataUrl.contains("txj")) {
                mSample = 256;
            } else {
                mSample = 512;
            }
        }
        // Second fallback, by device type: txj and jkc give 256 Hz and jkw gives 512 Hz; any other
        // type leaves it at 0.
        if (mSample == 0){
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")){
                mSample = 256;
            }
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "jkw")){
                mSample = 512;
            }
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "jkc")){
                mSample = 256;
            }
        }
        // The last fallback is the configured sample ratio.
        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }
        // One printed row holds ten seconds of samples: 2560 at 256 Hz, 5120 at 512 Hz.
        mPointNumOneLine = mSample * 10;
        // Thirty seconds of samples, the start index for the global range scan.
        mValidIndex = mSample * 30;

        XJKLog.e("波形异常","当前采样率13："+mSample);

        // AF positions are shifted back by one second of samples; this must come before setAfList,
        // which reads EXCURSION_LEN.
        EXCURSION_LEN = mSample * 1;
        mAdapter.setAfList(mAfList);
        analysisAf();

        long startTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        // Outside chat view the duration is the end minus the start in whole seconds, so 10:00:00
        // to 10:15:30 gives 930 s.
        if (!isChatView){
            mDuration = (DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime()) / 1000
                    - (startTime / 1000); //结束时间-开始时间
        }

        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));

        // Shows a remark saved offline for this file id in preference to the record's own remark.
        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        // applyPresenter comes from BaseActivity; from here on the presenter drives all decoding
        // callbacks on this view.
        mEcgPresenter = applyPresenter(new JKCBigECGPresenter(this, mEcgInfo));
        // A cached heart-rate row fills the average label at once.
        List<ECGHrInfo> ecgHrInfos = mEcgPresenter.checkEcgHrInfo();
        if (ecgHrInfos != null && ecgHrInfos.size() > 0) {
            ECGHrInfo ecgHrInfo = ecgHrInfos.get(0);
            mTvAvGhr.setText(String.valueOf(ecgHrInfo.AVGHr));
        } else {
            if (!TextUtils.isEmpty(mEcgInfo.filterPath)) {
                File filterFile = new File(mEcgInfo.filterPath);
                filterFile.exists();
            }
        }
        // Collected records show the disable icon and other records the enable icon;
        // onCollectUpdateSuccess switches it the same way.
        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);

        if (mEcgInfo.counselStatus != 1) {
            int counselStatus = mEcgInfo.counselStatus;
        }
        // Share directory for page PNGs and PDFs; getSharePDF and savePDF depend on it.
        shareFilePath = FileDirUtils.getDirFilePath("share");

        //首次加载数据
        currentTimeSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        nextTime = 0 ;
        // First load, at offset 0 from the record start; onDecodeBig later delivers the samples.
        mEcgPresenter.showNext(false, isFilter, currentTimeSecond, nextTime);
    }

    /**
     * Finds a local copy for a record that arrived without a path. It matches the file-name stamp
     * of the data URL against stored paths of the same user that are marked as shown.
     */
    private void queryLocalData() {
        String timeStamp = "";
        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(dataUrl)) {
            try {
                // Takes the last URL segment without its extension, so …/ecg/ab12.dat gives ab12.
                timeStamp = dataUrl.substring(dataUrl.lastIndexOf("/") + 1, dataUrl.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }
        // Without a stamp nothing can be matched, so path and filterPath stay empty.
        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp isFail null");
            return;
        }
        // Matches any stored path containing the stamp, restricted to the same user and to shown
        // records.
        QueryBuilder query = new QueryBuilder<>(ECGInfo.class).where("path like ? ", "%" + timeStamp + "%")
                .whereAppendAnd().whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd().whereEquals("isShow", Boolean.TRUE);
        List<ECGInfo> localEcgList = DataBaseHelper.getInstance().query(query);
        // The first match supplies both the raw and the filtered file paths.
        if (localEcgList != null && localEcgList.size() > 0) {
            ECGInfo localEcg = localEcgList.get(0);
            mEcgInfo.path = localEcg.path;
            mEcgInfo.filterPath = localEcg.filterPath;
        }
    }

    /**
     * Shows suspicious AF when the record is analysed (analysis 1) and has AF episodes, sinus
     * rhythm when it is analysed with none, and hides the badge when it is not analysed.
     * Registration builds hide the badge in every case.
     */
    private void analysisAf() {
        if (mEcgInfo.analysis == 1 && mAfList != null && mAfList.size() > 0) {
            //房颤
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);

        } else if (mEcgInfo.analysis == 1) {
            //正常
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
            mDiseaseStr = getString(R.string.this_ecg_normal);
        } else {
            mTvYsfc.setVisibility(View.GONE);
        }
        if (Config.isRegister()) {
            mTvYsfc.setVisibility(View.GONE);
        }
    }


    /**
     * When the presenter shows its please-wait text, the loading dialog gets onBackListener so
     * that a back press closes the screen.
     */
    @Override
    public void updateView(String showText) {
        if ("显示请稍后".equals(showText)) {
            setLoadingDialogBackListener(onBackListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveProgressEvent(ProgressEvent event) {
        // Percentage rounded half-up to two decimals: 3 of 8 gives 37.5%.
        float rounds = event.progress * 100f / event.total;
        showLoading(new BigDecimal(rounds).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "%");
    }

    /**
     * Queued get-AD tasks are removed before the array is replaced, so tasks posted for the old
     * data do not start afterwards.
     */
    @Override
    public void onDecodeBig(long start, long end, float[] mPoints) {
        mHandler.removeCallbacksAndMessages(null);
        this.mPoints = mPoints;
        mProgressBar.setVisibility(View.VISIBLE);
        updateBig();
    }

    /**
     * Recomputes the block size and count from the new samples and refreshes the list without
     * moving it.
     */
    private void updateBig() {
        //解码完成，计算右边view总长度
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        // Each item covers 50 mm. At 25 mm/s that is 2 s, so 512 samples at 256 Hz; 10,000 samples
        // then give ceil(19.53) = 20 items.
        mBlockSize = (int) ((50.0f / mWalkSpeed) * mSample);
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only records the failure; no message is shown here.
     */
    @Override
    public void onDecodeError() {
        mIsSuccess = false;
    }

    /**
     * Any presenter error shows the file-missing dialog; confirming it closes the screen.
     */
    @Override
    public void onError(String errMsg) {

        new ConfirmDialog(this).setTxt(getString(R.string.file_not_exist))
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog confirmDialog, boolean isConfirm) {
                        confirmDialog.dismiss();
                        if (isConfirm) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Refreshes the remark text and returns the updated record with result code 101.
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
     * Shows a toast, swaps the icon and stores the new flag locally, then returns the record with
     * result code 102.
     */
    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollection) {
        ToastUtils.show(this, getString(isCollection ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(isCollection ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollection ? 1 : 0;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }


    /**
     * Can be called from any thread: the label update is posted to the UI thread, and a null
     * result is ignored.
     */
    public void onGetECGHrSuccess(final ECGHrInfo ecgHrInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ecgHrInfo != null) {
                    mEcgHrInfo = ecgHrInfo;
                    mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
                    XJKLog.d(TAG, "*********avg = " + ecgHrInfo.AVGHr + "   max = " + ecgHrInfo.maxHr + " min = " + ecgHrInfo.minHr);
                }
            }
        });


    }


    /**
     * Keeps the annotation data and rebuilds the list on the UI thread so that the bound blocks
     * receive it.
     */
    @Override
    public void onAiDataPrepared(AIDataInfo info) {
        mPointsPvc = info;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * A TXJ record whose file is still on the device is downloaded by its event time when a
     * TXJ_RXD device is current; otherwise the user is told the device is not connected.
     */
    @Override
    public void onTxjFileNotDownloadFromDevice() {
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            showLoading();
            String ts = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            //直接调用ecg下载ecg
            TXJEventManager.getInstance().downloadFromTxj(ts);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    /**
     * Merges the server record into the local one and re-evaluates the AF badge.
     */
    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
        analysisAf();
    }


    /**
     * Works like updateBig and, in addition, scrolls toward the first AF episode when mStartPoint
     * is positive.
     */
    private void update() {
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        mBlockSize = (int) ((50.0f / mWalkSpeed) * mSample);
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
        if (mStartPoint > 0) {
            // Posted so that the layout has measured its items before their width is read.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View childAt = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                    if (childAt != null) {
                        int width = childAt.getWidth();
                        mManager.getItemCount();
                        mRecyclerView.getWidth();
                        // Example: an AF start at 3000 shifted by 256 gives 2744. With 512-sample
                        // blocks that falls in item 5, so the list scrolls to item 4 with half an
                        // item of negative offset.
                        int correspondingX = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        //找到x对应在哪一个pager
                        int pagerIndex = correspondingX / mBlockSize;
                        int correspondingPagerIndex = pagerIndex - 1;
                        // Item 0 is the floor when the episode lies in the first block.
                        correspondingPagerIndex = correspondingPagerIndex < 0 ? 0 : correspondingPagerIndex;
                        mManager.scrollToPositionWithOffset(correspondingPagerIndex, -width / 2);
                    }
                }
            });
        }
    }

    private void setTime(long second) {
        mTvDuration.setText(formatTime(second));

    }

    /**
     * Splits the seconds into hours, minutes and seconds, and uses the hour format only when the
     * hours are non-zero. 3725 gives 1 h 2 min 5 s; 125 gives 2 min 5 s.
     */
    private String formatTime(long second) {
        long hour = second / 3600;
        long minute = (second % 3600) / 60;
        long sec = (second % 3600) % 60;
        if (hour != 0) {
            return String.format(Locale.getDefault(), getString(R.string.date_hour_min_second), hour, minute, sec);
        } else {
            return String.format(Locale.getDefault(), getString(R.string.date_min_second), minute, sec);
        }
    }

    /**
     * Stores the speed and gain, persists both and shows them. DecimalFormat ##.# drops a trailing
     * .0, so 25 shows as 25mm/s and 12.5 as 12.5mm/s, while the gain always shows one decimal.
     */
    private void setSetting(float walkSpeed, float gain) {
        mWalkSpeed = walkSpeed;
        mGain = gain;
        SharedUtils.putFloat("ecg_walk_speed", mWalkSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);
        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(mWalkSpeed), mGain));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_setting:
                // Opens the speed and gain dialog preset to the current values; a change updates
                // the label, redraws the grid and rebuilds the list with a new block size.
                ECGSettingDialog ecgSettingDialog = new ECGSettingDialog(this);
                ecgSettingDialog.setCheckGain(mGain)
                        .setCheckWalkSpeed(mWalkSpeed);
                ecgSettingDialog.setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                    @Override
                    public void change(float walkSpeed, float gain, int size, int type) {
                        setSetting(walkSpeed, gain);
                        mEcgTableView.setGain(gain);
                        mEcgTableView.invalidate();
                        // update recalculates mBlockSize from the new speed before refreshing the
                        // list.
                        update();
                    }

                });
                ecgSettingDialog.show();
                break;
            case R.id.iv_share:
                // Sharing needs the WeChat app, checked by its package name.
                if (!CheckOtherAppIsInstall.isInstall(this, "com.tencent.mm")) {
                    toast(R.string.please_install_weichat_first);
                    return;
                }
                // An existing PDF for this record is shared directly, without redrawing.
                String sharePDF = getSharePDF();
                if (!TextUtils.isEmpty(sharePDF)) {
                    sharePic(sharePDF);
                    return;
                }
                showLoading(getString(R.string.share_data_generation));
                // Pages are drawn on a separate thread; drawWave writes the PDF, which is then
                // looked up again on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Without decoded samples nothing is drawn and the loading dialog is
                        // closed.
                        if (mPoints != null && mPoints.length > 0) {
                            drawWave(0);
                            XJKLog.i(TAG, "drawWave 2222222222");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String pdf = getSharePDF();
                                    if (!TextUtils.isEmpty(pdf)) {
                                        sharePic(pdf);
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            });
                        } else {
                            toast(R.string.request_data_failed);
                            dismissLoading();
                        }
                    }
                }).start();
                break;
            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;
            case R.id.ecg_tv_save_pdf:
                saveECGReport();
                break;
            // Sets the test name printed in the page header and the PDF name, then asks the
            // presenter for the gain-stability segments at the current position.
            case R.id.iv_gain_stability:
                mCurrentTestType = "增益稳定性";
                createPDFGainStability(isFilter, currentTimeSecond);
                break;
            case R.id.iv_time_veracity:
                mCurrentTestType = "计时准确性";
                createPDFTimeVaracity(isFilter, currentTimeSecond);
                break;
            case R.id.iv_collection:
                // Viewing another account's data (mCheckUserId set) forbids collection and remark
                // changes.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // Toggles isCollect between 0 and 1; the result arrives in onCollectUpdateSuccess.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn, mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");
                break;
            case R.id.iv_remake:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent intent = new Intent(this, ModifyRemarkActivity.class);
                intent.putExtra("remark", mEcgInfo.dataRemark);
                intent.putExtra("fileId", mEcgInfo.id);
                intent.putExtra("userId", mEcgInfo.userId);
                intent.putExtra("isCollect", mEcgInfo.isCollect);
                intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                // Request 1003; a 1002 result carries the updated remark back to onActivityResult.
                startActivityForResult(intent, 1003);
                break;


            case R.id.iv_reverse:
                //反向
                onClickEcgReverse();
                break;
            case R.id.iv_consult:
                // Starts a consultation with this record passed as JSON.
                Intent intentConsult = new Intent(this, ChooseDoctorActivity.class);
                intentConsult.putExtra("hasData", true);
                intentConsult.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                startActivity(intentConsult);
                break;
            case R.id.iv_1min_left:
                // The jump buttons set a signed offset in milliseconds: 1 s, or 1, 5, 10 or 60
                // minutes, in either direction. showNext(false) then validates and loads it.
                nextTime = -1000 * 60;
                showNext(false);
                break;
            case R.id.iv_10min_left:
                nextTime = -1000 * 60 * 10;
                showNext(false);
                break;
            case R.id.iv_1s_left:
                nextTime = -1000 * 1;
                showNext(false);
                break;
            case R.id.iv_60min_left:
                nextTime = -1000 * 3600;
                showNext(false);
                break;
            case R.id.iv_1s_right:
                nextTime = 1000 * 1;
                showNext(false);
                break;
            case R.id.iv_10min_right:
                nextTime = 1000 * 60 * 10;
                showNext(false);
                break;
            case R.id.iv_60min_right:
                nextTime = 1000 * 3600;
                showNext(false);
                break;
            case R.id.iv_1min_right:
                nextTime = 1000 * 60;
                showNext(false);
                break;
            case R.id.iv_5min_right:
                nextTime = 1000 * 60 * 5;
                showNext(false);
                break;
            case R.id.iv_5min_left:
                nextTime = -1000 * 60 * 5;
                showNext(false);
                break;
            // Toggles filtering and reloads the current position without moving.
            case R.id.ecg_tv_filter_state:
                isFilter = !isFilter;
                showNext(true);
                break;
            // Appends a screen capture to the open report.
            case R.id.ecg_tv_screen_shot:
                screenShot();
                break;
            default:
                break;
        }
    }

    /**
     * Shows loading and asks the presenter for the segments; the pages are drawn in
     * onDecodePDFGainStability.
     */
    private void createPDFGainStability(boolean isFilter, long historyTime) {
        showLoading();
        mEcgPresenter.createPDFGainStability(isFilter, historyTime);
    }

    /**
     * Flips the waveform sign. Rebinding passes the flag to each block, and the report drawers and
     * the PDF name also read it.
     */
    private void onClickEcgReverse() {
        reverse = !reverse;
        mAdapter.notifyDataSetChanged();
        if (reverse) {
            // A light grey tint marks reverse as on; the background is transparent when it is off.
            mIvReverse.setBackgroundColor(0x0D000000);
        } else {
            mIvReverse.setBackgroundColor(0X00000000);
        }
    }

    /**
     * Draws one waveform per row and six rows per page on A4 landscape bitmaps. Each row is
     * labelled with its checkpoint time and each full page is saved; the pages are then merged
     * into a PDF prefixed with the test name. UI calls go through runOnUiThread, so the method can
     * run off the main thread.
     */
    @Override
    public void onDecodePDFGainStability(float[][] buffer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        XJKLog.e(TAG, "onDecodePDFGainStability begin");
        // Drops page paths from any earlier report so that savePDF includes only these pages.
        mBitmaps.clear();
        if (buffer != null) {
            // Millimetres per sample at a fixed 25 mm/s. At 256 Hz each sample advances 25/256 ≈
            // 0.098 mm, so a 2560-sample row is 250 mm wide.
            float sampleWidth = 25 * mPrinterUnit / mSample;
            float yiMargin = mPrinterUnit * 5;//边缩进
            // The grid starts 20 mm from the left (5 × 5 mm − 5 mm); waves start a further 5 mm
            // in.
            float realStartX = yiMargin * 5 - yiMargin;
            // One second of samples; it is checked against 0 before any waveform is drawn.
            int modSizeLimit = 1 * mSample;
            mTotalLines = buffer.length;
            // Measures a timestamp-shaped string once to size the gap under each row;
            // timeTextHeight adds 60 px to the text height.
            String TIME_PATTERN = "0000-00-00 00:00:00";
            Paint timePaint = new Paint();
            timePaint.setTextSize(50);
            Rect r = new Rect();
            timePaint.getTextBounds(TIME_PATTERN, 0, TIME_PATTERN.length(), r);
            int timeTextWidth = r.width();
            int timeTextHeight = r.height() + 60;
            Bitmap bitmap = null;
            Canvas canvas = null;
            Path path = null;
            Paint wavePaint = null;
            int currentLine = 0;
            int index;
            // Each entry of buffer becomes one row. currentLine counts the rows on the current
            // page, and a fresh page bitmap starts whenever it is 0.
            for (index = 0; index < buffer.length; index++) {
                float[] wave = buffer[index];
                long mTime = currentTimeSecond;
                switch (index) {  //各段波形对应的时间：1、2、5、10、20、30、45分钟，之后每小时一段
                    case 0:
                        mTime += 60000L;
                        break;
                    case 1:
                        mTime += 120000L;
                        break;
                    case 2:
                        mTime += 300000L;
                        break;
                    case 3:
                        mTime += 600000L;
                        break;
                    case 4:
                        mTime += 1200000L;
                        break;
                    case 5:
                        mTime += 1800000L;
                        break;
                    case 6:
                        mTime += 2700000L;
                        break;
                    default:
                        // From index 7 on, whole hours are added: index 7 gives 1 h and index 8
                        // gives 2 h.
                        mTime += (index - 6) * 3600000;
                        break;
                }
                // At most mPointNumOneLine − 1 samples of a wave are plotted, so a wave longer
                // than ten seconds is cut to one row.
                int charsquantity = wave.length - 1;
                if (charsquantity > mPointNumOneLine - 1) {
                    charsquantity = mPointNumOneLine - 1;
                }

                //每毫伏对应的纵向像素数
                float heightValue = (mGain * mPrinterUnit) / (1);

                // New page: allocates the bitmap, then draws the header, footer, grid, calibration
                // pulses, tick labels and frame before any waveform.
                if (currentLine == 0) {
                    mLineH = mPrinterUnit * 5 * 5;
                    // 297 × 210 mm plus one pixel in each direction, in RGB_565 without alpha.
                    bitmap = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);
                    int vWidth = bitmap.getWidth();
                    int vHeigh = bitmap.getHeight();
                    rect = new Rect(0, 0, vWidth, vHeigh);
                    srcRect = new Rect(0, 0, vWidth, vHeigh);
                    canvas = new Canvas(bitmap);
                    wavePaint = new Paint();
                    canvas.drawColor(Color.WHITE);
                    //每张图的高度
                    int oneBitmapHeight = (int) mLineH * 6 + timeTextHeight * 6 + 420 + 1 + 400;

                    timePaint.setColor(Color.DKGRAY);
                    timePaint.setStrokeWidth(3);
                    timePaint.setTextSize(70);
                    timePaint.setAntiAlias(true);
                    Rect titleRect = new Rect();
                    String title = getString(R.string.ecg_inspection_report);
                    timePaint.getTextBounds(title, 0, title.length(), titleRect);
                    int titleWidth = titleRect.width();
                    int titleHeight = titleRect.height();

                    //定位
                    float titleStartX = vWidth / 2 - titleWidth / 2;
                    int titleStartY = titleHeight + 100;
                    canvas.drawText(title, titleStartX, titleStartY, timePaint);

                    titleStartY += 20;
                    // Divider 20 px below the title baseline.
                    canvas.drawLine(2 * mPrinterUnit, titleStartY, vWidth - 2 * mPrinterUnit, titleStartY, timePaint);

                    titleStartY += 3;
                    timePaint.setTextSize(50);

                    // Patient line: the name (or the phone number when the name is empty), then
                    // sex and age, each placed 5 mm after the previous text's width.
                    UserInfo userInfo = UserModel.getLocalUserInfo();
                    String name = "";
                    if (userInfo != null) {
                        name = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
                    }
                    String nameText = getString(R.string.name_content, name);
                    Rect nameTextRect = new Rect();
                    timePaint.getTextBounds(nameText, 0, nameText.length(), nameTextRect);
                    int nameTextWidth = nameTextRect.width();
                    int nameTextHeight = nameTextRect.height();
                    // The baseline moves down by the name height plus 30 px; sex and age share
                    // that baseline.
                    canvas.drawText(nameText, mPrinterUnit * 5, titleStartY += nameTextHeight + 30, timePaint);

                    // A sex value of 0 prints 男 and any other value prints 女; without a user the
                    // field is empty.
                    String sexText = getString(R.string.sex_content, userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女"));
                    Rect sexTextRect = new Rect();
                    timePaint.getTextBounds(sexText, 0, sexText.length(), sexTextRect);
                    int sexTextWidth = sexTextRect.width();
                    int sexTextHeight = sexTextRect.height();
                    canvas.drawText(sexText, mPrinterUnit * 5 + nameTextWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    String ageText = getString(R.string.age_content, userInfo == null || userInfo.birthday == null ? "" : String.valueOf(UserInfo.getAge(userInfo.birthday)));
                    Rect ageTextRect = new Rect();
                    timePaint.getTextBounds(ageText, 0, ageText.length(), ageTextRect);
                    int ageTextWidth = ageTextRect.width();
                    int ageTextHeight = ageTextRect.height();
                    canvas.drawText(ageText, mPrinterUnit * 5 + nameTextWidth + 5 * mPrinterUnit + sexTextWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    // Second line: measurement start, duration, then the heart-rate fields when
                    // known, placed left to right by measured widths.
                    String testTimeText = getString(R.string.measure_time_content, mEcgInfo.startTime);
                    Rect testTimeRect = new Rect();
                    timePaint.getTextBounds(testTimeText, 0, testTimeText.length(), testTimeRect);
                    int testTimeeWidth = testTimeRect.width();
                    int testTimeeHeight = testTimeRect.height();
                    // The second header line sits 30 px plus its own height below the first.
                    titleStartY += 30 + testTimeeHeight;
                    canvas.drawText(testTimeText, mPrinterUnit * 5, titleStartY, timePaint);

                    String durationText = getString(R.string.time_length_content, formatTime(mDuration));
                    Rect durationRect = new Rect();
                    timePaint.getTextBounds(durationText, 0, durationText.length(), durationRect);
                    int durationWidth = durationRect.width();
                    int durationHeight = durationRect.height();
                    canvas.drawText(durationText, mPrinterUnit * 5 + testTimeeWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    //展示最大最小平均心率数据
                    if (mEcgHrInfo != null) {
                        // Heart-rate fields are drawn only when a summary is available: average,
                        // then maximum, then minimum, each 5 mm after the previous one.
                        String avgHrText = getString(R.string.avg_content, mEcgHrInfo.AVGHr);
                        Rect avgHrRect = new Rect();
                        timePaint.getTextBounds(avgHrText, 0, avgHrText.length(), avgHrRect);
                        int avgHrWidth = avgHrRect.width();
                        int avgHrHeight = avgHrRect.height();
                        canvas.drawText(avgHrText, mPrinterUnit * 5 + testTimeeWidth + 5 * mPrinterUnit + durationWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                        String maxHrText = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);
                        Rect maxHrRect = new Rect();
                        timePaint.getTextBounds(maxHrText, 0, maxHrText.length(), maxHrRect);
                        int maxHrWidth = maxHrRect.width();
                        int maxHrHeight = maxHrRect.height();
                        canvas.drawText(maxHrText, mPrinterUnit * 5 + testTimeeWidth + 5 * mPrinterUnit + durationWidth + 5 * mPrinterUnit + avgHrWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                        String minHrText = getString(R.string.min_hr_content, mEcgHrInfo.minHr);
                        Rect minHrRect = new Rect();
                        timePaint.getTextBounds(minHrText, 0, minHrText.length(), minHrRect);
                        int minHrWidth = minHrRect.width();
                        int minHrHeight = minHrRect.height();
                        canvas.drawText(minHrText, mPrinterUnit * 5 + testTimeeWidth + 5 * mPrinterUnit + durationWidth + 5 * mPrinterUnit + avgHrWidth + 5 * mPrinterUnit + maxHrWidth + 5 * mPrinterUnit, titleStartY, timePaint);
                    }

                    String appNameText = getString(R.string.app_name);
                    Rect appNameRect = new Rect();
                    timePaint.getTextBounds(appNameText, 0, appNameText.length(), appNameRect);
                    int appNameWidth = appNameRect.width();
                    int appNameHeight = appNameRect.height();
                    // The app name is right-aligned 5 mm from the edge, with the launcher icon at
                    // half size 5 mm to its left.
                    canvas.drawText(appNameText, vWidth - appNameWidth - mPrinterUnit * 5, titleStartY, timePaint);

                    //画logo
                    timePaint.setAntiAlias(true);
                    timePaint.setFilterBitmap(true);
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
                    Matrix matrix = new Matrix();
                    matrix.preScale(0.5f, 0.5f);
                    logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, false);
                    canvas.drawBitmap(logo, vWidth - appNameWidth - mPrinterUnit * 5 - logo.getWidth() - 5 * mPrinterUnit, titleStartY - logo.getHeight(), timePaint);

                    titleStartY += 30;

                    canvas.drawLine(2 * mPrinterUnit, titleStartY, vWidth - 2 * mPrinterUnit, titleStartY, timePaint);

                    //绘制免责声明
                    String disclaimeText = getString(R.string.ecg_report_disclaimer);
                    Rect disclaimeTextRect = new Rect();
                    timePaint.getTextBounds(disclaimeText, 0, disclaimeText.length(), disclaimeTextRect);
                    int disclaimeTextWidth = disclaimeTextRect.width();
                    int disclaimeWidth = disclaimeTextRect.height();
                    // Disclaimer centred 120 px above the page bottom.
                    canvas.drawText(disclaimeText, (vWidth - disclaimeTextWidth) / 2, bitmap.getHeight() - 120, timePaint);

                    //绘制页码
                    int fragmentCount = buffer.length / 6;
                    // The page total is buffer.length / 6 rounded up, so 8 waves give 2 pages.
                    if (buffer.length % 6 != 0) {
                        fragmentCount += 1;
                    }

                    // The page number comes from the first wave on the page: with 8 waves, index 6
                    // prints (2/2).
                    String fragmentCountText = "(" + (index / 6 + 1) + "/" + fragmentCount + ")";
                    Rect fragmentCountRect = new Rect();
                    timePaint.getTextBounds(fragmentCountText, 0, fragmentCountText.length(), fragmentCountRect);
                    int fragmentCountWidth = fragmentCountRect.width();
                    int fragmentCountTextHeight = fragmentCountRect.height();
                    canvas.drawText(fragmentCountText, (vWidth - fragmentCountWidth) / 2, oneBitmapHeight - 400 + mPrinterUnit * 8, timePaint);

                    String oLine1Text = getString(R.string.physician_advice);
                    Rect oLine1TextRect = new Rect();
                    timePaint.getTextBounds(oLine1Text, 0, oLine1Text.length(), oLine1TextRect);
                    // Doctor-advice heading, 2 mm under the page number.
                    canvas.drawText(oLine1Text, mPrinterUnit * 5, oneBitmapHeight - 400 + mPrinterUnit * 8 + mPrinterUnit * 2, timePaint);

                    wavePaint.setStyle(Paint.Style.STROKE);
                    // Grid bottom: 420 plus six rows and the five gaps between them.
                    float nextOneLineStartY = 420 + mLineH * 6 + timeTextHeight * 5;
                    // Grid right edge: 255 mm past realStartX, which is a 5 mm lead-in plus ten
                    // seconds at 25 mm/s.
                    float endX = realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5;

                    int verticalLineCount = 0;
                    // Vertical lines every millimetre, with every fifth heavier and red; each line
                    // is drawn as six segments, one per row, skipping the label gaps.
                    for (float i = realStartX; i < endX; i = verticalLineCount * mPrinterUnit + realStartX) {//格子竖线
                        if (verticalLineCount % 5 == 0) {//大
                            wavePaint.setColor(0xafff0000);
                            wavePaint.setStrokeWidth(3.0f);
                        } else {//小
                            wavePaint.setColor(0x77666666);
                            wavePaint.setStrokeWidth(2.0f);
                        }
                        // Row 0 spans 420 to 420 + 25 mm; each following row starts one
                        // timeTextHeight gap lower.
                        float second = 420 + mLineH;//上面大格
                        canvas.drawLine(i, 420, i, second, wavePaint);

                        second += timeTextHeight;
                        canvas.drawLine(i, second, i, second + mLineH, wavePaint);

                        second += mLineH + timeTextHeight;
                        canvas.drawLine(i, second, i, second + mLineH, wavePaint);

                        second += mLineH + timeTextHeight;
                        canvas.drawLine(i, second, i, second + mLineH, wavePaint);

                        second += mLineH + timeTextHeight;
                        canvas.drawLine(i, second, i, second + mLineH, wavePaint);

                        second += mLineH + timeTextHeight;
                        canvas.drawLine(i, second, i, second + mLineH, wavePaint);

                        verticalLineCount++;
                    }

                    int m1mmLineIndex = 25;
                    int m5mmIndex = 0;
                    float startY = 420;
                    for (int i = 0; i < 156; i++) {
                        if (i == m5mmIndex) {
                            wavePaint.setColor(0xafff0000);
                            wavePaint.setStrokeWidth(3.0f);
                            if (i != m1mmLineIndex) {
                                m5mmIndex += 5;
                            }
                        } else {
                            wavePaint.setColor(0x77666666);
                            wavePaint.setStrokeWidth(2.0f);
                        }
                        // i > 0 excludes the first line; m1mmLineIndex steps by 26, and after each
                        // gap m5mmIndex moves to the next row's first line.
                        boolean needTimeTextDraw = (i > 0 && i == m1mmLineIndex);
                        if (needTimeTextDraw) {
                            wavePaint.setColor(ContextCompat.getColor(this, R.color.blue));
                            canvas.drawLine(realStartX, startY, endX, startY, wavePaint);
                            startY += timeTextHeight;
                            m1mmLineIndex += 26;
                            m5mmIndex++;
                        } else {
                            canvas.drawLine(realStartX, startY, endX, startY, wavePaint);
                            startY += mPrinterUnit;
                        }
                    }

                    // Pulse per row: 1 mm flat, a rise of mGain mm (1 mV), 2 mm across, back down,
                    // then 1 mm flat; at 10 mm/mV it is 10 mm tall.
                    wavePaint.setColor(Color.BLUE);//绘制校准基线
                    wavePaint.setStrokeWidth(3);
                    for (int i = 0; i < 6; i++) {
                        // Pulse baseline 15 mm below each row top: row 2 sits at 420 + 2 × (25 mm
                        // + timeTextHeight) + 15 mm.
                        mCalibrationBase = i * mLineH + 420 + mPrinterUnit * 3 * 5 + i * timeTextHeight;
                        float calibrationTop = mCalibrationBase - mPrinterUnit * 5 * 2 * mGain / 10;
                        canvas.drawLine(realStartX, mCalibrationBase, realStartX + mPrinterUnit, mCalibrationBase, wavePaint);
                        canvas.drawLine(realStartX + mPrinterUnit, mCalibrationBase, realStartX + mPrinterUnit, calibrationTop, wavePaint);
                        canvas.drawLine(realStartX + mPrinterUnit, calibrationTop, realStartX + mPrinterUnit * 3, calibrationTop, wavePaint);
                        canvas.drawLine(realStartX + mPrinterUnit * 3, mCalibrationBase, realStartX + mPrinterUnit * 3, calibrationTop, wavePaint);
                        canvas.drawLine(realStartX + mPrinterUnit * 3, mCalibrationBase, realStartX + mPrinterUnit * 4, mCalibrationBase, wavePaint);
                    }

                    wavePaint.setColor(Color.BLACK);
                    wavePaint.setStrokeWidth(2);

                    Paint textPaint = new Paint();
                    textPaint.setColor(Color.DKGRAY);
                    textPaint.setStrokeWidth(2);
                    textPaint.setTextSize(40);
                    textPaint.setAntiAlias(true);

                    // Ticks and labels 0S to 10S every 25 mm (one second at 25 mm/s) along the
                    // grid bottom, starting where the waveform starts.
                    for (int i = 0; i < 11; i++) {
                        canvas.drawLine(realStartX + mPrinterUnit * 5 + i * mPrinterUnit * 5 * 5, nextOneLineStartY - 60, realStartX + i * mPrinterUnit * 5 * 5 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);
                        canvas.drawText(i + "S", realStartX + i * mPrinterUnit * 5 * 5 + mPrinterUnit * 5, nextOneLineStartY, textPaint);
                    }
                    wavePaint.setStrokeWidth(3);

                    // Heavier outer frame around the whole grid area.
                    canvas.drawLine(realStartX, 420, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, wavePaint);//外横线边界
                    canvas.drawLine(realStartX, nextOneLineStartY, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);

                    canvas.drawLine(realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);//外纵线边界
                    canvas.drawLine(realStartX, 420, realStartX, nextOneLineStartY, wavePaint);
                    // 10 px border around the whole page bitmap.
                    wavePaint.setStrokeWidth(10);
                    canvas.drawLine(0, 0, bitmap.getWidth(), 0, wavePaint);
                    canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), wavePaint);
                    canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), wavePaint);
                    canvas.drawLine(0, 0, 0, bitmap.getHeight(), wavePaint);

                    //绘制导联线信息
                    String machineType = "";

                    // Device name from deviceTypeVer: jkw, jkc or txj, where the first match wins;
                    // otherwise the name is empty.
                    if (!TextUtils.isEmpty(mEcgInfo.deviceTypeVer)) {
                        if (mEcgInfo.deviceTypeVer.contains("jkw")) {
                            machineType = getString(R.string.jkwear);
                        } else if (mEcgInfo.deviceTypeVer.contains("jkc")) {
                            machineType = getString(R.string.jkcare);
                        } else if (mEcgInfo.deviceTypeVer.contains("txj")) {
                            machineType = getString(R.string.ecg_list_device_txj);
                        }
                    }

                    // Header label right-aligned above the grid, with the device, lead, test name,
                    // the fixed 25 mm/s and the current gain.
                    String oLineText = machineType + "   " + "Ⅰ导联" + "   " + mCurrentTestType + getString(R.string.ecg_filter_register_pdf_parameter, 25f, mGain);
                    Rect oLineTextRect = new Rect();
                    textPaint.getTextBounds(oLineText, 0, oLineText.length(), oLineTextRect);
                    int oLineTextWidth = oLineTextRect.width();
                    int oLineTextHeight = oLineTextRect.height();
                    canvas.drawText(oLineText, vWidth - mPrinterUnit * 5 * 5 - oLineTextWidth, 415, textPaint);

                    wavePaint.setAntiAlias(true);
                    wavePaint.setStyle(Paint.Style.STROKE);
                    wavePaint.setStrokeWidth(2);
                    wavePaint.setColor(Color.BLACK);
                    path = new Path();
                    // modSizeLimit is one second of samples; when it is 0 the method returns
                    // before any page is saved or merged.
                    if (modSizeLimit == 0) {
                        XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                        return;
                    }
                }
                // Row baseline, at the same y as that row's calibration pulse.
                float centomY = 420 + (currentLine) * mLineH + mPrinterUnit * 3 * 5 + currentLine * timeTextHeight;//当前行中线
                path.moveTo(realStartX + yiMargin, centomY);

                float qtanty = 0;
                boolean mNewPage = false;
                // mNewPage ends the sample loop early once a page has been saved inside it.
                for (int i = 0; i < charsquantity && mNewPage == false; ) {
                    float valueource = 0;
                    if (reverse) {
                        valueource = wave[i++] * -1;
                    } else {
                        valueource = wave[i++];
                    }
                    // The post-increment makes i a 1-based count, so the first nine samples of
                    // every wave are plotted as 0.
                    if (i < 10) {
                        valueource = 0;
                    }

                    // Values are clamped to +10 mm and −15 mm around the baseline before being
                    // added to it; in canvas coordinates a positive value lands below the
                    // baseline.
                    float bottomaxis = valueource * heightValue;
                    if (bottomaxis > yiMargin * 2) {
                        qtanty = centomY + yiMargin * 2;
                    } else if (bottomaxis < -yiMargin * 3) {
                        qtanty = centomY - yiMargin * 3;
                    } else {
                        qtanty = centomY + bottomaxis;
                    }
                    int startPos = i;
                    float ccmmqtanty = qtanty;
                    //路径一点点向右移动
                    float xx = ((startPos - 1) % mPointNumOneLine) * sampleWidth + realStartX + yiMargin;
                    XJKLog.d(TAG, "--------------- X = " + xx + " y = " + ccmmqtanty + "  startPos = " + startPos + " center = " + centomY);
                    // x wraps every mPointNumOneLine samples: at 256 Hz, sample count 257 lies 256
                    // × 25/256 = 25 mm (one second) after the wave start.
                    path.lineTo(xx, ccmmqtanty);

                    // Row-full branch: strokes and frames the row and prints its time under it. It
                    // then either saves the page after the sixth row and stops this wave, or moves
                    // the path to the next baseline.
                    if (startPos == mPointNumOneLine) {//一行画满
                        canvas.drawPath(path, wavePaint);
                        float jline_cm_startY = 420 + currentLine * mLineH;
                        float jline_cm_endY = 420 + (currentLine + 1) * mLineH;
                        float rline_cm_startY = 420 + currentLine * mLineH;
                        float rline_cm_endY = 420 + (currentLine + 1) * mLineH;
                        float rlineStartX = realStartX + yiMargin * 5 * 10 + yiMargin;
                        float rlineEndX = rlineStartX;

                        if (currentLine > 0) {
                            jline_cm_startY = jline_cm_startY + currentLine * timeTextHeight;
                            rline_cm_startY = rline_cm_startY + currentLine * timeTextHeight;
                            jline_cm_endY = jline_cm_endY + currentLine * timeTextHeight;
                            rline_cm_endY = rline_cm_endY + currentLine * timeTextHeight;
                        }

                        wavePaint.setStrokeWidth(3.0f);
                        canvas.drawLine(realStartX, jline_cm_startY, rlineStartX, rline_cm_startY, wavePaint);//上线
                        canvas.drawLine(realStartX, jline_cm_startY, realStartX, jline_cm_endY, wavePaint);
                        canvas.drawLine(rlineStartX, rline_cm_startY, rlineEndX, rline_cm_endY, wavePaint);
                        canvas.drawLine(realStartX, jline_cm_endY, rlineEndX, rline_cm_endY, wavePaint);

                        //绘制时间
                        timePaint.setColor(Color.DKGRAY);
                        timePaint.setStrokeWidth(3);
                        timePaint.setTextSize(50);
                        timePaint.setAntiAlias(true);
                        // The row time is printed just under the row frame, half a gap plus 18 px
                        // below its bottom.
                        canvas.drawText(DateUtils.format_yyyyMMddHHmmss(mTime), realStartX, jline_cm_endY + timeTextHeight / 2 + 18, timePaint);

                        // On the sixth row the page is saved under id + share + wave index;
                        // savePhotoToSDCard recycles the bitmap.
                        if (currentLine == 6 - 1) {
                            canvas.drawPath(path, wavePaint);
                            currentLine = 0;
                            savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + index));
                            XJKLog.e(TAG, "drawWave 分页 33333:" + index);
                            mNewPage = true;
                        } else {
                            currentLine++;
                            centomY = 420 + (currentLine) * mLineH + mPrinterUnit * 3 * 5 + currentLine * timeTextHeight;//换行中线
                            path.reset();
                            path.moveTo(realStartX + yiMargin, centomY);
                            XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentLine);
                        }
                    }
                    if (startPos % modSizeLimit == 0) {
                        int valuePoint = (startPos / mSample);
                    }
                }
                // Normal end of a wave: strokes the row, frames it and prints its checkpoint time.
                // It then saves the page after row six, or starts the next row's path.
                if (mNewPage == false) {
                    canvas.drawPath(path, wavePaint);
                    float jline_cm_startY = 420 + currentLine * mLineH;
                    float jline_cm_endY = 420 + (currentLine + 1) * mLineH;
                    float rline_cm_startY = 420 + currentLine * mLineH;
                    float rline_cm_endY = 420 + (currentLine + 1) * mLineH;
                    float rlineStartX = realStartX + yiMargin * 5 * 10 + yiMargin;
                    float rlineEndX = rlineStartX;

                    if (currentLine > 0) {
                        jline_cm_startY = jline_cm_startY + currentLine * timeTextHeight;
                        rline_cm_startY = rline_cm_startY + currentLine * timeTextHeight;
                        jline_cm_endY = jline_cm_endY + currentLine * timeTextHeight;
                        rline_cm_endY = rline_cm_endY + currentLine * timeTextHeight;
                    }

                    wavePaint.setStrokeWidth(3.0f);
                    canvas.drawLine(realStartX, jline_cm_startY, rlineStartX, rline_cm_startY, wavePaint);//上线
                    canvas.drawLine(realStartX, jline_cm_startY, realStartX, jline_cm_endY, wavePaint);
                    canvas.drawLine(rlineStartX, rline_cm_startY, rlineEndX, rline_cm_endY, wavePaint);
                    canvas.drawLine(realStartX, jline_cm_endY, rlineEndX, rline_cm_endY, wavePaint);

                    timePaint.setColor(Color.DKGRAY);
                    timePaint.setStrokeWidth(3);
                    timePaint.setTextSize(50);
                    timePaint.setAntiAlias(true);
                    canvas.drawText(DateUtils.format_yyyyMMddHHmmss(mTime), realStartX, jline_cm_endY + timeTextHeight / 2 + 18, timePaint);

                    // The page is full after six waves: it is saved and currentLine is reset, so
                    // the next wave allocates a new bitmap.
                    if (currentLine == 6 - 1) {
                        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + index));
                        XJKLog.e(TAG, "drawWave 分页 44444:" + index);
                        currentLine = 0;
                    } else {
                        currentLine++;
                        float newLineCenter = 420 + (currentLine) * mLineH + mPrinterUnit * 3 * 5 + currentLine * timeTextHeight;//换行中线
                        path.reset();
                        path.moveTo(realStartX + yiMargin, newLineCenter);
                        XJKLog.d(TAG, "drawWave  mCurrentLines = " + currentLine + " center=" + newLineCenter);
                    }
                }
            }

            // A partial last page (a wave count that is not a multiple of 6) is saved here; with
            // an exact multiple, the last page was already saved in the loop.
            if (buffer.length % 6 != 0) {
                //最后一张
                canvas.drawPath(path, wavePaint);
                savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + index));
                XJKLog.e(TAG, "drawWave 分页 5555555:" + index);
            }
        }
        try {
            // Merges the page PNGs into one PDF named with the gain-stability test prefix; a
            // failure is only logged.
            savePDF("增益稳定性");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The PNGs are deleted after merging; their paths stay in mBitmaps until the next report
        // clears the list.
        deleteSharePic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    /**
     * Shows loading and asks the presenter for the time-accuracy segments; drawing follows in
     * onDecodePDFTimeVaracity.
     */
    private void createPDFTimeVaracity(boolean varacity, long current) {
        showLoading();
        mEcgPresenter.createPDFTimeVaracity(varacity, current);
    }

    /**
     * Draws one A4 landscape page per segment, with checkpoints at the record start, +1 h, +8 h
     * and +23 h. Each page holds up to six ten-second rows of its segment, and the pages are then
     * merged into a PDF prefixed with the test name.
     */
    @Override
    public void onDecodePDFTimeVaracity(float[][] ecgDataTimeVaracity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        mBitmaps.clear();
        if (ecgDataTimeVaracity != null) {
            for (int i = 0; i < ecgDataTimeVaracity.length; i++) {
                float[] ecgData = ecgDataTimeVaracity[i];
                // Segments beyond the fourth keep the unshifted current position as their start
                // time.
                long currentTimeSecond1 = currentTimeSecond;
                // each page starts 30 s before its checkpoint
                if (i == 0) {
                    currentTimeSecond1 += -1000 * 30;
                } else if (i == 1) {
                    currentTimeSecond1 += 1000 * 60 * 60 - 1000 * 30;
                } else if (i == 2) {
                    currentTimeSecond1 += 1000 * 8 * 60 * 60 - 1000 * 30;
                } else if (i == 3) {
                    currentTimeSecond1 += 1000 * 23 * 60 * 60 - 1000 * 30;
                }
                // Rows needed for this segment, rounded up; 15360 samples at 256 Hz give 6.
                mTotalLines = ecgData.length % mPointNumOneLine > 0 ? ecgData.length / mPointNumOneLine + 1 : ecgData.length / mPointNumOneLine;
                mLineH = 5 * 5 * mPrinterUnit;
                // 20 mm left padding, the same grid origin as on the gain-stability pages.
                float padding = 5 * 5 * mPrinterUnit - 5 * mPrinterUnit;
                Bitmap bitmap = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                Canvas canvas = new Canvas(bitmap); //初始化画布绘制的图像到bitmap上

                Paint gridding_paint = new Paint();
                canvas.drawColor(Color.WHITE);

                int rectTopStart = 420;
                // Layout reference: the grid runs from y 420 to rectTopEnd − 400, which is six 25
                // mm rows plus 1 px; the text below the grid is positioned from it.
                int rectTopEnd = rectTopStart + (int) mLineH * 6 + 1 + 400;

                Paint txPaint = new Paint();
                txPaint.setColor(Color.DKGRAY);
                txPaint.setStrokeWidth(3f);
                txPaint.setTextSize(70);
                txPaint.setAntiAlias(true);

                //设置title字体
                Rect trect = new Rect();
                String string = getString(R.string.ecg_inspection_report);
                txPaint.getTextBounds(string, 0, string.length(), trect);
                int width = trect.width();
                int height = trect.height();
                // Title centred 100 px plus its height from the top, with a divider 20 px below.
                float x = bitmapWidth / 2 - width / 2;
                int y = height + 100;
                canvas.drawText(string, x, y, txPaint);

                //title 下面线
                canvas.drawLine(2 * mPrinterUnit, y + 20, bitmapWidth - 2 * mPrinterUnit, y + 20, txPaint);


                y = y + 20 + 3;
                //设置内容体字体
                txPaint.setTextSize(50);
                UserInfo userInfo = UserModel.getLocalUserInfo();
                String name = "";
                if (userInfo != null) {
                    name = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
                }
                Rect bounds2 = new Rect();
                String hur_valume = getString(R.string.name_content, name);
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int sex_width = bounds2.width();
                int sex_height = bounds2.height();
                // Patient fields start 5 mm from the left, each following the previous one's width
                // plus 5 mm.
                canvas.drawText(hur_valume, 5 * mPrinterUnit, y + sex_height + 30, txPaint);

                bounds2 = new Rect();
                hur_valume = getString(R.string.sex_content, userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女"));
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int sex_width2 = bounds2.width();
                int sex_height2 = bounds2.height();
                canvas.drawText(hur_valume, 5 * mPrinterUnit + sex_width + 5 * mPrinterUnit, y + sex_height + 30, txPaint);


                bounds2 = new Rect();
                hur_valume = getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int heart_width = bounds2.width();
                int heart_height = bounds2.height();
                canvas.drawText(hur_valume, 5 * mPrinterUnit + sex_width + 5 * mPrinterUnit + sex_width2 + 5 * mPrinterUnit, y + sex_height + 30, txPaint);

                bounds2 = new Rect();
                hur_valume = getString(R.string.measure_time_content, mEcgInfo.startTime);
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int avg_width = bounds2.width();
                int avg_height = bounds2.height();
                canvas.drawText(hur_valume, 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);

                bounds2 = new Rect();
                String inspection_time = getString(R.string.time_length_content, formatTime(mDuration));
                txPaint.getTextBounds(inspection_time, 0, inspection_time.length(), bounds2);
                int inspection_time_width = bounds2.width();
                int inspection_time_height = bounds2.height();
                canvas.drawText(inspection_time, 5 * mPrinterUnit + avg_width + 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);

                if (mEcgHrInfo != null) {
                    bounds2 = new Rect();
                    hur_valume = getString(R.string.avg_content, mEcgHrInfo.AVGHr);
                    txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                    int heart_width22 = bounds2.width();
                    int heart_height22 = bounds2.height();
                    canvas.drawText(hur_valume, 5 * mPrinterUnit + avg_width + 5 * mPrinterUnit + inspection_time_width + 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);


                    bounds2 = new Rect();
                    hur_valume = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);
                    txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                    int heart_width3 = bounds2.width();
                    int heart_height3 = bounds2.height();
                    canvas.drawText(hur_valume, 5 * mPrinterUnit + avg_width + 5 * mPrinterUnit + inspection_time_width + 5 * mPrinterUnit + heart_width22 + 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);

                    bounds2 = new Rect();
                    hur_valume = getString(R.string.min_hr_content, mEcgHrInfo.minHr);
                    txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                    int heart_width4 = bounds2.width();
                    int heart_height4 = bounds2.height();
                    canvas.drawText(hur_valume, 5 * mPrinterUnit + avg_width + 5 * mPrinterUnit + inspection_time_width + 5 * mPrinterUnit + heart_width22 + 5 * mPrinterUnit + heart_width3 + 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);
                }

                bounds2 = new Rect();
                hur_valume = getString(R.string.app_name);
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int heart_width5 = bounds2.width();
                int heart_height5 = bounds2.height();
                canvas.drawText(hur_valume, bitmapWidth - heart_width5 - 5 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height, txPaint);

                txPaint.setAntiAlias(true);
                txPaint.setFilterBitmap(true);
                Bitmap tbp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
                Matrix martx = new Matrix();
                martx.preScale(0.5f, 0.5f);
                Bitmap nbp = Bitmap.createBitmap(tbp, 0, 0, tbp.getWidth(), tbp.getHeight(), martx, false);
                canvas.drawBitmap(nbp, bitmapWidth - heart_width5 - 5 * mPrinterUnit - nbp.getWidth() - 5 * mPrinterUnit, y + sex_height + 30 + avg_height + 30 - nbp.getHeight(), txPaint);

                canvas.drawLine(2 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height + 30, bitmapWidth - 2 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height + 30, txPaint);

                String disclaimInfo = getString(R.string.ecg_report_disclaimer);
                Rect bounds33 = new Rect();
                txPaint.getTextBounds(disclaimInfo, 0, disclaimInfo.length(), bounds33);
                int size_width33 = bounds33.width();
                int size_height33 = bounds33.height();
                canvas.drawText(disclaimInfo, (bitmapWidth - size_width33) / 2, bitmap.getHeight() - 120, txPaint);

                // The page number is the segment index + 1 over the segment count.
                String page = "(" + (i + 1) + "/" + ecgDataTimeVaracity.length + ")";
                Rect bounds3 = new Rect();
                txPaint.getTextBounds(page, 0, page.length(), bounds3);
                int size_width3 = bounds3.width();
                int size_height3 = bounds3.height();
                canvas.drawText(page, (bitmapWidth - size_width3) / 2, rectTopEnd - 400 + 8 * mPrinterUnit, txPaint);

                // The start time printed under the grid is the checkpoint minus 30 s, computed
                // above.
                String startTime = "波形开始时间：" + DateUtils.format_yyyyMMddHHmmss(currentTimeSecond1);
                Rect bounds = new Rect();
                txPaint.getTextBounds(startTime, 0, startTime.length(), bounds);
                int size_width = bounds.width();
                int size_height = bounds.height();
                canvas.drawText(startTime, 5 * mPrinterUnit, rectTopEnd - 400 + 8 * mPrinterUnit + 0 + 2 * mPrinterUnit, txPaint);

                int dy = (int) (0 + (size_height + 2 * mPrinterUnit));

                String advice_text = getString(R.string.physician_advice);
                Rect bounds1 = new Rect();
                txPaint.getTextBounds(advice_text, 0, advice_text.length(), bounds1);
                canvas.drawText(advice_text, 5 * mPrinterUnit, rectTopEnd - 400 + 8 * mPrinterUnit + dy + 2 * mPrinterUnit, txPaint);

                gridding_paint.setStyle(Paint.Style.STROKE);
                int lineIndex = 0;
                float startXTmp;
                // Vertical lines every millimetre across 255 mm, red and 3 px on every fifth line.
                for (startXTmp = padding; startXTmp < (padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit); startXTmp = mPrinterUnit * lineIndex + padding) {
                    if (lineIndex % 5 == 0) {
                        gridding_paint.setColor(0xAFFF0000);
                    } else {
                        gridding_paint.setColor(0x77666666);
                    }
                    gridding_paint.setStrokeWidth(lineIndex % 5 == 0 ? 3 : 2);
                    canvas.drawLine(startXTmp, rectTopStart, startXTmp, rectTopEnd - 400, gridding_paint);
                    lineIndex++;
                }
                int rectHeight = rectTopEnd - rectTopStart;
                // centerY is the middle of the six-row grid, 75 mm below its top; horizontal lines
                // are drawn outwards from it in 1 mm steps and kept inside the grid.
                float centerY = rectTopStart + (rectHeight - 400) / 2;
                startXTmp = padding;
                gridding_paint.setColor(0xAFFF0000);
                canvas.drawLine(startXTmp, centerY, startXTmp + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, centerY, gridding_paint);
                float longitudinalLineHeight = 1 * mPrinterUnit;
                int longitudinalLineIndex = 1;
                while (longitudinalLineHeight < rectHeight) {
                    float startYTmp = centerY - longitudinalLineHeight;
                    float val = centerY + longitudinalLineHeight;
                    if (longitudinalLineIndex % 5 == 0) {
                        gridding_paint.setColor(0xAFFF0000);
                    } else {
                        gridding_paint.setColor(0x77666666);
                    }
                    gridding_paint.setStrokeWidth(longitudinalLineIndex % 5 == 0 ? 3 : 2);
                    if (startYTmp >= rectTopStart) {
                        canvas.drawLine(startXTmp, startYTmp, startXTmp + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, startYTmp, gridding_paint);
                    }
                    if (val <= rectTopEnd - 400) {
                        canvas.drawLine(startXTmp, val, startXTmp + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, val, gridding_paint);
                    }
                    longitudinalLineIndex++;
                    longitudinalLineHeight = 1 * mPrinterUnit * longitudinalLineIndex;
                }

                gridding_paint.setColor(Color.BLUE);
                gridding_paint.setStrokeWidth(3);
                // Row baselines measured from the centre: rows 0–2 at centerY − (2 − i) × 25 mm −
                // 10 mm and rows 3–5 at centerY + (i − 3) × 25 mm + 15 mm. Each therefore sits 15
                // mm below its row top, with row 0 at 420 + 15 mm.
                for (int i1 = 0; i1 < 6; i1++) {
                    if (i1 + 1 < 6 / 2 + 1) {
                        mCalibrationBase = (centerY - (6 / 2 - (i1 + 1)) * mLineH) - 5 * mPrinterUnit * 2;
                    } else {
                        mCalibrationBase = (centerY + (i1 + 1 - (6 / 2 + 1)) * mLineH) + 5 * mPrinterUnit * 3;
                    }
                    float calibrationBaseX = padding;
                    float calibrationHeight = 2 * 5 * mPrinterUnit * mGain / 10;
                    canvas.drawLine(calibrationBaseX, mCalibrationBase, calibrationBaseX + 1 * mPrinterUnit, mCalibrationBase, gridding_paint);
                    canvas.drawLine(calibrationBaseX + 1 * mPrinterUnit, mCalibrationBase, calibrationBaseX + 1 * mPrinterUnit, mCalibrationBase - calibrationHeight, gridding_paint);
                    canvas.drawLine(calibrationBaseX + 1 * mPrinterUnit, mCalibrationBase - calibrationHeight, calibrationBaseX + 3 * mPrinterUnit, mCalibrationBase - calibrationHeight, gridding_paint);
                    canvas.drawLine(calibrationBaseX + 3 * mPrinterUnit, mCalibrationBase, calibrationBaseX + 3 * mPrinterUnit, mCalibrationBase - calibrationHeight, gridding_paint);
                    canvas.drawLine(calibrationBaseX + 3 * mPrinterUnit, mCalibrationBase, calibrationBaseX + 4 * mPrinterUnit, mCalibrationBase, gridding_paint);
                }
                gridding_paint.setColor(Color.BLACK);
                gridding_paint.setStrokeWidth(2);

                Paint paint11 = new Paint();
                paint11.setColor(Color.DKGRAY);
                paint11.setStrokeWidth(2f);
                paint11.setTextSize(40);
                paint11.setAntiAlias(true);

                // Second ticks 0S–10S every 25 mm under the grid, starting 5 mm in, where the
                // samples start.
                for (int i1 = 0; i1 < 11; i1++) {
                    canvas.drawLine(padding + 5 * mPrinterUnit + i1 * 5 * mPrinterUnit * 5, rectTopEnd - 400, padding + i1 * 5 * mPrinterUnit * 5 + 5 * mPrinterUnit, rectTopEnd - 2 * mPrinterUnit - 400, gridding_paint);
                    canvas.drawText(i1 + "S", padding + i1 * 5 * mPrinterUnit * 5 + 5 * mPrinterUnit, rectTopEnd - 400 + 3 * mPrinterUnit, paint11);
                }

                gridding_paint.setStrokeWidth(3);
                canvas.drawLine(padding, rectTopStart, padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, rectTopStart, gridding_paint);
                canvas.drawLine(padding, rectTopStart + mLineH * 6, padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, rectTopStart + mLineH * 6, gridding_paint);
                canvas.drawLine(padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, rectTopStart, padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, rectTopStart + mLineH * 6, gridding_paint);
                canvas.drawLine(padding, rectTopStart, padding, rectTopStart + 6 * mLineH, gridding_paint);

                gridding_paint.setStrokeWidth(10);
                canvas.drawLine(0, 0, bitmap.getWidth(), 0, gridding_paint);
                canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), gridding_paint);
                canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), gridding_paint);
                canvas.drawLine(0, 0, 0, bitmap.getHeight(), gridding_paint);
                String devicetype = "";
                String deviceTypeVer = mEcgInfo.deviceTypeVer;
                if (!TextUtils.isEmpty(deviceTypeVer)) {
                    if (deviceTypeVer.contains("jkw")) {
                        devicetype = getString(R.string.jkwear);
                    } else if (deviceTypeVer.contains("jkc")) {
                        devicetype = getString(R.string.jkcare);
                    } else if (deviceTypeVer.contains("txj")) {
                        devicetype = getString(R.string.ecg_list_device_txj);
                    }
                }
                // Header label with the device, lead, test name, the fixed 25 mm/s and the current
                // gain, right-aligned 25 mm from the edge above the grid.
                String second_text = devicetype + "   Ⅰ导联   " + mCurrentTestType + getString(R.string.ecg_filter_register_pdf_parameter, 25f, mGain);
                Rect bounds4 = new Rect();
                paint11.getTextBounds(second_text, 0, second_text.length(), bounds4);
                int size_width4 = bounds4.width();
                int size_height4 = bounds4.height();
                canvas.drawText(second_text, bitmapWidth - 5 * mPrinterUnit * 5 - size_width4, rectTopStart - 5, paint11);

                gridding_paint.setAntiAlias(true); //设置抗锯齿
                gridding_paint.setStyle(Paint.Style.STROKE); //设置为空心
                gridding_paint.setStrokeWidth(2); //设置线宽
                gridding_paint.setColor(Color.BLACK); //设置颜色
                // The vertical scale is mGain mm per unit value and the horizontal scale is
                // 25/mSample mm per sample, matching the 25 mm/s paper speed.
                float verticalLineHeightRatio = mPrinterUnit * mGain / 1;
                float horizontalLineWidthRatio = 25f * mPrinterUnit / mSample;
                Path path = new Path();
                int count = ecgData.length;
                int sampleRatio = 1 * mSample;
                // With no sample rate the method returns before this page is saved and before any
                // PDF is written.
                if (sampleRatio == 0) {
                    XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                    return;
                }
                int pointIndex = 0;
                int lineIndex1 = 0;
                int scaleBase = 0;
                // First row baseline, at the same y as calibration pulse 0.
                float scaleMin = centerY - 2 * mLineH - 5 * mPrinterUnit * 2;
                path.moveTo(padding + 5 * mPrinterUnit, scaleMin);
                boolean isHeartTop = true;
                // Stops at the second-to-last sample, or when the sixth row fills.
                while (pointIndex < count - 1) {
                    float pointBase;
                    if (reverse) {
                        pointBase = -ecgData[pointIndex];
                        pointIndex++;
                    } else {
                        pointBase = ecgData[pointIndex];
                        pointIndex++;
                    }
                    // pointIndex has already advanced, so the first nine samples of each segment
                    // plot at the baseline.
                    if (pointIndex < 10) {
                        pointBase = 0;
                    }
                    float value = pointBase * verticalLineHeightRatio;
                    float max = 5 * mPrinterUnit * 2;
                    float min = -5 * mPrinterUnit * 3;
                    // Clamps to +10 mm and −15 mm around the baseline, the same band as the
                    // gain-stability rows.
                    if (value > max) {
                        value = max + scaleMin;
                    } else if (value < min) {
                        value = min + scaleMin;
                    } else {
                        value += scaleMin;
                    }
                    // x follows the index of the point before it was advanced
                    float pointX = (padding + (pointIndex - 1) % mPointNumOneLine * horizontalLineWidthRatio) + 5 * mPrinterUnit;
                    XJKLog.d(TAG, "--------------- X = " + pointX + " y = " + value + "  startPos = " + pointIndex + " center = " + scaleMin);
                    // At 256 Hz, point 2561 wraps back to x = padding + 5 mm, the start of the
                    // second row.
                    path.lineTo(pointX, value);

                    if (mEcgHrInfo != null && mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                        for (int i1 = 0; i1 < mEcgHrInfo.resultList.size(); i1++) {
                            ECGHrTimeInfo info = mEcgHrInfo.resultList.get(0).get(i1);
                            if (mSample == 256) {
                                if (info.index - 305 - mSample == pointIndex) {
                                    String contents = String.valueOf(info.ecgHr);
                                    float y1 = 0;
                                    if (pointBase < 0) {
                                        y1 = value - 10;
                                    } else {
                                        y1 = value + 40;
                                    }
                                    final float min3 = mPrinterUnit * 5 * 3;
                                    if (y1 < -min3 + scaleMin + 30) {
                                        y1 = -min3 + scaleMin + 30;
                                    } else if (y1 > 5 * mPrinterUnit * 2 + scaleMin) {
                                        y1 = 5 * mPrinterUnit * 2 + scaleMin;
                                    }

                                    if (isHeartTop) {
                                        isHeartTop = false;
                                    } else {
                                        break;
                                    }
                                    break;
                                }
                            } else {
                                if (info.index - 609 - mSample == pointIndex) {
                                    String contents = String.valueOf(info.ecgHr);
                                    float y1 = 0;
                                    if (pointBase < 0) {
                                        y1 = value - 10;
                                    } else {
                                        y1 = value + 40;
                                    }
                                    final float min3 = mPrinterUnit * 5 * 3;
                                    if (y1 < -min3 + scaleMin + 30) {
                                        y1 = -min3 + scaleMin + 30;
                                    } else if (y1 > 5 * mPrinterUnit * 2 + scaleMin) {
                                        y1 = 5 * mPrinterUnit * 2 + scaleMin;
                                    }

                                    if (isHeartTop) {
                                        isHeartTop = false;
                                    } else {
                                        break;
                                    }
                                    break;
                                }

                            }
                        }
                    }

                    // After each full row of mPointNumOneLine points it strokes the row, frames it
                    // and advances scaleBase; the new baseline follows the calibration formula.
                    if (pointIndex > 0 && pointIndex % mPointNumOneLine == 0) {
                        canvas.drawPath(path, gridding_paint);
                        float left_top_y = (rectTopStart + (mLineH * scaleBase));
                        float left_bottom_y = rectTopStart + (mLineH * (scaleBase + 1));
                        float right_top_y = padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit;
                        float right_top_x = rectTopStart + (mLineH * scaleBase);
                        float right_bottom_y = padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit;
                        float right_bottom_x = rectTopStart + (mLineH * (scaleBase + 1));
                        gridding_paint.setStrokeWidth(3);

                        // Frame of the finished row, from padding to the grid's right edge.
                        canvas.drawLine(padding, left_top_y, right_top_y, right_top_x, gridding_paint);
                        canvas.drawLine(padding, left_top_y, padding, left_bottom_y, gridding_paint);
                        canvas.drawLine(right_top_y, right_top_x, right_bottom_y, right_bottom_x, gridding_paint);
                        canvas.drawLine(padding, left_bottom_y, right_bottom_y, right_bottom_x, gridding_paint);

                        scaleBase++;
                        if (scaleBase > 0 && (scaleBase % 6) == 0) {
                            // the page is full (six rows): it is saved once, after the loop
                            canvas.drawPath(path, gridding_paint);
                            XJKLog.i(TAG, "drawWave 33333333");
                            break;
                        } else if (scaleBase + 1 < 6 / 2 + 1) {
                            scaleMin = (centerY - (6 / 2 - (scaleBase + 1)) * mLineH) - 5 * mPrinterUnit * 2;
                        } else {
                            scaleMin = (centerY + (scaleBase + 1 - (6 / 2 + 1)) * mLineH) + 5 * mPrinterUnit * 3;
                        }
                        path.reset();
                        path.moveTo(padding + 5 * mPrinterUnit, scaleMin);
                        XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + scaleBase);
                    }

                    if (pointIndex % sampleRatio == 0) {
                        lineIndex1 = pointIndex / mSample;
                    }
                }

                // Strokes the remainder of the last row before the page is saved.
                canvas.drawPath(path, gridding_paint);
                // The page is saved under id + "share" + page index.
                savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + i));
            }
        }
        try {
            // Merges all segment pages into a PDF with the time-accuracy test prefix.
            savePDF("计时准确性");
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSharePic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    /**
     * 显示下一块
     *
     * @param init 为 true 时偏移量为 0
     */

    //显示下一块，核心逻辑
    private void showNext(boolean init) {
        // init forces a zero offset so that the current position reloads, as after the filter
        // toggle; otherwise the last button offset is used.
        int nextTime = this.nextTime;
        if (init) {
            nextTime = 0;
        }

        Long startSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        Long endSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime();

        // Refuses a jump before the record start. At the start itself with a backward jump it says
        // so; elsewhere it names the jump size, so 30 s after the start a 1-minute back jump
        // reports less than 1 minute left.
        if (startSecond > currentTimeSecond + (long) nextTime) {
            if (startSecond == currentTimeSecond && nextTime < 0) {

                toast("当前位置已到文件开始位置");
            } else {
                // The known sizes 3600, 600, 300 and 60 s get a unit label; other sizes, such as 1
                // s, show as seconds.
                int i = Math.abs(nextTime / 1000);
                String time = i + "秒";
                if (i == 3600) {
                    time = "1小时";
                } else if (i == 600) {
                    time = "10分钟";
                } else if (i == 300) {
                    time = "5分钟";
                } else if (i == 60) {
                    time = "1分钟";
                }
                toast("当前位置到文件开始不足" + time);
            }
            return;
        }

        // Refuses a jump past the record end, though landing exactly on the end is allowed. The
        // at-end message appears only when the position equals the end in whole seconds.
        if (endSecond < currentTimeSecond + (long) nextTime) {
            //已经没有下一块了
            if (currentTimeSecond == startSecond + 1000 * (endSecond / 1000 - startSecond / 1000)) {
                toast("当前位置已到文件尾部");
            } else {
                int i = Math.abs(nextTime / 1000);
                String time = i + "秒";
                if (i == 3600) {
                    time = "1小时";
                } else if (i == 600) {
                    time = "10分钟";
                } else if (i == 300) {
                    time = "5分钟";
                } else if (i == 60) {
                    time = "1分钟";
                }
                toast("当前位置到文件结束不足" + time);
            }
        } else {
            // The presenter gets the old position and the offset; the position advances only after
            // the request, so 10:00:00 with +60000 becomes 10:01:00.
            mEcgPresenter.showNext(false, isFilter, currentTimeSecond, nextTime);
            currentTimeSecond = currentTimeSecond + (long) nextTime;
        }
    }


    //记录当前显示块
    private void setStateBefor() {
        // Remembers the block under the left part of the screen, using the same 30% rule as the
        // scroll listener.
        int first = mManager.findFirstVisibleItemPosition();
        View firstView = mManager.findViewByPosition(first);
        int last = mManager.findLastVisibleItemPosition();
        int pos = first;
        if (firstView.getRight() < getResources().getDisplayMetrics().widthPixels * 0.3 && first < last) {
            pos = first + 1;
        }
        View view = mManager.findViewByPosition(pos);
        ECGBlockView rvBlock = view.findViewById(R.id.ecg_block);
        // Stores the block view's own index, which restoreStateAfter uses as the adapter position.
        mAlterBlockIndex = rvBlock.getBlock();
    }

    //恢复到记录的显示块
    private void restoreStateAfter() {

        // Scrolls the remembered block back into view with half an item width of offset; nothing
        // happens when no item is laid out.
        int firstItemPosition = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(firstItemPosition);
        if(view != null){
            int blockIndex = mAlterBlockIndex;
            // A negative index is clamped to 0.
            if (mAlterBlockIndex < 0) {
                blockIndex = 0;
            }
            mManager.scrollToPositionWithOffset(blockIndex, -view.getWidth() / 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing: screen captures go by mode, and resultCode 1001 from any child is passed up as
        // 100. Remark edits (1003/1002) and manufacturing remarks (1004/OK) copy their fields
        // back.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RQ_SCREEN_CAPTURE) {
            if (Config.isManufacturer() || DebugController.beProducMode) {
                manufacturerCaptureScreen(data);
            } else {
                onCaptureScreen(requestCode, data);
            }
        } else if (resultCode == 1001) {
            setResult(100);
        } else if (requestCode == 1003 && resultCode == 1002) {
            // Takes only the remark from the returned JSON and refreshes the hint text.
            String ecgInfo = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo1 = JsonUtils.fromJson(ecgInfo, ECGInfo.class);
            mEcgInfo.dataRemark = ecgInfo1.dataRemark;
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            String ecgInfo = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo1 = JsonUtils.fromJson(ecgInfo, ECGInfo.class);
            // The manufacturing remark screen returns updated mark data, which supplies the title
            // and detail for the saved page, together with the test abbreviation.
            mEcgInfo.markData = ecgInfo1.markData;
            mEcgInfo.testAbbr = ecgInfo1.testAbbr;
        }
    }

    /**
     * Ordinary report flow: converts the consent result to a bitmap, then on the UI thread asks
     * for a caption and appends the bitmap and caption to the open mDocument.
     */
    private void onCaptureScreen(int requestCode, Intent data) {

        if (requestCode == RQ_SCREEN_CAPTURE) {
            ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
                @Override
                public void onScreenCapture(final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RenameDialog nameDialog = new RenameDialog(mContext, R.style.AppTheme);
                            nameDialog.setTiltle(getString(R.string.please_input_introduction))
                                    .setSaveListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // RenameDialog hands the entered text to the listener
                                            // through the view's tag.
                                            String name = (String) v.getTag();

                                            // PDFHandleHelper adds the capture and its caption to
                                            // the open document and reports success as a boolean.
                                            boolean result = PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, bitmap, name);

                                            if (result) {
                                                toast(R.string.screenshot_success);
                                            } else {
                                                toast(R.string.screenshot_failed);
                                            }
                                        }
                                    });
                            nameDialog.show();
                            nameDialog.inputFocus();
                        }
                    });
                }
            });
        }
    }

    /**
     * Only one report may be open at a time: with mDocument set the user must save first;
     * otherwise a title dialog leads to createECGReportWithName.
     */
    private void showCreateDialog() {
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }

        RenameDialog nameDialog = new RenameDialog(mContext, R.style.AppTheme);
        nameDialog.setTiltle(getString(R.string.please_input_report_title))
                .setSaveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = (String) v.getTag();
                        createECGReportWithName(title);
                    }
                });
        nameDialog.show();
        nameDialog.inputFocus();
    }

    private void createECGReportWithName(String title) {
        //创建PDF
        String path = manufactureGetPDFPath(mEcgInfo);

        // Gathers the name, gender and age for the header. Each stays the localised empty
        // placeholder when the user or the field is missing, and an unparsable birthday leaves the
        // age placeholder.
        UserInfo userInfo = UserModel.getLocalUserInfo();
        String userName = getString(R.string.empty);
        String gender = getString(R.string.empty);
        String age = getString(R.string.empty);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                userName = userInfo.name;
            }
            gender = userInfo.sex == 0 ? getString(R.string.gender__man) : getString(R.string.gender__woman);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                try {
                    // Age from the parsed birthday; parse errors are only logged.
                    age = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A null document means creation failed; mDocument stays null, so the dialog can be tried
        // again.
        mDocument = PDFHandleHelper.getInstance().createEcgReport(title, path, userName, gender, age);

        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * 截屏
     */
    private void screenShot() {
        // Requires an open report; the capture result reaches onCaptureScreen through
        // onActivityResult.
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        startActivityForResult(ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager()
                .createScreenCaptureIntent(), RQ_SCREEN_CAPTURE);
    }

    /**
     * 保存报告到文件
     */
    private void saveECGReport() {
        // Closes the open document through the helper and clears mDocument so that a new report
        // can be started; with no report open, a failure toast is shown.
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

    /**
     * Draws the share report from mPoints, starting at startPoint, with six ten-second rows per A4
     * landscape page. When a page fills, it saves the bitmap and calls itself for the next page.
     * The call that reaches the data end or the fifth page saves its own page, merges every saved
     * page into an unprefixed PDF and deletes the PNGs.
     */
    private void drawWave(int startPoint) {

        // Total rows for the whole array, rounded up; 153600 samples at 256 Hz give 60 rows.
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        mLineH = 5 * mPrinterUnit * 5;
        // mMarginH is 20 mm, the grid's left edge.
        float mMarginH = 5 * mPrinterUnit * 5 - 5 * mPrinterUnit;

        // A fresh page bitmap is created on each call; savePhotoToSDCard recycles it.
        Bitmap bitmap = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        rect = new Rect(0, 0, width, height);
        srcRect = new Rect(0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        int column = 1;
        // Title
        int lineHeight = 420 + column + (int) mLineH * 6;
        // lineHeight is the 420 px header band, 1 px, six rows and a 400 px footer band, so
        // lineHeight − 400 is the grid bottom.
        lineHeight += 400;
        {
            //标题
            paint = new Paint();
            paint.setTextSize(70);
            paint.setStrokeWidth(3);
            paint.setColor(Color.DKGRAY);
            paint.setAntiAlias(true);

            Rect bound;
            String str = getString(R.string.ecg_inspection_report);
            bound = new Rect();
            paint.getTextBounds(str, 0, str.length(), bound);
            float startX = width / 2 - bound.width() / 2;
            int startY = 100 + bound.height();
            canvas.drawText(str, startX, startY, paint);

            //用户信息
            canvas.drawLine(2 * mPrinterUnit, startY + 20, width - 2 * mPrinterUnit, startY + 20, paint);

            startY += 20;
            startY += 3;
            paint.setTextSize(50);

            UserInfo userInfo = UserModel.getLocalUserInfo();

            {
                String name = "";
                if (userInfo != null) {
                    name = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
                }
                String content = getString(R.string.name_content, name);
                str = content;
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int length = bound.width();
                int height1 = bound.height();
                startX = 5 * mPrinterUnit;
                startY += height1;
                startY += 30;
                canvas.drawText(content, startX, startY, paint);//姓名

                str = getString(R.string.sex_content, userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女"));//性别
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int width1 = bound.width();
                int height2 = bound.height();
                startX += (length + 5 * mPrinterUnit);
                canvas.drawText(str, startX, startY, paint);

                str = getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : ""); //年龄
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int height3 = bound.height();
                int length2 = bound.width();

                startX += (width1 + 5 * mPrinterUnit);
                canvas.drawText(str, startX, startY, paint);
            }
            {
                String content = getString(R.string.measure_time_content, mEcgInfo.startTime);
                str = content;
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int length = bound.width();
                int height1 = bound.height();
                startX = 5 * mPrinterUnit;
                startY += height1;
                startY += 30;
                canvas.drawText(content, startX, startY, paint);//测量时间

                str = getString(R.string.time_length_content, formatTime(mDuration));//测量时长
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int width1 = bound.width();
                int height2 = bound.height();
                startX += (length + 5 * mPrinterUnit);
                canvas.drawText(str, startX, startY, paint);

                if (mEcgHrInfo != null) {
                    str = getString(R.string.avg_content, mEcgHrInfo.AVGHr);//平均心率
                    bound = new Rect();
                    paint.getTextBounds(str, 0, str.length(), bound);
                    int height3 = bound.height();
                    int width2 = bound.width();
                    startX += (width1 + 5 * mPrinterUnit);
                    canvas.drawText(str, startX, startY, paint);

                    str = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);//最大心率
                    bound = new Rect();
                    paint.getTextBounds(str, 0, str.length(), bound);
                    int height4 = bound.height();
                    int width3 = bound.width();
                    startX += (width2 + 5 * mPrinterUnit);
                    canvas.drawText(str, startX, startY, paint);

                    str = getString(R.string.min_hr_content, mEcgHrInfo.minHr);//最小心率
                    bound = new Rect();
                    paint.getTextBounds(str, 0, str.length(), bound);
                    int height5 = bound.height();
                    int width4 = bound.width();
                    startX += (width3 + 5 * mPrinterUnit);
                    canvas.drawText(str, startX, startY, paint);
                }
            }

            String content = getString(R.string.app_name);//app名字
            bound = new Rect();
            paint.getTextBounds(content, 0, content.length(), bound);
            int length = bound.width();
            int height1 = bound.height();

            startX = width - length;
            canvas.drawText(content, startX - 5 * mPrinterUnit, startY, paint);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
            Matrix m2 = new Matrix();
            m2.preScale(0.5f, 0.5f);
            Bitmap newIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), m2, false);
            canvas.drawBitmap(newIcon, startX - 5 * mPrinterUnit - newIcon.getWidth() - 5 * mPrinterUnit, startY - newIcon.getHeight(), paint);

            startY += 30;
            canvas.drawLine(2 * mPrinterUnit, startY, width - 2 * mPrinterUnit, startY, paint);

            content = getString(R.string.ecg_report_disclaimer);//免责声明
            bound = new Rect();
            paint.getTextBounds(content, 0, content.length(), bound);
            int length1 = bound.width();
            int height2 = bound.height();
            canvas.drawText(content, (width - length1) / 2, bitmap.getHeight() - 120, paint);

            //页码，最多5页
            int totalPage = mTotalLines % 6 == 0 ? mTotalLines / 6 : mTotalLines / 6 + 1;
            // The page total is rows / 6 rounded up and capped at 5: 60 rows give 10, printed as
            // 5.
            totalPage = totalPage > 5 ? 5 : totalPage;
            // The current page comes from startPoint: at 256 Hz the second page starts at sample
            // 15360, giving (2/5).
            str = "(" + (startPoint / (mPointNumOneLine * 6) + 1) + "/" + totalPage + ")";
            bound = new Rect();
            paint.getTextBounds(str, 0, str.length(), bound);
            int length2 = bound.width();
            int height3 = bound.height();
            startX = (width - length2) / 2;
            canvas.drawText(str, startX, lineHeight - 400 + 8 * mPrinterUnit, paint);
            float offestY = 0;

            content = getString(R.string.physician_advice);//医生建议
            bound = new Rect();
            paint.getTextBounds(content, 0, content.length(), bound);
            int length3 = bound.width();
            int height4 = bound.height();
            canvas.drawText(content, 5 * mPrinterUnit, lineHeight - 400 + 8 * mPrinterUnit + offestY + 2 * mPrinterUnit, paint);
        }

        float startX = mMarginH;
        // Grid right edge: a 5 mm lead-in plus 250 mm for ten seconds.
        float x = mMarginH + 5 * mPrinterUnit * 5 * 10 + 5 * mPrinterUnit;
        // bottomY, the grid bottom, is 420 + 1 px + six rows.
        float bottomY = lineHeight - 400;
        int gridHeight = lineHeight - 420;
        // startY is the grid's vertical middle, three rows below 420; the horizontal lines grow
        // outwards from it.
        int startY = (gridHeight - 400) / 2 + 420;
        {
            //画png格线
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            float lineX = startX;
            // Vertical lines every millimetre, with every fifth red and 3 px.
            for (int i = 0; lineX < x; ) {
                paint.setColor(i % 5 == 0 ? 0xAFFF0000 : 0x77666666);
                paint.setStrokeWidth(i % 5 == 0 ? 3 : 2);
                canvas.drawLine(lineX, 420, lineX, bottomY, paint);
                lineX = ++i * mPrinterUnit + mMarginH;
            }

            paint.setColor(0xAFFF0000);
            canvas.drawLine(startX, startY, x, startY, paint);
            // 从中线向上下两侧画横线
            float offset = mPrinterUnit;
            int currentN = 1;
            // Lines at ±n mm from the middle, drawn only inside the grid; every fifth line is
            // heavier.
            while (offset < gridHeight) {
                float count = startY - offset;
                float count1 = startY + offset;
                paint.setColor(currentN % 5 == 0 ? 0xAFFF0000 : 0x77666666);
                paint.setStrokeWidth(currentN % 5 == 0 ? 3 : 2);
                if (count >= 420) {
                    canvas.drawLine(startX, count, x, count, paint);
                }
                if (count1 <= bottomY) {
                    canvas.drawLine(startX, count1, x, count1, paint);
                }
                offset = ++currentN * mPrinterUnit;
            }

            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(1);
        }
        {
            //画1mv校准标尺
            for (int i = 0; i < 6; i++) {
                // Calibration baselines for rows 0–5, each 15 mm below its row top, the same
                // positions the waveform rows use.
                if (i + 1 < (6 + 1) / 2f) {
                    mCalibrationBase = startY - (6 / 2 - i - 1) * (mLineH) - 5 * mPrinterUnit * 2;
                } else {
                    mCalibrationBase = startY + (i - 6 / 2) * (mLineH) + 5 * mPrinterUnit * 3;
                }
                //1mv横线
                canvas.drawLine(startX, mCalibrationBase, mPrinterUnit + startX, mCalibrationBase, paint);
                canvas.drawLine(startX + mPrinterUnit, mCalibrationBase, startX + mPrinterUnit, mCalibrationBase - ((5 * mPrinterUnit * 2) * mGain) / 10, paint);
                canvas.drawLine(startX + mPrinterUnit, mCalibrationBase - ((5 * mPrinterUnit * 2) * mGain) / 10, startX + 3 * mPrinterUnit, mCalibrationBase - ((5 * mPrinterUnit * 2) * mGain) / 10, paint);
                canvas.drawLine(startX + 3 * mPrinterUnit, mCalibrationBase, startX + 3 * mPrinterUnit, mCalibrationBase - ((5 * mPrinterUnit * 2) * mGain) / 10, paint);
                canvas.drawLine(startX + 3 * mPrinterUnit, mCalibrationBase, startX + 4 * mPrinterUnit, mCalibrationBase, paint);
            }
        }

        {
            //画标尺
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.DKGRAY);
            textPaint.setStrokeWidth(2);
            textPaint.setTextSize(40);
            textPaint.setAntiAlias(true);

            // Second ticks and labels every 25 mm along the grid bottom.
            for (int i = 0; i < 11; i++) {
                canvas.drawLine(startX + 5 * mPrinterUnit + 5 * (5 * mPrinterUnit) * i, bottomY, startX + 5 * (5 * mPrinterUnit) * i + 5 * mPrinterUnit, lineHeight - 2 * mPrinterUnit - 400, paint);
                canvas.drawText((i) + "S", startX + i * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, bottomY + 3 * mPrinterUnit, textPaint);
            }
        }
        {
            //画总体外框
            paint.setStrokeWidth(3);
            // Outer grid frame, 3 px wide and six rows tall.
            canvas.drawLine(startX, 420, startX + 10 * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, 420, paint);

            canvas.drawLine(startX, 420 + mLineH * 6, startX + 10 * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, 420 + mLineH * 6, paint);

            float y1 = 420;

            canvas.drawLine(startX + 10 * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, y1, startX + 10 * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, y1 + mLineH * 6, paint);

            canvas.drawLine(startX, 420, startX, 420 + mLineH * 6, paint);
        }
        {
            // 画图片边框
            paint.setStrokeWidth(10);
            canvas.drawLine(0, 0, bitmap.getWidth(), 0, paint);

            canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), paint);

            canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);

            canvas.drawLine(0, 0, 0, bitmap.getHeight(), paint);
        }
        {//量程
            String str = "";
            paint = new Paint();
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(2);
            paint.setTextSize(40);
            paint.setAntiAlias(true);

            String deviceVer = mEcgInfo.deviceTypeVer;
            String deviceType = "";
            if (!TextUtils.isEmpty(deviceVer)) {
                if (deviceVer.contains("jkw")) {
                    deviceType = getString(R.string.jkwear);
                } else if (deviceVer.contains("jkc")) {
                    deviceType = getString(R.string.jkcare);
                } else if (deviceVer.contains("txj")) {
                    deviceType = getString(R.string.ecg_list_device_txj);
                }
            }
            // Uses the share-report parameter string with the fixed 25 mm/s and the current gain.
            str = deviceType + "   Ⅰ导联   " + getString(R.string.ecg_filter_parameter, 25f, mGain);
            Rect bound = new Rect();
            paint.getTextBounds(str, 0, str.length(), bound);
            int length = bound.width();
            int textHeight = bound.height();
            float offsetX = width - 5 * 5 * mPrinterUnit - length;
            canvas.drawText(str, offsetX, 415, paint);
        }

        paint = new Paint();
        paint.setAntiAlias(true);//去锯齿功能
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);

        // The vertical scale is mGain mm per unit value and the horizontal scale is 25/mSample mm
        // per sample.
        float pointsPerPX = mPrinterUnit * mGain / 1.0f;//幅值放大倍数
        float pointsPerMM = (25 * mPrinterUnit / mSample);//每个点数匹配多少毫米

        Path path = new Path();
        int totalLength = mPoints.length;
        int sampleRatio = 1 * mSample;
        if (sampleRatio == 0)//防止采样率为0
        {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        // With startY 75 mm below the grid top, this lands 75 − 50 − 10 = 15 mm below the top,
        // which is the row 0 baseline.
        float centerY = startY - 2 * mLineH - 5 * mPrinterUnit * 2;//第一行的0mv基线，与第一个定标位置一致

        path.moveTo(startX + 5 * mPrinterUnit, centerY);

        int currentNum = 0;
        boolean isFirst = true;
        // Reads from startPoint to the end of mPoints, one sample per step.
        for (int i = startPoint; i < totalLength; ) {
            float y;
            if (reverse) {
                y = -1 * (mPoints[i++]);
            } else {
                y = mPoints[i++];
            }

            // The i < 10 check applies only on the first page, where it zeroes the first nine
            // samples of the recording.
            if (i < 10) {
                y = 0;
            }

            y *= pointsPerPX;//放大波形高度

            // Clamps to +10 mm and −15 mm around the row baseline.
            if (y > 2 * 5 * mPrinterUnit)//防止y超过本行最大值
            {
                y = centerY + (5 * 2) * mPrinterUnit;
            } else if (y < -3 * 5 * mPrinterUnit)// 防止y
            // 低于本行最小值
            {
                y = centerY + (-3 * 5 * mPrinterUnit);
            } else {
                y = centerY + y;
            }

            int startPos = i;
            // x comes from the sample's position within its ten-second row, so each new row
            // restarts at the left.
            float coordX = startX + 5 * mPrinterUnit + ((i - 1) % mPointNumOneLine) * pointsPerMM;
            XJKLog.d(TAG, "--------------- X = " + coordX + " y = " + y + "  startPos = " + startPos + " center = " + centerY);
            path.lineTo(coordX, y);
            //查找心率点
            if (mEcgHrInfo != null && mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                for (int j = 0; j < mEcgHrInfo.resultList.size(); j++) {
                    ECGHrTimeInfo info = mEcgHrInfo.resultList.get(0).get(j);
                    if (mSample == 256f) {
                        if (info.index - 305 - mSample != startPos) {
                            continue;
                        }
                        String content = String.valueOf(info.ecgHr);
                        y += y < 0 ? -10 : 40;
                        if (y < centerY + (-3 * 5 * mPrinterUnit) + 30) {
                            y -= mPrinterUnit;
                        } else if (y > centerY + 2 * 5 * mPrinterUnit) {
                            y -= mPrinterUnit;
                        }
                        if (isFirst) {
                            isFirst = false;
                        }
                        break;

                    } else {
                        if (info.index - (2440 / 4 - 1) - mSample != startPos) {
                            continue;
                        }
                        String content = String.valueOf(info.ecgHr);
                        y += y < 0 ? -10 : 40;
                        if (y < centerY + (-3 * 5 * mPrinterUnit) + 30) {
                            y -= mPrinterUnit;
                        } else if (y > centerY + 2 * 5 * mPrinterUnit) {
                            y -= mPrinterUnit;
                        }
                        if (isFirst) {
                            isFirst = false;
                        }
                        break;
                    }
                }
            }

            // A row boundary falls every mPointNumOneLine samples of the absolute index.
            if (startPos > 0 && startPos % mPointNumOneLine == 0) {
                canvas.drawPath(path, paint);
                currentNum++;
                if (currentNum > 0 && currentNum % 6 == 0)//一个画布最多画6行，超过6行画下一个画布
                {
                    //画图另存为图片
                    int page = startPos / (mPointNumOneLine * 6);
                    // page is the absolute number of the page just finished. Pages 1–4 save and
                    // recurse from the next sample, while page 5 leaves the loop, so the final
                    // save below ends the report at five pages.
                    if (page != 5) {
                        canvas.drawPath(path, paint);
                        // Each page file is named by the row index of its first row: 0, 6, 12 …
                        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + startPoint / mPointNumOneLine));
                        // The next call draws from the first sample after this page; this call
                        // then returns at once, leaving the PDF to the last call.
                        startPoint = i;
                        drawWave(startPoint);
                        XJKLog.i(TAG, "drawWave 11111111111");
                        return;
                    } else {
                        break;
                    }
                } else {
                    // Next baseline: rows 1–2 lie above the middle at −(2 − n) rows − 10 mm, and
                    // rows 3–5 lie below at (n − 3) rows + 15 mm.
                    if (currentNum + 1 < (6 + 1) / 2f) {
                        centerY = startY - (6 / 2 - currentNum - 1) * (mLineH) - 5 * mPrinterUnit * 2;
                    } else {
                        centerY = startY + (currentNum - 6 / 2) * (mLineH) + 5 * mPrinterUnit * 3;
                    }
                    path.reset();
                    path.moveTo(startX + 5 * mPrinterUnit, centerY);
                    XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentNum);
                }
            }

            if (i % sampleRatio == 0) {
                int index = i / mSample;

            }
        }
        //画图另存为图片，最后的一个panel单独画
        canvas.drawPath(path, paint);
        // Saves the last page, full or partial, then merges all the pages collected in mBitmaps.
        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + startPoint / mPointNumOneLine));
        //写入到本地PDF
        try {
            // The PDF is written without a prefix; failures are logged, and the PNGs are deleted
            // either way.
            savePDF("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSharePic();
    }

    /**
     * Merges the PNGs listed in mBitmaps, in order, into one PDF in the share directory, with one
     * landscape A4 page per image scaled to fill it. A stream failure propagates to the caller
     * after the file stream is closed.
     */
    public void savePDF(String fileName) throws Exception {
        Rectangle pageSizeA4 = new Rectangle(PageSize.A4);
        pageSizeA4.rotate();

        Document document = new Document(pageSizeA4);

        //将所有拍照获取的图片保存到同一个pdf
        String ecgString = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6);

        // The name is the prefix, start time, _, gain, mm_mv, then _R_ when reversed, then the
        // record id. Gain 10 and id 42 end in _10.0mm_mv42.pdf or _10.0mm_mv_R_42.pdf, the
        // suffixes getSharePDF looks for.
        String filePath = shareFilePath + fileName + ecgString + "_" + mGain + "mm_mv" + (reverse ? "_R_" : "") + mEcgInfo.id + ".pdf";
        FileOutputStream fos = new FileOutputStream(filePath);
        try {
            PdfWriter.getInstance(document, fos);

            document.open();
            // Each path becomes its own page, in list order.
            for (String bitmap : mBitmaps) {
                Image image = Image.getInstance(bitmap);

                // The page size is A4 with width and height swapped, that is landscape, and it is
                // set before each newPage.
                document.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));

                document.newPage();

                document.setMargins(0, 0, 0, 0);
                image.setAbsolutePosition(0, 0);
                // Position 0,0 and absolute scaling make the image fill the whole page, whatever
                // the bitmap's pixel size.
                image.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));

                document.add(image);
            }

            document.close();
        } finally {
            fos.close();
        }
        // Shows the saved toast once the file has been closed.
        toast("保存PDF成功");
    }

    /**
     * Writes the bitmap as a lossless PNG named photoName.png in the share directory, recycles the
     * bitmap and records the path in mBitmaps; the path is recorded even if writing failed.
     */
    public void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
        File dir = new File(shareFilePath);

        //判断路径是否存在，不存在则创建
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File photoFile = new File(shareFilePath, photoName + ".png");

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(photoFile);

            if (photoBitmap != null) {
                if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    fileOutputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {
            // A failed write removes the partial file.
            photoFile.delete();
            e.printStackTrace();
        } catch (IOException e) {
            photoFile.delete();
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The bitmap cannot be used after this, so callers must finish drawing on it before
        // saving.
        photoBitmap.recycle();
        System.gc();
        mBitmaps.add(photoFile.getAbsolutePath());
    }

    /**
     * Sends the PDF as a file message to a WeChat chat session; transaction is set to the current
     * time so that each request has its own id.
     */
    private void sharePic(String share) {
        dismissLoading();
        File fileShare= new File(share);
        //初始化一个WXFileObject对象
        WXFileObject file = new WXFileObject();
        //设置文件路径
        file.filePath = share;
        //用WXFileObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(file);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        //调用api接口发送数据到微信
        req.scene = SendMessageToWX.Req.WXSceneSession;//会话
        // sendReq hands the request to the WeChat SDK; the loading dialog was closed first.
        iwxapi.sendReq(req);
    }

    /**
     * @param filePath 删除单个文件
     * @return 单个文件删除成功返回true，否则返回false
     */
    private boolean deleteSingleFile(String filePath) {
        // Deletes one regular file; a missing path or a failed delete shows a toast and returns
        // false.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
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
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // Deletes a directory tree depth-first. The first failed child stops the walk, shows a
            // toast and returns false without removing the directory.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag) break;
            } // 删除子目录
            else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, filePath));
            return false;
        }
    }

    /**
     * Deletes every PNG listed in mBitmaps that still exists; the list itself is left unchanged.
     */
    private void deleteSharePic(){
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
     * Searches the share directory for a PDF of this record, with or without the reverse marker.
     */
    private String getSharePDF(){
        File shareFile = new File(shareFilePath);
        if (!shareFile.exists()) {
            return null;
        }
        // listFiles gives no fixed order, so when several PDFs match, any one of them may be
        // returned.
        File[] files = new File(shareFilePath).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                String tmpfilePath = file.getPath();
                String name = file.getName();
                // Returns the first PDF whose name ends with this ECG id, or null when the
                // directory is missing or nothing matches.
                if (name.endsWith("mm_mv" + mEcgInfo.id + ".pdf") || name.endsWith("_R_" + mEcgInfo.id + ".pdf")) {
                    return tmpfilePath;
                }
            }
        }
        return null;
    }

    //-----adapter------------------------------------------------------
    class Adapter extends RecyclerView.Adapter<Adapter.HV> {

        /**
         * AF markers keyed by shifted sample position and sorted ascending: a value of 0 marks an
         * episode start and 1 marks its end.
         */
        private Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a - b;
            }
        });
        private Map<Integer, String> mPvcResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a - b;
            }
        });

        /**
         * Rebuilds the markers from the AF list; a later episode mapped to the same position
         * overwrites the earlier marker.
         */
        public void setAfList(List<AFResult> afResultList) {
            mAfResults.clear();
            if (afResultList != null && afResultList.size() > 0) {
                for (AFResult result : afResultList) {
                    if (result.rhythmDistype == 1) { //只标记房颤区间的起止位置
                        // Example with a 256-sample shift: an episode from 1000 to 5000 maps 744
                        // to 0 and 4744 to 1, and a start below 256 maps to 2.
                        mAfResults.put(getExcursionPoint(result.start, EXCURSION_LEN), 0);
                        mAfResults.put(getExcursionPoint(result.end, EXCURSION_LEN), 1);
                    }
                }
            }
        }

        /**
         * Each item is one 50 mm block, mUnit × 50 px wide and full height; it receives the AF
         * markers when any exist.
         */
        @Override
        public HV onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.item_ecg_block, null);
            ECGBlockView blockView = v.findViewById(R.id.ecg_block);

            if (mAfResults != null && mAfResults.size() > 0 ) {
                blockView.setAfResults(mAfResults);
            }

            blockView.setUnit(mUnit)
                    .setSampleRate(mSample)
                    .setStartTime(currentTimeSecond)
                    .setLayoutParams(new ConstraintLayout.LayoutParams((int) (mUnit * 50), ConstraintLayout.LayoutParams.MATCH_PARENT));

            return new HV(v);
        }

        /**
         * Binds position × mBlockSize as the start offset, together with the current gain, speed,
         * block size, annotations and reverse flag; with 512-sample blocks, item 3 starts at
         * sample 1536.
         */
        @Override
        public void onBindViewHolder(HV holder, int position) {
            holder.mView.setGain(mGain)
                    .setSampleRate(mSample)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setPvcData(mPointsPvc)
                    .setStartTime(currentTimeSecond)
                    .setData(mPoints, position * mBlockSize, reverse);

            XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "mSample = " + mSample + "ecgId = " + mEcgInfo.id);
        }

        /**
         * One item per block of mBlockSize samples; the count stays 0 until samples arrive.
         */
        @Override
        public int getItemCount() {
            return mBlockCount;
        }

        /**
         * Holds the inflated item and its block view.
         */
        class HV extends RecyclerView.ViewHolder {
            ECGBlockView mView;
            View container;

            HV(View itemView) {
                super(itemView);
                container = itemView;
                mView = container.findViewById(R.id.ecg_block);
            }
        }
    }

    /**
     * Looks up an offline remark saved for this file id and shows it; the given text is shown only
     * when no such remark exists.
     */
    private void setRemakeText(String fileId, String defaultText) {
        List<OffLineRemakeInfo> lists = DataBaseHelper.getInstance().query(new QueryBuilder<>(OffLineRemakeInfo.class).whereEquals("fileId", fileId));

        if (lists != null && lists.size() > 0) {
            mTvMarkHint.setText(lists.get(0).getDataRemark());
        }else {
            mTvMarkHint.setText(defaultText);
        }
    }

    /**
     * Moves a sample position back by excursionLen, and a result below 0 becomes 2: (100, 256)
     * gives 2 and (3000, 256) gives 2744.
     */
    public static int getExcursionPoint(int point, int excursionLen) {
        point = point - excursionLen;
        if (point < 0) {
            point = 2;
        }

        return point;
    }

    /**
     * These ECGView callbacks have empty bodies, so these presenter notifications cause no change
     * on this screen.
     */
    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrder) {

    }

    @Override
    public void onGeneratrOrderFailed(String msg) {

    }

    @Override
    public void confirmAfSuccess(String msg) {

    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String msg) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void onCollectError(String sz) {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void notifySample(int sample) {

    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> addrs) {

    }
}
