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

public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private float mCalibrationBase;

    private long mDuration;

    private int mTotalLines;

    private int mPointNumOneLine;

    private int mSample;

    private float mPrinterUnit;

    private Rect rect;

    private Rect srcRect;

    private float mLineH;

    private boolean reverse = false;

    private float mGain;

    private float[] mPoints;

    private ECGInfo mEcgInfo;

    private ECGHrInfo mEcgHrInfo;

    private void drawWave(int startPoint) {

        // Rounds up, so 1000 points at 300 per line give 4 lines, the last one partial.
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        // Each row is five 5-unit squares tall. The side margin is 20 units.
        mLineH = 5 * mPrinterUnit * 5;
        float mMarginH = 5 * mPrinterUnit * 5 - 5 * mPrinterUnit;

        // The bitmap is 297 × 210 units, A4 landscape proportions. The +1 keeps the pixel lost
        // when the float size is truncated.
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
                    // An empty name falls back to the phone number. Without local user info the
                    // name is blank.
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

                str = getString(R.string.sex_content, userInfo.sex == 0 ? "男" : "女");//性别
                bound = new Rect();
                paint.getTextBounds(str, 0, str.length(), bound);
                int width1 = bound.width();
                int height2 = bound.height();
                startX += (length + 5 * mPrinterUnit);
                canvas.drawText(str, startX, startY, paint);

                str = getString(R.string.age_content, userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : ""); //年龄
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
            // The half-size icon sits left of the app name with 5-unit gaps, its bottom on the
            // text baseline.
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
            // At most five pages are numbered, matching the page-5 stop in the drawing loop.
            totalPage = totalPage > 5 ? 5 : totalPage;
            // The page number comes from the first sample. For example, startPoint 15000 with 2500
            // points per row is page 2.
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
        // This is the right edge of the grid: a 5-unit lead-in for the calibration pulse plus ten
        // seconds of 25 units each.
        float x = mMarginH + 5 * mPrinterUnit * 5 * 10 + 5 * mPrinterUnit;
        float bottomY = lineHeight - 400;
        int gridHeight = lineHeight - 420;
        // This is the vertical centre of the six-row grid, which spans y 420 to bottomY. The 400
        // added to lineHeight is subtracted again wherever it is used. For example, mLineH 100
        // gives lineHeight 1421, bottomY 1021 and startY 720.
        int startY = (gridHeight - 400) / 2 + 420;
        {
            //画png格线
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            float lineX = startX;
            // Every unit gets a vertical line, and every fifth line is thicker and red. The
            // condition lineX < x leaves out the line at x, which the outer frame draws.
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
            // Lines are spread outward from the centre line so that it falls on a thick line.
            // Lines above 420 or below bottomY are skipped.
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
                if (i + 1 < (6 + 1) / 2f) {
                    // Rows 0 to 2 are placed above the centre and rows 3 to 5 below it. Each pulse
                    // rises mPrinterUnit × mGain, two units wide.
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

            for (int i = 0; i < 11; i++) {
                // Ticks mark 0 to 10 s at 25-unit spacing from the trace start, rising 2 units
                // from the grid bottom. The labels sit 3 units below the grid.
                canvas.drawLine(startX + 5 * mPrinterUnit + 5 * (5 * mPrinterUnit) * i, bottomY, startX + 5 * (5 * mPrinterUnit) * i + 5 * mPrinterUnit, lineHeight - 2 * mPrinterUnit - 400, paint);
                canvas.drawText((i) + "S", startX + i * (5 * mPrinterUnit * 5) + 5 * mPrinterUnit, bottomY + 3 * mPrinterUnit, textPaint);
            }
        }
        {
            //画总体外框
            paint.setStrokeWidth(3);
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
                // The first match wins. An empty or unmatched version leaves the device name
                // blank.
                if (deviceVer.contains("jkw")) {
                    deviceType = getString(R.string.jkwear);
                } else if (deviceVer.contains("jkc")) {
                    deviceType = getString(R.string.jkcare);
                } else if (deviceVer.contains("txj")) {
                    deviceType = getString(R.string.ecg_list_device_txj);
                }
            }
            str = deviceType + "   Ⅰ导联   " + getString(R.string.ecg_filter_parameter, 25f, mGain);
            Rect bound = new Rect();
            paint.getTextBounds(str, 0, str.length(), bound);
            int length = bound.width();
            int textHeight = bound.height();
            float offsetX = width - 5 * 5 * mPrinterUnit - length;
            // Baseline 415 puts this text just above the grid top at 420, ending 25 units from the
            // right edge.
            canvas.drawText(str, offsetX, 415, paint);
        }

        paint = new Paint();
        paint.setAntiAlias(true);//去锯齿功能
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);

        // A 1 mV sample moves mPrinterUnit × mGain pixels, the same height as the 1 mV calibration
        // pulse. With mPrinterUnit 4 and gain 10 that is 40 px.
        float pointsPerPX = mPrinterUnit * mGain / 1.0f;//幅值放大倍数
        // This is pixels per sample at 25 units per second. With mPrinterUnit 4 and mSample 250 it
        // is 0.4 px, so 2500 samples fill the 10-second grid width of 250 units.
        float pointsPerMM = (25 * mPrinterUnit / mSample);//每个点数匹配多少毫米

        Path path = new Path();
        int totalLength = mPoints.length;
        int sampleRatio = 1 * mSample;
        // This guard must stay ahead of the loop, because i % sampleRatio and i / mSample are int
        // operations that throw on zero. The float division for pointsPerMM above only yields
        // Infinity. Returning here leaves the page drawn but never saved.
        if (sampleRatio == 0)//防止采样率为0
        {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        float centerY = startY - 2 * mLineH - 5 * mPrinterUnit * 2;//第一行的0mv基线，与第一个定标位置一致

        path.moveTo(startX + 5 * mPrinterUnit, centerY);

        int currentNum = 0;
        boolean isFirst = true;
        for (int i = startPoint; i < totalLength; ) {
            float y;
            if (reverse) {
                y = -1 * (mPoints[i++]);
            } else {
                y = mPoints[i++];
            }

            // i is already incremented and indexes the whole record, so samples 0 to 8 of mPoints
            // plot on the baseline. Pages that start beyond them are unaffected.
            if (i < 10) {
                y = 0;
            }

            y *= pointsPerPX;//放大波形高度

            // Clamping keeps each row inside its 25-unit band, at most 10 units below and 15 above
            // the baseline (canvas y grows downward), so neighbouring rows never overlap.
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
            // i - 1 is the sample just read, so the modulo gives its position inside the current
            // row and x restarts at the row's left edge.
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
                        // 2440 / 4 - 1 is 609 in integer arithmetic, so a match needs info.index =
                        // startPos + 609 + mSample. At 256 Hz it needs startPos + 305 + 256.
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

            if (startPos > 0 && startPos % mPointNumOneLine == 0) {
                canvas.drawPath(path, paint);
                currentNum++;
                if (currentNum > 0 && currentNum % 6 == 0)//一个画布最多画6行，超过6行画下一个画布
                {
                    //画图另存为图片
                    int page = startPos / (mPointNumOneLine * 6);
                    if (page != 5) {
                        canvas.drawPath(path, paint);
                        // The file name carries the page's first row number: 0, 6, 12 and so on.
                        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + startPoint / mPointNumOneLine));
                        // The next page is drawn into a new bitmap by a recursive call, and this
                        // call then returns. Only the deepest call reaches the final save, savePDF
                        // and deleteSharePic. The five-page cap bounds the recursion depth.
                        startPoint = i;
                        drawWave(startPoint);
                        XJKLog.i(TAG, "drawWave 11111111111");
                        return;
                    } else {
                        break;
                    }
                } else {
                    // This is the same baseline formula as the calibration pulses, so each trace
                    // row sits on its own pulse. Baselines are mLineH apart: rows 2 and 3 land at
                    // startY - 10 units and startY + 15 units, which is 25 units.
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
        savePhotoToSDCard(bitmap, "", String.valueOf(mEcgInfo.id + "share" + startPoint / mPointNumOneLine));
        //写入到本地PDF
        try {
            savePDF("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSharePic();
    }
}
