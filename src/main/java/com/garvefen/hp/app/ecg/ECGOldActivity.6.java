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
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import java.util.ArrayList;

@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {

    /**
     * When set, every sample's sign is flipped before plotting.
     */
    boolean reverse = false;

    //画布区域
    private Rect rect;
    private Rect srcRect;
    //一行的点数
    private int mPointNumOneLine;
    //总行数
    private int mTotalLines;
    //每行的高度
    private float mLineH;
    //基线
    private float mCalibrationBase;


    /**
     * A4 纸打印单位
     */
    private float mPrinterUnit;
    /**
     * 设备信息
     */
    DeviceInfo lastDeviceInfo;


    //采样率
    int mSample;
    //走纸速度
    float mWalkSpeed;
    //增益
    float mGain;

    ECGInfo mEcgInfo;
    ECGHrInfo mEcgHrInfo;
    //采集时间
    private long mDuration;


    //数据点
    float[] mPoints;

    /**
     * This draws one report page starting at sample index position, then recurses for the
     * following pages.
     */
    private void drawWave(int position) {
        // The bitmap list is cleared only for the first page, so pages from recursive calls add to
        // the same list.
        if (position == 0) {
            if (mBitmaps != null) mBitmaps.clear();
        }
        float space = mWalkSpeed;//实际走纸速度
        // This is a ceiling division: 2500 points at 1000 per line gives 3 lines.
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        //每行高度(一格为1 mm)
        mLineH = mPrinterUnit * 5f * 5f;

        //网格左边界
        float gridLeft = mPrinterUnit * 5f * 5f - mPrinterUnit * 5f;
        // The page is 297 x 210 printer units, an A4 landscape sheet. The +1 keeps the last pixel
        // column and row on the bitmap.
        Bitmap bm = Bitmap.createBitmap((int) (297 * mPrinterUnit) + 1, (int) (210 * mPrinterUnit) + 1, Bitmap.Config.RGB_565);
        rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        Canvas canvas = new Canvas(bm);
        Paint ga = new Paint();
        //填充整个画布为白色.
        canvas.drawColor(0xFFFFFFFF);
        //先画logo和标题
        int startH = 420;
        // gridBottom = endH - 400 = startH + 6*(int)mLineH + 1. With mPrinterUnit 10 that is 420 +
        // 1500 + 1 = 1921.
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
        // The user's phone is shown when the name is empty. The name stays empty when there is no
        // local user.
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
        // Each header field starts after the previous field's width plus a 5-unit gap.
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
        // The app name is right-aligned 5 units from the edge. The half-size logo below is placed
        // to its left, with its bottom on the same baseline.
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
        // The page count is ceil(rows / 6), capped at 5 to match the page limit in the loop.
        // position always starts on a six-row boundary, so currentPage is exact.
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
        // The page number is centred at the same height where the analysis text starts on the
        // left.
        canvas.drawText(str, (bm.getWidth() - fontWidth) / 2, mPrinterUnit * 8 + gridBottom, tp);

        String analysisStr = "";
        int analysisHeight = 0;
        // The analysis line is drawn only when the config shows it. Otherwise analysisHeight stays
        // 0 and the advice line moves up.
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
        float gridRight = gridLeft + mPrinterUnit * 5f * 5f * 10f + mPrinterUnit * 5f;
        //竖线
        int j = 0;
        // x is recomputed from j on each pass, not accumulated, so float error does not build up
        // across the lines. Every fifth line is drawn in the darker red.
        for (float x = gridLeft; x < gridRight; x = j * mPrinterUnit + gridLeft) {
            mGridPain.setColor(j % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            mGridPain.setStrokeWidth(2);
            canvas.drawLine(x, startH, x, gridBottom, mGridPain);
            j++;
        }

        //横线,从中线向上下两侧展开
        float base = ((endH - startH - 400) / 2) + startH;
        mGridPain.setColor(0xAFFF0000);
        canvas.drawLine(gridLeft, base, gridRight, base, mGridPain);
        int k = 1;
        // Offsets run past the grid in both directions, and each side draws only while it stays
        // within startH..gridBottom.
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
        // Every row's baseline sits 15 printer units below the row's top. Rows 1-3 are measured up
        // from base and rows 4-6 down from it. With mLineH = 25 units, row 3 spans base-25..base
        // and its baseline is base-10. The pulse height is mPrinterUnit*mGain: gain 10 gives 10
        // units.
        for (int m = 0; m < 6; m++) {
            int currentLine = m + 1;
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
            canvas.drawLine(gridLeft + mPrinterUnit * 5f + mPrinterUnit * 5f * (space == 25 ? 5 : 10) * n, gridBottom, gridLeft + mPrinterUnit * 5f * (space == 25 ? 5 : 10) * n + mPrinterUnit * 5f, endH - mPrinterUnit * 2 - 400, mGridPain);
            canvas.drawText(n + "S", gridLeft + n * (mPrinterUnit * 5f * (space == 25 ? 5 : 10)) + mPrinterUnit * 5f, mPrinterUnit * 3 + gridBottom, tp);
        }


        // This is the outer border of the six-row grid. The 10 px lines below frame the whole
        // page.
        canvas.drawLine(gridLeft, startH, gridRight, startH, mGridPain);
        canvas.drawLine(gridLeft, startH + 6 * mLineH, gridRight, startH + 6 * mLineH, mGridPain);
        canvas.drawLine(gridRight, startH, gridRight, startH + 6 * mLineH, mGridPain);
        canvas.drawLine(gridLeft, startH, gridLeft, startH + 6 * mLineH, mGridPain);

        mGridPain.setStrokeWidth(10);
        canvas.drawLine(0, 0, bm.getWidth(), 0, mGridPain);
        canvas.drawLine(bm.getWidth(), 0, bm.getWidth(), bm.getHeight(), mGridPain);
        canvas.drawLine(0, bm.getHeight(), bm.getWidth(), bm.getHeight(), mGridPain);
        canvas.drawLine(0, 0, 0, bm.getHeight(), mGridPain);

        String deviceStr = mEcgInfo.deviceTypeVer;
        String deviceType = "";
        if (!TextUtils.isEmpty(deviceStr)) {
            // The first matching substring decides the device label, checked in the order jkw,
            // jkc, txj. Anything else leaves the label empty.
            if (deviceStr.contains("jkw")) {
                deviceType = getString(R.string.jkwear);
            } else if (deviceStr.contains("jkc")) {
                deviceType = getString(R.string.jkcare);
            } else if (deviceStr.contains("txj")) {
                deviceType = getString(R.string.ecg_list_device_txj);
            }
        }
        str = deviceType + "   Ⅰ导联   " + getString(R.string.ecg_filter_parameter, space, mGain);
        rect = new Rect();
        tp.getTextBounds(str, 0, str.length(), rect);
        fontWidth = rect.width();
        fontHeight = rect.height();
        // This places the label just above the grid top at startH.
        canvas.drawText(str, bm.getWidth() - mPrinterUnit * 5f * 5f - fontWidth, 415, tp);

        //新建路径
        mGridPain.setAntiAlias(true);
        mGridPain.setStyle(Paint.Style.STROKE);
        mGridPain.setStrokeWidth(5);
        mGridPain.setColor(0xFF000000);


        // One sample unit deflects mGain printer units. space2MM is the x step per sample: with
        // unit 10, 25 mm/s and 256 Hz it is about 0.98 px.
        float baseScale = (mPrinterUnit * mGain / 1);//比例
        float space2MM = (mPrinterUnit * space / mSample);//每点距离

        Path mPath = new Path();
        int size = mPoints.length;
        float firstPoint = mPoints[position];
        // This is one second of samples, or two at 12.5 mm/s or slower. A zero sample rate ends
        // the call here and no page is saved.
        int secondPoints = mSample * (space > 12.5f ? 1 : 2);
        if (secondPoints == 0) {
            XJKLog.e(TAG, "\u975e\u6cd5\u6570\u636e\u4ea7\u751f,\u6ce2\u5f62\u7ed8\u5236\u5f02\u5e38,sampleRatio:" + Config.getSampleRatio());
            return;
        }

        int mCurrentLines = 0;
        // This is row 1's baseline, the same value as the first calibration pulse.
        float center = base - 2 * mLineH - mPrinterUnit * 5f * 2f;
        mPath.moveTo(gridLeft + mPrinterUnit * 5f, center);

        //第一页的首个心率不标注
        boolean hrLabelSkipped = false;
        // xIndex moves in step with i. The path starts at the row baseline rather than at
        // mPoints[position], so the loop begins one sample later.
        int xIndex = position + 1;
        for (int i = position + 1; i < size; i++) {
            float sampY = reverse ? -1 * mPoints[xIndex++] : mPoints[xIndex++];
            //前10个点置零
            sampY = xIndex < 10 ? 0 : sampY;
            //限幅
            float pointY = sampY * baseScale;
            // This clamp keeps the trace inside its own row, from 15 units above the baseline to
            // 10 units below it, so neighbouring rows never overlap.
            if (pointY > mPrinterUnit * 5f * 2f) {
                pointY = mPrinterUnit * 5f * 2f + center;
            } else if (pointY < -mPrinterUnit * 5f * 3f) {
                pointY = -mPrinterUnit * 5f * 3f + center;
            } else {
                pointY += center;
            }
            // startPos is the 1-based count of samples consumed so far. Heart-rate indices and row
            // breaks are compared against it.
            int startPos = i + 1;
            float pointX = (i % mPointNumOneLine) * space2MM + gridLeft + mPrinterUnit * 5f;
            XJKLog.d(TAG, "--------------- X = " + pointX + " y = " + pointY + "  startPos = " + startPos +
                    " center = " + center);
            mPath.lineTo(pointX, pointY);
            //画心率
            if (mEcgHrInfo != null) {
                if (mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                    for (int mNum = 0; mNum < mEcgHrInfo.resultList.size(); mNum++) {
                        ECGHrTimeInfo mECGHrTimeInfo = mEcgHrInfo.resultList.get(0).get(mNum);
                        if (mSample == 256) {
                            if (mECGHrTimeInfo.index - 305 - mSample == startPos) {
                                str = String.valueOf(mECGHrTimeInfo.ecgHr);
                                // The label goes 10 px up for a negative sample and 40 px down
                                // otherwise. It is then clamped to the row band, with 30 px of
                                // headroom kept at the top for the text height.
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
                                // The first matched heart-rate label on the first page is dropped.
                                // Every match on later pages is drawn.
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
            // Each completed row is stroked on its own. After six rows the page is saved and the
            // next page is drawn recursively from startPos, then this call returns so the page is
            // not saved twice. At the end of the fifth page the loop breaks instead, so at most
            // five pages are produced. The file suffix is this page's first row index: a second
            // page holds rows 6-11, giving "share6".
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
                // This computes the baseline of the next row with the same formula as the
                // calibration pulses. mCurrentLines is now that row's 0-based index.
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
        // This strokes and saves the last, partly filled page. The PDF is built from the saved
        // pages before deleteSharePic runs, and a PDF failure is only printed so the deletion
        // still happens.
        canvas.drawPath(mPath, mGridPain);
        savePhotoToSDCard(bm, "", String.valueOf(mEcgInfo.id + "share" + position / mPointNumOneLine));
        try {
            savePDF();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSharePic();
    }


    private ArrayList<String> mBitmaps;

}
