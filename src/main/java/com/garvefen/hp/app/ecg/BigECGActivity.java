/*
 * Shows one stored ECG recording as a strip of horizontally scrolling waveform blocks and turns it
 * into PDF reports. initData rebuilds the ECGInfo from the intent JSON and the local database,
 * resolves the sample rate, and asks ECGPresenter for the first time window; the presenter answers
 * through the ECGView callbacks (onDecodeBig, onAiDataPrepared, onDecode), which fill mPoints and
 * recompute mBlockSize and mBlockCount for the Adapter. The time-step buttons, the filter toggle
 * and the polarity toggle move or redraw that window, using the shared state currentTimeSecond,
 * isFilter, reverse, mGain and mWalkSpeed. Three export paths exist: a screen-capture report held
 * open in mDocument, a generated multi-page landscape report shared to WeChat, and, in
 * manufacturer mode, a composed capture that is saved as a PDF and uploaded. onCreate must run
 * initSetting, then initView, then initData, because each step reads fields the previous one set.
 */
package com.garvefen.hp.app.ecg;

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
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.baseutils.javatools.uother.CheckOtherAppIsInstall;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.NoScrollLinearLayoutManager;
import com.garvefen.hp.widget.RenameDialog;
import com.garvefen.hp.widget.WaittingDialog;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the ECGView callbacks that ECGPresenter drives and handles clicks for all toolbar
 * views. Several callbacks are left empty and only the ones with bodies change state.
 */
public class BigECGActivity extends BaseActivity implements ECGView, View.OnClickListener {

    //----------绘图相关的参数----------
    private static final float WAVE_CROP_FACTOR = 1.5f;
    private static final int START_AF_MARGIN = 2048;
    /**
     * Not final: initData overwrites it with one second of samples (mSample * 1).
     * getExcursionPoint then shifts every AF start and end index back by that amount. Because the
     * field is static, the last value persists for later instances until initData sets it again.
     */
    private static int EXCURSION_LEN = 512;
    /**
     * drawWave uses this for every fifth grid line and for the base line; THIN_LINE_COLOR is used
     * for the other grid lines.
     */
    private static final int LINE_COLOR = 0xffe5e5e5;
    private static final int THIN_LINE_COLOR = 0xfff0f0f0;
    /**
     * Walk speed comes first as a preformatted string, then the gain with one decimal. For
     * example, 25.0 and 10.0 become "25mm/s 10.0mm/mv", because DecimalFormat("##.#") drops a zero
     * fraction.
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    /**
     * Both screenshot flows pass this code; onCaptureScreen ignores
     * every other code.
     */
    private static final int RQ_SCREEN_CAPTURE = 101;

    //数据结构
    private ECGInfo mEcgInfo;
    /**
     * AF segments parsed from mEcgInfo.disease. The list stays null when the record has no disease
     * data. update reads element 0 of it whenever mStartPoint is positive.
     */
    private List<AFResult> mAfList;

    /**
     * Filled by onDecode from the presenter's heart result. drawWave prints the average, maximum
     * and minimum rate rows and the per-beat labels only while this is non-null.
     */
    private ECGHrInfo mEcgHrInfo;

    private ECGPresenter mEcgPresenter;

    /**
     * Samples of the window currently loaded; onDecodeBig replaces the array. While it is null,
     * update and updateBig return early and sharing reports a failed request.
     */
    private float[] mPoints;
    /**
     * Handed unchanged to every bound ECGBlockView.
     */
    private ECGView.AIDataInfo mPointsPvc;

    //界面成员
    private NoScrollLinearLayoutManager mManager;
    private Adapter mAdapter;
    private Activity mContext;
    private ECGTableView mEcgTableView;
    /**
     * The PDF report in progress for the capture flow. It is non-null from createECGReportWithName
     * until saveECGReport, and only one can be open at a time.
     */
    private Document mDocument;

    //绘图参数
    private float mUnit;
    /**
     * Paper speed in mm/s (default 25). It sets how many samples fit in one 50 mm block and how
     * far apart printed samples are drawn.
     */
    private float mWalkSpeed;
    /**
     * Amplitude scale in mm/mV (default 10). It is shared by the blocks, the table view and the
     * printed page.
     */
    private float mGain;
    /**
     * Samples drawn per block: 50 / mWalkSpeed seconds times mSample.
     */
    private int mBlockSize;
    private int mBlockCount;
    /**
     * Samples per second. It is resolved in initData from the file head, the data URL, the device
     * type or Config, in that order.
     */
    private int mSample;
    //
    private HandlerThread mThread;
    private Handler mHandler;

    /**
     * Set to 30 seconds of samples. The global range scan starts at this index, so the first half
     * minute is left out.
     */
    private int mValidIndex;


    private boolean mIsSuccess = true;

    private IWXAPI iwxapi;

    /**
     * Set after a remark or favourite update succeeds.
     */
    private boolean dataIsUpdate = false;
    /**
     * Passed to every presenter showNext call. Both filter toggles flip it and reload the same
     * window.
     */
    private boolean isFilter = true;

    private MarqueeTextView mTvMarkHint;
    private ConstraintLayout container;

