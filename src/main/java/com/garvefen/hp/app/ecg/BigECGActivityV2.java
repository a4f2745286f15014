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
import com.mivatec.lororutil.http.RequestParams;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * ECG display screen. In manufacturer mode it adds save, filter and remark controls and hides
 * share, collection and remake.
 */
public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private LinearLayout mllSavePdf;
    private float mGain;//当前增益
    private float mCalibrationBase;//标定脉冲
    private float mLineH;
    private View mPdfTriger;
    private static final int LINE_COLOR = 0xafff0000;
    private static final int BIG_LINE_COLOR = 0xafff0000;
    private static final int THIN_LINE_COLOR = 0x77666666;
    private int mTotalLines;
    private float mUnit;//毫米单位
    /**
     * Speed is passed as a string and gain with one decimal, e.g. "25mm/s 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    private ECGHrInfo mEcgHrInfo;
    private List<AFResult> mAfList;
    private TextView mTvHeartRateNum;
    private TextView ivTimeVeracity;
    private TextView iv60MinLeft;
    private TextView iv60MinRight;

    private TextView ivGainStability;
    private TextView mTvYsfc;
    private TextView mTvAvGhr;
    private HandlerThread mThread;
    private Handler mHandler;
    private ECGInfo mEcgInfo;
    private TextView mTvDate;
    private JKCBigECGPresenter mEcgPresenter;
    private int mBlockSize;
    private int mValidIndex;
    private int mBlockCount;
    private float[] mPoints;
    private ECGView.AIDataInfo mPointsPvc;

    private int mSample;//采样率
    private TextView mTvDuration;
    private MarqueeTextView mTvMarkHint;
    private long mDuration;
    private int mStartPoint=0;
    private Document mDocument;
    private Rect srcRect;
    private Rect rect;
    private ProgressBar mProgressBar;
    private String shareFilePath;
    private boolean mIsSuccess = true;
    private NoScrollLinearLayoutManager mManager;
    private ImageView mIvConsult;
    private boolean dataIsUpdate = false;
    private IWXAPI iwxapi;
    private ImageView mIvCollection;
    private ImageView mIvReverse;
    private boolean isFilter = true;//默认过滤
    private Button mBtnSet;
    private TextView mTvSetting;
    private Activity mContext;
    private boolean isChatView = false;//是否是来自咨询聊天界面

    private boolean disableConsult = false;//是否禁止发起咨询

    private String mCurrentTestType;//当前测试类别

    private static final int START_AF_MARGIN = 2048;
    private static final int RQ_SCREEN_CAPTURE = 101;
    private static final float WAVE_CROP_FACTOR = 1.5f;
    private static int EXCURSION_LEN = 512;
    private final int validTime = 30;
    private boolean valueSwitchPhoneShowAd = false;//是否手机端显示广告
    private TextView mTvFilterState;

    private boolean reverse = false;//反向波形控制，默认不反向
    private ECGTableView mEcgTableView;
    private RecyclerView mRecyclerView;

    private Adapter mAdapter;
    long currentTimeSecond = 0;
    int nextTime = 0;
    //上次点击保存的时间，用于防止重复点击
    long mLastTime;
    private float mWalkSpeed;
    private String mDiseaseStr = "";
    private String mCheckUserId;
    private int mAlterBlockIndex = 0;
    private ConstraintLayout container;
    private long mSettingPdfTime;

    WaittingDialog.OnBackListener onBackListener = new WaittingDialog.OnBackListener() {
        @Override
        public void handleBackPress() {
            // finish() is posted to the UI thread whatever thread the back callback comes in on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
    final int MAX_LINES_ONE_PAGE = 6;
    private int mPointNumOneLine = 0;
    private ArrayList<String> mBitmaps = new ArrayList<>();
    private float mPrinterUnit = DensityUtils.getPrinterUnit();

    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Background looper. Work posted to mHandler runs off the main thread.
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

        EventBus.getDefault().register(this);
        setManufacturerMode();
        regToWx("YOUR_WX_APP_ID");
    }

    private void setManufacturerMode() {

        // The ad switch is read before the mode check, so it is set in every mode.
        valueSwitchPhoneShowAd = SharedUtils.getBoolean("switch_phone_show_ad", false);

        // Everything below runs only in manufacturer mode. Otherwise the manufacturer controls are
        // left as the layout has them.
        if (!"release".equals("manufacturer") && !DebugController.beProducMode) {
            return;
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.manufacturer_save_data:
                        // Saving needs a mark first, because the report title and detail come from
                        // markData.
                        if (TextUtils.isEmpty(mEcgInfo.markData)) {
                            toast(R.string.please_make_and_save);
                            return;
                        }
                        long currentTime = System.currentTimeMillis();
                        // Taps within 1000 ms of the last accepted save are dropped. mLastTime
                        // moves only when a save goes ahead, so repeated taps cannot keep pushing
                        // it forward.
                        if (currentTime - mLastTime < 1000) {
                            return;
                        }
                        mLastTime = currentTime;
                        manufactureScreenShot();
                        break;
                    case R.id.manufacturer_switch_filter:
                        isFilter = !isFilter;
                        // Flips filtering and redraws the current screen with the new setting.
                        showNext(true);
                        break;
                    case R.id.manufacturer_remark:
                        Intent intent = new Intent(BigECGActivityV2.this, ManufacturerModifyRemarkActivity.class);
                        intent.putExtra("remark", mEcgInfo.dataRemark);
                        intent.putExtra("fileId", mEcgInfo.id);
                        intent.putExtra("userId", mEcgInfo.userId);
                        intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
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
        String pdfPath = manufactureGetPDFPath(mEcgInfo);
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(pdfPath);
        // A null document means the report file could not be created. The user is told, and
        // mDocument stays null.
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * markData is read as "title,detail". For "A,B" the title is "A". With no comma the title is
     * empty even if markData is not.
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
     * For "A,B,C" the detail is "B". For "A," split drops the trailing empty string, so the length
     * is 1 and the detail is empty.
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
     * Builds the report page: bold centred title, report time, device number and inspector on one
     * row, then the captured wave, then the mark detail at text size 40.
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
        textMarkY = 100;
        // Centred: x = page width / 2 - text width / 2.
        canvas.drawText(title, pageImage.getWidth() / 2 - w / 2, textMarkY, paint);//画上标题
        // Each row's baseline moves down by the row's text height plus 50 px. The title baseline
        // starts at y = 100.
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
        canvas.drawText(strInspector, textStartX, textMarkY, paint);//画上检测设备、姓名等信息
        textMarkY += (h + 50);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        // The wave image is centred horizontally below the header rows.
        canvas.drawBitmap(tmpBitmap, pageImage.getWidth() / 2 - tmpBitmap.getWidth() / 2, textMarkY, null);

        // The detail baseline sits 0.8 * 50 = 40 px below the bottom of the wave image.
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
     * Turns a screen-capture result into a report page, writes it as a PNG next to the ECG file
     * with the xdpi appended, and uploads it with the device number, report time and operator.
     */
    private void manufacturerCaptureScreen(Intent data) {
        ScreenCaptureHelper screenCaptureHelper = ScreenCaptureHelper.getInstance(mContext);

        screenCaptureHelper.getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
            @Override
            public void onScreenCapture(Bitmap bitmap) {
                Observable.just(bitmap).flatMap(new Function<Bitmap, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Bitmap bitmap) throws Exception {
                        Bitmap pageImage = manufacturerDrawScreen(bitmap);
                        // The capture has been drawn into pageImage and is not read again, so its
                        // pixels are freed here.
                        bitmap.recycle();
                        manufacturerSaveECGReport(pageImage);
                        if (pageImage == null) {
                            toast(R.string.pdf_transformation_img_failed);
                            throw new IOException(getString(R.string.pdf_transformation_img_failed));
                        }
                        // The report sits beside the ECG file with its extension swapped, e.g.
                        // "/data/a/123.ecg" becomes "/data/a/123.png". A path with no dot makes
                        // substring(0, -1) throw, which ends this chain with an error.
                        String path = mEcgInfo.path.substring(0, mEcgInfo.path.lastIndexOf("."));
                        String picPath = path + ".png";
                        File targetFile = new File(picPath);
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        pageImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        //在图片数据后追加屏幕xdpi
                        byte[] dpiByte = CommonUtils.intToBytesNet(Float.floatToIntBits(getResources().getDisplayMetrics().xdpi));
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
                        // The upload operator is the user's name only, with no fallback to the
                        // phone number the page header uses.
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.name)) {
                            doctor = userInfo.name;
                        }
                        final String operator = doctor;
                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        RequestBody body = MultipartBody.create(MediaType.parse("multipart/form-data"), file);
                        builder.addFormDataPart("deviceNumber", deviceNumber);
                        builder.addFormDataPart("reportTime", reportTime);
                        builder.addFormDataPart("operator", operator);

                        builder.addFormDataPart("file", file.getName(), body);

                        builder.setType(MultipartBody.FORM);
                        RequestParams requestParams = new RequestParams();
                        Call<Result<String>> call = HttpEngine.upload().manufacturerUploadReport(requestParams);
                        call.enqueue(new Call.Callback<Result<String>>() {
                            @Override
                            public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                                try {
                                    XJKLog.d("-----------", response.body().result);
                                    if (response.body().isSuccess()) {
                                        // The local PNG is deleted only when the server reports
                                        // success. Otherwise it stays on disk.
                                        file.delete();
                                    }
                                    // The server reason "正确" is shown as the success text. Any
                                    // other reason is shown as sent.
                                    toast(StringUtils.equals("正确", response.body().reason) ? "保存成功" :
                                            response.body().reason);
                                } catch (Exception e) {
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
}
