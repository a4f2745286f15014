/*
 * Renders electrocardiogram report pages onto bitmaps, saves each page as a PNG in a share
 * directory, then packs the PNGs into an A4 PDF with iText and reports progress through
 * OnPDFCreate callbacks. create first looks for a PDF whose file name encodes the same drawing
 * parameters and hands it back at once; otherwise a background task draws single-lead data (type
 * 0, with an optional red PPG trace) or multi-lead data (type 1). Each page method draws header
 * text, grid, calibration pulses and waveform, saves the page, then calls the page method again
 * with the next sample index, so pages form a recursion chain in which the call that draws the
 * last page builds the PDF and deletes the PNGs. The fields drawData, mPointNumOneLine, drawCount,
 * mLineH, mTotalLines and mBitmaps are shared by these methods and overwritten by each create, so
 * init must run before any drawing and overlapping runs on one instance would mix their state.
 */
package com.garvefen.hp.app.ecg.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.txj3.utils.LeedsPolesUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PDFCreator {
    private static final String TAG = "PDFCreator";
    //画线颜色
    private final static int LINE_COLOR = 0xff939393;
    //画格子颜色
    private final static int THIN_LINE_COLOR = 0xffB4B4B4;


    /**
     * Absolute paths of the page PNGs written so far, in page order. savePhotoToSdCard appends,
     * savePdf turns each entry into one PDF page, and deleteSharePic removes the files; the list
     * itself is emptied only when a new run starts at sample index 0.
     */
    private final ArrayList<String> mBitmaps = new ArrayList<>();
    /**
     * Pixel length of one small grid square. Page bitmaps are 297 by 210 of these units, the A4
     * size in millimetres, so one unit stands for one millimetre of paper and every layout
     * distance below is a multiple of it.
     */
    private final float mPrinterUnit = DensityUtils.getPrinterUnit();
    /**
     * Drawing runs on worker threads, so listener calls that must reach the UI are posted through
     * this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    /**
     * Directory for page PNGs and finished PDFs, resolved once per instance.
     */
    private final String shareFilePath;

    /**
     * Listener of the current run; each create replaces it, and every use checks it for null
     * first.
     */
    private OnPDFCreate onPdfCreate;
    /**
     * Samples that fill one drawn row, set by init. Rows break where a sample index is a multiple
     * of it and x positions are the index modulo this value, so it must be non-zero before
     * drawing.
     */
    private int mPointNumOneLine = 0;
    /**
     * Samples per row for the PPG trace, computed from the PPG sample rate and walk speed
     * independently of the ECG row length.
     */
    private int mPpgPointNumOneLine;

    /**
     * Row count for the whole recording: the ceiling of samples over mPointNumOneLine for single
     * lead, or fixed at 10 for multi-lead, where it also bounds how many leads are drawn.
     */
    private int mTotalLines;
    /**
     * Parameters of the current run; the drawing helpers read it instead of taking it as an
     * argument.
     */
    private DrawData drawData;
    //单页格子行高
    private float mLineH;
    /**
     * Number of major grid columns, each one second wide at 25 mm/s: 10 for single lead and 7 for
     * multi-lead, matching the seconds per row chosen in init.
     */
    private int drawCount;
    private static final float WAVE_CROP_FACTOR = 1.5f;

    public PDFCreator(Context context) {
        // The application context is kept so the creator does not hold on to an Activity while it
        // works in the background.
        this.context = context.getApplicationContext();
        shareFilePath = FileDirUtils.getDirFilePath("share");
    }

    /**
     * Derives the row length from sample rate and walk speed. At exactly 25.0 a row holds 10
     * seconds (7 for multi-lead); any other speed halves the seconds so the row keeps the same
     * width on paper. Example: 256 Hz at 25 gives 2560 samples per row, at 12.5 gives 1280; 500 Hz
     * multi-lead at 25 gives 3500.
     */
    private void init() {
        if (drawData.type == 1) {
            // The 3.5 factor yields a float that is truncated, so 251 Hz at half speed gives 878
            // rather than 878.5.
            mPointNumOneLine = (int) (drawData.mSample * (drawData.mWalkSpeed == 25.0f ? 7 : 3.5f));
            drawCount = 7;
        } else {
            mPointNumOneLine = drawData.mSample * (drawData.mWalkSpeed == 25.0f ? 10 : 5);
            drawCount = 10;
        }
        // PPG uses its own rate and speed but the same 10 or 5 second rule, so its rows cover the
        // same time span as single-lead ECG rows; 25 Hz at 25 gives 250 samples per row.
        mPpgPointNumOneLine = (int) (drawData.mPpgSample * (drawData.mPpgWalkSpeed == 25.0f ? 10 : 5));
    }

    /**
     * 生成分享文件 多页分享
     */
    public void create(@NonNull DrawData drawData, OnPDFCreate onPdfCreate) {
        // Fails synchronously on the calling thread when no parameters are given, despite the
        // annotation, so the listener may see onFailed without onStart.
        if (drawData == null) {
            XJKLog.i(TAG, "必须给出绘制PDF所需参数(DrawData)");
            if (onPdfCreate != null) {
                onPdfCreate.onFailed();
            }
            return;
        }
        // drawData is stored before the cache lookup because getShareFilePath builds the file name
        // from it.
        this.drawData = drawData;
        this.onPdfCreate = onPdfCreate;
        init();

        // A PDF already on disk for the same parameters is returned straight away: onStart and
        // onFinish both run on the calling thread and nothing is drawn.
        String sharePdf = getSharePdf();
        if (!TextUtils.isEmpty(sharePdf)) {
            if (onPdfCreate != null) {
                onPdfCreate.onStart();
                onPdfCreate.onFinish(sharePdf);
            }
        } else {
            if (onPdfCreate != null) {
                onPdfCreate.onStart();
            }
            // Drawing and file writing run off the calling thread; the chosen page method keeps
            // calling itself page by page inside this one task.
            ThreadPoolUtils.execute(() -> {
                // The type decides the mode: 0 needs non-empty mPoints and 1 needs non-empty
                // mMultiPoints; any other type, or empty data, ends in onFailed posted to the main
                // thread.
                boolean hasEcgData = drawData.type == 0 && drawData.mPoints != null && drawData.mPoints.length > 0;
                boolean hasMultiData = drawData.type == 1 && drawData.mMultiPoints != null && drawData.mMultiPoints.length > 0;
                if (hasEcgData) {
                    // Starts on page one at sample 0, with PPG on that page when isShowPpg is set
                    // and the PPG read position at 0.
                    drawWave(0, drawData.isShowPpg, 0);
                } else if (hasMultiData) {
                    drawMultiWave(0);
                } else {
                    if (onPdfCreate != null) {
                        handler.post(onPdfCreate::onFailed);
                    }
                }
            });
        }
    }

    /**
     * 生成分享文件 单页分享
     */
    @Deprecated
    public void create(int page, @NonNull DrawData drawData, OnPDFCreate onPdfCreate) {
        // Same null guard as the multi-page overload, run on the calling thread.
        if (drawData == null) {
            XJKLog.i(TAG, "必须给出绘制PDF所需参数(DrawData)");
            if (onPdfCreate != null) {
                onPdfCreate.onFailed();
            }
            return;
        }
        this.drawData = drawData;
        this.onPdfCreate = onPdfCreate;

        init();

        String sharePdf = getSharePdf();
        if (!TextUtils.isEmpty(sharePdf)) {
            if (onPdfCreate != null) {
                onPdfCreate.onStart();
                onPdfCreate.onFinish(sharePdf);
            }
        } else {
            // Only page 0 starts a fresh list; later pages append so savePdf sees every page of
            // the run.
            if (page == 0) {
                mBitmaps.clear();
            }
            if (onPdfCreate != null) {
                onPdfCreate.onStart();
            }

            // A one-thread executor made for this call; shutting it down right after submitting
            // lets the queued task finish and then ends its thread. Exceptions thrown while
            // drawing are turned into onFailed on the main thread.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
            executor.execute(() -> {
                try {
                    // Starts at sample 0 whatever page was passed, using the six-row landscape
                    // layout of the deprecated drawWave.
                    drawWave(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPdfCreate != null) {
                        handler.post(onPdfCreate::onFailed);
                    }
                }
            });
            executor.shutdown();
        }
    }

    /**
     * 开始生成文件
     *
     * @param startIndex 开始数据偏移位置
     */
    @Deprecated
    public void drawWave(int startIndex) {
        // Draws one landscape page of six single-lead rows from startIndex, saves it and recurses
        // for the next page; the call that ends the chain writes the PDF and deletes the PNGs.
        // Gain scales both the calibration pulse and the trace and is 10 when no gains are set.
        float walkSpeed = drawData.mWalkSpeed;
        float gain = 10;
        if (drawData.mGains != null && drawData.mGains.length != 0) {
            gain = drawData.mGains[0];
        }

        // Ceiling division for the number of rows: 6000 samples at 2560 per row give 2 full rows
        // plus a partial one, so 3.
        mTotalLines = drawData.mPoints.length % mPointNumOneLine > 0 ? drawData.mPoints.length / mPointNumOneLine + 1 : (drawData.mPoints.length / mPointNumOneLine);

        // Each row is five 5-unit squares, 25 units tall.
        mLineH = mPrinterUnit * 5 * 5;

        // Fixed pixel bands above and below the grid; a page holds six rows.
        int mTopHeight = 420;
        int mBottomHeight = 400;
        int currentLines = 0;
        int onePageMaxLines = 6;

        // The grid starts 20 units from the left edge.
        float gridLeft = mPrinterUnit * 5 * 5 - mPrinterUnit * 5;      // 留在左边显示电压标准

        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and the opaque white page needs no
        // alpha channel.
        Bitmap bitmap = Bitmap.createBitmap((int) (mPrinterUnit * 297) + 1, (int) (mPrinterUnit * 210) + 1, Bitmap.Config.RGB_565);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
        Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);

        //计算表格的实际最大高度
        int gridBottomHeight = mTopHeight + (int) (mLineH) * onePageMaxLines + 1 + mBottomHeight;

        Paint mTextPaint = new Paint();
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextSize(70);
        mTextPaint.setAntiAlias(true);

        Rect rect = new Rect();
        String title = context.getString(R.string.ecg_inspection_report);
        mTextPaint.getTextBounds(title, 0, title.length(), rect);
        int width = rect.width();
        int height = rect.height();
        // The title is centred: half the bitmap width minus half the measured text width; its
        // baseline sits 100 px below the text height.
        canvas.drawText(title, bitmap.getWidth() / 2 - width / 2, height + 100, mTextPaint);

        // The rule under the title spans the page less 2 units at each side, 20 px below the title
        // baseline.
        canvas.drawLine(mPrinterUnit * 2, (height + 100 + 20), bitmap.getWidth() - mPrinterUnit * 2, (height + 100 + 20), mTextPaint);

        mTextPaint.setTextSize(50);
        UserInfo userInfo = UserModel.getLocalUserInfo();
        String name = "";
        if (userInfo != null) {
            // The phone number is shown when the name is empty; with no stored user the field
            // stays blank.
            name = TextUtils.isEmpty(userInfo.name) ? userInfo.phone : userInfo.name;
        }
        String nameStr = context.getString(R.string.name_content, name);
        Rect rectName = new Rect();
        mTextPaint.getTextBounds(nameStr, 0, nameStr.length(), rectName);
        int rectNameWidth = rectName.width();
        int rectNameHeight = rectName.height();

        // First info row: each later field starts at the previous field's measured width plus a
        // 5-unit gap, so the x offsets accumulate from left to right.
        canvas.drawText(nameStr, mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30, mTextPaint);

        // Sex code 0 prints 男 and any other code prints 女; no user leaves it blank.
        String sexStr = context.getString(R.string.sex_content, userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女"));
        Rect rect1 = new Rect();
        mTextPaint.getTextBounds(sexStr, 0, sexStr.length(), rect1);
        int rect1Width = rect1.width();
        int rect1Height = rect1.height();

        canvas.drawText(sexStr, mPrinterUnit * 5 + rectNameWidth + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30, mTextPaint);

        // Age is printed only when a birthday is known.
        String ageStr = context.getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
        Rect rect2 = new Rect();
        mTextPaint.getTextBounds(ageStr, 0, ageStr.length(), rect2);
        int rect2Width = rect2.width();
        int rect2Height = rect2.height();
        canvas.drawText(ageStr, mPrinterUnit * 5 + rectNameWidth + mPrinterUnit * 5 + rect1Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30, mTextPaint);

        // Record and bed numbers are printed with a dash as their value.
        String recordStr = context.getString(R.string.medical_record_num, "-");
        Rect rect3 = new Rect();
        mTextPaint.getTextBounds(recordStr, 0, recordStr.length(), rect3);
        int rect3Width = rect3.width();
        int rect3Height = rect3.height();
        canvas.drawText(recordStr, mPrinterUnit * 5 + rectNameWidth + mPrinterUnit * 5 + rect1Width + mPrinterUnit * 5 + rect2Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30, mTextPaint);

        String bedStr = context.getString(R.string.bed_num, "-");
        Rect rect4 = new Rect();
        mTextPaint.getTextBounds(bedStr, 0, bedStr.length(), rect4);
        int rect4Width = rect4.width();
        int rect4Height = rect4.height();
        canvas.drawText(bedStr, mPrinterUnit * 5 + rectNameWidth + mPrinterUnit * 5 + rect1Width + mPrinterUnit * 5 + rect2Width + mPrinterUnit * 5 + rect3Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30, mTextPaint);
        String measureTimeStr = context.getString(R.string.measure_time_content, drawData.startTime);
        Rect rect5 = new Rect();
        mTextPaint.getTextBounds(measureTimeStr, 0, measureTimeStr.length(), rect5);
        int rect5Width = rect5.width();
        int rect5Height = rect5.height();
        // The second info row sits one text height plus 30 px below the first, its fields laid out
        // the same way.
        canvas.drawText(measureTimeStr, mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

        String timeLengthStr = context.getString(R.string.time_length_content, formatTime(drawData.mDuration));
        Rect rect6 = new Rect();
        mTextPaint.getTextBounds(timeLengthStr, 0, timeLengthStr.length(), rect6);
        int rect6Width = rect6.width();
        int rect6Height = rect6.height();
        canvas.drawText(timeLengthStr, mPrinterUnit * 5 + rect5Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

        // Average, maximum and minimum heart rate are added only when heart-rate info is present,
        // continuing the second row.
        if (drawData.mEcgHrInfo != null) {
            String avgStr = context.getString(R.string.avg_content, drawData.mEcgHrInfo.AVGHr);
            Rect rect7 = new Rect();
            mTextPaint.getTextBounds(avgStr, 0, avgStr.length(), rect7);
            int rect7Width = rect7.width();
            int rect7Height = rect7.height();
            canvas.drawText(avgStr, mPrinterUnit * 5 + rect5Width + mPrinterUnit * 5 + rect6Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

            String maxHrStr = context.getString(R.string.max_hr_content, drawData.mEcgHrInfo.maxHr);
            Rect rect8 = new Rect();
            mTextPaint.getTextBounds(maxHrStr, 0, maxHrStr.length(), rect8);
            int rect8Width = rect8.width();
            int rect8Height = rect8.height();
            canvas.drawText(maxHrStr, mPrinterUnit * 5 + rect5Width + mPrinterUnit * 5 + rect6Width + mPrinterUnit * 5 + rect7Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

            String minHrStr = context.getString(R.string.min_hr_content, drawData.mEcgHrInfo.minHr);
            Rect rect9 = new Rect();
            mTextPaint.getTextBounds(minHrStr, 0, minHrStr.length(), rect9);
            int rect9Width = rect9.width();
            int rect9Height = rect9.height();
            canvas.drawText(minHrStr, mPrinterUnit * 5 + rect5Width + mPrinterUnit * 5 + rect6Width + mPrinterUnit * 5 + rect7Width + mPrinterUnit * 5 + rect8Width + mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

        }
        String appName = context.getString(R.string.app_name);
        Rect rect10 = new Rect();
        mTextPaint.getTextBounds(appName, 0, appName.length(), rect10);
        int rect10Width = rect10.width();
        int rect10Height = rect10.height();
        // App name is right-aligned 5 units from the edge on the second row's baseline.
        canvas.drawText(appName, bitmap.getWidth() - rect10Width - mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30, mTextPaint);

        mTextPaint.setAntiAlias(true);//去锯齿
        mTextPaint.setFilterBitmap(true);//对位图进行滤波处理
        Bitmap mBmpDraw = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_application);
        Matrix mMatrix = new Matrix();
        mMatrix.preScale(0.5f, 0.5f);
        // The launcher icon is scaled to half size and drawn just left of the app name, its bottom
        // resting on the text baseline.
        mBmpDraw = Bitmap.createBitmap(mBmpDraw, 0, 0, mBmpDraw.getWidth(), mBmpDraw.getHeight(), mMatrix, false);
        canvas.drawBitmap(mBmpDraw, bitmap.getWidth() - rect10Width - mPrinterUnit * 5 - mBmpDraw.getWidth() - mPrinterUnit * 5, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30 - mBmpDraw.getHeight(), mTextPaint);


        // A second rule closes the header 30 px under the second row.
        canvas.drawLine(mPrinterUnit * 2, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30 + 30, bitmap.getWidth() - mPrinterUnit * 2, (height + 100 + 20 + 3) + rectNameHeight + 30 + rect5Height + 30 + 30, mTextPaint);
        String declare = context.getString(R.string.ecg_report_disclaimer);
        Rect rect11 = new Rect();
        mTextPaint.getTextBounds(declare, 0, declare.length(), rect11);
        int rect11Width = rect11.width();
        int rect11Height = rect11.height();
        // The disclaimer is centred with its baseline 120 px above the bottom edge.
        canvas.drawText(declare, (bitmapWidth - rect11Width) / 2, bitmap.getHeight() - 120, mTextPaint);
        int allLines;
        // Pages needed for all rows, rounded up: 14 rows at six per page give 3.
        if (mTotalLines % onePageMaxLines == 0) {
            allLines = mTotalLines / onePageMaxLines;
        } else {
            allLines = mTotalLines / onePageMaxLines + 1;
        }

        // 最多导出5页
        if (allLines > 5) {
            // At most five pages are counted, matching the stop at page five in the drawing loop
            // below.
            allLines = 5;
        }

        // Bottom of the grid area: header plus six rows plus one pixel; the footer band below it
        // holds the page number and the texts.
        float gridBottom = gridBottomHeight - mBottomHeight;

        // Page number from the start sample: with 2560 samples per row a page spans 15360, so
        // startIndex 15360 prints (2/3) when three pages are counted.
        String pageStr = "(" + (startIndex / (mPointNumOneLine * onePageMaxLines) + 1) + "/" + allLines + ")";
        Rect rect12 = new Rect();
        mTextPaint.getTextBounds(pageStr, 0, pageStr.length(), rect12);
        int rect12Width = rect12.width();
        int rect12Height = rect12.height();
        canvas.drawText(pageStr, (bitmapWidth - rect12Width) / 2, mPrinterUnit * 8 + gridBottom, mTextPaint);

        int rect13Height;
        // The analysis line is drawn only when the disease-detection config allows it for the last
        // device; when hidden its height is 0, so the advice line moves up into its place.
        if (DiseaseDetectConfig.getInstance().getShowForEcg(XJKDeviceManager.getLastDeviceInfo()) == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            rect13Height = 0;
        } else {
            String analysisStr = getAnalysisStr();
            Rect rect13 = new Rect();
            mTextPaint.getTextBounds(analysisStr, 0, analysisStr.length(), rect13);
            int rect13Width = rect13.width();
            rect13Height = rect13.height();
            canvas.drawText(analysisStr, mPrinterUnit * 5, mPrinterUnit * 8 + gridBottom, mTextPaint);
        }

        String advice = context.getString(R.string.physician_advice);
        Rect rect14 = new Rect();
        mTextPaint.getTextBounds(advice, 0, advice.length(), rect14);
        int rect14Width = rect14.width();
        int rect14Height = rect14.height();
        canvas.drawText(advice, mPrinterUnit * 5, mPrinterUnit * 8 + gridBottom + rect13Height + mPrinterUnit * 2, mTextPaint);

        // Right edge: ten 25-unit columns plus the 5-unit lead-in where the calibration pulse
        // sits, ending 275 units from the page edge.
        float gridRight = gridLeft + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5;

        // 描画网格
        paint.setStyle(Paint.Style.STROKE);
        // 画竖线
        paint.setStrokeWidth(2);
        float lineX = gridLeft;
        // Vertical lines one unit apart from left to right edge, every fifth darker to mark the
        // 5-unit squares.
        for (int i = 0; lineX < gridRight; i++, lineX = i * mPrinterUnit + gridLeft) {
            paint.setColor(i % 5 == 0 ? LINE_COLOR : THIN_LINE_COLOR);
            canvas.drawLine(lineX, mTopHeight, lineX, gridBottom, paint);
        }

        int gridHeight = gridBottomHeight - mTopHeight;
        // Vertical centre of the grid band; the int division rounds it down by up to half a pixel.
        float midY = (gridHeight - mBottomHeight) / 2 + mTopHeight;
        paint.setStrokeWidth(2);                            // 横中线
        paint.setColor(LINE_COLOR);
        canvas.drawLine(gridLeft, midY, gridRight, midY, paint);

        int curLine = 1;
        // Horizontal lines are drawn in pairs outward from the centre, one unit per step, each
        // half skipped once it leaves the grid band, so the centre line falls on a darker major
        // line.
        for (float curLineHeight = mPrinterUnit; curLineHeight < gridHeight; curLine++, curLineHeight = curLine * mPrinterUnit) {
            float upY = midY - curLineHeight;
            float lowY = curLineHeight + midY;
            paint.setColor(curLine % 5 == 0 ? LINE_COLOR : THIN_LINE_COLOR);

            if (upY >= mTopHeight) {
                canvas.drawLine(gridLeft, upY, gridRight, upY, paint);
            }
            if (lowY <= gridBottom) {
                canvas.drawLine(gridLeft, lowY, gridRight, lowY, paint);
            }
        }

        //描画mv标准
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(1);
        float mStandardMvHeight = mPrinterUnit * 5 * 2;
        // One calibration pulse per row, on the baseline that row's trace uses. For six rows, rows
        // 0 to 2 sit above the centre and rows 3 to 5 below; row 0 has its baseline at midY minus
        // 2 rows minus 10 units, row 3 at midY plus 15 units.
        for (int i = 0; i < onePageMaxLines; i++) {
            float heightPx;
            if (i + 1 < (onePageMaxLines + 1) / 2.0f) {
                heightPx = midY - (onePageMaxLines / 2 - i - 1) * mLineH - mStandardMvHeight;
            } else {
                heightPx = (i - onePageMaxLines / 2) * mLineH + midY + mPrinterUnit * 5 * 3;
            }
            // Pulse height is 10 units times gain / 10, the same as a sample value of 1.0 times
            // the amplitude used below, so at gain 20 both double.
            float mvTop = heightPx - mStandardMvHeight * gain / 10;

            // mv左边横线
            canvas.drawLine(gridLeft, heightPx, gridLeft + mPrinterUnit, heightPx, paint);
            // mv左竖线
            canvas.drawLine(gridLeft + mPrinterUnit, heightPx, gridLeft + mPrinterUnit, mvTop, paint);
            // mv顶部
            canvas.drawLine(gridLeft + mPrinterUnit, mvTop, gridLeft + mPrinterUnit * 3, mvTop, paint);
            // mv右边竖线
            canvas.drawLine(gridLeft + mPrinterUnit * 3, heightPx, gridLeft + mPrinterUnit * 3, mvTop, paint);
            // mv右下横线
            canvas.drawLine(gridLeft + mPrinterUnit * 3, heightPx, gridLeft + mPrinterUnit * 4, heightPx, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        //容器
        Paint mAxisLabelPaint = new Paint();
        mAxisLabelPaint.setColor(Color.DKGRAY);
        mAxisLabelPaint.setStrokeWidth(2);
        mAxisLabelPaint.setTextSize(40);
        mAxisLabelPaint.setAntiAlias(true);

        // Time ticks: 11 at 25 mm/s, one every 25 units, labelled 0S to 10S; at any other speed 6
        // ticks every 50 units, labelled 0S to 5S.
        int line = walkSpeed == 25.0f ? 11 : 6;
        //描画时间轴
        for (int i = 0; i < line; i++) {
            // Each tick runs upward 2 units from the grid bottom at gridLeft plus 5 units plus i
            // steps, so tick 0 lines up with the first trace sample.
            canvas.drawLine(gridLeft + mPrinterUnit * 5 + mPrinterUnit * 5 * (walkSpeed == 25.0f ? 5 : 10) * i, gridBottom, gridLeft + mPrinterUnit * 5 * (walkSpeed == 25 ? 5 : 10) * i + mPrinterUnit * 5, gridBottomHeight - mPrinterUnit * 2 - mBottomHeight, paint);
            canvas.drawText(i + "S", gridLeft + i * (mPrinterUnit * 5 * (walkSpeed == 25 ? 5 : 10)) + mPrinterUnit * 5, mPrinterUnit * 3 + gridBottom, mAxisLabelPaint);
        }

        //描框
        canvas.drawLine(gridLeft, (float) mTopHeight, gridRight, (float) mTopHeight, paint);
        // Outer box of the grid, six rows tall.
        canvas.drawLine(gridLeft, (float) mTopHeight + mLineH * onePageMaxLines, gridRight, (float) mTopHeight + mLineH * onePageMaxLines, paint);
        canvas.drawLine(gridRight, (float) mTopHeight, gridRight, (float) mTopHeight + mLineH * onePageMaxLines, paint);
        canvas.drawLine(gridLeft, (float) mTopHeight, gridLeft, (float) mTopHeight + onePageMaxLines * mLineH, paint);

        //边框
        paint.setStrokeWidth(10);
        // Page border along the bitmap edges; with a 10 px stroke centred on the edge only the
        // inner half is visible.
        canvas.drawLine(0, 0, bitmap.getWidth(), 0, paint);                                                 // 上
        canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), paint);                // 右
        canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);               // 下
        canvas.drawLine(0, 0, 0, bitmap.getHeight(), paint);                                                // 左

        //滤波参数
        String serialNumber = drawData.deviceTypeVer;
        String deviceType = "";
        if (!TextUtils.isEmpty(serialNumber)) {
            // The device name is looked up from deviceTypeVer; an empty value leaves it blank.
            deviceType = XJKDevice.getNameByDeviceTypeName(serialNumber, "");
        }
        String tip = deviceType + "   Ⅰ导联   " + context.getString(R.string.ecg_filter_parameter, walkSpeed, gain);
        Rect rect15 = new Rect();
        mAxisLabelPaint.getTextBounds(tip, 0, tip.length(), rect15);
        int rect15Width = rect15.width();
        int rect15Height = rect15.height();
        // The tip is right-aligned 25 units from the right edge, its baseline at 415 px, just
        // above the grid top at 420.
        canvas.drawText(tip, src.width() - mPrinterUnit * 5 * 5 - rect15Width, 415, mAxisLabelPaint);
        paint.setAntiAlias(true);//去锯齿
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);

        // Pixels per sample unit: mPrinterUnit times gain, so at gain 10 a value of 1.0 moves the
        // trace 10 units, the calibration pulse height.
        float amplitude = mPrinterUnit * gain / 1.0f;
        // Horizontal pixels per sample: walk speed in units per second over samples per second. At
        // 25 and 256 Hz that is about 0.098 units, so 2560 samples span the 250-unit width.
        float colWidthPx = mPrinterUnit * walkSpeed / drawData.mSample;//每个数据点在画布上的宽度。距离。
        Path movePath = new Path();

        int ecgEndPos = drawData.mPoints.length;
        float lastYaxis = drawData.mPoints[startIndex];
        int ecgStartPoint = startIndex + 1;
        // Samples per second, doubled at half speed; it is zero only when mSample is 0, in which
        // case the method logs and returns with no page saved.
        int sampleRatio = drawData.mSample * (walkSpeed > 12.5f ? 1 : 2);

        if (sampleRatio == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        // Baseline of row 0, equal to the row 0 calibration pulse baseline.
        float centerY = midY - 2 * mLineH - mPrinterUnit * 5 * 2;

        movePath.moveTo(gridLeft + mPrinterUnit * 5, centerY);
        int idxo = 0;
        boolean showHrValue = true;
        // Walks from startIndex + 1 to the end of the data; the path already starts at the row's
        // left edge on the baseline, so the first segment rises from there.
        for (int startPos = ecgStartPoint; startPos < ecgEndPos; ) {
            float rawValue = (drawData.reverse ? -1 : 1) * drawData.mPoints[startPos];
            int nextPos = startPos + 1;
            // Samples with an index below 9 are drawn on the baseline; the test uses the absolute
            // index, so only the start of page one is affected.
            if (nextPos < 10) {
                rawValue = 0f;
            }
            float tempAxis = rawValue * amplitude;
            float yaxis;
            // Offsets are clamped to 10 units on one side and 15 on the other, keeping the trace
            // inside its 25-unit row; positive values move down the canvas unless reverse flips
            // them.
            if (tempAxis > mPrinterUnit * 5 * 2) {
                yaxis = mPrinterUnit * 5 * 2 + centerY;
            } else if (tempAxis < -mPrinterUnit * 5 * 3) {
                yaxis = -mPrinterUnit * 5 * 3 + centerY;
            } else {
                yaxis = tempAxis + centerY;
            }
            // x comes from the position inside the row: sample 2600 with 2560 per row is the 40th
            // sample, drawn 40 times colWidthPx past the lead-in.
            float currentLength = startPos % mPointNumOneLine * colWidthPx + gridLeft + mPrinterUnit * 5;
            movePath.lineTo(currentLength, yaxis);

            //绘制心率数值
            if (!Config.isRegister() && drawData.mEcgHrInfo != null && drawData.mEcgHrInfo.resultList != null && drawData.mEcgHrInfo.resultList.size() > 0) {
                // Heart-rate labels come from the first result list and are skipped when
                // Config.isRegister() is true. An entry is placed at the sample equal to its index
                // minus 305 minus the rate at 256 Hz, or minus 609 minus the rate otherwise; at
                // 256 Hz index 1000 lands on sample 439.
                for (int i = 0; i < drawData.mEcgHrInfo.resultList.get(0).size(); i++) {
                    ECGHrTimeInfo ecgHrTimeInfo = drawData.mEcgHrInfo.resultList.get(0).get(i);
                    // Only rates from 1 to 300 are labelled.
                    if (ecgHrTimeInfo.ecgHr < 301 && ecgHrTimeInfo.ecgHr > 0) {
                        if (drawData.mSample == 256) {
                            if (ecgHrTimeInfo.index - 305 - drawData.mSample == nextPos) {
                                String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                // The label goes above the trace for negative values and below for
                                // others, then is clamped into the row band.
                                float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                if (textY < -mPrinterUnit * 5 * 3 + centerY + 30) {
                                    textY = -mPrinterUnit * 5 * 3 + centerY + 30;
                                } else if (textY > mPrinterUnit * 5 * 2 + centerY) {
                                    textY = mPrinterUnit * 5 * 2 + centerY;
                                }
                                // 首页的第一个心率值不显示
                                if (!showHrValue || (startIndex / (mPointNumOneLine * onePageMaxLines)) + 1 > 1) {
                                    // On page one the first matching label is swallowed by
                                    // clearing showHrValue; later labels, and every label on later
                                    // pages, are drawn. The break stops after one label per
                                    // sample.
                                    canvas.drawText(hrStr, currentLength, textY, mAxisLabelPaint);
                                    break;
                                } else {
                                    showHrValue = false;
                                    break;
                                }
                            }
                        } else {
                            if (ecgHrTimeInfo.index - 609 - drawData.mSample == nextPos) {
                                String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                if (textY < -mPrinterUnit * 5 * 3 + centerY + 30) {
                                    textY = -mPrinterUnit * 5 * 3 + centerY + 30;
                                } else if (textY > mPrinterUnit * 5 * 2 + centerY) {
                                    textY = mPrinterUnit * 5 * 2 + centerY;
                                }
                                if (!showHrValue || (startIndex / (mPointNumOneLine * onePageMaxLines)) + 1 > 1) {
                                    canvas.drawText(hrStr, currentLength, textY, mAxisLabelPaint);
                                    break;
                                } else {
                                    showHrValue = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A row ends when the next index is a multiple of the row length: its path is drawn
            // and the row counted.
            if (nextPos > 0 && nextPos % mPointNumOneLine == 0) {
                canvas.drawPath(movePath, paint);
                ++currentLines;
                // After the sixth row the page is full. Unless the next index is exactly five
                // pages in, the page is saved under its first row number (startIndex 15360 gives
                // share6) and a nested call carries on with the rest of the run; at five pages the
                // loop is left so this call saves the last page and writes the PDF.
                if (currentLines > 0 && currentLines % onePageMaxLines == 0) {
                    if (nextPos / (mPointNumOneLine * onePageMaxLines) != 5) {
                        canvas.drawPath(movePath, paint);
                        //绘制好一张图片 生成图片文件
                        savePhotoToSdCard(bitmap, 0.5f, drawData.id + "share" + (startIndex / mPointNumOneLine));
                        //继续绘制下一个页面图片
                        drawWave(nextPos);
                        return;
                    }
                    break;
                }
                // Baseline of the next row, by the same rule as the calibration pulses.
                if (currentLines + 1 < (onePageMaxLines + 1) / 2.0f) {
                    centerY = midY - (onePageMaxLines / 2 - currentLines - 1) * mLineH - mPrinterUnit * 5 * 2;
                } else {
                    centerY = midY + (currentLines - onePageMaxLines / 2) * mLineH + mPrinterUnit * 5 * 3;
                }
                // Each row starts a fresh path at the left edge so consecutive rows are not joined
                // by a line.
                movePath.reset();
                movePath.moveTo(gridLeft + mPrinterUnit * 5, centerY);

                XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentLines);
            }
            if (nextPos % sampleRatio == 0) {
                idxo = nextPos / drawData.mSample;
            }
            startPos = nextPos;
        }
        // Last page: draw the partial row, save it, build the PDF from every saved PNG, then
        // delete the PNGs whether or not the PDF succeeded.
        canvas.drawPath(movePath, paint);
        savePhotoToSdCard(bitmap, 0.5f, drawData.id + "share" + (startIndex / mPointNumOneLine));
        try {
            savePdf();
        } catch (Exception e) {
            e.printStackTrace();
            if (onPdfCreate != null) {
                handler.post(onPdfCreate::onFailed);
            }
        }
        deleteSharePic();
    }

    /**
     * 开始生成文件
     */
    private void drawWave(int startIndex, boolean showPpg, int ppgStartPoint) {

        // Draws one landscape single-lead page at 0.7 scale, optionally with PPG, and hands paging
        // to drawEcgPpg. Page one starts a fresh page list.
        if (startIndex == 0 && mBitmaps != null) {
            mBitmaps.clear();
        }
        float walkSpeed = drawData.mWalkSpeed;
        // True only on page one; drawEcgPpg uses it to skip the first heart-rate label.
        boolean showTextFlag = startIndex == 0;
        // Page cap from the caller; drawing stops once this many pages are done.
        int pageTotal = drawData.mSharePages;

        mTotalLines = drawData.mPoints.length % mPointNumOneLine > 0 ? drawData.mPoints.length / mPointNumOneLine + 1 : (drawData.mPoints.length / mPointNumOneLine);
        // Rows per page come from the caller and must be non-zero, since the row height divides by
        // it.
        int totalLines = drawData.mSinglePageLines;

        // One major square (5 units) at 0.7 scale; calibration, row height and margins are
        // measured in it.
        float mMvHeight = mPrinterUnit * 5 * 0.7f;

        // The 420 and 400 px header and footer bands of the full-size layout, scaled by 0.7.
        int titleHeight = (int) (420 * 0.7f);
        int mBottomHeight = (int) (400 * 0.7f);

        // Grid height stays 30 major squares whatever the row count: 6 rows give rows 5 squares
        // tall, 3 rows give 10 squares.
        mLineH = 30.0f / totalLines * mMvHeight;


        // Landscape page at 0.7 of the 297 by 210 unit size, rounded down at each step.
        Bitmap bitmap = Bitmap.createBitmap((int) (((int) (mPrinterUnit * 297) + 1) * 0.7f), (int) (((int) (mPrinterUnit * 210) + 1) * 0.7f), Bitmap.Config.RGB_565);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
        Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);

        //计算表格的实际最大高度
        int gridBottomHeight = titleHeight + 1 + (int) (mLineH) * totalLines + mBottomHeight;
        // The grid starts four major squares in from the left edge.
        float gridLeft = 5 * mMvHeight - mMvHeight;

        // drawTitleAndContentText measures and draws the tip with this paint before drawTable
        // switches it to black 40 * scale text, so the tip keeps these settings.
        Paint mTextPaint = new Paint();
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setStrokeWidth(1.4f);
        mTextPaint.setTextSize(28);
        mTextPaint.setAntiAlias(true);
        //画出表格的边框
        drawFrameLine(totalLines, mMvHeight, titleHeight, bitmap, canvas, paint, gridLeft, mMvHeight, 0.7f);
        //绘制标题 描述 滤波参数
        drawTitleAndContentText(startIndex, pageTotal, totalLines, mBottomHeight, bitmap, bitmapWidth, gridBottomHeight, canvas, gridLeft, walkSpeed, mTextPaint, mMvHeight, titleHeight, 0.7f);
        //标准电压曲线描画
        float midY = drawTable(walkSpeed, totalLines, mMvHeight, titleHeight, mBottomHeight, gridBottomHeight, canvas, paint, gridLeft, mMvHeight, mTextPaint, 0.7f, 30);
        //画出心电的波形，这里不用画网格
        boolean hasEcg = drawEcgPpg(startIndex, walkSpeed, showTextFlag, pageTotal, totalLines, bitmap, canvas, paint, gridLeft, midY, mMvHeight, mMvHeight, 0.7f, showPpg, ppgStartPoint);

        // false means this page was the last one, so the PDF is built here and the PNGs deleted;
        // true means a nested call already carried the run on.
        if (!hasEcg) {
            try {
                savePdf();
            } catch (Exception e) {
                e.printStackTrace();
                if (onPdfCreate != null) {
                    handler.post(onPdfCreate::onFailed);
                }
            }
            deleteSharePic();
        }

    }

    /**
     * 开始生成文件
     */
    private void drawMultiWave(int startIndex) {
        // Draws one portrait page with one row per lead, every row covering the same time slice,
        // and hands paging to drawMultiEcg.
        if (startIndex == 0) {
            mBitmaps.clear();
        }
        float walkSpeed = drawData.mWalkSpeed;
        boolean showTextFlag = startIndex == 0;
        int pageTotal = drawData.mSharePages;
        // Ten rows per page; mTotalLines is set too because drawMultiEcg uses it to limit the
        // leads drawn.
        mTotalLines = 10;
        int totalLines = 10;

        float mMvHeight = mPrinterUnit * 5 * 0.7f;

        int mTopHeight = (int) (420 * 0.7f);
        int mBottomHeight = (int) (400 * 0.7f);

        // Each row is five major squares tall, so ten rows make 50 squares.
        mLineH = 5.0f * mMvHeight;


        // Portrait: width and height are swapped against the single-lead page.
        Bitmap bitmap = Bitmap.createBitmap((int) (((int) (mPrinterUnit * 210) + 1) * 0.7f), (int) (((int) (mPrinterUnit * 297) + 1) * 0.7f), Bitmap.Config.RGB_565);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(Color.WHITE);

        //计算表格的实际最大高度
        int gridBottomHeight = mTopHeight + 1 + (int) (mLineH) * totalLines + mBottomHeight;
        // The grid starts three major squares from the left, one less than on the single-lead
        // page.
        float gridLeft = 4 * mMvHeight - mMvHeight;

        Paint mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(1.4f);
        mTextPaint.setTextSize(28);
        mTextPaint.setAntiAlias(true);

        //绘制标题 描述 滤波参数
        drawMultiTitleAndContentText(startIndex, pageTotal, totalLines, mBottomHeight, bitmap, bitmapWidth, gridBottomHeight, canvas, gridLeft, walkSpeed, mTextPaint, mMvHeight, mTopHeight, 0.7f);

        //标准电压曲线描画
        float midY = drawTable(walkSpeed, totalLines, mMvHeight, mTopHeight, mBottomHeight, gridBottomHeight, canvas, paint, gridLeft, mMvHeight, mTextPaint, 0.7f, 30);
        //绘制导联信息
        drawLeeds(canvas, mTextPaint, totalLines, mMvHeight, gridLeft, midY, 0.7f, 30);
        //画出表格的边框
        drawFrameLine(totalLines, mMvHeight, mTopHeight, bitmap, canvas, paint, gridLeft, mMvHeight, 0.7f);
        //画出心电的波形，这里不用画网格
        boolean hasEcg = drawMultiEcg(startIndex, walkSpeed, showTextFlag, pageTotal, bitmap, canvas, paint, gridLeft, midY, mMvHeight, mMvHeight, 0.7f, 30);

        // false means the last page was drawn here, so the PDF is written and the PNGs deleted.
        if (!hasEcg) {
            try {
                savePdf();
            } catch (Exception e) {
                e.printStackTrace();
                if (onPdfCreate != null) {
                    handler.post(onPdfCreate::onFailed);
                }
            }
            deleteSharePic();
        }
    }

    /**
     * Draws the grid's outer box and the page border. The box is drawCount major columns plus the
     * calibration lead-in wide and totalLine rows of mLineH tall from mTopHeight, so mLineH and
     * drawCount must be set first. It leaves the paint at the border stroke width.
     */
    private void drawFrameLine(int totalLine, float mvHeight, int mTopHeight, Bitmap bitmap, Canvas canvas, Paint paint, float gridLeft, float mvLeft, float scale) {
        //描框
        int mCol = drawCount;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        float gridRight = gridLeft + 5 * mvHeight * mCol + mvLeft;
        canvas.drawLine(gridLeft, (float) mTopHeight, gridRight, (float) mTopHeight, paint);
        canvas.drawLine(gridLeft, (float) mTopHeight + mLineH * totalLine, gridRight, (float) mTopHeight + mLineH * totalLine, paint);
        canvas.drawLine(gridRight, (float) mTopHeight, gridRight, (float) mTopHeight + mLineH * totalLine, paint);
        canvas.drawLine(gridLeft, (float) mTopHeight, gridLeft, (float) mTopHeight + totalLine * mLineH, paint);

        //边框
        paint.setStrokeWidth(scale * 10);
        canvas.drawLine(0, 0, bitmap.getWidth(), 0, paint);                                                 // 上
        canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), paint);                // 右
        canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);               // 下
        canvas.drawLine(0, 0, 0, bitmap.getHeight(), paint);                                                // 左
    }

    //计算中屏线的位置
    private float calibrationBase(float midY, int totalLine, float mvHeight, float scale, int index) {
        // Returns the baseline y of a row or lead index. Multi-lead spreads the leads evenly
        // across the ten-row grid: with 10 leads lead i sits (i + 1) / 11 of the grid height below
        // the top, with 3 leads at 2.5, 5 and 7.5 rows.
        float result = 0;
        if (drawData.type == 1) {
            // midY is the grid centre, so five rows up is the grid top.
            float firstMidY = midY - mLineH * 5;
            float topY = drawData.mMultiPoints.length + 1.0f;
            result = firstMidY + (index + 1) / (topY) * (mLineH * 10);
            return result;
        }

        // Single lead, even count: scaleLine 30 makes the extra offset half a row, putting the
        // baseline in the middle of its row. Six rows: row 0 at midY minus 2.5 rows, row 3 at midY
        // plus 0.5 rows.
        if (totalLine % 2 == 0) {
            //偶数
            if (index + 1 < (float) (totalLine + 1) / 2) {
                result = midY - (totalLine / 2 - index - 1) * mLineH - mvHeight * (scale / totalLine / 2);
            } else {
                result = midY + (index - totalLine / 2) * mLineH + mvHeight * (scale / totalLine / 2);
            }
        } else {
            //奇数
            int halfTotal = (totalLine + 1) / 2;
            // Odd count: the middle row is centred on midY. Three rows: row 0 at midY minus one
            // row, row 1 at midY, row 2 at midY plus one row.
            if (index < halfTotal) {
                result = midY - (halfTotal - index - 1) * mLineH;
            } else {
                result = midY + (index - halfTotal + 1) * mLineH;
            }
        }
        return result;
    }

    /**
     * Draws the grid, one calibration pulse per row and the time axis, and returns the grid's
     * vertical centre, which callers pass to calibrationBase. Grid lines are mPrinterUnit * scale
     * apart, every fifth darker and thicker. It leaves paint black and changes mTextPaint to black
     * 40 * scale text for whatever draws with it next.
     */
    private float drawTable(float walkSpeed, int totalLines, float mvHeight, int mTopHeight, int mBottomHeight, int gridBottomHeight, Canvas canvas, Paint paint, float gridLeft, float mvLeft, Paint mTextPaint, float scale, float scaleLine) {
        paint.setStyle(Paint.Style.STROKE);
        int mCol = drawCount;
        // Right edge: mCol major columns plus the lead-in of width mvLeft.
        float mRight = gridLeft + mvHeight * 5 * mCol + mvLeft;
        float lineX = gridLeft;
        for (int i = 0; lineX < mRight; i++, lineX = i * mPrinterUnit * scale + gridLeft) {
            int color;
            float thickness;
            if (i % 5 == 0) {
                color = LINE_COLOR;
                thickness = scale * 5;
            } else {
                color = THIN_LINE_COLOR;
                thickness = scale * 3;
            }
            paint.setColor(color);
            paint.setStrokeWidth(thickness);
            canvas.drawLine(lineX, mTopHeight, lineX, gridBottomHeight - mBottomHeight, paint);
        }
        int gridHeight = gridBottomHeight - mTopHeight;
        // Centre of the grid band; the int division rounds down, so with an odd band height it
        // sits half a pixel high.
        float mvPosY = (gridHeight - mBottomHeight) / 2 + mTopHeight;
        paint.setColor(LINE_COLOR);                            // 横中线
        canvas.drawLine(gridLeft, mvPosY, mRight, mvPosY, paint);
        int curLine = 1;
        // Horizontal lines outward from the centre in pairs; each half is dropped once outside the
        // band.
        for (float curLineHeight = mPrinterUnit * scale; curLineHeight < gridHeight; curLine++, curLineHeight = curLine * mPrinterUnit * scale) {
            float upY = mvPosY - curLineHeight;
            float lowY = mvPosY + curLineHeight;
            int color;
            float thickness;
            if (curLine % 5 == 0) {
                color = LINE_COLOR;
                thickness = scale * 5;
            } else {
                color = THIN_LINE_COLOR;
                thickness = scale * 3;
            }
            paint.setColor(color);
            paint.setStrokeWidth(thickness);
            if (upY >= mTopHeight) {
                canvas.drawLine(gridLeft, upY, mRight, upY, paint);
            }
            if (lowY <= gridBottomHeight - mBottomHeight) {
                canvas.drawLine(gridLeft, lowY, mRight, lowY, paint);
            }
        }
        //画出心电标准电压图
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3 * scale);
        for (int i = 0; i < totalLines; i++) {
            // Multi-lead draws pulses only for leads that exist, so 3 leads get 3 pulses even
            // though the grid has 10 rows.
            if (drawData.type == 1 && i >= drawData.mMultiPoints.length) {
                break;
            }
            float mvTempLeftY = calibrationBase(mvPosY, totalLines, mvHeight, scaleLine, i);
            float gain = 10;
            if (drawData.mGains != null && drawData.mGains.length != 0) {
                // Each row takes its own gain, falling back to the first gain when there are fewer
                // gains than rows.
                if (i < drawData.mGains.length) {
                    gain = drawData.mGains[i];
                } else {
                    gain = drawData.mGains[0];
                }
            }
            // Pulse height is two major squares at gain 10 and scales linearly: gain 5 gives one
            // square.
            float mvTop = mvTempLeftY - mvHeight * 2 * gain / 10;
            // mv左边横线
            canvas.drawLine(gridLeft, mvTempLeftY, gridLeft + mPrinterUnit * scale, mvTempLeftY, paint);
            //标准电压线
            canvas.drawLine(gridLeft + mPrinterUnit * scale, mvTempLeftY, gridLeft + mPrinterUnit * scale, mvTop, paint);
            // Pulse shape: one unit flat, up, three units across, down, one unit flat, all times
            // scale.
            canvas.drawLine(gridLeft + mPrinterUnit * scale, mvTop, gridLeft + mPrinterUnit * 4 * scale, mvTop, paint);
            canvas.drawLine(gridLeft + mPrinterUnit * 4 * scale, mvTempLeftY, gridLeft + mPrinterUnit * 4 * scale, mvTop, paint);
            canvas.drawLine(gridLeft + mPrinterUnit * 4 * scale, mvTempLeftY, gridLeft + mPrinterUnit * 5 * scale, mvTempLeftY, paint);
        }
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4 * scale);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStrokeWidth(4 * scale);
        mTextPaint.setTextSize(40 * scale);
        mTextPaint.setAntiAlias(true);

        // Tick count: drawCount + 1 at 25 mm/s; otherwise half the columns plus one with integer
        // division, so 6 for ten columns and 4 for seven.
        int line = walkSpeed == 25.0f ? mCol + 1 : (mCol / 2) + 1;
        //描画时间轴
        for (int i = 0; i < line; i++) {
            // Ticks are five major squares apart at 25 mm/s and ten otherwise, starting after the
            // lead-in.
            float value = i * ((walkSpeed == 25.0f ? 5 : 10) * mvHeight);
            float axisY = gridBottomHeight - mBottomHeight;
            canvas.drawLine(gridLeft + mvLeft + value, axisY, gridLeft + value + mvHeight, gridBottomHeight - mPrinterUnit * 2 * scale - mBottomHeight, paint);
            canvas.drawText(i + "S", gridLeft + value + mvHeight, axisY + mPrinterUnit * 3 * scale, mTextPaint);
        }
        return mvPosY;
    }

    /**
     * Draws the single-lead page header (title, patient row, measurement row, app name and logo),
     * the disclaimer, page number, analysis and advice lines and the tip above the grid. The
     * layout follows the deprecated drawWave with sizes and margins multiplied by scale.
     */
    private void drawTitleAndContentText(int startIndex, int pageTotal, int totalLines, int mBottomHeight, Bitmap bitmap, int width, int gridBottomHeight, Canvas canvas, float gridLeft, float walkSpeed, Paint mTextPaint, float mvHeight, int mTopHeight, float scale) {
        float gain;
        if (drawData.mGains == null || drawData.mGains.length == 0) {
            gain = 10;
        } else {
            gain = drawData.mGains[0];
        }
        float paintWidth = 4 * scale;
        float titleSize = 70 * scale;
        float normalSize = 50 * scale;
        float titleMarginTop = 100 * scale;

        Paint mTempTextPaint = new Paint();
        mTempTextPaint.setColor(Color.BLACK);
        mTempTextPaint.setStrokeWidth(paintWidth);
        mTempTextPaint.setTextSize(titleSize);
        mTempTextPaint.setAntiAlias(true);

        Rect rect = new Rect();
        String title = context.getResources().getString(R.string.ecg_inspection_report);
        mTempTextPaint.getTextBounds(title, 0, title.length(), rect);
        int textWidth = rect.width();
        float titleY = rect.height() + titleMarginTop;
        canvas.drawText(title, width / 2 - textWidth / 2, titleY, mTempTextPaint);

        float lineSpaceMargin = 10 * scale;

        float lineStartX = mPrinterUnit * 2 * scale;
        float lineY = titleY + 20 * scale;
        float lineEndX = width - lineStartX;
        canvas.drawLine(lineStartX, lineY, lineEndX, lineY, mTempTextPaint);

        mTempTextPaint.setTextSize(normalSize);
        UserInfo userInfo = UserModel.getLocalUserInfo();

        float textBiggerMargin = mPrinterUnit * 5 * scale;
        float textInfoStartX = 0 + textBiggerMargin;
        // Info rows start just under the title rule; each row's baseline is its top plus the text
        // height plus a 10 * scale gap.
        float textInfoStartY = titleY + (20 * scale + 3 * scale + 2);
        // The name is followed by the phone number as returned by StringUtils.security with 3 and
        // 4; an empty phone is appended unchanged.
        String name = userInfo == null ? "" : userInfo.name + " " + (!TextUtils.isEmpty(userInfo.phone) ? StringUtils.security(userInfo.phone, 3, 4) : userInfo.phone);
        String nameStr = context.getResources().getString(R.string.name_content, name);
        Rect rect1 = new Rect();
        mTempTextPaint.getTextBounds(nameStr, 0, nameStr.length(), rect1);
        int rect1Width = rect1.width();
        float rect1Height = rect1.height();
        float infoY = textInfoStartY + rect1Height + lineSpaceMargin;
        canvas.drawText(nameStr, textInfoStartX, infoY, mTempTextPaint);

        // Fields on a row go left to right, each starting at the previous start plus the previous
        // width plus a 5-unit gap.
        float sexX = rect1Width + textBiggerMargin + textInfoStartX;
        String sex = userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女");
        String sexStr = context.getResources().getString(R.string.sex_content, sex);
        Rect rect2 = new Rect();
        mTempTextPaint.getTextBounds(sexStr, 0, sexStr.length(), rect2);
        int rect2Width = rect2.width();
        int rect2Height = rect2.height();
        canvas.drawText(sexStr, sexX, infoY, mTempTextPaint);

        float ageX = sexX + (rect2Width + textBiggerMargin);
        String ageStr = context.getResources().getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
        Rect rect3 = new Rect();
        mTempTextPaint.getTextBounds(ageStr, 0, ageStr.length(), rect3);
        int rect3Width = rect3.width();
        int rect3Height = rect3.height();
        canvas.drawText(ageStr, ageX, infoY, mTempTextPaint);

        float recordX = ageX + (rect3Width + textBiggerMargin);
        String recordId = context.getString(R.string.medical_record_num, "-");
        Rect rect4 = new Rect();
        mTempTextPaint.getTextBounds(recordId, 0, recordId.length(), rect4);
        int rect4Width = rect4.width();
        int rect4Height = rect4.height();
        canvas.drawText(recordId, recordX, infoY, mTempTextPaint);

        String bedId = context.getString(R.string.bed_num, "-");
        Rect rect5 = new Rect();
        mTempTextPaint.getTextBounds(bedId, 0, bedId.length(), rect5);
        int rect5Width = rect5.width();
        int rect5Height = rect5.height();
        canvas.drawText(bedId, recordX + (rect4Width + textBiggerMargin), infoY, mTempTextPaint);


        // The second row starts one text height and two gaps below the first row's top.
        float measureStartY = textInfoStartY + (rect1Height + lineSpaceMargin + lineSpaceMargin);

        String timeStr = context.getResources().getString(R.string.measure_time_content, drawData.startTime);
        Rect rect6 = new Rect();
        mTempTextPaint.getTextBounds(timeStr, 0, timeStr.length(), rect6);
        int rect6Width = rect6.width();
        float rect6Height = rect6.height();
        float measureY = measureStartY + rect6Height + lineSpaceMargin;
        canvas.drawText(timeStr, textInfoStartX, measureY, mTempTextPaint);

        float timeLengthX = textInfoStartX + (rect6Width + textBiggerMargin);
        String timeLength = context.getResources().getString(R.string.time_length_content, formatTime(drawData.mDuration));
        Rect rect7 = new Rect();
        mTempTextPaint.getTextBounds(timeLength, 0, timeLength.length(), rect7);
        int rect7Width = rect7.width();
        int rect7Height = rect7.height();
        canvas.drawText(timeLength, timeLengthX, measureY, mTempTextPaint);

        float hrX = timeLengthX + (rect7Width + textBiggerMargin);
        if (drawData.mEcgHrInfo != null) {
            String avgStr = context.getResources().getString(R.string.avg_content, drawData.mEcgHrInfo.AVGHr);
            Rect rect8 = new Rect();
            mTempTextPaint.getTextBounds(avgStr, 0, avgStr.length(), rect8);
            int rect8Width = rect8.width();
            int rect8Height = rect8.height();
            canvas.drawText(avgStr, hrX, measureY, mTempTextPaint);

            float maxX = hrX + (rect8Width + textBiggerMargin);
            String maxStr = context.getResources().getString(R.string.max_hr_content, drawData.mEcgHrInfo.maxHr);
            Rect rect9 = new Rect();
            mTempTextPaint.getTextBounds(maxStr, 0, maxStr.length(), rect9);
            int rect9Width = rect9.width();
            int rect9Height = rect9.height();
            canvas.drawText(maxStr, maxX, measureY, mTempTextPaint);

            String minStr = context.getResources().getString(R.string.min_hr_content, drawData.mEcgHrInfo.minHr);
            Rect rect10 = new Rect();
            mTempTextPaint.getTextBounds(minStr, 0, minStr.length(), rect10);
            int rect10Width = rect10.width();
            int rect10Height = rect10.height();

            canvas.drawText(minStr, maxX + (rect9Width + textBiggerMargin), measureY, mTempTextPaint);
        }
        String appName = context.getResources().getString(R.string.app_name);
        Rect rect11 = new Rect();
        mTempTextPaint.getTextBounds(appName, 0, appName.length(), rect11);
        int rect11Width = rect11.width();
        int rect11Height = rect11.height();
        float appNameX = width - rect11Width - textBiggerMargin;
        canvas.drawText(appName, appNameX, measureY, mTempTextPaint);

        mTempTextPaint.setAntiAlias(true);//去锯齿
        mTempTextPaint.setFilterBitmap(true);//对位图进行滤波处理
        Bitmap bitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_application);
        Matrix mMatrix = new Matrix();
        mMatrix.preScale(0.5f * scale, 0.5f * scale);
        bitmapLogo = Bitmap.createBitmap(bitmapLogo, 0, 0, bitmapLogo.getWidth(), bitmapLogo.getHeight(), mMatrix, false);
        canvas.drawBitmap(bitmapLogo, appNameX - bitmapLogo.getWidth() - textBiggerMargin, measureY - bitmapLogo.getHeight(), mTempTextPaint);

        // Lower header rule, three gaps plus 2 * scale below the second row's text.
        float bottomLineY = measureStartY + (rect6Height + lineSpaceMargin + lineSpaceMargin) + lineSpaceMargin + 2 * scale;
        canvas.drawLine(lineStartX + 0, bottomLineY, lineEndX, bottomLineY, mTempTextPaint);

        String declare = context.getResources().getString(R.string.ecg_report_disclaimer);
        Rect rect12 = new Rect();
        mTempTextPaint.getTextBounds(declare, 0, declare.length(), rect12);
        int rect12Width = rect12.width();
        int rect12Height = rect12.height();
        canvas.drawText(declare, (width - rect12Width) / 2, bitmap.getHeight() - 120 * scale, mTempTextPaint);

        float pageY = gridBottomHeight - mBottomHeight;

        float pageTextY = mPrinterUnit * 8 * scale + pageY;

        //n/m
        Rect rect13 = new Rect();
        // Page count for multi-lead data is whole rows of lead 0, rounded down; for single lead it
        // is rows over rows per page, rounded up. Both are capped at pageTotal; 14 rows at 6 per
        // page give 3, capped to 2 when two pages are asked for.
        if (drawData.type == 1) {
            int allLines = drawData.mMultiPoints[0].length / mPointNumOneLine;
            if (allLines > pageTotal) {
                allLines = pageTotal;
            }
            String pageStr = "(" + (startIndex / mPointNumOneLine + 1) + "/" + allLines + ")";
            mTempTextPaint.getTextBounds(pageStr, 0, pageStr.length(), rect13);
            int rect13Width = rect13.width();
            int rect13Height = rect13.height();
            canvas.drawText(pageStr, (width - rect13Width) / 2, pageTextY, mTempTextPaint);
        } else {

            int allLines;
            if (mTotalLines % totalLines == 0) {
                allLines = mTotalLines / totalLines;
            } else {
                allLines = mTotalLines / totalLines + 1;
            }

            if (allLines > pageTotal) {
                allLines = pageTotal;
            }
            // Current page: startIndex over samples per page, plus one.
            String pageStr = "(" + (startIndex / (mPointNumOneLine * totalLines) + 1) + "/" + allLines + ")";
            mTempTextPaint.getTextBounds(pageStr, 0, pageStr.length(), rect13);
            int rect13Width = rect13.width();
            int rect13Height = rect13.height();
            canvas.drawText(pageStr, (width - rect13Width) / 2, pageTextY, mTempTextPaint);
        }

        //提示
        pageY = pageY + mPrinterUnit * 8 * scale;
        // The analysis text uses mDiseaseStr, empty when null, and sits on the page-number line at
        // the left.
        String analysisStr = context.getResources().getString(R.string.af_analysis_content, drawData.mDiseaseStr == null ? "" : drawData.mDiseaseStr);
        Rect rect14 = new Rect();
        mTempTextPaint.getTextBounds(analysisStr, 0, analysisStr.length(), rect14);
        int rect14Width = rect14.width();
        int rect14Height = rect14.height();
        canvas.drawText(analysisStr, textBiggerMargin, pageY, mTempTextPaint);

        String advice = context.getResources().getString(R.string.physician_advice);
        Rect rect15 = new Rect();
        mTempTextPaint.getTextBounds(advice, 0, advice.length(), rect15);
        int rect15Width = rect15.width();
        int rect15Height = rect15.height();
        canvas.drawText(advice, textBiggerMargin, pageY + (rect14Height + mPrinterUnit * 2 * scale), mTempTextPaint);

        //右上角文字
        String deviceType = "";
        if (!TextUtils.isEmpty(drawData.deviceTypeVer)) {
            // The device label is chosen by the first substring found in deviceTypeVer, checked in
            // this order; no match or an empty value leaves it blank.
            if (drawData.deviceTypeVer.contains("jkw")) {
                deviceType = context.getResources().getString(R.string.jkwear);
            } else if (drawData.deviceTypeVer.contains("jkc")) {
                deviceType = context.getResources().getString(R.string.jkcare);
            } else if (drawData.deviceTypeVer.contains("txj")) {
                deviceType = context.getResources().getString(R.string.ecg_list_device_txj);
            }
        }
        String tip = deviceType + "   Ⅰ导联   " + context.getResources().getString(R.string.ecg_filter_parameter, walkSpeed, gain);
        Rect rect17 = new Rect();
        // Measured and drawn with the caller's paint, not the header paint, so it uses the
        // caller's 28 px size.
        mTextPaint.getTextBounds(tip, 0, tip.length(), rect17);
        int rect17Width = rect17.width();
        int rect17Height = rect17.height();
        // Right-aligned five major squares from the page edge, baseline 5 * scale above the grid
        // top.
        canvas.drawText(tip, width - mvHeight * 5 - rect17Width, mTopHeight - 5 * scale, mTextPaint);

    }

    /**
     * Draws the multi-lead header: title, one centred line joining all patient fields, app name
     * and logo on that line, disclaimer, page number, and the start time of this page with the
     * walk speed over the grid.
     */
    private void drawMultiTitleAndContentText(int startIndex, int pageTotal, int totalLines, int mBottomHeight, Bitmap bitmap, int width, int gridBottomHeight, Canvas canvas, float gridLeft, float walkSpeed, Paint mTextPaint, float mvHeight, int mTopHeight, float scale) {
        float gain;
        if (drawData.mGains == null || drawData.mGains.length == 0) {
            gain = 10;
        } else {
            gain = drawData.mGains[0];
        }
        float paintWidth = 3 * scale;
        float titleSize = 70 * scale;
        float normalSize = 50 * scale;
        float titleMarginTop = 100 * scale;

        Paint mTempTextPaint = new Paint();
        mTempTextPaint.setColor(Color.DKGRAY);
        mTempTextPaint.setStrokeWidth(paintWidth);
        mTempTextPaint.setTextSize(titleSize);
        mTempTextPaint.setAntiAlias(true);

        Rect rect = new Rect();
        String title = context.getResources().getString(R.string.ecg_inspection_report);
        mTempTextPaint.getTextBounds(title, 0, title.length(), rect);
        int textWidth = rect.width();
        float titleY = rect.height() + titleMarginTop;
        int halfWidth = width / 2;
        canvas.drawText(title, halfWidth - textWidth / 2, titleY, mTempTextPaint);

        float lineStartX = mPrinterUnit * 2 * scale;
        float lineY = titleY + 20 * scale;
        float lineEndX = width - lineStartX;
        canvas.drawLine(lineStartX, lineY, lineEndX, lineY, mTempTextPaint);

        float lineSpaceMargin = 10 * scale;
        float textInfoStartY = titleY + (20 * scale + paintWidth + 2);

        mTempTextPaint.setTextSize(normalSize);
        UserInfo userInfo = UserModel.getLocalUserInfo();

        float textBiggerMargin = mPrinterUnit * 5 * scale;

        String name = userInfo == null ? "" : userInfo.name + " " + (!TextUtils.isEmpty(userInfo.phone) ? StringUtils.security(userInfo.phone, 3, 4) : userInfo.phone);
        String nameStr = context.getResources().getString(R.string.name_content, name) + " ";
        String sexStr = context.getResources().getString(R.string.sex_content, userInfo == null ? "" : (userInfo.sex == 0 ? "男" : "女")) + " ";
        String ageStr = context.getResources().getString(R.string.age_content, userInfo != null && userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "") + " ";
        String recordId = context.getString(R.string.medical_record_num, "-") + " ";
        String bedId = context.getString(R.string.bed_num, "-");
        // All patient fields on one line, each followed by a space, centred on the page width.
        String combineStr = nameStr + sexStr + ageStr + recordId + bedId;
        Rect rect1 = new Rect();
        mTempTextPaint.getTextBounds(combineStr, 0, combineStr.length(), rect1);
        int rect1Width = rect1.width();
        float rect1Height = rect1.height();
        float infoY = textInfoStartY + rect1Height + lineSpaceMargin;
        canvas.drawText(combineStr, halfWidth - rect1Width / 2, infoY, mTempTextPaint);


        String appName = context.getResources().getString(R.string.app_name);
        Rect rect2 = new Rect();
        mTempTextPaint.getTextBounds(appName, 0, appName.length(), rect2);
        int rect2Width = rect2.width();
        int rect2Height = rect2.height();
        float appNameX = width - rect2Width - textBiggerMargin;
        canvas.drawText(appName, appNameX, infoY, mTempTextPaint);

        mTempTextPaint.setAntiAlias(true);//去锯齿
        mTempTextPaint.setFilterBitmap(true);//对位图进行滤波处理
        Bitmap bitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_application);
        Matrix mMatrix = new Matrix();
        mMatrix.preScale(0.5f * scale, 0.5f * scale);
        bitmapLogo = Bitmap.createBitmap(bitmapLogo, 0, 0, bitmapLogo.getWidth(), bitmapLogo.getHeight(), mMatrix, false);
        canvas.drawBitmap(bitmapLogo, appNameX - bitmapLogo.getWidth() - textBiggerMargin, infoY - bitmapLogo.getHeight(), mTempTextPaint);

        // Header rule under the single info row.
        float bottomLineY = textInfoStartY + (rect1Height + lineSpaceMargin + lineSpaceMargin) + lineSpaceMargin + 2 * scale;
        canvas.drawLine(lineStartX + 0, bottomLineY, lineEndX, bottomLineY, mTempTextPaint);

        String declare = context.getResources().getString(R.string.ecg_report_disclaimer);
        Rect rect3 = new Rect();
        mTempTextPaint.getTextBounds(declare, 0, declare.length(), rect3);
        int rect3Width = rect3.width();
        int rect3Height = rect3.height();
        canvas.drawText(declare, (width - rect3Width) / 2, bitmap.getHeight() - 120 * scale, mTempTextPaint);

        float pageY = gridBottomHeight - mBottomHeight + mPrinterUnit * 8 * scale;

        //n/m
        Rect rect4 = new Rect();
        if (drawData.type == 1) {
            // Pages as rows of lead 0, rounded up: 7001 samples at 3500 per row give 3, then
            // capped at pageTotal.
            int allLines = (drawData.mMultiPoints[0].length + mPointNumOneLine - 1) / mPointNumOneLine;
            if (allLines > pageTotal) {
                allLines = pageTotal;
            }
            String pageStr = "(" + (startIndex / mPointNumOneLine + 1) + "/" + allLines + ")";
            mTempTextPaint.getTextBounds(pageStr, 0, pageStr.length(), rect4);
            int rect13Width = rect4.width();
            int rect13Height = rect4.height();
            canvas.drawText(pageStr, (width - rect13Width) / 2, pageY, mTempTextPaint);
        } else {

            int allLines;
            if (mTotalLines % totalLines == 0) {
                allLines = mTotalLines / totalLines;
            } else {
                allLines = mTotalLines / totalLines + 1;
            }

            if (allLines > pageTotal) {
                allLines = pageTotal;
            }
            String pageStr = "(" + (startIndex / (mPointNumOneLine * totalLines) + 1) + "/" + allLines + ")";
            mTempTextPaint.getTextBounds(pageStr, 0, pageStr.length(), rect4);
            int rect13Width = rect4.width();
            int rect13Height = rect4.height();
            canvas.drawText(pageStr, (width - rect13Width) / 2, pageY, mTempTextPaint);
        }

        // 靠左 时间与滤波参数
        String time = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(drawData.startTime).getTime() + startIndex / drawData.mSample * 1000, 1) + " " + context.getResources().getString(R.string.ecg_multi_filter_parameter, walkSpeed);
        Rect rect5 = new Rect();
        mTextPaint.getTextBounds(time, 0, time.length(), rect5);
        int rect5Width = rect5.width();
        int rect5Height = rect5.height();
        // The time text is the recording start plus this page's offset in whole seconds:
        // startIndex 3500 at 500 Hz adds 7000 ms. It sits just inside the grid's top-left corner,
        // about a third of a major square below the grid top.
        canvas.drawText(time, gridLeft + 2, mTopHeight - 5 * scale + mvHeight / 3, mTextPaint);
    }

    //画出左边的导联标注
    private void drawLeeds(Canvas canvas, Paint mTextPaint, int totalLines, float mvHeight, float gridLeft, float midY, float scale, float scaleLine) {
        // Labels each lead row with its name and gain. The default is ten fixed lead names; when
        // leedsPoles is set LeedsPolesUtils supplies them. One label pair is drawn per name, on
        // the same baselines as the calibration pulses.
        String[] leedsNames = new String[]{"Ⅰ", "Ⅱ", "Ⅲ", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4"};
        if (drawData.leedsPoles != null) {
            leedsNames = LeedsPolesUtils.getLeedsNames(drawData.leedsPoles);
        }
        for (int i = 0; i < leedsNames.length; i++) {
            float centerY = calibrationBase(midY, totalLines, mvHeight, scaleLine, i);
            String leedsName = leedsNames[i];
            // The name sits just below the row baseline near the left of the grid.
            canvas.drawText(leedsName, gridLeft + mPrinterUnit * 2.5f * scale - 20 * scale, mPrinterUnit / 2f + centerY + 40 * scale, mTextPaint);
            float gain = 10;
            if (drawData.mGains != null && drawData.mGains.length != 0) {
                // Per-lead gain, falling back to the first gain as drawTable does, so label and
                // pulse agree.
                gain = i < drawData.mGains.length ? drawData.mGains[i] : drawData.mGains[0];
            }
            // The gain text ends 10 px above the pulse top; a float gain prints as 10.0mm/mv.
            canvas.drawText(gain + "mm/mv", gridLeft + mPrinterUnit * 2.5f * scale - 20 * scale, centerY - 2 * mvHeight * gain / 10 - 10, mTextPaint);
        }
    }

    //保存单页文件
    public boolean savePhotoToSdCard(Bitmap bitmap, float scale, String imgPath) {
        // Scales the page, writes it as a PNG in the share directory, records its path and reports
        // whether drawing may go on. Returns false when the directory cannot be created, with
        // nothing recorded, or when memory looks short.
        File dir = new File(shareFilePath);
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                return false;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Scaled copy with filtering; at 0.8 the page's width and height shrink to 80 percent.
        Bitmap saveBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Memory taken by both bitmaps, read before the source is recycled.
        long byteCount = bitmap.getByteCount() + saveBM.getByteCount();
        // The source bitmap is recycled here, so callers must not draw on it after saving.
        bitmap.recycle();
        System.gc();
        XJKLog.i(TAG, "剩余内存,freeMemory：" + Runtime.getRuntime().freeMemory() + " maxMemery:" + Runtime.getRuntime().maxMemory() + " totalMemory:" + Runtime.getRuntime().totalMemory());

        File file = new File(shareFilePath, imgPath + ".png");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            if (saveBM.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            // A failed write removes the partial file.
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
        saveBM.recycle();
        System.gc();

        mBitmaps.add(file.getAbsolutePath());

        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();

        // Low-memory check after saving: if both bitmaps' bytes plus the heap in use reach the
        // heap limit, the listener gets onLowMemory and false stops the page chain. Example: limit
        // 256 MB, 250 MB in use and 8 MB of bitmaps give 258 MB, so false. The page just written
        // stays in mBitmaps.
        if (byteCount + totalMemory >= maxMemory) {
            if (onPdfCreate != null) {
                handler.post(onPdfCreate::onLowMemory);
            }
            return false;
        }
        return true;
    }

    /**
     * Draws PPG samples from startIndex in rows of mPointNumOneLine, saving the page and calling
     * drawWave for the next one when a page fills. A value at the minimum of maxAndMin lands on
     * the row baseline and the maximum 20 units above it; without maxAndMin the range is 0 to 1.
     */
    private boolean drawPpg(int startIndex, float walkSpeed, boolean showTextFlag, int pageTotal, int totalLines, Bitmap bitmap, Canvas canvas, Paint paint, float gridLeft, float midY, float mvLeft, float mvHeight, float scale) {
        int maxValue = 1;
        int minValue = 0;
        if (drawData.maxAndMin != null) {
            maxValue = drawData.maxAndMin[0];
            minValue = drawData.maxAndMin[1];
        }

        float accYAxis = mPrinterUnit * 20.0f / (maxValue - minValue);
        //容器
        paint.setAntiAlias(true);//去锯齿
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(Color.BLACK);

        float colWidthPx = mPrinterUnit * scale * walkSpeed / drawData.mPpgSample;

        Path movePath = new Path();
        int ecgEndPos = drawData.mPpgPoints.length;
        int sampleRatio = (int) (drawData.mPpgSample * (walkSpeed > 12.5 ? 1 : 2));

        if (sampleRatio == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        float centerY;
        if (totalLines % 2 == 0) {
            //偶数
            centerY = midY - (totalLines / 2 - 1) * mLineH - 30.0f / totalLines / 2 * mvHeight;
        } else {
            //奇数
            centerY = midY - ((totalLines + 1) / 2 - 1) * mLineH;
        }
        // The baseline is shifted 100 px below row 0's ECG baseline.
        centerY = centerY + 100;
        float startX = gridLeft + mvLeft;

        movePath.moveTo(startX, centerY);

        int currentLines = 0;
        for (int i = startIndex; i < ecgEndPos; ) {
            float value = drawData.mPpgPoints[i];
            int nextPos = i + 1;
            if (XJKApplication.debug) {
                XJKLog.i(TAG, "当前PPG点:" + value);
            }
            float yaxis = (value - minValue) * -1.0f * accYAxis + centerY;

            float constPpgHeightPx = mvHeight * (30.0f / totalLines / 2);
            if (yaxis > constPpgHeightPx + midY) {
                yaxis = constPpgHeightPx + midY;
            } else if (yaxis < -mvHeight * (30.0f / totalLines / 2) + midY) {
                yaxis = -mvHeight * (30.0f / totalLines / 2) + midY;
            }
            movePath.lineTo(i % mPointNumOneLine * colWidthPx + gridLeft + mvLeft, yaxis);
            if (nextPos > 0 && nextPos % mPointNumOneLine == 0) {
                canvas.drawPath(movePath, paint);
                ++currentLines;
                if (currentLines > 0 && currentLines % totalLines == 0) {
                    // Same page-cap rule as the ECG: stop when the next index is exactly pageTotal
                    // pages in; a save that reports false ends the chain with false.
                    if (nextPos / (mPointNumOneLine * totalLines) != pageTotal) {
                        canvas.drawPath(movePath, paint);
                        //绘制好一张图片 生成图片文件
                        if (savePhotoToSdCard(bitmap, 0.8f, String.valueOf(drawData.id + "share" + (startIndex / mPointNumOneLine)))) {
                            //继续绘制下一个页面图片
                            drawWave(nextPos, drawData.isShowPpg, 0);
                            return true;
                        }
                        return false;
                    }
                    break;
                }
                if (totalLines % 2 == 0) {
                    //偶数
                    if ((currentLines + 1) < (float) (totalLines + 1) / 2) {
                        centerY = midY - (totalLines / 2 - currentLines - 1) * mLineH - constPpgHeightPx;
                    } else {
                        centerY = midY + (currentLines - totalLines / 2) * mLineH + constPpgHeightPx;
                    }
                } else {
                    //奇数
                    int halfTotal = (totalLines + 1) / 2;
                    if (currentLines < halfTotal) {
                        centerY = midY - (halfTotal - currentLines - 1) * mLineH;
                    } else {
                        centerY = midY + (currentLines - halfTotal + 1) * mLineH;
                    }
                }
                movePath.reset();
                movePath.moveTo(startX, centerY);
                XJKLog.d(TAG, "-------------------------------- mCurrentLines = " + currentLines);
            }
            if (nextPos % sampleRatio == 0) {
                float ppgSample = drawData.mPpgSample;
            }
            i = nextPos;
        }
        canvas.drawPath(movePath, paint);
        savePhotoToSdCard(bitmap, 0.8f, String.valueOf(drawData.id + "share" + (startIndex / mPointNumOneLine)));
        System.gc();
        return false;
    }

    /**
     * Draws the ECG rows of one page, then the PPG rows in red over the same grid, saves the page
     * and, while data and pages remain, calls drawWave for the next page. ECG and PPG keep
     * separate read positions and row lengths, and each stops at its own page boundary. Returns
     * true when the run was handed on or the sample rate is zero, false when the caller must write
     * the PDF.
     */
    private boolean drawEcgPpg(int startIndex, float walkSpeed, boolean showTextFlag, int pageTotal, int totalLines, Bitmap bitmap, Canvas canvas, Paint paint, float gridLeft, float midY, float mvLeft, float mvHeight, float scale, boolean isShowPPg, int ppgStartPoint) {
        //容器
        paint.setAntiAlias(true);//去锯齿
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(Color.BLACK);

        Paint mTextPaint = new Paint();
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setStrokeWidth(2 * scale);
        mTextPaint.setTextSize(40 * scale);
        mTextPaint.setAntiAlias(true);

        //绘制ECG
        float gain = 10;
        if (drawData.mGains != null && drawData.mGains.length != 0) {
            gain = drawData.mGains[0];
        }

        // Pixels per sample unit; a value of 1.0 equals the calibration pulse height drawTable
        // draws at the same gain.
        float accYAxis = mPrinterUnit * scale * gain / 1.0f;
        // Horizontal pixels per sample at scale; a full row of samples spans drawCount major
        // columns.
        float timeColWidthPx = mPrinterUnit * scale * walkSpeed / drawData.mSample;

        paint.setColor(Color.BLACK);
        XJKLog.d(TAG, "ECG 区域 开始");
        int ecgEndPos = drawData.mPoints.length;
        int ecgStartPoint = startIndex + 1;
        float lastYaxis = drawData.mPoints[startIndex];
        int sampleRatio = drawData.mSample * (walkSpeed > 12.5 ? 1 : 2);

        if (sampleRatio == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        float centerY;
        Path movePath = new Path();

        // Baseline of row 0, identical to calibrationBase for index 0.
        if (totalLines % 2 == 0) {
            //偶数
            centerY = midY - (totalLines / 2 - 1) * mLineH - 30.0f / totalLines / 2 * mvHeight;
        } else {
            //奇数
            centerY = midY - ((totalLines + 1) / 2 - 1) * mLineH;
        }

        float startX = gridLeft + mvLeft;
        movePath.moveTo(startX, centerY);
        XJKLog.d(TAG, "波形长度 ecgStartPoint = " + ecgStartPoint + " ecgEndPos:" + ecgEndPos + " page:" + ecgStartPoint / (mPointNumOneLine * totalLines) + " time end:" + (ecgStartPoint + ecgEndPos) / drawData.mSample + " ecgLen:" + drawData.mPoints.length);
        int currentLines = 0;
        // Stays true unless the page cap is hit; running out of data instead leaves startPos at
        // the end, which also stops paging.
        boolean hasNextPage = true;
        int startPos = ecgStartPoint;
        while (startPos < ecgEndPos) {
            float rawValue = (drawData.reverse ? -1 : 1) * drawData.mPoints[startPos];
            int nextPos = startPos + 1;
            if (nextPos < 10) {
                rawValue = 0f;
            }
            float tempAxis = rawValue * accYAxis;
            // Half a row: with 6 rows it is 2.5 major squares. The trace is clamped to this band
            // around its baseline.
            float constAAHeightPx = mvHeight * (30.0f / totalLines / 2);
            float yaxis;
            if (tempAxis > constAAHeightPx) {
                yaxis = constAAHeightPx + centerY;
            } else if (tempAxis < -constAAHeightPx) {
                yaxis = -constAAHeightPx + centerY;
            } else {
                yaxis = tempAxis + centerY;
            }
            // x restarts at the lead-in on each row.
            float currentLength = startPos % mPointNumOneLine * timeColWidthPx + gridLeft + mvLeft;
            movePath.lineTo(currentLength, yaxis);

            //画出心率值
            if (!Config.isRegister() && drawData.mEcgHrInfo != null && drawData.mEcgHrInfo.resultList != null && drawData.mEcgHrInfo.resultList.size() > 0) {
                for (int j = 0; j < drawData.mEcgHrInfo.resultList.get(0).size(); j++) {
                    ECGHrTimeInfo ecgHrTimeInfo = drawData.mEcgHrInfo.resultList.get(0).get(j);
                    if (ecgHrTimeInfo.ecgHr < 301 && ecgHrTimeInfo.ecgHr > 0) {
                        if (drawData.mSample == 256) {
                            // Same label placement as the deprecated drawWave: index minus 305
                            // minus the rate at 256 Hz, minus 609 minus the rate otherwise.
                            if (ecgHrTimeInfo.index - 305 - drawData.mSample == nextPos) {
                                String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                // The label is kept between 30 * scale below the band top and the
                                // band bottom.
                                float lowerY = scale * 30 + (-constAAHeightPx + centerY);
                                if (textY < lowerY) {
                                    textY = lowerY;
                                } else if (textY > constAAHeightPx + centerY) {
                                    textY = constAAHeightPx + centerY;
                                }
                                // 首页的第一个心率值不显示
                                if (!showTextFlag) {
                                    // showTextFlag is a local copy: on page one the first matching
                                    // label clears it instead of being drawn; later pages pass
                                    // false and draw every label.
                                    canvas.drawText(hrStr, currentLength, textY, mTextPaint);
                                    break;
                                } else {
                                    showTextFlag = false;
                                    break;
                                }
                            }
                        } else {
                            if (ecgHrTimeInfo.index - 609 - drawData.mSample == nextPos) {
                                String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                float lowerY = scale * 30 + (-constAAHeightPx + centerY);
                                if (textY < lowerY) {
                                    textY = lowerY;
                                } else if (textY > constAAHeightPx + centerY) {
                                    textY = constAAHeightPx + centerY;
                                }
                                if (!showTextFlag) {
                                    canvas.drawText(hrStr, currentLength, textY, mTextPaint);
                                    break;
                                } else {
                                    showTextFlag = false;
                                    break;
                                }
                            }
                        }

                    }
                }
            }
            // AF marks need AF data at this index and a stored key_is_show_analysis_result of 0;
            // the default of 1 keeps them off.
            if (!Config.isRegister() && hasAfData(nextPos, -1) && (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0)) {
                // Type 0 shows S and 1 shows E; other types give null and are skipped.
                String afShowType = getAfShowType(getAfType(nextPos));
                if (!TextUtils.isEmpty(afShowType)) {
                    Rect rect = new Rect();
                    mTextPaint.getTextBounds(afShowType, 0, afShowType.length(), rect);
                    int rectWidth = rect.width();
                    float textX = currentLength;
                    // Right end of a ten-column grid; labels are shifted left so they end there.
                    float endX = gridLeft + 50 * mvHeight + mvHeight;
                    if (textX + rectWidth > endX) {
                        textX = endX - rectWidth;
                    }
                    // This switches the shared text paint to black, so heart-rate labels drawn
                    // after the first AF mark are black as well.
                    mTextPaint.setColor(Color.BLACK);
                    // The mark goes 40 px above the trace when it is at or above the baseline,
                    // below it otherwise.
                    canvas.drawText(afShowType, textX, yaxis <= centerY ? yaxis - 40 : yaxis + rect.height() + 40, mTextPaint);
                }
            }

            if (nextPos > 0 && nextPos % mPointNumOneLine == 0) {
                canvas.drawPath(movePath, paint);
                ++currentLines;
                if (currentLines > 0 && currentLines % totalLines == 0) {
                    // Page full: another page is wanted unless the next index is exactly pageTotal
                    // pages in. Example: 2560 per row, 6 rows, pageTotal 3; after page three
                    // nextPos is 46080 and 46080 / 15360 = 3, so paging stops.
                    hasNextPage = nextPos / (mPointNumOneLine * totalLines) != pageTotal;
                    startPos = nextPos;
                    break;
                }
                // Next row's baseline by the calibrationBase rule.
                if (totalLines % 2 == 0) {
                    //偶数
                    if ((currentLines + 1) < (float) (totalLines + 1) / 2) {
                        centerY = midY - (totalLines / 2 - currentLines - 1) * mLineH - constAAHeightPx;
                    } else {
                        centerY = midY + (currentLines - totalLines / 2) * mLineH + constAAHeightPx;
                    }
                } else {
                    //奇数
                    int halfTotal = (totalLines + 1) / 2;
                    if (currentLines < halfTotal) {
                        centerY = midY - (halfTotal - currentLines - 1) * mLineH;
                    } else {
                        centerY = midY + (currentLines - halfTotal + 1) * mLineH;
                    }
                }
                movePath.reset();
                movePath.moveTo(startX, centerY);
                XJKLog.d(TAG, "-------------------------------- currentLines = " + currentLines);
            }
            startPos = nextPos;
        }
        // Where the next page's ECG starts: the end of the data or the first sample after a full
        // page.
        int ecgNextPoint = startPos;

        canvas.drawPath(movePath, paint);
        XJKLog.d(TAG, "ECG 区域 结束");

        //PPG绘制
        paint.setColor(Color.RED);
        int ppgNextPoint;
        boolean ppgHasNextPage;
        // PPG is drawn only when requested for this page and data exists; otherwise its position
        // is carried forward unchanged and ppgHasNextPage is false, so later pages draw no PPG.
        if (isShowPPg && drawData.mPpgPoints != null && drawData.mPpgPoints.length > 0) {
            int ppgEndPos = drawData.mPpgPoints.length;
            XJKLog.d(TAG, "PPG 区域 开始" + ",ppgStartPoint:" + ppgStartPoint);

            int maxValue = 1;
            int minValue = 0;
            // The range bounds are taken times 10 here; without maxAndMin the range is 0 to 1.
            if (drawData.maxAndMin != null) {
                maxValue = drawData.maxAndMin[0] * 10;
                minValue = drawData.maxAndMin[1] * 10;
            }

            // The PPG baseline is two major squares (10 units at scale) below the ECG baseline of
            // the same row.
            float ppgHeightPx = mPrinterUnit * 5 * 2 * scale;
            float ppgColWidthPx = mPrinterUnit * scale * drawData.mPpgWalkSpeed / drawData.mPpgSample;
            // The whole range maps onto 20 scaled units: the minimum on the PPG baseline, the
            // maximum 20 units above. The clamp below allows exactly that span, since 4 * mvHeight
            // is 20 scaled units.
            float accPpgAxis = mPrinterUnit * 20.0f * scale / (float) (maxValue - minValue);

            Path ppgPath = new Path();
            float ppgCenterY;
            if (totalLines % 2 == 0) {
                //偶数
                ppgCenterY = midY - (totalLines / 2 - 1) * mLineH - 30.0f / totalLines / 2 * mvHeight;
            } else {
                //奇数
                ppgCenterY = midY - ((totalLines + 1) / 2 - 1) * mLineH;
            }
            ppgCenterY = ppgCenterY + ppgHeightPx;
            ppgPath.moveTo(startX, ppgCenterY);
            XJKLog.d(TAG, "波形长度 ppgStartPoint = " + ppgStartPoint + " ppgEndPos:" + ppgEndPos + " page:" + ppgStartPoint / (mPpgPointNumOneLine * totalLines) + " time end:" + (ppgStartPoint + ppgEndPos) / drawData.mPpgSample + " ppgLen:" + drawData.mPpgPoints.length);
            int idxo = 0;
            int ppgLines = 0;
            int ppgPos = ppgStartPoint;
            ppgHasNextPage = true;
            while (ppgPos < ppgEndPos) {
                float yaxis = ((float) drawData.mPpgPoints[ppgPos] - minValue) * -1.0f * accPpgAxis + ppgCenterY;
                int nextPos = ppgPos + 1;
                if (yaxis > ppgCenterY) {
                    yaxis = ppgCenterY;
                } else if (yaxis < -mvHeight * 4 + ppgCenterY) {
                    yaxis = -mvHeight * 4 + ppgCenterY;
                }
                // x uses the PPG row length, so PPG and ECG rows fill the same width with
                // different sample counts.
                float currentLength = ppgPos % mPpgPointNumOneLine * ppgColWidthPx + gridLeft + mvLeft;
                ppgPath.lineTo(currentLength, yaxis);
                XJKLog.d(TAG, "导出PPG 波形--------------- X = " + currentLength + " y = " + yaxis + "  startPos = " + nextPos + " ppgCenter = " + ppgCenterY + " mPPGPointNumOneLine" + mPpgPointNumOneLine);
                if (nextPos > 0 && nextPos % mPpgPointNumOneLine == 0) {
                    canvas.drawPath(ppgPath, paint);
                    ++ppgLines;
                    // PPG page-cap check, the same rule as for ECG but counted in PPG samples per
                    // page.
                    if (ppgLines > 0 && ppgLines % totalLines == 0) {
                        ppgHasNextPage = nextPos / (mPpgPointNumOneLine * totalLines) != pageTotal;
                        ppgPos = nextPos;
                        break;
                    }
                    if (totalLines % 2 == 0) {
                        //偶数
                        if ((ppgLines + 1) < (float) (totalLines + 1) / 2) {
                            // Next PPG baseline: the ECG row baseline plus the same two-square
                            // drop.
                            ppgCenterY = midY - (totalLines / 2 - ppgLines - 1) * mLineH - 30.0f / totalLines / 2 * mvHeight + ppgHeightPx;
                        } else {
                            ppgCenterY = midY + (ppgLines - totalLines / 2) * mLineH + 30.0f / totalLines / 2 * mvHeight + ppgHeightPx;
                        }
                    } else {
                        //奇数
                        int halfTotal = (totalLines + 1) / 2;
                        if (ppgLines < halfTotal) {
                            ppgCenterY = midY - (halfTotal - ppgLines - 1) * mLineH + ppgHeightPx;
                        } else {
                            ppgCenterY = midY + (ppgLines - halfTotal + 1) * mLineH + ppgHeightPx;
                        }
                    }

                    ppgPath.reset();
                    ppgPath.moveTo(startX, ppgCenterY);
                    XJKLog.d(TAG, "-------------------------------- ppgCurrentLines = " + ppgLines);
                }
                if (nextPos % sampleRatio == 0) {
                    idxo = nextPos / drawData.mSample;
                }
                ppgPos = nextPos;
            }
            ppgNextPoint = ppgPos;

            canvas.drawPath(ppgPath, paint);
            XJKLog.d(TAG, "PPG 区域 结束");
        } else {
            ppgNextPoint = ppgStartPoint;
            ppgHasNextPage = false;
        }

        //保存Bitmap
        boolean hasSave = savePhotoToSdCard(bitmap, 0.8f, drawData.id + "share" + (startIndex / mPointNumOneLine));
        System.gc();
        // Continue only if the page was saved without a low-memory signal, ECG data remains and
        // the page cap was not hit. PPG goes on to the next page only while it was shown and is
        // below its own cap.
        if (hasSave && ecgNextPoint != drawData.mPoints.length && hasNextPage) {
            XJKLog.i(TAG, "导出下一页，ecgStartPoint:" + ecgNextPoint + " ppgStartPoint:" + ppgNextPoint);
            drawWave(ecgNextPoint, ppgHasNextPage && isShowPPg, ppgNextPoint);
            return true;
        }
        return false;
    }

    /**
     * 绘制多导联心电波形
     */
    private boolean drawMultiEcg(int startIndex, float walkSpeed, boolean showTextFlag, int pageTotal, Bitmap bitmap, Canvas canvas, Paint paint, float gridLeft, float midY, float mvLeft, float mvHeight, float scale, float scaleLine) {
        //容器
        paint.setAntiAlias(true);//去锯齿
        // Draws one row per lead for the same time slice from startIndex + 1, saves the page and
        // calls drawMultiWave for the next slice while data and pages remain. A page holds one row
        // of samples per lead, so the page cap compares row counts.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(Color.BLACK);

        Paint mTextPaint = new Paint();
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setStrokeWidth(2 * scale);
        mTextPaint.setTextSize(40 * scale);
        mTextPaint.setAntiAlias(true);

        float timeColWidthPx = mPrinterUnit * scale * walkSpeed / drawData.mSample;
        int sampleRatio = drawData.mSample * (walkSpeed > 12.5 ? 1 : 2);
        //页面绘制
        int mTotalLine = mTotalLines;
        // The next start index and the page flag end up as set by the last lead drawn.
        int ecgNextPoint = startIndex;
        boolean hasNextPage = true;
        // At most mTotalLines (10) leads, fewer when mMultiPoints has fewer.
        for (int n = 0; n < mTotalLine && n < drawData.mMultiPoints.length; n++) {
            float[] ecg = drawData.mMultiPoints[n];

            paint.setColor(Color.BLACK);
            XJKLog.d(TAG, "MULTI ECG 区域 开始");
            //增益绘制
            float gain = 10;
            if (drawData.mGains != null && drawData.mGains.length != 0) {
                if (n < drawData.mGains.length) {
                    gain = drawData.mGains[n];
                } else {
                    gain = drawData.mGains[0];
                }
            }
            // Pixels per sample unit for this lead's gain; unlike single lead, the trace is not
            // clamped to its row.
            float tempAccYAxisPx = mPrinterUnit * scale * gain / 1.0f;

            int ecgEndPos = ecg.length;
            int ecgStartPoint = startIndex + 1;
            float lastYaxis = ecg[startIndex];

            if (sampleRatio == 0) {
                XJKLog.e(TAG, "MULTI 非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                return true;
            }
            Path movePath = new Path();

            XJKLog.d(TAG, "MULTI 波形长度 ecgStartPoint = " + ecgStartPoint + " ecgEndPos:" + ecgEndPos + " page:" + ecgStartPoint / (mPointNumOneLine * mTotalLine) + " time end:" + (ecgStartPoint + ecgEndPos) / drawData.mSample + " ecgLen:" + ecg.length);
            // Baseline spread evenly by calibrationBase for multi-lead data.
            float centerY = calibrationBase(midY, mTotalLine, mvHeight, scaleLine, n);
            movePath.moveTo(gridLeft + mvLeft, centerY);

            int startPos = ecgStartPoint;
            while (startPos < ecgEndPos) {
                float rawValue = (drawData.reverse ? -1 : 1) * ecg[startPos];
                int nextPos = startPos + 1;

                if (nextPos < 10) {
                    rawValue = 0f;
                }
                float yaxis = rawValue * tempAccYAxisPx + centerY;

                float currentLength = startPos % mPointNumOneLine * timeColWidthPx + gridLeft + mvLeft;
                movePath.lineTo(currentLength, yaxis);

                //画出心率值
                if (!Config.isRegister() && drawData.mEcgHrInfo != null && drawData.mEcgHrInfo.resultList != null && drawData.mEcgHrInfo.resultList.size() > 0) {
                    // Heart-rate entries come from result list n modulo the list count, so with
                    // one list every lead uses it.
                    for (int j = 0; j < drawData.mEcgHrInfo.resultList.get(n % drawData.mEcgHrInfo.resultList.size()).size(); j++) {
                        ECGHrTimeInfo ecgHrTimeInfo = drawData.mEcgHrInfo.resultList.get(n % drawData.mEcgHrInfo.resultList.size()).get(j);
                        if (ecgHrTimeInfo.ecgHr < 301 && ecgHrTimeInfo.ecgHr > 0) {
                            if (drawData.mSample == 256) {
                                if (ecgHrTimeInfo.index - 305 - drawData.mSample == nextPos) {
                                    String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                    float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                    // Half a row as 30 / 10 / 2 = 1.5 major squares, used for the
                                    // label clamp.
                                    float halfLine = 30.0f / mTotalLine / 2;
                                    if (textY < -mvHeight * halfLine + centerY + 30 * scale) {
                                        textY = -mvHeight * halfLine + centerY + 30 * scale;
                                    } else if (textY > mvHeight * halfLine + centerY) {
                                        textY = mvHeight * halfLine + centerY;
                                    }
                                    // 首页的第一个心率值不显示
                                    if (!showTextFlag) {
                                        // The skip-first-label flag is shared across leads, so on
                                        // page one only the first matched label among all leads is
                                        // skipped.
                                        canvas.drawText(hrStr, currentLength, textY, mTextPaint);
                                        break;
                                    } else {
                                        showTextFlag = false;
                                        break;
                                    }
                                }
                            } else {
                                if (ecgHrTimeInfo.index - 609 - drawData.mSample == nextPos) {
                                    String hrStr = String.valueOf(ecgHrTimeInfo.ecgHr);
                                    float textY = rawValue < 0 ? yaxis - 10 : yaxis + 40;
                                    float halfLine = 30.0f / mTotalLine / 2;
                                    if (textY < -mvHeight * halfLine + centerY + 30 * scale) {
                                        textY = -mvHeight * halfLine + centerY + 30 * scale;
                                    } else if (textY > mvHeight * halfLine + centerY) {
                                        textY = mvHeight * halfLine + centerY;
                                    }
                                    if (!showTextFlag) {
                                        canvas.drawText(hrStr, currentLength, textY, mTextPaint);
                                        break;
                                    } else {
                                        showTextFlag = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!Config.isRegister() && (hasAfData(nextPos, n) && (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0))) {
                    String afShowType = getAfShowType(getLeadAfType(nextPos, n));
                    if (!TextUtils.isEmpty(afShowType)) {
                        Rect rect = new Rect();
                        mTextPaint.getTextBounds(afShowType, 0, afShowType.length(), rect);
                        int rectWidth = rect.width();
                        float textX = currentLength;
                        // Right edge of the grid; labels are shifted left so they end there.
                        float endX = gridLeft + 5 * mvHeight * drawCount + mvHeight;
                        if (textX + rectWidth > endX) {
                            textX = endX - rectWidth;
                        }
                        mTextPaint.setColor(Color.BLACK);
                        canvas.drawText(afShowType, textX, yaxis <= centerY ? yaxis - 40 : yaxis + rect.height() + 40, mTextPaint);
                    }
                }
                // One row per page: the lead stops at its first row boundary. Another page is
                // wanted unless the rows done equal pageTotal: with 3500 per row and pageTotal 2,
                // drawing stops at 7000.
                if (nextPos > 0 && nextPos % mPointNumOneLine == 0) {
                    //一行画满
                    hasNextPage = nextPos / mPointNumOneLine != pageTotal;
                    startPos = nextPos;
                    break;
                }
                startPos = nextPos;
            }
            ecgNextPoint = startPos;
            canvas.drawPath(movePath, paint);
            XJKLog.d(TAG, "MULTI ECG 区域 结束");
        }

        //保存Bitmap
        boolean hasSave = savePhotoToSdCard(bitmap, 0.8f, drawData.id + "share" + (startIndex / mPointNumOneLine));
        System.gc();

        // Paging ends at the end of lead 0, at the page cap, or when saving reports low memory.
        boolean hasNext = ecgNextPoint != drawData.mMultiPoints[0].length && hasNextPage;
        if (hasSave && hasNext) {
            //继续绘制
            XJKLog.i(TAG, "MULTI 导出下一页，ecgStartPoint:" + ecgNextPoint);
            drawMultiWave(ecgNextPoint);
            return true;
        }
        return false;
    }

    /**
     * Deletes every recorded page PNG after the PDF attempt; the path list keeps its entries until
     * the next run starts at index 0.
     */
    private void deleteSharePic() {
        if (mBitmaps.size() > 0) {
            for (int i = 0; i < mBitmaps.size(); i++) {
                File srcFile = new File(mBitmaps.get(i));
                if (srcFile.exists()) {
                    srcFile.delete();
                }
            }
        }
    }

    /**
     * AF type at a sample index. At index 0 or exactly at the ECG length, the first entry the map
     * yields with a key past the end wins; otherwise the entry at that index. Callers first check
     * hasAfData, which applies the same rule, so the unboxed lookup finds a value.
     */
    private int getAfType(int shouldDrawStartPoint) {
        int ecgEndPos = 0;
        if (drawData.mPoints != null) {
            ecgEndPos = drawData.mPoints.length;
        }
        if (shouldDrawStartPoint == 0 || shouldDrawStartPoint == ecgEndPos) {
            for (Map.Entry<Integer, Integer> entry : drawData.mAfResults.entrySet()) {
                if (entry.getKey() > ecgEndPos) {
                    return entry.getValue();
                }
            }
        }
        return drawData.mAfResults.get(shouldDrawStartPoint);
    }

    /**
     * Same rule as getAfType, measured against the length of the given lead in mMultiPoints.
     */
    private int getLeadAfType(int shouldDrawStartPoint, int lead) {
        // The index must name an existing lead; its length takes the place of the single-lead
        // length.
        int ecgEndPos = drawData.mMultiPoints[lead].length;
        if (shouldDrawStartPoint == 0 || shouldDrawStartPoint == ecgEndPos) {
            for (Map.Entry<Integer, Integer> entry : drawData.mAfResults.entrySet()) {
                if (entry.getKey() > ecgEndPos) {
                    return entry.getValue();
                }
            }
        }
        return drawData.mAfResults.get(shouldDrawStartPoint);
    }

    /**
     * Chooses the analysis line: status 3 gives the expert-read text, picking one of two fixed
     * resource strings by DhrDisease.hasAf; any other status fills the AI text with mDiseaseStr.
     */
    private String getAnalysisStr() {
        String analysisStr;

        if (drawData.dhrStatus != 3) {
            analysisStr = context.getResources().getString(R.string.ai_analysis_content, drawData.mDiseaseStr);
        } else {
            if (DhrDisease.hasAf(drawData.dhrDisease)) {
                analysisStr = context.getResources().getString(R.string.expert_read_content, context.getResources().getString(R.string.this_ecg_ysfc));
            } else {
                analysisStr = context.getResources().getString(R.string.expert_read_content, context.getResources().getString(R.string.this_ecg_normal));
            }
        }

        return analysisStr;
    }

    /**
     * Splits seconds into minutes and remaining seconds for the resource pattern: 125 gives 2 and
     * 5.
     */
    private String formatTime(long value) {
        long mins = value / 60;
        long seconds = (value % 60);

        return String.format(Locale.getDefault(), context.getResources().getString(R.string.date_min_second), mins, seconds);
    }

    /**
     * Whether an AF mark belongs at this index. page -1 measures against single-lead mPoints, any
     * other value is a lead index into mMultiPoints. No AF map means no marks.
     */
    private boolean hasAfData(int shouldDrawStartPoint, int page) {
        int ecgEndPos1;
        if (drawData.mAfResults == null) {
            return false;
        }
        if (page == -1) {
            ecgEndPos1 = drawData.mPoints.length;
        } else {
            ecgEndPos1 = drawData.mMultiPoints[page].length;
        }

        if (shouldDrawStartPoint == 0 || shouldDrawStartPoint == ecgEndPos1) {
            for (Map.Entry<Integer, Integer> entry : drawData.mAfResults.entrySet()) {
                if (entry.getKey() > ecgEndPos1) {
                    return true;
                }
            }
        }
        return drawData.mAfResults.containsKey(shouldDrawStartPoint);
    }

    /**
     * Maps an AF type to its one-letter mark; unknown types return null, which callers skip.
     */
    private String getAfShowType(int type) {
        String resultStr = null;
        switch (type) {
            case 0:
                resultStr = "S";
                break;
            case 1:
                resultStr = "E";
                break;
        }
        return resultStr;
    }

    /**
     * 检索本地pdf文件
     */
    private String getSharePdf() {
        // Returns the path of a PDF already made for the same parameters, or null. Any exception,
        // such as one while building the name, is logged and treated as no file, so drawing
        // proceeds.
        try {
            File shareFile = new File(shareFilePath);
            if (!shareFile.exists()) {
                return null;
            }
            String sharePDFPath = getShareFilePath();
            File file = new File(sharePDFPath);
            if (file.exists()) {
                return sharePDFPath;
            }
        } catch (Exception e) {
            XJKLog.i(TAG, "getSharePDF:" + e.getLocalizedMessage());
            return null;
        }
        return null;
    }

    /**
     * Builds the PDF path from start time, per-lead or single gain, walk speed, reverse and PPG
     * flags, rows per page, page count and id, so any change to these gives a different file; gain
     * 10 on a single lead adds 10.0mm_mv. Patient, heart-rate and analysis data are not in the
     * name, so a stored PDF is returned even when they differ.
     */
    protected String getShareFilePath() {
        String desc = "";
        if (drawData.type == 1) {
            String[] leedsNames = new String[]{"Ⅰ", "Ⅱ", "Ⅲ", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4"};
            if (drawData.leedsPoles != null) {
                leedsNames = LeedsPolesUtils.getLeedsNames(drawData.leedsPoles);
            }
            // There must be at least as many lead names as gains, since each gain is paired with
            // the name at its index.
            for (int i = 0; i < drawData.mGains.length; i++) {
                desc += leedsNames[i] + drawData.mGains[i] + "mm_mv";
            }
        } else {
            desc = (drawData.mGains.length == 0 ? 10.0f : drawData.mGains[0]) + "mm_mv";
        }
        StringBuilder sharePicPath = new StringBuilder(shareFilePath);
        sharePicPath.append(DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(drawData.startTime).getTime(), 6))
                .append("_").append(desc).append("_").append(drawData.mWalkSpeed).append("mm_s").append(drawData.reverse ? "_R_" : "").append(drawData.isShowPpg ? "_ppgecg_" : "_ecg_")
                .append(drawData.mSinglePageLines).append("_lines_page").append(drawData.mSharePages).append("_id").append(drawData.id).append(".pdf");
        return sharePicPath.toString();
    }

    /**
     * Writes one PDF page per recorded PNG in list order, each sized to A4 (portrait for
     * multi-lead, landscape otherwise) with zero margins and the image stretched to fill it, then
     * posts onFinish with the path on the main thread. Exceptions go to the caller, which posts
     * onFailed.
     */
    public void savePdf() throws Exception {
        Rectangle pagesSize = new Rectangle(PageSize.A4);
        pagesSize.rotate();
        Document doc = new Document(pagesSize);

        String sharePDFPath = getShareFilePath();
        FileOutputStream pdfStream = new FileOutputStream(sharePDFPath);
        boolean pdfDone = false;
        try {
        PdfWriter.getInstance(doc, pdfStream);
        doc.open();

        for (String filePath : mBitmaps
        ) {
            Image image = Image.getInstance(filePath);
            if (drawData.type == 1) {
                // The page size set here applies to the page opened by the following newPage,
                // which is why it is set first.
                doc.setPageSize(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
            } else {
                doc.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
            }
            doc.newPage();
            doc.setMargins(0, 0, 0, 0);
            image.setAbsolutePosition(0, 0);
            if (drawData.type == 1) {
                image.scaleAbsolute(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
            } else {
                image.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
            }
            doc.add(image);
        }
        doc.close();
        pdfDone = true;
        } finally {
            if (!pdfDone) {
                // An unfinished file would be taken as a finished PDF by getSharePdf.
                pdfStream.close();
                new File(sharePDFPath).delete();
            }
        }

        if (onPdfCreate != null) {
            handler.post(() -> onPdfCreate.onFinish(sharePDFPath));
        }
    }

    /**
     * Callbacks of one run. onStart, onFinish for a stored PDF, and onFailed for missing
     * parameters run on the thread that called create; every other call is posted to the main
     * thread.
     */
    public interface OnPDFCreate {
        void onStart();

        /**
         * Receives the path of the finished or stored PDF.
         */
        void onFinish(String pdfPath);

        void onFailed();

        /**
         * Sent when a saved page brings memory near the heap limit; in the page chains started by
         * the multi-page create, paging then stops and the PDF is built from the pages saved so
         * far.
         */
        void onLowMemory();
    }

    /**
     * Parameters filled in by the caller before create and only read while drawing.
     */
    public static class DrawData {
        /**
         * Part of every page PNG and PDF file name.
         */
        public String id;

        /**
         * Written into the file name in mm_s; exactly 25 gives full-length rows in seconds, any
         * other value half-length ones.
         */
        public float mWalkSpeed;

        /**
         * ECG samples per second; many positions are divided by it, so it must be non-zero, and
         * 256 selects the heart-rate label offset.
         */
        public int mSample;
        public float mPpgWalkSpeed;
        /**
         * PPG samples per second, used only for PPG row length and spacing.
         */
        public float mPpgSample;
        /**
         * Single-lead samples; a value of 1.0 is drawn as tall as the calibration pulse at the
         * same gain.
         */
        public float[] mPoints;

        /**
         * One sample array per lead; lead 0's length decides page counts and when paging ends.
         */
        public float[][] mMultiPoints;
        /**
         * PPG samples, mapped against maxAndMin.
         */
        public int[] mPpgPoints;
        /**
         * One gain per lead for multi-lead, with the first used for single lead; the gains also
         * enter the PDF name, which reads this array without a null check.
         */
        public float[] mGains = new float[]{10}; // 增益
        /**
         * Negates every ECG sample before drawing.
         */
        public boolean reverse;
        /**
         * Draws the PPG trace on single-lead pages and changes the PDF name.
         */
        public boolean isShowPpg;
        /**
         * Drawing stops once this many pages are done; page numbers show the lesser of this and
         * the pages needed.
         */
        public int mSharePages; // 需要生成图片的页数
        /**
         * Keyed by sample index; values 0 and 1 become S and E marks.
         */
        public Map<Integer, Integer> mAfResults; // AF结果
        /**
         * Rows per single-lead page; the row height is 30 major squares divided by it.
         */
        public int mSinglePageLines;
        /**
         * Seconds, printed as minutes and seconds.
         */
        public long mDuration; // 时长
        public String startTime; // 起始时间 yyyyMMddHHmmss
        public String mDiseaseStr; // 文字分析结果
        /**
         * The value 3 selects the expert-read analysis text.
         */
        public int dhrStatus;
        public DhrDisease dhrDisease; // Dhr分析结果
        /**
         * resultList holds one list of timed heart rates per lead; single lead uses the first.
         */
        public ECGHrInfo mEcgHrInfo;
        public String deviceTypeVer; // 关联设备类型信息 定位到设备
        /**
         * 0 for single lead and 1 for multi-lead; create reports onFailed for any other value.
         */
        public int type;
        /**
         * When set, LeedsPolesUtils supplies the lead names for labels and the file name.
         */
        public byte[] leedsPoles; //新导联
        /**
         * Index 0 is the upper and index 1 the lower bound of the PPG range.
         */
        public int[] maxAndMin;//多导所有导联的最大最小

    }
}