    /**
     * Read from the "related_user" preference only in chat view. While it is non-empty, the
     * favourite and remark actions are refused with a toast.
     */
    private String mCheckUserId;
    private boolean isChatView = false;
    private boolean disableConsult = false;
    private TextView mTvYsfc;
    private TextView mTvFilterState;
    private ImageView mIvReverse;
    private ImageView mIvCollection;
    private ImageView mIvConsult;
    private TextView mTvAvGhr;
    private ProgressBar mProgressBar;
    private TextView mTvDate;
    private TextView mTvSetting;
    private Button mBtnSet;
    private RecyclerView mRecyclerView;
    private TextView mTvDuration;
    /**
     * Recording length in whole seconds, shown by setTime and printed on the share report.
     */
    private long mDuration;
    private final int VALID_TIME = 30;
    private LinearLayout mllSavePdf;
    /**
     * Time of the first long press in the unlock sequence that reveals the PDF buttons. Later
     * presses must come within 8000 ms of it.
     */
    private long mSettingPdfTime;
    /**
     * Preference switch that, together with manufacturer mode, turns on the per-block range
     * display in onScrolled.
     */
    private boolean valueSwitchPhoneShowAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker looper is started before any view setup, so mHandler already exists when the
        // range scan or onDecodeBig uses it.
        mThread = new HandlerThread("get-AD");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        // The order matters. initView calls setSetting, which reads the mWalkSpeed and mGain that
        // initSetting loaded. initData then uses mAdapter, mTvYsfc and the other views that
        // initView found.
        setContentView(R.layout.activity_ecg_big);
        initSetting();
        initView();
        initData();
        initCheck();
        // disableConsult comes from the intent in initData, so this check must come after it.
        if (disableConsult) {
            mIvConsult.setVisibility(View.GONE);
        }
        // Needed for the progress, download and ECG state events. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setManufacturerMode();
        // The WeChat API handle must exist before sharePic sends a file request.
        regToWx("YOUR_WECHAT_APP_ID");
    }

    /**
     * Reads the ad-display switch first, so it is set whether or not the manufacturer branch runs.
     * In manufacturer or DebugController.beProducMode builds, it wires the three manufacturer
     * controls to one listener and hides share, favourite and remark.
     */
    private void setManufacturerMode() {
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);

        if (Config.isManufacturer() || DebugController.beProducMode) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.manufacturer_remark:
                            // Request 1004. onActivityResult copies markData and testAbbr back
                            // only when the result is RESULT_OK (-1).
                            Intent intent = new Intent(BigECGActivity.this, ManufacturerModifyRemarkActivity.class);
                            intent.putExtra("remark", mEcgInfo.dataRemark);
                            intent.putExtra("fileId", mEcgInfo.id);
                            intent.putExtra("userId", mEcgInfo.userId);
                            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                            startActivityForResult(intent, 1004);
                            break;
                        case R.id.manufacturer_save_data:
                            // The composed report takes its title and detail from markData, so
                            // saving is refused until it has been filled in.
                            if (TextUtils.isEmpty(mEcgInfo.markData)) {
                                toast(R.string.please_make_and_save);
                                return;
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            // Debounce. A click counts only if 1000 ms have passed since the last
                            // accepted one, and mLastTime moves only on accepted clicks. Accepted
                            // at 5000, ignored at 5600, accepted at 6100.
                            if (currentTimeMillis - mLastTime < 1000) {
                                return;
                            }
                            mLastTime = currentTimeMillis;
                            manufactureScreenShot();
                            break;
                        case R.id.manufacturer_switch_filter:
                            isFilter = !isFilter;
                            // With isRepeat true, showNext reloads the current window with a zero
                            // offset, so only the filtering changes.
                            showNext(true);
                            break;
                    }
                }
            };
            ImageView manufacturerSaveData = (ImageView) findViewById(R.id.manufacturer_save_data);
            ImageView manufacturerRemark = (ImageView) findViewById(R.id.manufacturer_remark);
            LinearLayout manufacturerRl = (LinearLayout) findViewById(R.id.ecg_ll_manufacturer);
            TextView manufacturerFilter = (TextView) findViewById(R.id.manufacturer_switch_filter);
            manufacturerSaveData.setOnClickListener(listener);
            manufacturerRemark.setOnClickListener(listener);
            manufacturerFilter.setOnClickListener(listener);
            manufacturerRl.setVisibility(View.VISIBLE);
            manufacturerSaveData.setVisibility(View.VISIBLE);
            manufacturerRemark.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share).setVisibility(View.GONE);
            findViewById(R.id.iv_collection).setVisibility(View.GONE);
            findViewById(R.id.iv_remake).setVisibility(View.GONE);
        }
    }

    private String getPdfTitle() {
        String markData = mEcgInfo.markData;
        String title = "";
        // markData is read as "title,detail". "Lead test,Normal" gives the title "Lead test". Text
        // without a comma gives an empty title.
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] s = markData.split(",");
            if (s != null) {
                title = s[0];
            }
        }
        return title;
    }

    private String getPdfDetail() {
        String markData = mEcgInfo.markData;
        String detail = "";
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] s = markData.split(",");
            // split drops trailing empty strings, so "Lead test," gives one element and an empty
            // detail.
            if (s != null && s.length > 1) {
                detail = s[1];
            }
        }
        return detail;
    }

    /**
     * Time in milliseconds of the last accepted manufacturer save click.
     */
    long mLastTime = 0;

    private void manufactureCreateECGReportWithName(String reportName) {
        // Same path rule as the other reports. A null document from the helper leaves mDocument
        // null, so screenShot keeps refusing to capture.
        String path = manufactureGetPDFPath(mEcgInfo);
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(path);
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    private Bitmap manufacturerDrawScreen(Bitmap bitmap) {
        // The canvas is the capture plus 500 px of white space for the header and caption text
        // above and below it.
        int contentHeight = 500;
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + contentHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();

        int startDrawHeight = 0;
        paint.setTextSize(50);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        String title = getPdfTitle();
        Rect rectTitle = new Rect();
        paint.getTextBounds(title, 0, title.length(), rectTitle);
        int titleWidth = rectTitle.width();
        int titleHeight = rectTitle.height();
        // The title baseline sits at y = 100 and is centred. The cursor then moves down by the
        // title height plus 50 before the time line.
        canvas.drawText(title, canvasBitmap.getWidth() / 2 - titleWidth / 2, (startDrawHeight += 100), paint);
        startDrawHeight += (titleHeight + 50);

        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        String time = getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
        Rect rectTime = new Rect();
        paint.getTextBounds(time, 0, time.length(), rectTime);
        int timeWidth = rectTime.width();
        int timeHeight = rectTime.height();
        float x = 0;
        canvas.drawText(time, x, startDrawHeight, paint);
        startDrawHeight += (timeHeight + 50);

        // Device number and inspector share one baseline. The inspector starts 150 px after the
        // device number's measured width.
        String deviceNum = getString(R.string.device_num, FileInfo.getDeviceNumberFromFile(mEcgInfo.path));
        Rect rectNum = new Rect();
        paint.getTextBounds(deviceNum, 0, deviceNum.length(), rectNum);
        int deviceNumWidth = rectNum.width();
        int deviceNumHeight = rectNum.height();
        canvas.drawText(deviceNum, x, startDrawHeight, paint);

        UserInfo userInfo = UserModel.getLocalUserInfo();
        String name = "";
        if (userInfo != null) {
            // With no name set, the phone number is printed instead. With no local user, the
            // inspector text is empty.
            name = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
        }
        String inspector = getString(R.string.inspector, name);
        Rect rectInspector = new Rect();
        paint.getTextBounds(inspector, 0, inspector.length(), rectInspector);
        int inspectorWidth = rectInspector.width();
        int inspectorHeight = rectInspector.height();
        canvas.drawText(inspector, (x += (deviceNumWidth + 150)), startDrawHeight, paint);

        // The cursor now marks the top edge of the captured image below the header rows.
        startDrawHeight += (inspectorHeight + 50);

        BitmapFactory.Options options = new BitmapFactory.Options();
        //如果为true，解码器返回null（bitmap为null），但可以判断图片的大小
        options.inJustDecodeBounds = false;
        //inPreferredConfig ：设置图片的解码格式
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // Scaling to the capture's own width and height keeps it at captured size. It is centred
        // horizontally on the wider canvas.
        Bitmap createBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        int bitmapStartX = canvasBitmap.getWidth() / 2;
        canvas.drawBitmap(createBitmap, bitmapStartX - createBitmap.getWidth() / 2, startDrawHeight, null);

        float descFontMargin = 50 * 0.8f;
        // The caption baseline is 40 px (50 * 0.8) below the image's bottom edge, centred in 40 px
        // text.
        float descStartY = startDrawHeight + createBitmap.getHeight() + descFontMargin;
        paint.setTextSize(40);
        String desc = getPdfDetail();
        Rect rectDesc = new Rect();
        paint.getTextBounds(desc, 0, desc.length(), rectDesc);
        int descWidth = rectDesc.width();
        int descHeight = rectDesc.height();
        canvas.drawText(desc, canvasBitmap.getWidth() / 2 - descWidth / 2, (int) descStartY, paint);

        return canvasBitmap;
    }


    private void manufacturerCaptureScreen(Intent intent) {
        // Turns the MediaProjection result into a bitmap, then on an io thread builds the composed
        // report, writes the PDF and a PNG beside the recording, and uploads the PNG.
        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), intent, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(final Bitmap bitmap) {
                Observable.just(bitmap)
                        .flatMap(new Function<Bitmap, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(Bitmap bitmap) throws Exception {
                                Bitmap canvasBitmap = manufacturerDrawScreen(bitmap);
                                // Only the composed copy is needed from here on, so the raw
                                // capture is released right away.
                                bitmap.recycle();
                                // The PDF is written before the PNG, while canvasBitmap is still
                                // valid. It is recycled only after the PNG is written.
                                manufacturerSaveECGReport(canvasBitmap);
                                if (canvasBitmap != null) {
                                    String path = mEcgInfo.path;
                                    // The PNG takes the recording's path with its extension
                                    // swapped, for example "dir/rec.dat" becomes "dir/rec.png". A
                                    // path with no dot makes substring throw inside apply, which
                                    // ends the chain with an error.
                                    int index = path.lastIndexOf(".");
                                    String substring = path.substring(0, index);
                                    String extraPath = substring + ".png";
                                    File file = new File(extraPath);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    DisplayMetrics dm = getResources().getDisplayMetrics();
                                    float dpi = dm.xdpi;
                                    // After the PNG data, the same stream gets the float bits of
                                    // the horizontal screen density, as the bytes returned by
                                    // CommonUtils.intToBytesNet.
                                    fos.write(CommonUtils.intToBytesNet(Float.floatToIntBits(dpi)));
                                    fos.close();
                                    canvasBitmap.recycle();
                                    return Observable.just(extraPath);
                                } else {
                                    toast(R.string.pdf_transformation_img_failed);
                                    throw new IOException(getString(R.string.pdf_transformation_img_failed));
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new SampleObserver<String>() {
                            @Override
                            public void onNext(String path) {
                                File file = new File(path);
                                String deviceNumber = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
                                String reportTime = DateUtils.getTimeString(System.currentTimeMillis(), 1);
                                UserInfo userInfo = UserModel.getLocalUserInfo();
                                String operator = "";
                                if (userInfo != null) {
                                    operator = !TextUtils.isEmpty(userInfo.name) ? userInfo.name : "";
                                }
                                String fileName = file.getName();
                                // Multipart form: device number, report time, operator name and
                                // the PNG file under the key "file".
                                RequestParams params = new RequestParams();
                                params.addParams("deviceNumber", deviceNumber);
                                params.addParams("reportTime", reportTime);
                                params.addParams("operator", operator);
                                params.addParams("file", new FileBody(file.getAbsolutePath(), fileName));
                                HttpEngine.upload().manufacturerUploadReport(params).enqueue(new Call.Callback<Result<String>>() {
                                    @Override
                                    public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                                        try {
                                            XJKLog.d("-----------", response.body().result);
                                            // The local PNG is removed only when the server
                                            // reports success. Failed uploads keep it on disk.
                                            if (response.body().isSuccess()) {
                                                file.delete();
                                            }
                                            // When the server's reason equals its "correct" word,
                                            // a fixed "saved successfully" text is shown;
                                            // otherwise the reason text itself is shown.
                                            toast(StringUtils.equals("正确", response.body().reason) ? "保存成功" : response.body().reason);
                                        } catch (Exception e) {
                                            XJKLog.d("Upload", "上传失败：" + e.getLocalizedMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result<String>> call, Throwable throwable) {
                                        throwable.printStackTrace();
                                        XJKLog.d("Upload", "上传失败：" + throwable.getLocalizedMessage());
                                        toast(R.string.operation_failed);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void manufacturerSaveECGReport(Bitmap bitmap) {
        // Writes a single A4 page holding the composed bitmap. PDFHandleHelper scales it using the
        // display metrics before it is positioned.
        String path = manufactureGetPDFPath(mEcgInfo);
        Rectangle pageSize = new Rectangle(PageSize.A4);
        Document document = new Document(pageSize);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FileOutputStream fos = null;
        try {
            // The bitmap is encoded to PNG in memory so iText can build an Image from the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            fos = new FileOutputStream(path);
            PdfWriter.getInstance(document, fos);
            document.open();
            Image image = Image.getInstance(stream.toByteArray());
            document.setPageSize(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
            document.newPage();
            document.setMargins(0, 0, 0, 0);
            int picWidth = bitmap.getWidth();
            int picHeight = bitmap.getHeight();
            float pdfFileWidth = PageSize.A4.getWidth();
            float pdfFileHeight = PageSize.A4.getHeight();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            PDFHandleHelper.getInstance().manufactureScaleImageToRealSize(image, dm);

            // iText places images from the bottom-left corner. x centres the image and y = 842 -
            // scaledHeight puts its top edge at the top of the A4 page. A 500 x 600 point image
            // lands at (47, 242).
            image.setAbsolutePosition((int) ((pdfFileWidth - image.getScaledWidth()) / 2), (int) (pdfFileHeight - image.getScaledHeight()));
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
            // fos stays null if opening the file failed. The broad catch below absorbs the
            // NullPointerException from closing it.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String manufactureGetPDFPath(ECGInfo ecgInfo) {
        // In manufacturer or DebugController.beProducMode builds, the PDF sits next to the
        // recording: "dir/rec.dat" becomes "dir/rec.pdf". Otherwise it gets a timestamp-formatted
        // name inside FileUtils.getPDFPath().
        String path = ecgInfo.path;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            int index = path.lastIndexOf(".");
            String substring = path.substring(0, index);
            return substring + ".pdf";
        } else {
            String dir = FileUtils.getPDFPath();
            String name = DateUtils.format_YYYYHHMMSS(System.currentTimeMillis());
            return dir + File.separator + name + ".pdf";
        }
    }

    private void manufactureScreenShot() {
        // MediaProjection needs API 21, so older systems return without any message. The capture
        // result comes back in onActivityResult under RQ_SCREEN_CAPTURE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Intent captureIntent = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager().createScreenCaptureIntent();
        startActivityForResult(captureIntent, RQ_SCREEN_CAPTURE);
    }


    private void manufacturerSetGlobleRangeY(final float[] bytes) {
        // The labels show "--" at once on the UI thread. The scan runs on the worker looper and
        // posts the rounded results back.
        final TextView globleMax = ((TextView) findViewById(R.id.manufacturer_ad_max_globle));
        final TextView globleMin = ((TextView) findViewById(R.id.manufacturer_ad_min_globle));
        globleMax.setText("全局最大:--");
        globleMin.setText("全局最小:--");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    float maxY = 0;
                    float minY = 0;
                    for (int i = mValidIndex; i < bytes.length; i++) {
                        // The sign is flipped once for reverse and once more for display. currentY
                        // is the raw sample when reverse is on and its negation when it is off.
                        float y = reverse ? mPoints[i] * -1 : mPoints[i];
                        float currentY = -1 * y;
                        XJKLog.i(TAG, "AD:" + currentY);
                        // Zero means "not set yet". While maxY or minY is 0, the next value
                        // replaces it. With samples -0.2 then 0.3 and reverse off, max ends at 0.2
                        // and min at -0.3.
                        if (0 == maxY || maxY < currentY) {
                            maxY = currentY;
                        }
                        if (0 == minY || currentY < minY) {
                            minY = currentY;
                        }
                    }
                    final float finalMaxY = maxY;
                    final float finalMinY = minY;
                    // TextViews can only be changed on the UI thread, so the rounded values are
                    // posted back there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.manufacturer_ad_max_globle)).setText("全局最大:" + new BigDecimal(finalMaxY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                            ((TextView) findViewById(R.id.manufacturer_ad_min_globle)).setText("全局最小:" + new BigDecimal(finalMinY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "获取AD值异常：" + e.getLocalizedMessage());
                }
            }
        });
    }

    private void manufacturerSetCurrentRangeY(float maxY, float minY) {
        // Both values are rounded half-up to two decimals through BigDecimal. 1.2f prints as
        // "1.2", because floatValue drops the trailing zero.
        XJKLog.i(TAG, "最大值：" + maxY + " 最小值：" + minY);
        ((TextView) findViewById(R.id.manufacturer_ad_max)).setText(getString(R.string.current_max, String.valueOf(new BigDecimal(maxY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
        ((TextView) findViewById(R.id.manufacturer_ad_min)).setText(getString(R.string.current_min, String.valueOf(new BigDecimal(minY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
    }

    private void regToWx(String appId) {
        // Registers the app id with the WeChat SDK, so sharePic's sendReq can reach WeChat.
        iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), appId, false);
        iwxapi.registerApp(appId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
        // Only chat view takes its duration from the downloaded file head: whole seconds between
        // end and start, minus 2. A head spanning 125 s shows 123 s, i.e. 2 min 3 s.
        if (isChatView) {
            mDuration = (event.fileHead.endTime / 1000 - event.fileHead.startTime / 1000) - 2;
            setTime(mDuration);
        }
    }

    private void initCheck() {
        StringUtils.isEmpty(mCheckUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // On API 27 and above, portrait is requested again while leaving.
        if (Build.VERSION.SDK_INT >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (mEcgPresenter != null) {
            mEcgPresenter.onDestroy();
        }
        // Quitting the looper drops any global range scan still queued.
        mThread.quit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        if (event.startEcg) {
            // A live measurement starting elsewhere stops this presenter's playback.
            mEcgPresenter.stop();
        }
    }

    private void initSetting() {
        mContext = this;
        // Speed and gain fall back to 25 mm/s and 10 mm/mV when no preference has been saved.
        mUnit = DensityUtils.getEcgUnit(this);
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25.0f);
        mGain = SharedUtils.getFloat("ecg_gain", 10.0f);
    }

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        mTvSetting.getPaint().setAntiAlias(true);//抗锯齿
        mTvSetting.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.btn_set);
        mllSavePdf = (LinearLayout) findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mTvYsfc = (TextView) findViewById(R.id.tv_ysfc);
        mTvFilterState = (TextView) findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = (ImageView) findViewById(R.id.iv_reverse);
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // Shows the loaded speed and gain in the settings label and writes them back to
        // preferences.
        setSetting(mWalkSpeed, mGain);

        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);
        // The calibration table uses the same unit and gain as the waveform blocks, so the two
        // scales match.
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
        iv_60min_left = (TextView) findViewById(R.id.iv_60min_left);
        iv_60min_left.setOnClickListener(this);
        iv_60min_right = (TextView) findViewById(R.id.iv_60min_right);
        iv_60min_right.setOnClickListener(this);

        findViewById(R.id.iv_1s_left).setOnClickListener(this);
        findViewById(R.id.iv_1s_right).setOnClickListener(this);
        findViewById(R.id.iv_1min_left).setOnClickListener(this);
        findViewById(R.id.iv_1min_right).setOnClickListener(this);
        findViewById(R.id.iv_5min_left).setOnClickListener(this);
        findViewById(R.id.iv_5min_right).setOnClickListener(this);
        findViewById(R.id.iv_10min_left).setOnClickListener(this);
        findViewById(R.id.iv_10min_right).setOnClickListener(this);
        mIvReverse.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mTvFilterState.setOnClickListener(this);


        mRecyclerView.setLayoutManager(mManager);
        // The adapter has to exist before initData, which passes the AF list to it.
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        // A horizontal NoScrollLinearLayoutManager is what the scroll listener and the scroll
        // helpers query.
        mManager = new NoScrollLinearLayoutManager(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Progress is the scrolled distance over the scrollable width, scaled by 1000.
                // With 500 px items, 20 items and a 1000 px view, all = 9000. At item 3 with left
                // -100, total = 1600 and progress = 177.
                final int firstVisible = mManager.findFirstVisibleItemPosition();
                View firstView = mManager.findViewByPosition(firstVisible);
                int itemWidth = firstView.getWidth();
                int itemLeft = firstView.getLeft();

                int total = (firstVisible * itemWidth) - itemLeft;//已经滑动的距离
                int all = (itemWidth * mManager.getItemCount()) - mRecyclerView.getWidth();
                mProgressBar.setProgress(1000 * total / all);

                // The per-block range display is only for manufacturer or
                // DebugController.beProducMode builds with the ad-display switch on.
                if (!valueSwitchPhoneShowAd) {
                    return;
                }
                if (!(Config.isManufacturer() || DebugController.beProducMode)) {
                    return;
                }
                int lastVisible = mManager.findLastVisibleItemPosition();
                int right = firstView.getRight();
                int start = firstVisible;
                // The first visible block is focused, unless its right edge is within the first
                // 30% of the screen width; then the next one is. On a 1080 px screen, a right edge
                // at 300 (below 324) moves focus to the next block.
                if (right < getResources().getDisplayMetrics().widthPixels * 0.3 && firstVisible < lastVisible) {
                    start += 1;
                }

                // Only the focused block shows its start and end markers and reports its own
                // maximum and minimum.
                for (int curIndex = firstVisible; curIndex <= lastVisible; curIndex++) {
                    boolean visible = start == curIndex;
                    View view = mManager.findViewByPosition(curIndex);
                    View start1 = view.findViewById(R.id.img_start);
                    View end = view.findViewById(R.id.img_end);
                    if (visible) {
                        start1.setVisibility(View.VISIBLE);
                        end.setVisibility(View.VISIBLE);
                        float maxY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMaxY();
                        float minY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMinY();
                        manufacturerSetCurrentRangeY(maxY, minY);
                        XJKLog.i(TAG, "visible:" + curIndex + " maxY:" + maxY + " minY:" + minY);
                    } else {
                        start1.setVisibility(View.GONE);
                        end.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        // Three long presses within 8000 ms of the first one reveal the PDF buttons. The tag goes
        // null, 0, 1, then is reset after showing them. Each view keeps its own count, but the
        // start time is shared.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Object tag = view.getTag();
                if (tag == null) {
                    view.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                    int index = (int) tag;
                    view.setTag(index + 1);
                    if (index == 1) {
                        mllSavePdf.setVisibility(View.VISIBLE);
                        view.setTag(null);
                    }
                } else {
                    view.setTag(null);
                }
                // Returning true consumes the long press, so the view's normal click does not also
                // fire.
                return true;
            }
        };
        mTvSetting.setOnLongClickListener(longClickListener);
        mPdfTriger.setOnLongClickListener(longClickListener);
        mIvCollection.setOnClickListener(this);
    }


    private void initData() {
        // The record arrives as ECGInfo JSON. If it is missing, the method returns after a toast,
        // leaving the presenter and mEcgInfo unset.
        String data = getIntent().getStringExtra("key_data");
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if (isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        if (TextUtils.isEmpty(data)) {
            toast(R.string.data_abnormal);
            return;
        }
        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
        // A record without a local path is matched to a stored file by the timestamp in its data
        // URL.
        if (mEcgInfo != null && TextUtils.isEmpty(mEcgInfo.path)) {
            queryLocalData();
        }
        ECGInfo ecgInfo = mEcgInfo;

        // A matching local row with the same user and md5 replaces the intent copy. It keeps the
        // intent's disease data, and its analysis flag unless that flag is 0.
        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<ECGInfo>(ECGInfo.class);
        queryBuilder.whereEquals("userId", mEcgInfo.userId).
                whereAppendAnd().
                whereIn("md5", mEcgInfo.md5);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
        if (ecgInfos.size() > 0) {
            mEcgInfo = ecgInfos.get(0);
            mEcgInfo.disease = ecgInfo.disease;
            if (ecgInfo.analysis != 0) {
                mEcgInfo.analysis = ecgInfo.analysis;
            }
        }

        //这里拿到本地AF，然后展开
        if (mEcgInfo != null && mEcgInfo.disease != null) {
            //获取AF列表
            String jsonDisease = JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", "");
            // The disease object is turned back into JSON with all double quotes removed before
            // getAfList parses it.
            mAfList = JsonUtils.getAfList(jsonDisease);
        }

        // Sample rate fallbacks: the file head first, then the data URL, where "jkc" or "txj"
        // means 256 and any other URL means 512. Only with an empty URL does deviceTypeVer decide,
        // and Config.getSampleRatio() is used last.
        String db = mEcgInfo.dataUrl;
        ECGFileHeadV3 fileHeadV3 = ECGFileHeadV3.fromFile(mEcgInfo.path);
        if (fileHeadV3 != null) {
            mSample = (int) fileHeadV3.fEcgSample;
        }
        if (mSample == 0 && !TextUtils.isEmpty(db)) {
            if (db.contains("jkc")) {
                mSample = 256;
            } else if (db.contains("txj")) {
                mSample = 256;
            } else {
                mSample = 512;
            }
        }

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

        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }


        // At 256 Hz, a printed strip is 2560 samples (10 s), the range scan skips 7680 samples (30
        // s), and AF marks shift back 256 samples (1 s).
        mPointNumOneLine = mSample * 10;
        mValidIndex = mSample * 30;
        XJKLog.e("波形异常", "当前采样率13：" + mSample);
        EXCURSION_LEN = mSample * 1;//偏移一秒
        // setAfList shifts each mark by EXCURSION_LEN, so it must run after EXCURSION_LEN is set
        // above.
        mAdapter.setAfList(mAfList);
        analysisAf();

        // Times are "yyyyMMddHHmmss" strings. Outside chat view the duration is whole seconds. In
        // chat view it stays 0 until EcgDownloadOverEvent.
        long startTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        if (!isChatView) {
            mDuration = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000 - startTime / 1000;
        }
        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));
        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);

        mEcgPresenter = applyPresenter(new ECGPresenter(this, mEcgInfo));
        // isCollect 1 selects the "disable" icon and 0 the "enable" icon; onCollectUpdateSuccess
        // uses the same mapping.
        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        shareFilePath = FileDirUtils.getDirFilePath("share");
        // The window starts at the recording start, in epoch milliseconds. The first request uses
        // offset 0.
        currentTimeSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        nextTime = 0;
        mEcgPresenter.showNext(false, isFilter, currentTimeSecond, nextTime);
    }

    private void queryLocalData() {
        // The timestamp is the data URL's last segment without its extension: "dir/name.dat" gives
        // "name". If that segment has no dot, the second substring throws before reassigning, so
        // the whole segment is used as the key.
        String timeStamp = "";
        String db = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(db)) {
            try {
                timeStamp = db.substring(db.lastIndexOf("/") + 1, db.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }
        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }
        // Matches any stored path containing the timestamp, for the same user and shown rows only.
        // Only the first row's path and filterPath are copied.
        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<ECGInfo>(ECGInfo.class).where("path like ? ", "%" + timeStamp + "%").
                whereAppendAnd().
                whereEquals("userId", mEcgInfo.userId).
                whereAppendAnd().whereEquals("isShow", true);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
        if (ecgInfos != null && ecgInfos.size() > 0) {
            ECGInfo ecgInfo = ecgInfos.get(0);
            mEcgInfo.path = ecgInfo.path;
            mEcgInfo.filterPath = ecgInfo.filterPath;
        }
    }

    private void analysisAf() {
        // Analysis 1 with AF segments shows the suspicious-AF label. Analysis 1 without AF shows
        // the sinus-rhythm label. Any other value hides it. mDiseaseStr feeds the report's
        // analysis line and stays empty when no label applies.
        if (mEcgInfo.analysis == 1 && mAfList != null && mAfList.size() > 0) {
            //有AF
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else if (mEcgInfo.analysis == 1) {
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
            mDiseaseStr = getString(com.garvefen.hp.R.string.this_ecg_normal);
        } else {
            mTvYsfc.setVisibility(View.GONE);
        }

        // Registration builds hide the label in every case.
        if (Config.isRegister()) {
            mTvYsfc.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateView(String message) {
        // Only for this presenter message does the back press on the loading dialog close the
        // screen.
        if ("显示请稍后".equals(message)) {
            setLoadingDialogBackListener(onBackListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveProgressEvent(ProgressEvent event) {
        // Shown as a percentage with two decimals: 37 of 120 gives 30.83%. A total of zero gives a
        // non-finite float, which BigDecimal rejects with NumberFormatException.
        float progress = (event.progress * 100f) / event.total;
        BigDecimal b = new BigDecimal(progress);
        float f = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        showLoading(f + "%");
    }

    /**
     * The back press may come from the dialog's own thread, so finish is posted to the UI thread.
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

    private void setTime(long mDuration) {
        mTvDuration.setText(formatTime(mDuration));
    }

    private String formatTime(long timeSecond) {
        // 3725 s uses the hour format with 1, 2 and 5. 125 s uses the minute format with 2 and 5.
        long hour = timeSecond / 3600;
        long minute = timeSecond % 3600 / 60;
        long second = timeSecond % 60;
        if (hour != 0) {
            return String.format(Locale.getDefault(), getString(R.string.date_hour_min_second), hour, minute, second);
        }
        return String.format(Locale.getDefault(), getString(R.string.date_min_second), minute, second);
    }

    private void setSetting(float walkSpeed, float gain) {
        // Saves both values so the next launch starts with them. The label shows the speed without
        // a trailing ".0".
        this.mWalkSpeed = walkSpeed;
        this.mGain = gain;
        SharedUtils.putFloat("ecg_walk_speed", mWalkSpeed);
        SharedUtils.putFloat("ecg_gain", gain);

        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), FORMAT_SET, df.format(mWalkSpeed), gain));
    }

    private void update() {
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        //计算出一格对应的点数
        mBlockSize = (int) (50.0f / mWalkSpeed * 1 * mSample);
        // At 25 mm/s and 256 Hz a 50 mm block holds 2 s, i.e. 512 samples, and 7680 points make 15
        // blocks. At 12.5 mm/s a block holds 1024. ceil keeps a partial last block.
        mBlockCount = (int) Math.ceil(mPoints.length * 1.0f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
        // Only when mStartPoint is positive, the list jumps to the block before the first AF
        // start, offset by half a block width. This runs after layout so a first view exists.
        if (mStartPoint > 0) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int firstVisible = mManager.findFirstVisibleItemPosition();
                    View firstView = mManager.findViewByPosition(firstVisible);
                    if (firstView != null) {
                        // 滚动到第一段AF开始位置的前一格
                        int afStartIndex = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        // An AF start at 3000 with a 256-sample shift gives 2744, block 2744 / 512
                        // = 5, minus one = 4. Negative results clamp to block 0.
                        int afBlock = afStartIndex / mBlockSize - 1;
                        afBlock = afBlock < 0 ? 0 : afBlock;
                        mManager.scrollToPositionWithOffset(afBlock, -firstView.getWidth() / 2);
                    }
                }
            });
        }
    }

    private boolean reverse = false;

    private void onClickEcgReverse() {
        reverse = !reverse;
        // Every block is rebound with the new sign. The tinted background shows that inversion is
        // on.
        mAdapter.notifyDataSetChanged();
        if (reverse) {
            mIvReverse.setBackgroundColor(0x0d000000);
        } else {
            mIvReverse.setBackgroundColor(0);
        }
    }


    @Override
    public void onDecode(BaseECGPresenter.DecodedData decoded) {
        if (decoded.heartResult != null) {
            //显示界面
            mEcgHrInfo = ECGHrInfo.from(decoded.heartResult);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
            DataBaseHelper.getInstance().insert(mEcgHrInfo);
        }
    }

    /**
     * Only compared in update; a positive value enables the jump to the first AF segment.
     */
    private int mStartPoint = 0;
    /**
     * Block index saved by setStateBefor and used by restoreStateAfter.
     */
    private int mAlterBlockIndex;


    @Override
    public void onDecodeBig(long startTime, long endTime, float[] bytes) {
        // Queued range scans for the old window are dropped before the samples are replaced.
        mHandler.removeCallbacksAndMessages(null);
        mPoints = bytes;
        mProgressBar.setVisibility(View.VISIBLE);
        updateBig();
    }

    private void updateBig() {
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        //计算出一格对应的点数
        mBlockSize = (int) (50.0f / mWalkSpeed * 1 * mSample);
        // Same block arithmetic as update, but without the jump to the first AF segment.
        mBlockCount = (int) Math.ceil(mPoints.length * 1.0f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDecodeError() {
        mIsSuccess = false;
    }


    @Override
    public void onError(String error) {
        // Whatever the error text, the dialog says the file does not exist. It cannot be
        // cancelled, its first button has no label, and confirming closes the screen.
        new ConfirmDialog(this).setTxt(getString(R.string.file_not_exist)).setBtnFirst("").setCancel(false).setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void confirm(ConfirmDialog confirmDialog, boolean confirm) {
                confirmDialog.dismiss();
                if (confirm) {
                    finish();
                }
            }
        }).show();
    }

    /*
     * remake 备注
     * */
    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String remark) {
        // Result code 101 returns the updated record JSON to the caller. The remark label prefers
        // any offline remark stored for the same file id.
        setRemakeText(ecgInfo.id, remark);
        mEcgInfo.dataRemark = remark;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(101, intent);
    }

    @Override
    public void onCollectError(String t) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollect) {
        // Result code 102 returns the updated record. The icon uses the same isCollect mapping as
        // initData.
        ToastUtils.show(this, getString(isCollect ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(isCollect ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollect ? 1 : 0;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }

    @Override
    public void onGeneratrOrderFailed(String error) {

    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo model) {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void waitUploading() {

    }

    private String mDiseaseStr = "";

    @Override
    public void onAiDataPrepared(AIDataInfo pointsPvc) {
        // This may be called off the UI thread, so update is posted to it.
        mPointsPvc = pointsPvc;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onDrawDhrSuccess(final ArrayList<String> bitmaps) {

    }

    @Override
    public void notifySample(int sample) {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
        // Only the TXJ device type can send the missing file, which is requested by the event
        // time. Any other device state gets a disconnect toast.
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            showLoading();
            String eventTime = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            TXJEventManager.getInstance().downloadFromTxj(eventTime);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        // The fetched record is merged into the local one, then the AF label is worked out again
        // from the merged fields.
        this.mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
        analysisAf();
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String dataRemark) {

    }

    @Override
    public void confirmAfSuccess(String userId) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting:
                // Only the two-argument change is acted on: it saves the settings, rescales the
                // table view and redraws the blocks.
                new ECGSettingDialog(this).setCheckGain(mGain).setCheckWalkSpeed(mWalkSpeed).setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                    public void change(float walkSpeed, float gain) {
                        setSetting(walkSpeed, gain);
                        mEcgTableView.setGain(gain);
                        mEcgTableView.invalidate();
                        update();
                    }

                    @Override
                    public void change(float mWalkSpeed, float mGain, int singleDuration, int twoDuration) {
                    }
                }).show();
                break;
            case R.id.btn_back:
                finish();
                break;

            case R.id.iv_60min_left:

                // Steps are milliseconds added to currentTimeSecond; negative values move earlier.
                // showNext checks them against the recording bounds first.
                nextTime = -60 * 60 * 1000;
                showNext(false);
                break;
            case R.id.iv_60min_right:


                nextTime = 60 * 60 * 1000;
                showNext(false);
                break;

            case R.id.iv_10min_left:

                nextTime = -10 * 60 * 1000;
                showNext(false);

                break;
            case R.id.iv_10min_right:
                nextTime = 10 * 60 * 1000;
                showNext(false);
                break;
            case R.id.iv_5min_left:
                nextTime = -5 * 60 * 1000;
                showNext(false);

                break;
            case R.id.iv_5min_right:
                nextTime = 5 * 60 * 1000;
                showNext(false);
                break;
            case R.id.iv_1min_left:
                nextTime = -60 * 1000;
                showNext(false);

                break;
            case R.id.iv_1min_right:
                nextTime = 60 * 1000;
                showNext(false);

                break;
            case R.id.iv_1s_left:
                // The 1s buttons step by 30 * 100 = 3000 ms.
                nextTime = -30 * 100;
                showNext(false);

                break;
            case R.id.iv_1s_right:
                nextTime = 30 * 100;
                showNext(false);
                break;
            case R.id.iv_reverse:
                onClickEcgReverse();
                break;
            case R.id.iv_collection:
                // Changes are refused while viewing another user's data. Otherwise isCollect flips
                // between 0 and 1 through the presenter.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                } else {
                    mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn,
                            mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");
                }
                break;
            case R.id.iv_consult:
                Intent intent = new Intent(this, ChooseDoctorActivity.class);
                intent.putExtra("hasData", true);
                intent.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                startActivity(intent);
                break;
            case R.id.iv_remake:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                } else {
                    // Request 1003. onActivityResult reads the new remark only for result code
                    // 1002.
                    Intent remakeIntent = new Intent(this, ModifyRemarkActivity.class);
                    remakeIntent.putExtra("remark", mEcgInfo.dataRemark);
                    remakeIntent.putExtra("fileId", mEcgInfo.id);
                    remakeIntent.putExtra("userId", mEcgInfo.userId);
                    remakeIntent.putExtra("isCollect", mEcgInfo.isCollect);
                    remakeIntent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                    startActivityForResult(remakeIntent, 1003);
                }
                break;
            case R.id.iv_share:
                // Sharing needs the WeChat package installed. An existing share PDF for this
                // record is reused. Otherwise pages are drawn from sample 0 on a plain background
                // thread.
                if (!CheckOtherAppIsInstall.isInstall(this, "com.tencent.mm")) {
                    toast(R.string.please_install_weichat_first);
                    return;
                }
                String path = getSharePDF();
                if (!TextUtils.isEmpty(path)) {
                    sharePic(path);
                } else {
                    showLoading(getString(R.string.share_data_generation));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mPoints != null && mPoints.length > 0) {
                                drawWave(0);
                            } else {
                                toast(R.string.request_data_failed);
                                dismissLoading();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;
            case R.id.ecg_tv_screen_shot:
                screenShot();
                break;
            case R.id.ecg_tv_save_pdf:
                saveECGReport();
                break;
            case R.id.ecg_tv_filter_state:
                isFilter = !isFilter;
                showNext(true);
                break;
        }
    }

    /**
     * Start of the window being shown, in epoch milliseconds. It moves only after showNext accepts
     * a step.
     */
    long currentTimeSecond = 0;

    private DateUtils dateUtils = new DateUtils();

    /**
     * Last time step chosen, in milliseconds. showNext ignores it on a repeat.
     */
    int nextTime = 0;
    private TextView iv_60min_left;
    private TextView iv_60min_right;

    private void showNext(boolean isRepeat) {
        int ms = nextTime;
        if (isRepeat) {
            ms = 0;
        }


        Long startTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        Long endTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime();

        // A target before the recording start is refused. Exactly at the start with a negative
        // step, the "already at start" toast is shown. Otherwise the toast says how much is
        // missing: starting at 4 min with a -5 min step gives the "less than 5 minutes" text.
        if (startTime > (currentTimeSecond + ms)) {
            if (startTime == currentTimeSecond && ms < 0) {
                toast("当前位置已到文件开始位置");
            } else {
                int abs = Math.abs(ms / 1000);
                String toUI = abs + "秒";
                // Step lengths in seconds are mapped to the labels for 1 hour, 10, 5 and 1
                // minutes. Any other length is shown as plain seconds, such as the 3 s step.
                if (abs == (60 * 60)) {
                    toUI = "1小时";
                } else if (abs == (10 * 60)) {
                    toUI = "10分钟";
                } else if (abs == (5 * 60)) {
                    toUI = "5分钟";
                } else if (abs == 60) {
                    toUI = "1分钟";
                }
                toast("当前位置到文件开始不足" + toUI);
            }
            return;
        }

        if (endTime < (currentTimeSecond + ms)) {
            long first = startTime;
            // The end is counted in whole seconds from the start. Only a window already at that
            // point gets the "already at end" toast; other overruns report the missing amount.
            long delta = endTime / 1000 - first / 1000;
            long realEndTime = first + delta * 1000;
            if (currentTimeSecond == realEndTime) {
                toast("当前位置已到文件尾部");
            } else {
                int abs = Math.abs(ms / 1000);
                String toUI = abs + "秒";
                if (abs == (60 * 60)) {
                    toUI = "1小时";
                } else if (abs == (10 * 60)) {
                    toUI = "10分钟";
                } else if (abs == (5 * 60)) {
                    toUI = "5分钟";
                } else if (abs == 60) {
                    toUI = "1分钟";
                }
                toast("当前位置到文件结束不足" + toUI);
            }
            return;
        }
        // The presenter receives the window start before the move plus the offset, and the local
        // start is advanced afterwards.
        mEcgPresenter.showNext(false, isFilter, currentTimeSecond, ms);

        currentTimeSecond += ms;
    }

    private void setStateBefor() {
        // Uses the same 30% rule as onScrolled to find the focused block, then stores its block
        // number.
        int firstPosition = mManager.findFirstVisibleItemPosition();
        View firstView = mManager.findViewByPosition(firstPosition);
        int lastPosition = mManager.findLastVisibleItemPosition();
        int right = firstView.getRight();
        int start = firstPosition;
        if (right < getResources().getDisplayMetrics().widthPixels * 0.3 && firstPosition < lastPosition) {
            start += 1;
        }
        View view = mManager.findViewByPosition(start);
        ECGBlockView start1 = ((ECGBlockView) view.findViewById(R.id.ecg_block));
        mAlterBlockIndex = start1.getBlock();
    }

    private void restoreStateAfter() {
        View firstView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
        if (firstView != null) {

            // A negative stored index scrolls to block 0. The offset of minus half a block width
            // matches update.
            int pos = mAlterBlockIndex < 0 ? 0 : mAlterBlockIndex;
            mManager.scrollToPositionWithOffset(pos, -firstView.getWidth() / 2);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Capture results go to the report flow in normal builds and to the composed upload in
        // manufacturer or DebugController.beProducMode builds.
        if (requestCode == RQ_SCREEN_CAPTURE) {
            if (!(Config.isManufacturer() || DebugController.beProducMode)) {
                onCaptureScreen(requestCode, data);
            } else {
                manufacturerCaptureScreen(data);
            }
        } else {
            // Result 1001 from any other request is passed on to the caller as result code 100.
            if (resultCode == 1001) {
                setResult(100);
            } else if (requestCode == 1003 && resultCode == 1002) {
                // The remark screen returns the edited record as JSON under "ecgInfo"; only its
                // remark is copied.
                ECGInfo ecgInfo = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
                mEcgInfo.dataRemark = ecgInfo.dataRemark;
                setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
            } else if (requestCode == 1004 && resultCode == -1) {
                // The manufacturer remark screen's RESULT_OK carries new markData and testAbbr,
                // which the composed report reads.
                ECGInfo ecgInfo = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
                mEcgInfo.markData = ecgInfo.markData;
                mEcgInfo.testAbbr = ecgInfo.testAbbr;
            }
        }
    }

    private void onCaptureScreen(int requestCode, Intent data) {
        if (requestCode != RQ_SCREEN_CAPTURE) {
            return;
        }
        // After the capture, a dialog asks for a caption. The bitmap and caption are then appended
        // to the open mDocument.
        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(final Bitmap bitmap) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final RenameDialog reportNameRenameDialog = new RenameDialog(mContext, R.style.AppTheme);
                        reportNameRenameDialog.setTiltle(getString(R.string.please_input_introduction)).setSaveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String caption = (String) v.getTag();
                                if (PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, bitmap, caption)) {
                                    toast(R.string.screenshot_success);
                                } else {
                                    toast(R.string.screenshot_failed);
                                }
                            }
                        });
                        reportNameRenameDialog.show();
                        reportNameRenameDialog.inputFocus();
                    }
                });
            }
        });
    }

    /**
     * 输入报告标题并创建PDF报告
     */
    private void showCreateDialog() {
        // Only one report may be open. A new one can be created only after saveECGReport clears
        // mDocument.
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
        } else {
            final RenameDialog reportNameRenameDialog = new RenameDialog(mContext, R.style.AppTheme);
            reportNameRenameDialog.setTiltle(getString(R.string.please_input_report_title)).setSaveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String reportName = (String) v.getTag();
                    createECGReportWithName(reportName);
                }
            });
            reportNameRenameDialog.show();
            reportNameRenameDialog.inputFocus();
        }
    }

    private void createECGReportWithName(String reportName) {
        // Outside manufacturer mode, the path is a timestamp-named file in the PDF directory.
        String path = manufactureGetPDFPath(mEcgInfo);
        UserInfo userInfo = UserModel.getLocalUserInfo();
        String name = getString(R.string.empty);
        String sex = getString(R.string.empty);
        String age = getString(R.string.empty);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                name = userInfo.name;
            }
            // sex 0 prints the male label and any other value the female label. Fields that stay
            // unknown keep the empty placeholder string.
            sex = userInfo.sex == 0 ? getString(R.string.gender__man) : getString(R.string.gender__woman);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                try {
                    // A birthday that fails to parse leaves the age placeholder in place.
                    age = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mDocument = PDFHandleHelper.getInstance().createEcgReport(reportName, path, name, sex, age);
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * 截图
     */
    private void screenShot() {
        // Captures are only added to an open report. Below API 21 the request is ignored without
        // any message.
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            Intent captureIntent = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager().createScreenCaptureIntent();
            startActivityForResult(captureIntent, RQ_SCREEN_CAPTURE);
        }
    }

    /**
     * 保存PDF
     */
    private void saveECGReport() {
        // Closing the report writes it out and clears mDocument, so a new report can be created.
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

    private View mPdfTriger;

    /**
     * Samples in one printed strip, 10 seconds' worth, set in initData.
     */
    private int mPointNumOneLine = 0;
    private int mTotalLines;
    /**
     * Height of one printed strip: 25 printer units, i.e. five large squares of five units.
     */
    private float mLineH;
    private float mCalibrationBase;
    /**
     * Paths of the page PNGs written so far, in page order. savePDF adds one page per entry.
     */
    private ArrayList<String> mBitmaps = new ArrayList<>();
    private Rect rect;
    private Rect srcRect;
    /**
     * Pixels per printer unit from DensityUtils. Every size on the printed page is a multiple of
     * it.
     */
    private float mPrinterUnit = DensityUtils.getPrinterUnit();

    /**
     * Draws one landscape page with up to six 10-second strips starting at sample baseIndex, then
     * either recurses for the next page or finishes the PDF. At 256 Hz, 76800 points make 30
     * strips and 5 pages.
     */
    private void drawWave(int baseIndex) {
        // 横10大格 一共50小格
        //1大纵格 5小纵格
        //1大纵格(mLineH)：一格时间0.2秒

        //根据数据总量，计算横向格子数
        //受打印纸大小计算每页纸打印x条波形。判断纵格数量，放满打印

        mTotalLines = (mPoints.length % mPointNumOneLine) > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        mLineH = mPrinterUnit * 5 * 5;
        // The grid's left edge is 20 units in, which leaves room for the calibration pulse before
        // the trace.
        float lineInstance = mPrinterUnit * 5 * 5 - mPrinterUnit * 5;

        Bitmap.Config config = Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, config);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);

        int signtureHeight = 400;
        // The grid runs from y = 420 down for six strip heights. A 400 px area for signature text
        // follows, plus one pixel.
        int startHeight = (int) mLineH * 6 + 420 + 1 + signtureHeight;


        //绘制标题
        Paint descPaint = new Paint();
        descPaint.setColor(Color.DKGRAY);
        descPaint.setStrokeWidth(3);
        descPaint.setTextSize(70);
        descPaint.setAntiAlias(true);

        Rect descRect = new Rect();
        StringBuilder desc = new StringBuilder();
        String app_name = getString(R.string.ecg_inspection_report);
        desc.append(app_name);
        descPaint.getTextBounds(desc.toString(), 0, desc.length(), descRect);
        int descWidth = descRect.width();
        int descHeight = descRect.height();
        int titleStartHeight = 100;
        // Title is centred, with its top 100 px below the page edge.
        canvas.drawText(desc.toString(), bitmapWidth / 2 - descWidth / 2, titleStartHeight + descHeight, descPaint);

        float titleLineY = titleStartHeight + descHeight + 20;

        canvas.drawLine(mPrinterUnit * 2, titleLineY, bitmapWidth - mPrinterUnit * 2, titleLineY, descPaint);
        titleLineY += 3;

        //绘制基本信息
        descPaint.setTextSize(50);
        // With no name the phone number is printed. With no local user, name, sex and age stay
        // blank.
        UserInfo userInfo = UserModel.getLocalUserInfo();
        String user_name = userInfo == null ? "" : TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
        String name = getString(R.string.name_content, user_name);
        Rect nameRect = new Rect();
        descPaint.getTextBounds(name, 0, name.length(), nameRect);
        int nameWidth = nameRect.width();
        int nameHeight = nameRect.height();
        float nameY = titleLineY + nameHeight + 30;
        canvas.drawText(name, mPrinterUnit * 5, nameY, descPaint);

        // sex 0 prints the male character and any other value the female one.
        String user_sex = userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女");
        String sex = getString(R.string.sex_content, user_sex);
        Rect sexRect = new Rect();
        descPaint.getTextBounds(sex, 0, sex.length(), sexRect);
        int sexWidth = sexRect.width();
        int sexHeight = sexRect.height();
        canvas.drawText(sex, mPrinterUnit * 5 + nameWidth + mPrinterUnit * 5, nameY, descPaint);

        String user_age = userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "";
        String age = getString(R.string.age_content, user_age);
        Rect ageRect = new Rect();
        descPaint.getTextBounds(age, 0, age.length(), ageRect);
        int ageWidth = ageRect.width();
        int ageHeight = ageRect.height();
        canvas.drawText(age, mPrinterUnit * 5 + nameWidth + mPrinterUnit * 5 + sexWidth + mPrinterUnit * 5, nameY, descPaint);


        String startTime = getString(R.string.measure_time_content, mEcgInfo.startTime);
        Rect startRect = new Rect();
        descPaint.getTextBounds(startTime, 0, startTime.length(), startRect);
        int startWidth = startRect.width();
        int startHeight1 = startRect.height();
        float infoY = nameY + 30 + startHeight1;
        canvas.drawText(startTime, mPrinterUnit * 5, infoY, descPaint);


        String timeLength = getString(R.string.time_length_content, formatTime(mDuration));
        Rect timeRect = new Rect();
        descPaint.getTextBounds(timeLength, 0, timeLength.length(), timeRect);
        int timeWidth = timeRect.width();
        int timeHeight = timeRect.height();
        canvas.drawText(timeLength, mPrinterUnit * 5 + startWidth + mPrinterUnit * 5,
                infoY, descPaint);

        // The three rate fields are laid out left to right, each five units after the previous
        // text's measured width.
        if (mEcgHrInfo != null) {
            String avgHr = getString(R.string.avg_content, mEcgHrInfo.AVGHr);
            Rect avgRect = new Rect();
            descPaint.getTextBounds(avgHr, 0, avgHr.length(), avgRect);
            int avgWidth = avgRect.width();
            int avgHeight = avgRect.height();
            canvas.drawText(avgHr, mPrinterUnit * 5 + startWidth + mPrinterUnit * 5 + timeWidth + mPrinterUnit * 5,
                    infoY, descPaint);

            String maxHr = getString(R.string.max_hr_content, mEcgHrInfo.maxHr);
            Rect maxRect = new Rect();
            descPaint.getTextBounds(maxHr, 0, maxHr.length(), maxRect);
            int maxWidth = maxRect.width();
            int maxHeight = maxRect.height();
            canvas.drawText(maxHr, mPrinterUnit * 5 + startWidth + mPrinterUnit * 5 + timeWidth + mPrinterUnit * 5
                            + avgWidth + mPrinterUnit * 5,
                    infoY, descPaint);

            String minHr = getString(R.string.min_hr_content, mEcgHrInfo.minHr);
            Rect minRect = new Rect();
            descPaint.getTextBounds(minHr, 0, minHr.length(), minRect);
            int minWidth = minRect.width();
            int minHeight = minRect.height();
            canvas.drawText(minHr, mPrinterUnit * 5 + startWidth + mPrinterUnit * 5 + timeWidth + mPrinterUnit * 5
                            + avgWidth + mPrinterUnit * 5 + maxWidth + mPrinterUnit * 5,
                    infoY, descPaint);
        }

        String app_logo = getString(R.string.app_name);
        Rect app_logo_rect = new Rect();
        descPaint.getTextBounds(app_logo, 0, app_logo.length(), app_logo_rect);
        int app_logoWidth = app_logo_rect.width();
        int app_logoHeight = app_logo_rect.height();
        // The app name is right-aligned on the info row. The launcher icon, at half size, is drawn
        // five units to its left.
        canvas.drawText(app_logo, bitmapWidth - app_logoWidth - mPrinterUnit * 5,
                infoY, descPaint);


        descPaint.setAntiAlias(true);
        descPaint.setFilterBitmap(true);
        Bitmap iconZoomIn = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher_application);

        Matrix matrix = new Matrix();
        matrix.preScale(0.5f, 0.5f);
        Bitmap bit = Bitmap.createBitmap(iconZoomIn, 0, 0, iconZoomIn.getWidth(), iconZoomIn.getHeight(), matrix, false);
        canvas.drawBitmap(bit, bitmapWidth - app_logoWidth - mPrinterUnit * 5 - bit.getWidth() - mPrinterUnit * 5,
                infoY - bit.getHeight(), descPaint);

        float bottomLineY = infoY + 30;
        canvas.drawLine(mPrinterUnit * 2, bottomLineY, bitmapWidth - mPrinterUnit * 2, bottomLineY, descPaint);

        String explain = getString(R.string.ecg_report_disclaimer);
        Rect explainRect = new Rect();
        descPaint.getTextBounds(explain, 0, explain.length(), explainRect);
        int explainWidth = explainRect.width();
        int explainHeight = explainRect.height();
        // The disclaimer is centred 120 px above the bottom edge.
        canvas.drawText(explain,  (bitmap.getWidth() - explainWidth )/2, bitmap.getHeight() - 120, descPaint);


        // Pages are ceil(lines / 6), capped at 5. The current page comes from baseIndex: with
        // 2560-sample strips, baseIndex 15360 is page 2, shown as "(2/5)".
        int pages = mTotalLines % 6 == 0 ? mTotalLines / 6 : mTotalLines / 6 + 1;
        if (pages > 5) {
            pages = 5;
        }
        int curPages = baseIndex / (mPointNumOneLine * 6) + 1;
        String count = "(" + curPages + "/" + pages + ")";
        Rect countRect = new Rect();
        descPaint.getTextBounds(count, 0, count.length(), countRect);
        int countWidth = countRect.width();
        int countHeight = countRect.height();
        canvas.drawText(count, (bitmap.getWidth() - countWidth)/2, startHeight - signtureHeight + mPrinterUnit * 8, descPaint);


        String analysis = getString(R.string.ai_analysis_content, mDiseaseStr);
        Rect analysisRect = new Rect();
        descPaint.getTextBounds(analysis, 0, analysis.length(), analysisRect);
        int analysisWidth = analysisRect.width();
        int analysisHeight = analysisRect.height();
        // The analysis line shares the page count's baseline, left-aligned. mDiseaseStr comes from
        // analysisAf.
        canvas.drawText(analysis, mPrinterUnit * 5, startHeight - signtureHeight + mPrinterUnit * 8, descPaint);

        String advice = getString(R.string.physician_advice);
        Rect adviceRect = new Rect();
        descPaint.getTextBounds(advice, 0, advice.length(), adviceRect);
        int adviceWidth = adviceRect.width();
        int adviceHeight = adviceRect.height();
        canvas.drawText(advice, mPrinterUnit * 5, startHeight - signtureHeight + mPrinterUnit * 8 +
                analysisHeight + 2 * mPrinterUnit
                , descPaint);

        //绘制网格竖线
        Paint linePaint = paint;
        // linePaint is the same object as paint, so colour and width set here carry on into the
        // calibration pulses and the trace.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        float separator = mPrinterUnit;

        int counter = 0;
        // One vertical line per unit across 255 units, ten 25-unit seconds plus the 5-unit
        // lead-in. Every fifth line uses the darker colour.
        for (float i = lineInstance; i < lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5; i = separator * (++counter) + lineInstance) {
            if (counter % 5 == 0) {
                linePaint.setColor(LINE_COLOR);
            } else {
                linePaint.setColor(THIN_LINE_COLOR);
            }
            canvas.drawLine(i, 420, i, startHeight - signtureHeight, linePaint);
        }


        // Vertical centre of the grid. The horizontal lines and the strip baselines are placed
        // relative to it.
        float baseHeight = (startHeight - 420 - signtureHeight) / 2 + 420;

        linePaint.setStrokeWidth(2);
        linePaint.setColor(LINE_COLOR);
        canvas.drawLine(lineInstance, baseHeight, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, baseHeight, linePaint);
        {

            //从中线向上下绘制网格横线
            counter = 1;
            // Horizontal lines are mirrored up and down from the centre, one unit apart. Lines
            // falling outside the grid are skipped.
            for (float i = mPrinterUnit; i < startHeight - 420; i = separator * (++counter)) {
                if (counter % 5 == 0) {
                    linePaint.setColor(LINE_COLOR);
                } else {
                    linePaint.setColor(THIN_LINE_COLOR);
                }
                float topY = (baseHeight - i);
                if (topY >= 420) {
                    canvas.drawLine(lineInstance, topY, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, topY, linePaint);
                }
                float bottomY = (baseHeight + i);
                if (bottomY <= (startHeight - signtureHeight)) {
                    canvas.drawLine(lineInstance, bottomY, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, bottomY, linePaint);
                }

            }
        }

        // Because linePaint is paint, the calibration pulses are drawn in blue.
        paint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(1);
        // One calibration pulse per strip: 1 unit flat, a 10-unit rise, 2 units across the top, a
        // fall, then 1 unit flat. Strips 0 to 2 sit above the centre, at base - (2 - i) strip
        // heights - 10 units; strips 3 to 5 sit below it, at base + (i - 3) strip heights + 15
        // units.
        for (int i = 0; i < 6; i++) {

            if ((i + 1) < ((float) 1 + 6) / 2f) {
                mCalibrationBase = baseHeight - (3 - 1 - i) * mLineH - mPrinterUnit * 5 * 2;
            } else {
                mCalibrationBase = baseHeight + (i - 3) * mLineH + mPrinterUnit * 5 * 3;
            }

            canvas.drawLine(lineInstance,
                    mCalibrationBase,
                    lineInstance + mPrinterUnit,
                    mCalibrationBase, linePaint);
            canvas.drawLine(lineInstance + mPrinterUnit,
                    mCalibrationBase,
                    lineInstance + mPrinterUnit,
                    mCalibrationBase - (mPrinterUnit * 5 * 2), linePaint);
            canvas.drawLine(lineInstance + mPrinterUnit, mCalibrationBase - (mPrinterUnit * 5 * 2), lineInstance + mPrinterUnit * 3, mCalibrationBase - (mPrinterUnit * 5 * 2), linePaint);
            canvas.drawLine(lineInstance + mPrinterUnit * 3, mCalibrationBase,
                    lineInstance + mPrinterUnit * 3,
                    mCalibrationBase - (mPrinterUnit * 5 * 2), linePaint);
            canvas.drawLine(lineInstance + mPrinterUnit * 3, mCalibrationBase,
                    lineInstance + mPrinterUnit * 4,
                    mCalibrationBase, linePaint);
        }

        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        //绘制时间轴
        //绘制时间刻度
        Paint textPaint = new Paint();
        textPaint.setColor(Color.DKGRAY);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        // Eleven ticks with "0S" to "10S" labels, one every 25 units, below the grid.
        for (int i = 0; i < 11; i++) {
            canvas.drawLine(
                    lineInstance + mPrinterUnit * 5 + mPrinterUnit * 5 * 5 * i,
                    startHeight - signtureHeight,
                    lineInstance + mPrinterUnit * 5 * 5 * i + mPrinterUnit * 5,
                    startHeight - mPrinterUnit * 2 - signtureHeight, linePaint);
            canvas.drawText(i + "S", lineInstance + i * (mPrinterUnit * 5 * 5) + mPrinterUnit * 5, startHeight - signtureHeight + mPrinterUnit * 3, textPaint);
        }
        // Dark outline around the six-strip grid.
        canvas.drawLine(lineInstance, 420, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, linePaint);
        canvas.drawLine(lineInstance, 420 + mLineH * 6, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420 + mLineH * 6, linePaint);

        canvas.drawLine(lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, lineInstance + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420 + mLineH * 6, linePaint);

        canvas.drawLine(lineInstance, 420, lineInstance, 420 + mLineH * 6, linePaint);

        // A 10 px frame around the whole page.
        linePaint.setStrokeWidth(10);
        canvas.drawLine(0, 0, bitmap.getWidth(), 0, linePaint);
        canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), linePaint);
        canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), linePaint);
        canvas.drawLine(0, 0, 0, bitmap.getHeight(), linePaint);

        canvas.drawText(getString(R.string.ecg_filter_parameter), bitmapWidth - mPrinterUnit * 5 * 12, 420 - 5 , textPaint);

        paint.setAntiAlias(true);// 设置画笔的锯齿效果
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);

        //获取增益系数，走速
        float gain = mPrinterUnit * mGain / 1.0f;
        // Horizontal step per sample. At 25 mm/s and 256 Hz, one strip of 2560 samples spans 250
        // units.
        float speed = mPrinterUnit * mWalkSpeed / mSample;

        Path path = new Path();

        int startPos = baseIndex + 1;
        int maxData = mPoints.length;

        float lastY = mPoints[baseIndex];
        // baseSample only feeds the zero check. drawPerSample is 0 only when mSample is 0, and
        // then drawing stops after a log line.
        int baseSample = mWalkSpeed > 12.5f ? 1 : 2;
        int drawPerSample = baseSample * mSample;
        if (drawPerSample == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        // First strip baseline, the same height as the first calibration pulse.
        float oriY = baseHeight - 2 * mLineH - mPrinterUnit * 5 * 2;
        float startX = lineInstance + mPrinterUnit * 5;
        float startY = oriY;
        path.moveTo(startX, startY);
        int currentLines = 0;
        // startPos is incremented at the top of each pass, so inside the loop it is always i + 1.
        for (int i = startPos; i < maxData; i++) {

            startPos++;
            float y;
            if (reverse) {
                y = mPoints[i] * -1;
            } else {
                y = mPoints[i];
            }
            // Only on the page that starts at sample 0 are the first nine samples drawn flat.
            if (startPos < 10) {
                y = 0;
            }

            float yNum = (y * gain);
            // Trace excursion is clamped to +10 / -15 units around the strip baseline. A sample of
            // 2.0 with 10 units per unit value would reach 20 and is held at 10.
            if (yNum > mPrinterUnit * 5 * 2) {
                yNum = mPrinterUnit * 5 * 2;
            } else if (yNum < (-mPrinterUnit * 5 * 3)) {
                yNum = -mPrinterUnit * 5 * 3;
            }
            startY = yNum + oriY;

            // i modulo the strip length restarts x at the strip's left edge whenever a new strip
            // begins.
            float x = (i % mPointNumOneLine) * speed + lineInstance + mPrinterUnit * 5;
            XJKLog.d(TAG, "--------------- X = " + x + " y = " + startY
                    + "  startPos = " + startPos + " center = " + oriY);
            path.lineTo(x, startY);

            // Rate labels come from the first result list. A beat is labelled when its index minus
            // a fixed offset equals startPos: for 256 Hz, index 1000 matches startPos 1000 - 305 -
            // 256 = 439.
            if (mEcgHrInfo != null && mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                for (int j = 0; j < mEcgHrInfo.resultList.get(0).size(); j++) {
                    ECGHrTimeInfo tempEcgHrTimeInfo = mEcgHrInfo.resultList.get(0).get(j);

                    if (mSample == 256) {
                        if ((tempEcgHrTimeInfo.index - 305 - mSample) == (startPos)) {
                            String regHr = String.valueOf(tempEcgHrTimeInfo.ecgHr);
                            // Labels go above the trace for negative samples and below it
                            // otherwise, clamped inside the strip band.
                            float regY = y < 0 ? (startY - 10) : (startY + 40);
                            if (regY < (-mPrinterUnit * 5 * 3 + oriY + 30)) {
                                regY = -mPrinterUnit * 5 * 3 + oriY + 30;
                            } else if (regY > (mPrinterUnit * 5 * 2 + oriY)) {
                                regY = mPrinterUnit * 5 * 2 + oriY;
                            }
                            canvas.drawText(regHr, x, regY, textPaint);
                            break;
                        }
                    } else {
                        if ((tempEcgHrTimeInfo.index - 609 - mSample) == (startPos)) {
                            String regHr = String.valueOf(tempEcgHrTimeInfo.ecgHr);
                            float regY = y < 0 ? (startY - 10) : (startY + 40);
                            if (regY < (-mPrinterUnit * 5 * 3 + oriY + 30)) {
                                regY = -mPrinterUnit * 5 * 3 + oriY + 30;
                            } else if (regY > (mPrinterUnit * 5 * 2 + oriY)) {
                                regY = mPrinterUnit * 5 * 2 + oriY;
                            }
                            canvas.drawText(regHr, x, regY, textPaint);
                            break;
                        }
                    }

                }
            }
            // A strip ends when startPos is a multiple of the strip length. Its path is drawn and
            // the strip is counted.
            if (startPos > 0 && startPos % mPointNumOneLine == 0) {
                canvas.drawPath(path, paint);
                currentLines++;
                if (currentLines > 0 && currentLines % 6 == 0) {
                    // After every sixth strip the page is full. For startPos at 1 to 4 times (6 x
                    // points per line), with samples left, the page is saved and drawing continues
                    // on a new bitmap.
                    // At 5 times (30 lines) the loop stops instead, so at most five pages are
                    // produced and samples past the 30th line are never drawn.
                    if (startPos / (mPointNumOneLine * 6) != 5 && startPos < maxData) {
                        //本页已满，保存后继续绘制下一页
                        canvas.drawPath(path, paint);
                        // The page file is named id + "share" + the page's first strip number. The
                        // next page continues from startPos, and return stops this frame from
                        // saving twice.
                        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + baseIndex / mPointNumOneLine));
                        drawWave(startPos);
                        return;
                    }
                    // Reached at the fifth page or when no samples remain; the code after the loop
                    // then saves this page as the last one.
                    break;
                }

                float centerHeight;
                // Next strip's baseline, using the same spacing as the calibration pulses: strip 1
                // one strip height above strip 2, which sits 10 units above the centre, and strip
                // 3 15 units below it.
                if (currentLines + 1 < ((float) 1 + 6) / 2f) {
                    centerHeight = baseHeight - (3 - currentLines - 1) * mLineH - mPrinterUnit * 5 * 2;
                } else {
                    centerHeight = baseHeight + (currentLines - 3) * mLineH + mPrinterUnit * 5 * 3;
                }

                oriY = centerHeight;
                //提起抬笔
                path.reset();
                // The path is cleared and restarted at the left edge, so the pen lifts between
                // strips.
                startY = oriY;
                path.moveTo(startX, startY);
                XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentLines);
            }
        }
        // The last page is drawn and saved, every saved PNG goes into the PDF, which is shared,
        // and the PNGs are deleted.
        canvas.drawPath(path, paint);
        int curPagePicNums = baseIndex / mPointNumOneLine;
        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + curPagePicNums));
        try {
            savePDF();
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            toast(R.string.create_pdf_failed);
        }
        deleteSharePic();
    }


    public void savePDF() throws Exception {
        Rectangle pageSize = new Rectangle(PageSize.A4);
        pageSize.rotate();
        Document document = new Document(pageSize);
        // Named by the current 13-digit millisecond time followed by the record id, the pattern
        // getSharePDF looks for later.
        final String path = shareFilePath + System.currentTimeMillis() + mEcgInfo.id + ".pdf";
        PdfWriter.getInstance(document, new FileOutputStream(path));
        try {
            document.open();

            for (String bitmapPath : mBitmaps) {
                Image image = Image.getInstance(bitmapPath);
                // Each page is set to A4 with width and height swapped before newPage, so every
                // page is landscape.
                document.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
                document.newPage();
                document.setMargins(0, 0, 0, 0);
                image.setAbsolutePosition(0, 0);
                // Each PNG is stretched to cover the full landscape page, with zero margins.
                image.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
                document.add(image);
            }
        } finally {
            // The document is closed even when adding a page throws. The exception then reaches
            // drawWave's catch.
            document.close();
        }
        // The share call runs on the UI thread, because this method is reached from the background
        // drawing thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //分享给微信好友
                sharePic(path);
            }
        });

    }

    public void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
        File dirFile = new File(shareFilePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // PNGs go into the share directory as photoName.png, replacing any file with the same
        // name.
        File file = new File(shareFilePath, photoName + ".png");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            if (photoBitmap != null) {
                if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {

                    fileOutputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            file.delete();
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
        // The bitmap is recycled here, so callers must not draw on it after saving.
        photoBitmap.recycle();
        System.gc();
        // The path is recorded whether or not the write succeeded.
        mBitmaps.add(file.getAbsolutePath());
    }


    private String shareFilePath;

    private void sharePic(String tempWxImg) {
        dismissLoading();
        File file = new File(tempWxImg);
        WXFileObject fileObj = new WXFileObject();
        fileObj.filePath = tempWxImg;
        WXMediaMessage msg = new WXMediaMessage(fileObj);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current millisecond time serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Sent as a file to a WeChat chat session, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    /**
     * 删除单个文件
     *
     * @param filePath 要删除的文件路径
     * @return 单个文件删除成功返回true，否则返回false
     */
    private boolean deleteSingleFile(String filePath) {
        // Only success is logged. Both failure branches show a toast that includes the path.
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
     * 删除目录及目录下的文件
     *
     * @param filePath 要删除的目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // A trailing separator is added before the File is built.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Deletion stops at the first child that cannot be removed, and the failure toast is shown
        // instead of deleting the directory.
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag) break;
            } // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectoryKeepOneMonth: 删除目录" + filePath + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, filePath));
            return false;
        }
    }

    /**
     * Deletes every recorded page PNG that still exists. Delete failures are ignored.
     */
    private void deleteSharePic() {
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
     * Returns the first share PDF of this record (savePDF's name: the 13-digit time, then the
     * record id), or null when the directory is missing or nothing matches. listFiles gives no
     * particular order.
     */
    private String getSharePDF() {
        try {
            File tempFile = new File(shareFilePath);
            if (!tempFile.exists()) {
                return null;
            }
            File[] childs = new File(shareFilePath).listFiles();
            if (childs != null && childs.length > 0) {
                for (File file : childs) {
                    String tempPath = file.getPath();
                    // A leading run of exactly 13 digits is stripped before comparing.
                    // "1234567890123" + "42.pdf" becomes "42.pdf", which matches record id 42.
                    if (file.getName().replaceFirst("^\\d{13}", "").equals(mEcgInfo.id + ".pdf")) {
                        return tempPath;
                    }
                }
            }
        } catch (Exception e) {
            XJKLog.i(TAG, "getSharePDF:" + e.getLocalizedMessage());
        }
        return null;
    }

    private void setRemakeText(String fileId, String remake) {
        String desc = remake;
        // A remark stored offline for this file id takes priority over the one passed in.
        QueryBuilder<OffLineRemakeInfo> offLineRemakeInfoQueryBuilder = new QueryBuilder<OffLineRemakeInfo>(OffLineRemakeInfo.class)
                .whereEquals("fileId", fileId);
        List<OffLineRemakeInfo> infos = DataBaseHelper.getInstance().query(offLineRemakeInfoQueryBuilder);
        if (infos != null && infos.size() > 0) {
            desc = infos.get(0).getDataRemark();
        }
        mTvMarkHint.setText(desc);
    }

    public static int getExcursionPoint(int index, int excursionLen) {
        // Moves an index back by the shift, and any negative result becomes 2. (3000, 256) gives
        // 2744, (256, 256) gives 0, and (100, 256) gives 2.
        int ret = index - excursionLen;
        return ret < 0 ? 2 : ret;
    }

    /**
     * One item per block of mBlockSize samples. It passes the shifted AF marks and PVC data to
     * each ECGBlockView.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.BlockViewHolder> {

        /**
         * AF marks keyed by shifted sample index, in ascending order: value 0 marks a segment
         * start and 1 an end.
         */
        private Map<Integer, Integer> mAfResults = new TreeMap<Integer, Integer>(new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return x - y;
            }
        });

        private Map<Integer, String> mPvcResults = new TreeMap<Integer, String>(new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return x - y;
            }
        });

        public void setAfList(List<AFResult> afList) {
            mAfResults.clear();
            if (afList != null && afList.size() > 0) {
                for (AFResult afResult : afList) {
                    // Only results with rhythmDistype 1 are marked. If a shifted end and the next
                    // start land on the same index, the later put wins.
                    if (afResult.rhythmDistype == 1) {//只要是AF的结果
                        mAfResults.put(getExcursionPoint(afResult.start, EXCURSION_LEN), 0);//处理偏移量,AF开始
                        mAfResults.put(getExcursionPoint(afResult.end, EXCURSION_LEN), 1);//AF结束
                    }
                }
            }
        }

        @Override
        public BlockViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View contianer = View.inflate(viewGroup.getContext(), R.layout.item_ecg_block, null);
            ECGBlockView block = (ECGBlockView) contianer.findViewById(R.id.ecg_block);
            // The AF map is handed to a block only if it has entries when the view is created.
            if (mAfResults != null && mAfResults.size() > 0) {
                block.setAfResults(mAfResults);
            }
            // Each block is 50 mm wide (mUnit * 50) and as tall as its parent (-1).
            block.setUnit(mUnit).setSampleRate(mSample).setStartTime(currentTimeSecond).setLayoutParams(new ConstraintLayout.LayoutParams((int) (mUnit * 50), -1));
            return new BlockViewHolder(contianer);
        }

        @Override
        public void onBindViewHolder(BlockViewHolder blockViewHolder, int i) {
            // Block i draws mBlockSize samples from i * mBlockSize: with 512 samples per block,
            // block 3 starts at 1536.
            blockViewHolder.mView.setGain(mGain).setSampleRate(mSample).setWalkSpeed(mWalkSpeed).setPointCount(mBlockSize).setPvcData(mPointsPvc).setStartTime(currentTimeSecond).setData(mPoints, i * mBlockSize, reverse);
            XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "mSample = " + mSample + "ecgId = " + mEcgInfo.id);
        }

        @Override
        public int getItemCount() {
            // Stays at 0 until update or updateBig computes a count from decoded samples.
            return mBlockCount;
        }

        class BlockViewHolder extends RecyclerView.ViewHolder {
            View container;
            ECGBlockView mView;

            BlockViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                mView = (ECGBlockView) container.findViewById(R.id.ecg_block);
            }
        }
    }

}
