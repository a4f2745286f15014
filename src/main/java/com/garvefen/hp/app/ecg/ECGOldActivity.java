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

@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {

    private static int EXCURSION_LEN = 512;
    public static final String EXT_OPERATION_TYPE = "ext_operation_type";
    /**
     * Setting label of speed and gain, e.g. "25" and 10.0f give "25mm/s 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";
    private static final int LINE_COLOR = -1342242816;
    private static final int RQ_SCREEN_CAPTURE = 101;
    private static final int START_AF_MARGIN = 2048;
    private static final int THIN_LINE_COLOR = 2003199590;
    private static final float WAVE_CROP_FACTOR = 1.5F;

    float mUnit;
    float mPpgWalkSpeed;
    float mWalkSpeed;
    private ECGPresenter mEcgPresenter;

    long mLastTime;

    private Rect rect;
    private Rect srcRect;

    private View mPdfTriger;
    private Button mBtnSet;
    private LinearLayoutManager mManager;
    private RecyclerView mRecyclerView;

    private Activity mContext;

    private ConstraintLayout container;
    private IWXAPI iwxapi;

    DeviceInfo lastDeviceInfo;

    private TextView mTvSetting;
    private TextView mTvDate;
    private TextView mTvDuration;
    private ImageView mIvPpg;
    private ImageView mIvReverse;
    private ImageView mIvConsult;
    private ImageView mIvCollection;

    private ProgressBar mProgressBar;

    ECGInfo mEcgInfo;
    int[] maxAndMin;//最大最小值
    int mSample;

    private RecyclerView.Adapter mAdapter;
    private List<AFResult> mAfList;
    int mBlockCount;
    int mBlockSize;
    private float mCalibrationBase;
    private String mCheckUserId;
    private Document mDocument;
    private long mDuration;
    EcgDealDialog mEcgDealDialog;
    private ECGHrInfo mEcgHrInfo;
    private ECGTableView mEcgTableView;
    float mGain;
    private Handler mHandler;
    private float mLineH;
    float[] mPoints;
    ECGView.AIDataInfo mPointsPvc;
    private int mPpgBlockSize;
    int mPpgPointNumOneLine;
    int[] mPpgPoints;
    float[] mPpgPointsFloat;
    private PPGPresenter mPpgPresenter;
    float mPpgSample;
    private long mSettingPdfTime;
    private int mSharePages;
    private int mSinglePageLines;
    private HandlerThread mThread;
    private int mTotalLines;
    private TextView mTvAvGhr;
    private TextView mTvFilterState;
    private TextView mTvHeartRateNum;
    private MarqueeTextView mTvMarkHint;
    private TextView mTvYsfc;
    private int mValidIndex;
    private LinearLayout mllSavePdf;
    private String shareFilePath;
    private TextView tvFilterStatus;
    boolean reverse = false;
    boolean isShowPpg = false;
    private int mStartPoint = 0;
    private boolean mIsSuccess = true;
    private boolean dataIsUpdate = false;
    private boolean isFilter = true;
    private boolean isChatView = false;
    private boolean disableConsult = false;
    private final int VALID_TIME;
    private boolean valueSwitchPhoneShowAd;
    private DateUtils mDateUtils;
    private boolean isPreparePpg;
    private String mDiseaseStr;
    private int mAlterBlockIndex;
    private boolean isSetState;
    Map<Integer, Integer> mAfResults;
    private Map<Integer, String> mPvcResults;
    private int mPointNumOneLine;
    private ArrayList<String> mBitmaps;
    private float mPrinterUnit;

    public ECGOldActivity() {
        VALID_TIME = 30;
        valueSwitchPhoneShowAd = false;
        mDateUtils = new DateUtils();
        isPreparePpg = false;
        mLastTime = 0L;
        mDiseaseStr = "";
        mAlterBlockIndex = 0;
        isSetState = false;
        // Keeps AF results ordered by ascending key, so iteration follows their position in the
        // recording.
        mAfResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() - o2.intValue();
            }
        });
        // Same ascending key order for the PVC results.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        mThread = new HandlerThread("get-AD");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mThread.start();
        // Work posted to this handler runs on the "get-AD" thread, not the main thread.
        mHandler = new Handler(mThread.getLooper());
        // The layout is set before the init calls, which look up its views.
        setContentView(R.layout.activity_ecg_old);
        initSetting();
        initView();
        initData();
        initCheck();
        if (disableConsult) mIvConsult.setVisibility(View.GONE);
        EventBus.getDefault().register(this);

        setManufacturerMode();
        regToWx("YOUR_WX_APP_ID");
    }

    private void setManufacturerMode() {
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);
        // The manufacturer controls are wired and shown only in manufacturer or production mode.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.manufacturer_save_data:
                            // Saving needs marked data, so an unedited record only shows a hint.
                            if (TextUtils.isEmpty(mEcgInfo.markData)) {
                                toast(R.string.please_make_and_save);//请先编辑再保存
                                return;
                            }
                            /* 不能连续点击 */
                            long now = System.currentTimeMillis();
                            // Clicks less than 1000 ms after the last accepted save are dropped;
                            // mLastTime moves only when a save goes ahead.
                            if (now - mLastTime < 1 * 1000) {
                                return;
                            }
                            mLastTime = now;

                            manufactureScreenShot();
                            break;
                        case R.id.manufacturer_remark:
                            Intent intent = new Intent(ECGOldActivity.this, ManufacturerModifyRemarkActivity.class);
                            intent.putExtra("remark", mEcgInfo.dataRemark);
                            intent.putExtra("fileId", mEcgInfo.id);
                            intent.putExtra("userId", mEcgInfo.userId);
                            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                            // Request code 1004 marks the result coming back from the remark
                            // editor.
                            startActivityForResult(intent, 1004);
                            break;
                        case R.id.manufacturer_switch_filter:
                            // Toggles the filter, updates the label, then reruns the presenter
                            // with the new flag so the waveform is redrawn filtered or unfiltered.
                            isFilter = !isFilter;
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
            // The label starts from isFilter, which is true by default.
            tvFilterStatus.setText(isFilter ? "已滤波" : "未滤波");
            manufacturerSave.setOnClickListener(listener);
            manufacturerRemark.setOnClickListener(listener);
            ecgSwitchFilter.setOnClickListener(listener);

            llManufacturer.setVisibility(View.VISIBLE);
            manufacturerSave.setVisibility(View.VISIBLE);
            manufacturerRemark.setVisibility(View.VISIBLE);
            // In this mode the share, collection and remake buttons are hidden, leaving only the
            // manufacturer controls.
            findViewById(R.id.iv_share).setVisibility(View.GONE);
            findViewById(R.id.iv_collection).setVisibility(View.GONE);
            findViewById(R.id.iv_remake).setVisibility(View.GONE);
        }
    }

    private String getPDFTitle() {
        String title = "";
        String markData = mEcgInfo.markData;
        // markData is read as "title,detail"; without a comma the title stays empty even if
        // markData has text.
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null) {
                title = split[0];
            }
        }
        return title;
    }

    private String getPDFDetail() {
        String detail = "";
        String markData = mEcgInfo.markData;
        if (!TextUtils.isEmpty(markData) && markData.contains(",")) {
            String[] split = markData.split(",");
            if (split != null) {
                // The detail is the second comma field, e.g. "A,B,C" gives "B". "A," gives an
                // empty detail, because split drops trailing empty strings.
                if (split.length >= 2) {
                    detail = split[1];
                }
            }
        }
        return detail;
    }

    private void manufactureCreateECGReportWithName(String name) {
        String filePath = manufactureGetPDFPath(mEcgInfo);
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(filePath);
        // mDocument is assigned before the check, so it stays null after a failed create.
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
            return;
        }
    }

    private Bitmap manufacturerDrawScreen(Bitmap src) {
        int bigHeight = src.getHeight() + 500;
        // The canvas is the capture plus 500 px for the header rows and footer text; e.g. a
        // 1080x1920 capture gives 1080x2420. RGB_565 has no alpha, so the whole canvas is filled
        // white first.
        Bitmap big = Bitmap.createBitmap(src.getWidth(), bigHeight , Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(big);
        canvas.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setTextSize(50);
        p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        int x = 100, y = 100;
        String s = getPDFTitle();
        Rect rect = new Rect();
        p.getTextBounds(s, 0, s.length(), rect);
        int width = rect.width();
        int height = rect.height();
        //居中
        canvas.drawText(s, big.getWidth()/2 - width/2, y, p);
        // drawText takes y as the text baseline, so each row advances by the measured text height
        // plus a 50 px gap.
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

        String code = "";
        // In manufacturer or production mode the unfiltered file is preferred, then the filtered
        // one; the code stays empty when neither exists.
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
        // The inspector is drawn on the same row as the device number, 150 px to the right of it,
        // so y only advances after the inspector.
        x += width + 150;

        UserInfo userInfo = UserModel.getLocalUserInfo();
        String name = "";
        if (userInfo != null) {
            // Falls back to the phone number when the name is empty; with no local user the
            // inspector stays empty.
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

        // 50*0.8 is 40.0; the compound assignment narrows the sum back to int, so the detail
        // baseline sits 40 px below the image.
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

    private void manufacturerCaptureScreen(Intent data) {
        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(final Bitmap bitmap) {
                // Composing, writing and compressing run on the io scheduler; the resulting file
                // path is then passed to the upload in onNext.
                Observable.just(bitmap)
                        .flatMap(new Function<Bitmap, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(Bitmap src) throws Exception {
                                Bitmap bitmap = manufacturerDrawScreen(src);
                                // The capture is no longer needed once it has been drawn onto the
                                // larger canvas, so its pixels are released here.
                                src.recycle();
                                manufacturerSaveECGReport(bitmap);
                                if (bitmap == null) {
                                    toast(R.string.pdf_transformation_img_failed);
                                    throw new IOException(getString(R.string.pdf_transformation_img_failed));
                                }
                                String path = mEcgInfo.path;
                                // The PNG path is the record path with its extension swapped, e.g.
                                // "/data/a.ecg" gives "/data/a.png"; the record path must contain
                                // a '.'.
                                path = path.substring(0, path.lastIndexOf(".")) + ".png";
                                File file = new File(path);
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                // Appends the display's horizontal dpi as the float's raw int bits
                                // after the PNG data, so a reader of this file can recover the
                                // screen density the capture was taken at.
                                out.write(CommonUtils.intToBytesNet(Float.floatToIntBits(getResources().getDisplayMetrics().xdpi)));
                                out.close();
                                bitmap.recycle();
                                return Observable.just(path);
                            }
                        }).subscribeOn(Schedulers.io())
                        .subscribe(new SampleObserver<String>() {
                            @Override
                            public void onNext(String s) {
                                File pdf = new File(s);
                                uploadTestItemData(s, mEcgInfo);
                            }
                        });
            }
        });
    }
}
