package com.garvefen.hp.app.ecg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import java.util.ArrayList;

public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private boolean reverse = false;
    private int mSample;
    private ECGInfo mEcgInfo;
    private ECGHrInfo mEcgHrInfo;

    private float mLineH;
    private float mCalibrationBase;
    private float mGain;

    private int mPointNumOneLine;
    private int mTotalLines;

    private String mCurrentTestType;
    private long mDuration;
    long currentTimeSecond;
    private float mPrinterUnit;

    private Rect rect;
    private Rect srcRect;

    private ArrayList<String> mBitmaps;

    @Override
    public void onDecodePDFTimeVaracity(float[][] ecgDataTimeVaracity) {
        // The loading indicator is posted to the UI thread, so this method can run on a worker
        // thread while pages render.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        // Drops entries from any earlier run before new pages are produced.
        mBitmaps.clear();
        if (ecgDataTimeVaracity != null) {
            for (int i = 0; i < ecgDataTimeVaracity.length; i++) {
                float[] ecgData = ecgDataTimeVaracity[i];
                long currentTimeSecond1 = currentTimeSecond;
                // each page starts 30 s before its checkpoint
                if (i == 0) {
                    // Offsets are in milliseconds. For example, page 1 gets 3,600,000 − 30,000 =
                    // 3,570,000. Pages from index 4 on get no offset and show the base time.
                    currentTimeSecond1 += -1000 * 30;
                } else if (i == 1) {
                    currentTimeSecond1 += 1000 * 60 * 60 - 1000 * 30;
                } else if (i == 2) {
                    currentTimeSecond1 += 1000 * 8 * 60 * 60 - 1000 * 30;
                } else if (i == 3) {
                    currentTimeSecond1 += 1000 * 23 * 60 * 60 - 1000 * 30;
                }
                // Ceiling division. For example, 2,500 points at 1,000 per line give 3 lines.
                mTotalLines = ecgData.length % mPointNumOneLine > 0 ? ecgData.length / mPointNumOneLine + 1 : ecgData.length / mPointNumOneLine;
                mLineH = 5 * 5 * mPrinterUnit;
                float padding = 5 * 5 * mPrinterUnit - 5 * mPrinterUnit;
                // RGB_565 has no alpha channel, so the translucent grid colours blend onto the
                // white fill and are stored opaque.
                Bitmap bitmap = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                Canvas canvas = new Canvas(bitmap); //初始化画布绘制的图像到bitmap上

                Paint gridding_paint = new Paint();
                canvas.drawColor(Color.WHITE);

                int rectTopStart = 420;
                // The 400 is added here and subtracted at every use, so rectTopEnd − 400 is the
                // grid bottom: six rows plus one pixel below rectTopStart. mLineH is truncated to
                // int before the multiply.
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
                // Fields on each header line are placed left to right. Each x is the sum of the
                // earlier field widths plus 5-unit gaps, so a longer name shifts everything after
                // it.
                String hur_valume = getString(R.string.name_content, name);
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int sex_width = bounds2.width();
                int sex_height = bounds2.height();
                canvas.drawText(hur_valume, 5 * mPrinterUnit, y + sex_height + 30, txPaint);

                bounds2 = new Rect();
                hur_valume = getString(R.string.sex_content, userInfo.sex == 0 ? "男" : "女");
                txPaint.getTextBounds(hur_valume, 0, hur_valume.length(), bounds2);
                int sex_width2 = bounds2.width();
                int sex_height2 = bounds2.height();
                canvas.drawText(hur_valume, 5 * mPrinterUnit + sex_width + 5 * mPrinterUnit, y + sex_height + 30, txPaint);


                bounds2 = new Rect();
                hur_valume = getString(R.string.age_content, userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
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
                // The icon is scaled to half size, placed 5 units left of the right-aligned app
                // name, and bottom-aligned to the same baseline.
                canvas.drawBitmap(nbp, bitmapWidth - heart_width5 - 5 * mPrinterUnit - nbp.getWidth() - 5 * mPrinterUnit, y + sex_height + 30 + avg_height + 30 - nbp.getHeight(), txPaint);

                canvas.drawLine(2 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height + 30, bitmapWidth - 2 * mPrinterUnit, y + sex_height + 30 + 30 + avg_height + 30, txPaint);

                String disclaimInfo = getString(R.string.ecg_report_disclaimer);
                Rect bounds33 = new Rect();
                txPaint.getTextBounds(disclaimInfo, 0, disclaimInfo.length(), bounds33);
                int size_width33 = bounds33.width();
                int size_height33 = bounds33.height();
                // Centred horizontally, 120 px above the bottom edge.
                canvas.drawText(disclaimInfo, (bitmapWidth - size_width33) / 2, bitmap.getHeight() - 120, txPaint);

                String page = "(" + (i + 1) + "/" + ecgDataTimeVaracity.length + ")";
                Rect bounds3 = new Rect();
                txPaint.getTextBounds(page, 0, page.length(), bounds3);
                int size_width3 = bounds3.width();
                int size_height3 = bounds3.height();
                // Placed 8 units below the grid bottom.
                canvas.drawText(page, (bitmapWidth - size_width3) / 2, rectTopEnd - 400 + 8 * mPrinterUnit, txPaint);

                String startTime = "波形开始时间：" + DateUtils.format_yyyyMMddHHmmss(currentTimeSecond1);
                Rect bounds = new Rect();
                txPaint.getTextBounds(startTime, 0, startTime.length(), bounds);
                int size_width = bounds.width();
                int size_height = bounds.height();
                canvas.drawText(startTime, 5 * mPrinterUnit, rectTopEnd - 400 + 8 * mPrinterUnit + 0 + 2 * mPrinterUnit, txPaint);

                // Vertical step for the next text line: the measured text height plus 2 units.
                int dy = (int) (0 + (size_height + 2 * mPrinterUnit));

                String advice_text = getString(R.string.physician_advice);
                Rect bounds1 = new Rect();
                txPaint.getTextBounds(advice_text, 0, advice_text.length(), bounds1);
                canvas.drawText(advice_text, 5 * mPrinterUnit, rectTopEnd - 400 + 8 * mPrinterUnit + dy + 2 * mPrinterUnit, txPaint);

                gridding_paint.setStyle(Paint.Style.STROKE);
                int lineIndex = 0;
                float startXTmp;
                // x is recomputed from lineIndex each pass instead of accumulated, so float error
                // does not drift across 255 lines. Every fifth line is red and thicker.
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
                // Integer halving of the six-row height, so centerY is the grid's vertical middle,
                // rounded down.
                float centerY = rectTopStart + (rectHeight - 400) / 2;
                startXTmp = padding;
                gridding_paint.setColor(0xAFFF0000);
                // The centre line is drawn red on its own, because the loop below starts one unit
                // away from it.
                canvas.drawLine(startXTmp, centerY, startXTmp + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit, centerY, gridding_paint);
                float longitudinalLineHeight = 1 * mPrinterUnit;
                int longitudinalLineIndex = 1;
                // Lines are mirrored above and below centerY one unit apart. Each line is drawn
                // only while inside the grid, so the loop may run past both edges without drawing
                // outside.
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
                for (int i1 = 0; i1 < 6; i1++) {
                    if (i1 + 1 < 6 / 2 + 1) {
                        // Each row's baseline sits 15 units below that row's top, leaving 10 units
                        // below and 15 above. With mLineH = 25 units and centerY at top + 75
                        // units, row 0 gives top + 75 − 50 − 10 = top + 15, and row 3 gives
                        // centerY + 15 = top + 90, which is row 3's top + 15. The same formula
                        // sets scaleMin for each trace row, so every trace shares its calibration
                        // pulse's baseline.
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

                for (int i1 = 0; i1 < 11; i1++) {
                    // Ticks and labels 0S to 10S sit 25 units apart, starting at the trace origin
                    // padding + 5 units. They mark whole seconds at the rate set by
                    // horizontalLineWidthRatio.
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
                    // First match wins, so a value containing both "jkw" and "jkc" is labelled as
                    // the first.
                    if (deviceTypeVer.contains("jkw")) {
                        devicetype = getString(R.string.jkwear);
                    } else if (deviceTypeVer.contains("jkc")) {
                        devicetype = getString(R.string.jkcare);
                    } else if (deviceTypeVer.contains("txj")) {
                        devicetype = getString(R.string.ecg_list_device_txj);
                    }
                }
                // The 25 matches the 25 units per second used for the x scale.
                String second_text = devicetype + "   Ⅰ导联   " + mCurrentTestType + getString(R.string.ecg_filter_register_pdf_parameter, 25f, mGain);
                Rect bounds4 = new Rect();
                paint11.getTextBounds(second_text, 0, second_text.length(), bounds4);
                int size_width4 = bounds4.width();
                int size_height4 = bounds4.height();
                // Right-aligned with a 25-unit margin, with its baseline 5 px above the grid top.
                canvas.drawText(second_text, bitmapWidth - 5 * mPrinterUnit * 5 - size_width4, rectTopStart - 5, paint11);

                gridding_paint.setAntiAlias(true); //设置抗锯齿
                gridding_paint.setStyle(Paint.Style.STROKE); //设置为空心
                gridding_paint.setStrokeWidth(2); //设置线宽
                gridding_paint.setColor(Color.BLACK); //设置颜色
                // One sample unit spans mPrinterUnit * mGain pixels. That matches the calibration
                // pulse height, 2 * 5 * u * mGain / 10 = u * mGain, so the pulse shows the height
                // of a value of 1.
                float verticalLineHeightRatio = mPrinterUnit * mGain / 1;
                // One second spans 25 units. For example, mSample = 256 gives about 0.098 units
                // per point, so ten seconds cover 250 units. That fills the grid after the 5-unit
                // lead-in that holds the calibration pulse.
                float horizontalLineWidthRatio = 25f * mPrinterUnit / mSample;
                Path path = new Path();
                int count = ecgData.length;
                int sampleRatio = 1 * mSample;
                // Guards the integer % and / by mSample further down. Those would throw
                // ArithmeticException on zero, while the float ratio above would only become
                // Infinity.
                if (sampleRatio == 0) {
                    XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                    return;
                }
                int pointIndex = 0;
                int lineIndex1 = 0;
                int scaleBase = 0;
                float scaleMin = centerY - 2 * mLineH - 5 * mPrinterUnit * 2;
                // Start the first row at the origin of the calibration pulse for row 0. The trace
                // starts 5 units right of padding, clear of the 4-unit pulse.
                path.moveTo(padding + 5 * mPrinterUnit, scaleMin);
                boolean isHeartTop = true;
                while (pointIndex < count - 1) {
                    float pointBase;
                    if (reverse) {
                        pointBase = -ecgData[pointIndex];
                        pointIndex++;
                    } else {
                        pointBase = ecgData[pointIndex];
                        pointIndex++;
                    }
                    // pointIndex has already been advanced here, so the samples at original
                    // indices 0 to 8 are flattened to the baseline.
                    if (pointIndex < 10) {
                        pointBase = 0;
                    }
                    float value = pointBase * verticalLineHeightRatio;
                    float max = 5 * mPrinterUnit * 2;
                    float min = -5 * mPrinterUnit * 3;
                    // Clamping to +10 / −15 units around scaleMin keeps the trace inside its own
                    // row band, which runs from baseline − 15 to baseline + 10. Canvas y grows
                    // downward, so positive samples draw below the baseline unless reverse flips
                    // the sign.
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

                    // A row ends every mPointNumOneLine points. Its path is stroked, its frame
                    // drawn, and scaleBase moves the next points one mLineH lower.
                    if (pointIndex > 0 && pointIndex % mPointNumOneLine == 0) {
                        canvas.drawPath(path, gridding_paint);
                        float left_top_y = (rectTopStart + (mLineH * scaleBase));
                        float left_bottom_y = rectTopStart + (mLineH * (scaleBase + 1));
                        // right_top_y and right_bottom_y hold the right edge's x coordinate, and
                        // right_top_x and right_bottom_x hold y values. They are passed to
                        // drawLine in that order.
                        float right_top_y = padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit;
                        float right_top_x = rectTopStart + (mLineH * scaleBase);
                        float right_bottom_y = padding + 5 * 5 * mPrinterUnit * 10 + 5 * mPrinterUnit;
                        float right_bottom_x = rectTopStart + (mLineH * (scaleBase + 1));
                        gridding_paint.setStrokeWidth(3);

                        canvas.drawLine(padding, left_top_y, right_top_y, right_top_x, gridding_paint);
                        canvas.drawLine(padding, left_top_y, padding, left_bottom_y, gridding_paint);
                        canvas.drawLine(right_top_y, right_top_x, right_bottom_y, right_bottom_x, gridding_paint);
                        canvas.drawLine(padding, left_bottom_y, right_bottom_y, right_bottom_x, gridding_paint);

                        scaleBase++;
                        if (scaleBase > 0 && (scaleBase % 6) == 0) {
                            canvas.drawPath(path, gridding_paint);
                            savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + i));
                            XJKLog.i(TAG, "drawWave 33333333");
                            continue;
                        } else if (scaleBase + 1 < 6 / 2 + 1) {
                            // Next row's baseline. This is the calibration formula with scaleBase
                            // as the row index, so trace and pulse line up in every row.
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

                canvas.drawPath(path, gridding_paint);
                // The page is saved under id + "share" + page index, the same name used when six
                // rows are finished.
                savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + i));
            }
        }
        try {
            // Exceptions are only printed, so deleteSharePic and dismissLoading still run after a
            // failed PDF save.
            savePDF("计时准确性");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after savePDF, which is given the rendered pages first.
        deleteSharePic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

}
