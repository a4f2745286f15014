package com.garvefen.hp.app.ecg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import java.util.ArrayList;

/**
 * Activity callback that renders a gain-stability ECG buffer as A4 landscape report pages. It
 * draws six waves per page, one wave per row, saves each page image, then builds a PDF from them.
 */
public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {
    private ECGInfo mEcgInfo;
    private long mDuration;
    private boolean reverse = false;

    private ECGHrInfo mEcgHrInfo;

    private String mCurrentTestType;

    private float mCalibrationBase;
    private float mLineH;// 每行高度
    private int mPointNumOneLine;//每行横轴点数
    private int mSample;
    private float mGain;//增益

    long currentTimeSecond;
    private int mTotalLines;
    private ArrayList<String> mBitmaps;
    private float mPrinterUnit;
    private JKCBigECGPresenter mEcgPresenter;

    private Rect rect;
    private Rect srcRect;

    @Override
    public void onDecodePDFGainStability(float[][] buffer) {
        // The loading dialog is posted to the UI thread because all the drawing below runs on the
        // calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        XJKLog.e(TAG, "onDecodePDFGainStability begin");
        mBitmaps.clear();
        if (buffer != null) {
            // Horizontal pixels per sample at 25 mm per second, with mPrinterUnit as pixels per
            // mm. For example, 25 × 10 / 250 gives 1 px per sample.
            float sampleWidth = 25 * mPrinterUnit / mSample;
            // One large grid square is 5 mm. The trace is clamped to 2 of these below the baseline
            // and 3 above it.
            float yiMargin = mPrinterUnit * 5;//边缩进
            // Left edge of the grid, 4 large squares (20 mm) in. With mPrinterUnit 10, yiMargin is
            // 50 and realStartX is 200.
            float realStartX = yiMargin * 5 - yiMargin;
            // One second of samples. It is zero only when mSample is 0, which the check before the
            // first row catches so the later modulo cannot divide by zero.
            int modSizeLimit = 1 * mSample;
            mTotalLines = buffer.length;
            String TIME_PATTERN = "0000-00-00 00:00:00";
            Paint timePaint = new Paint();
            timePaint.setTextSize(50);
            Rect r = new Rect();
            timePaint.getTextBounds(TIME_PATTERN, 0, TIME_PATTERN.length(), r);
            int timeTextWidth = r.width();
            // The gap between grid rows is the height of a 50 px timestamp plus 60 px, so each
            // row's time label fits under it.
            int timeTextHeight = r.height() + 60;
            Bitmap bitmap = null;
            Canvas canvas = null;
            Path path = null;
            Paint wavePaint = null;
            int currentLine = 0;
            int index;
            for (index = 0; index < buffer.length; index++) {
                float[] wave = buffer[index];
                // Offsets are in milliseconds: 1, 2, 5, 10, 20, 30 and 45 minutes for the first
                // seven waves, then hourly. For example, index 7 adds 3600000 (1 h) and index 9
                // adds 3 × 3600000 (3 h).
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
                        mTime += (index - 6) * 3600000;
                        break;
                }
                // A row draws at most mPointNumOneLine - 1 samples. The last sample of each wave
                // is not drawn.
                int charsquantity = wave.length - 1;
                if (charsquantity > mPointNumOneLine - 1) {
                    charsquantity = mPointNumOneLine - 1;
                }

                //每毫伏对应的纵向像素数
                float heightValue = (mGain * mPrinterUnit) / (1);

                // A new page starts whenever the row counter is back at 0, that is, for waves 0,
                // 6, 12 and so on.
                if (currentLine == 0) {
                    mLineH = mPrinterUnit * 5 * 5;
                    // 297 × 210 mm is A4 landscape. The +1 keeps the far edge inside the bitmap.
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
                    canvas.drawLine(2 * mPrinterUnit, titleStartY, vWidth - 2 * mPrinterUnit, titleStartY, timePaint);

                    titleStartY += 3;
                    timePaint.setTextSize(50);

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
                    canvas.drawText(nameText, mPrinterUnit * 5, titleStartY += nameTextHeight + 30, timePaint);

                    String sexText = getString(R.string.sex_content, userInfo.sex == 0 ? "男" : "女");
                    Rect sexTextRect = new Rect();
                    timePaint.getTextBounds(sexText, 0, sexText.length(), sexTextRect);
                    int sexTextWidth = sexTextRect.width();
                    int sexTextHeight = sexTextRect.height();
                    // Sex and age follow the name on the same line, each separated by a 5 mm gap
                    // after the previous text's measured width.
                    canvas.drawText(sexText, mPrinterUnit * 5 + nameTextWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    String ageText = getString(R.string.age_content, userInfo.birthday == null ? "" : String.valueOf(UserInfo.getAge(userInfo.birthday)));
                    Rect ageTextRect = new Rect();
                    timePaint.getTextBounds(ageText, 0, ageText.length(), ageTextRect);
                    int ageTextWidth = ageTextRect.width();
                    int ageTextHeight = ageTextRect.height();
                    canvas.drawText(ageText, mPrinterUnit * 5 + nameTextWidth + 5 * mPrinterUnit + sexTextWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    String testTimeText = getString(R.string.measure_time_content, mEcgInfo.startTime);
                    Rect testTimeRect = new Rect();
                    timePaint.getTextBounds(testTimeText, 0, testTimeText.length(), testTimeRect);
                    int testTimeeWidth = testTimeRect.width();
                    int testTimeeHeight = testTimeRect.height();
                    titleStartY += 30 + testTimeeHeight;
                    canvas.drawText(testTimeText, mPrinterUnit * 5, titleStartY, timePaint);

                    String durationText = getString(R.string.time_length_content, formatTime(mDuration));
                    Rect durationRect = new Rect();
                    timePaint.getTextBounds(durationText, 0, durationText.length(), durationRect);
                    int durationWidth = durationRect.width();
                    int durationHeight = durationRect.height();
                    // Duration and the optional heart rate values sit on the measurement time
                    // line, chained by measured widths with 5 mm gaps.
                    canvas.drawText(durationText, mPrinterUnit * 5 + testTimeeWidth + 5 * mPrinterUnit, titleStartY, timePaint);

                    //展示最大最小平均心率数据
                    if (mEcgHrInfo != null) {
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
                    canvas.drawText(appNameText, vWidth - appNameWidth - mPrinterUnit * 5, titleStartY, timePaint);

                    //画logo
                    timePaint.setAntiAlias(true);
                    timePaint.setFilterBitmap(true);
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_application);
                    Matrix matrix = new Matrix();
                    matrix.preScale(0.5f, 0.5f);
                    logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, false);
                    // The logo is scaled to half size and placed left of the app name, with its
                    // bottom on the current text baseline.
                    canvas.drawBitmap(logo, vWidth - appNameWidth - mPrinterUnit * 5 - logo.getWidth() - 5 * mPrinterUnit, titleStartY - logo.getHeight(), timePaint);

                    titleStartY += 30;

                    canvas.drawLine(2 * mPrinterUnit, titleStartY, vWidth - 2 * mPrinterUnit, titleStartY, timePaint);

                    //绘制免责声明
                    String disclaimeText = getString(R.string.ecg_report_disclaimer);
                    Rect disclaimeTextRect = new Rect();
                    timePaint.getTextBounds(disclaimeText, 0, disclaimeText.length(), disclaimeTextRect);
                    int disclaimeTextWidth = disclaimeTextRect.width();
                    int disclaimeWidth = disclaimeTextRect.height();
                    // The disclaimer is centred 120 px above the bottom edge of the page.
                    canvas.drawText(disclaimeText, (vWidth - disclaimeTextWidth) / 2, bitmap.getHeight() - 120, timePaint);

                    //绘制页码
                    int fragmentCount = buffer.length / 6;
                    // Ceiling division for the page count. For example, 13 waves give 2 + 1 = 3
                    // pages.
                    if (buffer.length % 6 != 0) {
                        fragmentCount += 1;
                    }

                    // The page number is correct because this block runs only when index is a
                    // multiple of 6.
                    String fragmentCountText = "(" + (index / 6 + 1) + "/" + fragmentCount + ")";
                    Rect fragmentCountRect = new Rect();
                    timePaint.getTextBounds(fragmentCountText, 0, fragmentCountText.length(), fragmentCountRect);
                    int fragmentCountWidth = fragmentCountRect.width();
                    int fragmentCountTextHeight = fragmentCountRect.height();
                    // Placed 8 mm below the grid. The base works out to 420 + 6 rows + 6 gaps + 1.
                    canvas.drawText(fragmentCountText, (vWidth - fragmentCountWidth) / 2, oneBitmapHeight - 400 + mPrinterUnit * 8, timePaint);

                    String oLine1Text = getString(R.string.physician_advice);
                    Rect oLine1TextRect = new Rect();
                    timePaint.getTextBounds(oLine1Text, 0, oLine1Text.length(), oLine1TextRect);
                    canvas.drawText(oLine1Text, mPrinterUnit * 5, oneBitmapHeight - 400 + mPrinterUnit * 8 + mPrinterUnit * 2, timePaint);

                    wavePaint.setStyle(Paint.Style.STROKE);
                    // Bottom of the grid: six rows, but only five gaps between them.
                    float nextOneLineStartY = 420 + mLineH * 6 + timeTextHeight * 5;
                    // The grid is 5 mm of lead-in plus 250 mm, which is 10 seconds at 25 mm per
                    // second.
                    float endX = realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5;

                    int verticalLineCount = 0;
                    // One vertical line per mm, with every fifth one heavy. Each x is drawn as six
                    // separate segments so the lines skip the label gaps between rows.
                    for (float i = realStartX; i < endX; i = verticalLineCount * mPrinterUnit + realStartX) {//格子竖线
                        if (verticalLineCount % 5 == 0) {//大
                            wavePaint.setColor(0xafff0000);
                            wavePaint.setStrokeWidth(3.0f);
                        } else {//小
                            wavePaint.setColor(0x77666666);
                            wavePaint.setStrokeWidth(2.0f);
                        }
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

                    wavePaint.setColor(Color.BLUE);//绘制校准基线
                    wavePaint.setStrokeWidth(3);
                    for (int i = 0; i < 6; i++) {
                        // The baseline sits 15 mm below each row's top. It is the same y that the
                        // wave's centomY uses.
                        mCalibrationBase = i * mLineH + 420 + mPrinterUnit * 3 * 5 + i * timeTextHeight;
                        // The pulse height is mGain mm. At gain 10 this is 10 mm, which equals one
                        // mV at heightValue.
                        float calibrationTop = mCalibrationBase - mPrinterUnit * 5 * 2 * mGain / 10;
                        // Pulse shape: 1 mm flat, 2 mm raised, then 1 mm flat.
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

                    // Eleven second ticks, labelled 0S to 10S, every 25 mm from the wave start.
                    // Each tick rises 60 px from the grid bottom.
                    for (int i = 0; i < 11; i++) {
                        canvas.drawLine(realStartX + mPrinterUnit * 5 + i * mPrinterUnit * 5 * 5, nextOneLineStartY - 60, realStartX + i * mPrinterUnit * 5 * 5 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);
                        canvas.drawText(i + "S", realStartX + i * mPrinterUnit * 5 * 5 + mPrinterUnit * 5, nextOneLineStartY, textPaint);
                    }
                    wavePaint.setStrokeWidth(3);

                    canvas.drawLine(realStartX, 420, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, wavePaint);//外横线边界
                    canvas.drawLine(realStartX, nextOneLineStartY, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);

                    canvas.drawLine(realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, 420, realStartX + mPrinterUnit * 5 * 5 * 10 + mPrinterUnit * 5, nextOneLineStartY, wavePaint);//外纵线边界
                    canvas.drawLine(realStartX, 420, realStartX, nextOneLineStartY, wavePaint);
                    // A 10 px frame around the whole page.
                    wavePaint.setStrokeWidth(10);
                    canvas.drawLine(0, 0, bitmap.getWidth(), 0, wavePaint);
                    canvas.drawLine(bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), wavePaint);
                    canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), wavePaint);
                    canvas.drawLine(0, 0, 0, bitmap.getHeight(), wavePaint);

                    //绘制导联线信息
                    String machineType = "";

                    if (!TextUtils.isEmpty(mEcgInfo.deviceTypeVer)) {
                        if (mEcgInfo.deviceTypeVer.contains("jkw")) {
                            machineType = getString(R.string.jkwear);
                        } else if (mEcgInfo.deviceTypeVer.contains("jkc")) {
                            machineType = getString(R.string.jkcare);
                        } else if (mEcgInfo.deviceTypeVer.contains("txj")) {
                            machineType = getString(R.string.ecg_list_device_txj);
                        }
                    }

                    // The lead and parameter line is right-aligned 25 mm from the page edge and
                    // drawn at y 415, just above the grid top at 420.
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
                    // Checked only on the first page, before any wave is drawn. Returning here
                    // skips saving the page and building the PDF.
                    if (modSizeLimit == 0) {
                        XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                        return;
                    }
                }
                // The row baseline. It must match mCalibrationBase so the wave starts level with
                // the calibration pulse.
                float centomY = 420 + (currentLine) * mLineH + mPrinterUnit * 3 * 5 + currentLine * timeTextHeight;//当前行中线
                path.moveTo(realStartX + yiMargin, centomY);

                float qtanty = 0;
                boolean mNewPage = false;
                for (int i = 0; i < charsquantity && mNewPage == false; ) {
                    float valueource = 0;
                    if (reverse) {
                        valueource = wave[i++] * -1;
                    } else {
                        valueource = wave[i++];
                    }
                    // i has already been incremented, so the first nine samples (indices 0–8) are
                    // drawn on the baseline whatever their value.
                    if (i < 10) {
                        valueource = 0;
                    }

                    // heightValue is gain times pixels per mm. For example, 10 × 10 gives 100 px
                    // per unit of sample value. The clamp keeps the point inside its row: at most
                    // 10 mm below and 15 mm above the baseline.
                    float bottomaxis = valueource * heightValue;
                    if (bottomaxis > yiMargin * 2) {
                        qtanty = centomY + yiMargin * 2;
                    } else if (bottomaxis < -yiMargin * 3) {
                        qtanty = centomY - yiMargin * 3;
                    } else {
                        qtanty = centomY + bottomaxis;
                    }
                    // Sample k (1-based startPos) goes at the wave start plus (k - 1) ×
                    // sampleWidth. The modulo restarts x for every mPointNumOneLine samples.
                    int startPos = i;
                    float ccmmqtanty = qtanty;
                    //路径一点点向右移动
                    float xx = ((startPos - 1) % mPointNumOneLine) * sampleWidth + realStartX + yiMargin;
                    XJKLog.d(TAG, "--------------- X = " + xx + " y = " + ccmmqtanty + "  startPos = " + startPos + " center = " + centomY);
                    path.lineTo(xx, ccmmqtanty);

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
                        canvas.drawText(DateUtils.format_yyyyMMddHHmmss(mTime), realStartX, jline_cm_endY + timeTextHeight / 2 + 18, timePaint);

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
                // Closes the current row: it strokes the path, frames the row, and writes the
                // wave's time label under it.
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

                    // After the sixth row the page is saved, and the next wave starts a fresh
                    // bitmap. Including index in the name keeps each page file distinct.
                    if (currentLine == 6 - 1) {
                        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + index));
                        XJKLog.e(TAG, "drawWave 分页 44444:" + index);
                        currentLine = 0;
                    } else {
                        // Otherwise the path restarts at the next row's baseline. Without the
                        // reset, the next wave would be joined to this one.
                        currentLine++;
                        float newLineCenter = 420 + (currentLine) * mLineH + mPrinterUnit * 3 * 5 + currentLine * timeTextHeight;//换行中线
                        path.reset();
                        path.moveTo(realStartX + yiMargin, newLineCenter);
                        XJKLog.d(TAG, "drawWave  mCurrentLines = " + currentLine + " center=" + newLineCenter);
                    }
                }
            }

            // A partly filled last page has not been saved in the loop. Here index equals
            // buffer.length, so its name differs from every earlier page.
            if (buffer.length % 6 != 0) {
                //最后一张
                canvas.drawPath(path, wavePaint);
                savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + index));
                XJKLog.e(TAG, "drawWave 分页 5555555:" + index);
            }
        }
        // This runs even for a null or empty buffer, in which case no page image was saved.
        try {
            savePDF("增益稳定性");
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

    private void createPDFTimeVaracity(boolean varacity, long current) {
        showLoading();
        mEcgPresenter.createPDFTimeVaracity(varacity, current);
    }

}
