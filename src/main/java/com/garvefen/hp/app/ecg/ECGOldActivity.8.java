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
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.StringUtils;

/**
 * @description 心电图、血氧图
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {
    private float mCalibrationBase;
    private long mDuration;
    private ECGHrInfo mEcgHrInfo;
    ECGInfo mEcgInfo;
    float mGain;
    private float mLineH;
    int[] mPpgPoints;
    float mPpgSample, mPpgWalkSpeed;
    private int mTotalLines;
    int[] maxAndMin;
    boolean isShowPpg = false;
    private String mDiseaseStr;
    private int mPointNumOneLine;
    private float mPrinterUnit;


    /**
     * 画ppg波形
     *
     * @return 数据异常, 或当前页已保存并继续绘制时返回true
     */
    private boolean drawPPG(int sIndex, float sampleRation, boolean isCurrent, int totalLine, int lineCount, Bitmap target, Canvas canvas, Paint paint, float startX, float startY, float moveXDistance, float scale, float mm) {
        int min = 0, max = 1;
        if (maxAndMin != null) {
            max = maxAndMin[0];
            min = maxAndMin[1];
        }

        float printUnit = mPrinterUnit;
        float walkSpeed = mPpgWalkSpeed;
        float sample = mPpgSample;
        // Scales the value range max-min to 20 printer units. With maxAndMin null the range is
        // 1-0. Example: max 300, min 100, mPrinterUnit 10 gives 10*20/200 = 1 pixel per value
        // step.
        float gain = mPrinterUnit * 20 / (max - min);//增益取20mm,将波形值范围缩放到20mm

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * mm);
        paint.setColor(Color.BLACK);

        float xPoint = printUnit * mm * sampleRation / sample;//每个点的X轴间距
        Path path = new Path();

        int len = mPpgPoints.length;

        //采样点数,为0时数据异常
        int index = (int) (sample * (sampleRation > 12.5f ? 1 : 2));
        if (index == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        // An even row count puts the centre between two rows, so each half is shifted by
        // 30/lineCount/2*scale. An odd count puts the middle row on startY.
        int lindex = lineCount % 2;//lindex==0,双数行,否则单数行
        float firstLineY;
        if (lindex == 0) {
            //双数行需要将X轴居中
            firstLineY = startY - (lineCount / 2 - 1) * mLineH - 30f / lineCount / 2f * scale;
        } else {
            // Example: lineCount 3 gives startY - mLineH, so rows sit at -mLineH, 0 and +mLineH.
            firstLineY = startY - ((lineCount + 1) / 2 - 1) * mLineH;//设置起始高度
        }

        // The fixed 100 is in raw pixels and is not scaled by mm.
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

            // Canvas Y grows downward, so values are negated. min lands on the row baseline and
            // larger values rise above it.
            float y = -1 * (pointWaveValue - min) * gain + tempStartY;//居中处理

            // The clamp band is centred on startY for every row, with half-height
            // 30/lineCount/2*scale. Example: lineCount 3 and scale 10 give ±50.
            float maxYPos = startY + 30f / lineCount / 2f * scale;
            if (y > maxYPos) {
                y = maxYPos;
            } else {
                float minYPos = startY - 30f / lineCount / 2f * scale;
                if (y < minYPos) {
                    y = minYPos;
                }
            }
            // curStartIndex still holds the index of the point just read. Its remainder by
            // mPointNumOneLine gives the column within the row.
            float x1 = curStartIndex % mPointNumOneLine * xPoint + startX + moveXDistance;
            curStartIndex = x;
            XJKLog.d(TAG, "--------------- X = " + x1 + " y = " + y + "  startPos = " + curStartIndex + " center = " + tempStartY);
            path.lineTo(x1, y);

            // A row ends when the next index is a multiple of mPointNumOneLine. The finished row
            // is drawn before the path is reset.
            if (curStartIndex > 0 && curStartIndex % mPointNumOneLine == 0) {//判断当前是否到达行尾

                canvas.drawPath(path, paint);
                currentLines++;
                if (currentLines > 0 && currentLines % lineCount == 0) {//判断当前页是否已绘制至底部
                    //页码与指定页码不同时保存当前页并继续绘制
                    int i = curStartIndex / (mPointNumOneLine * lineCount);
                    if (i != totalLine) {
                        canvas.drawPath(path, paint);
                        // The file name uses the row number of this page's first point, so each
                        // page gets its own file.
                        if (savePhotoToSDCard(target, "", String.valueOf(mEcgInfo.id + "share" + sIndex / mPointNumOneLine))) {
                            // Drawing of the remaining points restarts from x through drawWave.
                            // This call then reports true.
                            drawWave(x, isShowPpg, 0);//继续绘制
                            return true;
                        } else {
                            // A failed save stops drawing and returns false.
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
                // The path restarts at the left edge at the new row height, so rows are not joined
                // by a diagonal stroke.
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
        // Reaching the end of the data returns false whatever this save returns.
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
        int startHeight = top;
        int endHeight = bottom - y_point;
        paint.setStyle(Paint.Style.STROKE);

        float x;
        //绘制列
        int x_cell = 0;
        float unit = mPrinterUnit;
        // The grid spans 50*scale, the same width that drawFrameLine and the time axis use.
        float endX = startX + 5 * scale * 10 + moveXDistance;

        for (x = startX; x < endX; ) {
            // Every fifth cell line is drawn thick and red to mark a large cell.
            paint.setColor(x_cell % 5 == 0 ? 0xAFFF0000 : 0x77666666);
            paint.setStrokeWidth(x_cell % 5 == 0 ? 3 * mm : 2 * mm);//绘制格子->粗线(大格),细线(小格)
            canvas.drawLine(x, startHeight, x, endHeight, paint);
            x = (startX + (++x_cell) * unit * mm);
        }

        int height = bottom - top;
        // Integer division truncates, so the centre line lies on a whole pixel of the grid area
        // above the bottom margin y_point.
        float y = (height - y_point) / 2 + startHeight;
        paint.setColor(0xAFFF0000);
        //中间线
        canvas.drawLine(startX, y, endX, y, paint);
        int y_cell = 1;
        unit = mPrinterUnit;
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
        // One calibration pulse is drawn per row. mCalibrationBase is a field and keeps the last
        // row's base afterwards.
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
            // Pulse height is mGain*2*scale/10. For example, mGain 10 and scale 10 give 20 pixels.
            // The pulse is one unit flat, two units high, then one unit flat.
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

        // At wavePaper 25 there are 11 ticks 5*scale apart, labelled 0S to 10S. Otherwise there
        // are 6 ticks 10*scale apart, labelled 0S to 5S. Both span the 50*scale grid.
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
        paint.setStyle(Paint.Style.STROKE);
        float startY = top;
        float endX = startX + 5 * scale * 10 + moveXDistance;

        //绘制外边框
        canvas.drawLine(startX, startY, endX, startY, paint);
        // The inner frame is point rows of mLineH tall. It is drawn with the paint's current
        // stroke, before the width changes below.
        canvas.drawLine(startX, startY + mLineH * point, endX, startY + mLineH * point, paint);
        canvas.drawLine(endX, startY, endX, startY + mLineH * point, paint);
        canvas.drawLine(startX, startY, startX, startY + mLineH * point, paint);

        // The thicker stroke applies only to the border around the whole bitmap.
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
        name.append(userInfo.name).append(" ");
        String phone = userInfo.phone;
        // Only a non-empty phone goes through StringUtils.security. Otherwise it is appended as
        // is.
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
        left = w1 + padding + left;
        //sex
        s = getString(R.string.sex_content, userInfo.sex == 0 ? "男" : "女");
        titlePaint.getTextBounds(s, 0, s.length(), rect);
        w1 = rect.width();
        canvas.drawText(s, left, firstRowY, titlePaint);
        left += w1 + padding;
        //age
        s = getString(R.string.age_content, userInfo.birthday != null ? String.valueOf(UserInfo.getAge(userInfo.birthday)) : "");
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
        // Average, max and min heart rate are shown only when mEcgHrInfo is set.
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
        // The icon is scaled by 0.5*mm in both axes before drawing.
        matrix.preScale(0.5f * mm, 0.5f * mm);//图标缩放
        bitmapReal = Bitmap.createBitmap(bitmapRes, 0, 0, bitmapRes.getWidth(), bitmapRes.getHeight(), matrix, false);
        // The icon sits one padding left of the app name, bottom-aligned to the second-row
        // baseline.
        canvas.drawBitmap(bitmapReal, appNameX - bitmapReal.getWidth() - padding, secondRowY - bitmapReal.getHeight(), titlePaint);

        //绘制分割线
        float dividerY = secondRowTop + (timeHeight + lineGap + lineGap) + lineGap + mm * 2;
        canvas.drawLine(lineStartX, dividerY, lineEndX, dividerY, titlePaint);

        //免责声明
        String disclaimer = getString(R.string.ecg_report_disclaimer);
        titlePaint.getTextBounds(disclaimer, 0, disclaimer.length(), rect);
        canvas.drawText(disclaimer, (width - rect.width()) / 2, target.getHeight() - 120 * mm, titlePaint);

        float bottomY = height - y_point;
        //测量图片总页码
        int total = mTotalLines % point == 0 ? mTotalLines / point : mTotalLines / point + 1;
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
            // The first matching substring wins. An unmatched or empty deviceTypeVer leaves the
            // name empty.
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

        // This measures and draws with paint, not titlePaint, so the note uses the size paint
        // already has.
        paint.getTextBounds(sb, 0, sb.length(), rect);
        w = rect.width();

        canvas.drawText(sb, width - startX * 5 - w, top - mm * 5, paint);
    }
}
