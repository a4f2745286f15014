package com.garvefen.hp.app.ecg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import com.garvefen.hp.Config;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import java.util.ArrayList;
import java.util.Map;

/**
 * Renders an ECG record, with optional PPG, page by page into share images and then a PDF.
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView,View.OnClickListener {

    private ArrayList<String> mBitmaps;

    private float mPrinterUnit;

    int mSample;

    /**
     * 是否翻转（上下颠倒）
     */
    boolean reverse = false;

    /**
     * 是否显示PPG
     */
    boolean isShowPpg = false;

    private Rect rect, srcRect;

    private ECGHrInfo mEcgHrInfo;
    ECGInfo mEcgInfo;
    float mGain;
    float mPpgSample;
    float mWalkSpeed;
    float mPpgWalkSpeed;
    int mPpgPointNumOneLine;

    int[] mPpgPoints;

    float[] mPoints;

    int[] maxAndMin;

    private float mLineH;

    /**
     * 分页次数
     */
    private int mSharePages;

    private int mPointNumOneLine;

    /**
     * 每页ecg行数
     */
    private int mSinglePageLines;

    /**
     * 总共行数
     */
    private int mTotalLines;

    /**
     * 绘制波形
     *
     */
    private void drawWave(int ecgStartPoint, boolean isShowPpg, int ppgStartPoint) {
        // A start of zero begins a new export, so images listed by an earlier one are dropped.
        if (ecgStartPoint == 0) {
            if (mBitmaps != null) {
                mBitmaps.clear();
            }
        }
        float sec = mWalkSpeed;
        boolean isFisrt = (ecgStartPoint == 0);

        int sharePages = mSharePages;
        // Rounds up, e.g. 2500 points at 1000 per row gives 3 rows.
        mTotalLines = mPoints.length % mPointNumOneLine > 0 ? mPoints.length / mPointNumOneLine + 1 : mPoints.length / mPointNumOneLine;
        int lines = mSinglePageLines;
        float gridUnit = mPrinterUnit; // 小格的实际尺寸
        float single = mPrinterUnit * 5 * 0.7f; // 大格的实际尺寸（已缩放）

        float scale = 0.7f;

        int paddingTop = 294;
        int paddingBottom = 280;

        // The 30 scaled large cells are shared among the rows, e.g. 6 rows get 5 large cells each.
        mLineH = 30.0f / lines * single;

        // The page is 297 by 210 grid units, with one added before scaling to 70%. For example,
        // unit 10 gives (2970 + 1) * 0.7, truncated to 2079 px.
        int pic_w = (int) ((int) ((297 * mPrinterUnit) + 1) * scale);
        int pic_h = (int) ((int) ((210 * mPrinterUnit) + 1) * scale);

        // This layout height is passed on as h for the text and table; the bitmap itself keeps
        // pic_h.
        int height = paddingTop + (int) mLineH * lines + 1 + paddingBottom;

        Bitmap mBitmap = Bitmap.createBitmap(pic_w, pic_h, Bitmap.Config.RGB_565);
        int width = mBitmap.getWidth();
        int height2 = mBitmap.getHeight();

        rect = new Rect(0, 0, width, height2);
        srcRect = new Rect(0, 0, width, height2);

        Canvas c = new Canvas(mBitmap);
        Paint paint = new Paint();
        //背景
        c.drawColor(Color.WHITE);

        int h = height;
        // The left margin is four scaled large cells.
        float paddingLeft = 5 * single - single;
        Paint textPaintTitle = new Paint();
        textPaintTitle.setColor(Color.DKGRAY);
        textPaintTitle.setStrokeWidth(1.4f);
        textPaintTitle.setTextSize(28);
        textPaintTitle.setAntiAlias(true);

        // 画方格（表格）
        drawFrameLine(lines, single, paddingTop, mBitmap, c, paint, paddingLeft, single, scale);

        //顶部文字
        drawTitleAndContentText(ecgStartPoint, sharePages, lines, paddingBottom, mBitmap, width, h, c, paddingLeft, sec, textPaintTitle, single, paddingTop, scale);

        //表格，返回值作为波形的中心线
        float ecgCenter = drawTable(sec, lines, single, paddingTop, paddingBottom, h, c, paint, paddingLeft, single, textPaintTitle, scale);

        //绘制波形
        boolean needNextPage = drawECGPPG(ecgStartPoint, sec, isFisrt, sharePages, lines, mBitmap, c, paint, paddingLeft, ecgCenter, single, single, scale, isShowPpg, ppgStartPoint);
        // A page that went on to the next one returns true, so only the last page of the chain
        // saves the PDF and deletes the share images.
        if (!needNextPage) {//最后一页，保存PDF并删除分享图片
            try {
                savePDF();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteSharePic();
        }
    }

    /**
     * Keyed by sample index in mPoints; the value is the AF type passed to getAFShowType.
     */
    Map<Integer, Integer> mAfResults;

    /**
     * On the first page, or at the very end, any AF key beyond the last sample also counts as a
     * hit, so those results still get a label.
     */
    private boolean hasAfData(int startPos) {
        int endPos = mPoints.length;
        if (startPos == 0 || startPos == endPos) {
            for (Map.Entry<Integer, Integer> afResult : mAfResults.entrySet()) {
                if (afResult.getKey() > endPos) {
                    return true;
                }
            }
        }
        return mAfResults.containsKey(startPos);
    }

    /**
     * Call this only after hasAfData returned true for the same position, or get may return null
     * and unboxing throws.
     */
    private int getAfType(int startPos) {
        int endPos = mPoints.length;
        if (startPos == 0 || startPos == endPos) {
            for (Map.Entry<Integer, Integer> afResult : mAfResults.entrySet()) {
                if (afResult.getKey() > endPos) {
                    return afResult.getValue();
                }
            }
        }
        return mAfResults.get(startPos);
    }

    private boolean drawECGPPG(int ecgStartPoint, float sec, boolean isFisrt, int sharePages, int line, Bitmap mBitmap, Canvas c, Paint paint, float paddingLeft, float ecgCenter, float single, float gridUnit, float scale, boolean isShowPpg, int ppgStartPoint) {
        //2、绘制ECG波形
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(Color.BLACK);

        Paint paint2 = new Paint();
        paint2.setColor(Color.DKGRAY);
        paint2.setStrokeWidth(2 * scale);
        paint2.setTextSize(40 * scale);
        paint2.setAntiAlias(true);

        float printerGain = mGain / 1.0f;
        float xwidth = mPrinterUnit * scale * printerGain;//y  幅度
        float yheight = mPrinterUnit * scale * sec / mSample;//x 间隔，时间间隔

        // -----------------------------2、画ECG波形--------------------------------------
        paint.setColor(Color.BLACK);

        XJKLog.d(TAG, "ECG 区域 开始");

        int pointNum = this.mPoints.length;
        float[] points = this.mPoints;
        int index = ecgStartPoint + 1;
        float point = points[ecgStartPoint];//第一个点的值
        int point_sec = sec > 12.5f ? 1 : 2;//波形加快了一倍
        point_sec = mSample * point_sec;
        // point_sec is zero only when mSample is zero. Returning true here makes drawWave skip
        // both the PDF and the next page.
        if (point_sec == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return true;
        }
        Path path = new Path();

        /***************************************画整个心电图一个的部分*******************************************************/

        //基线计算
        float baseLine;
        // Rows are stacked around ecgCenter. With an even row count no row sits on the centre, so
        // the first baseline is raised by an extra half band of 30/line/2 small cells (3.75 cells
        // for 4 rows).
        if (line % 2 == 0) {
            //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
            baseLine = (ecgCenter - (line / 2 - 1) * mLineH - 30f / line / 2f * gridUnit);
        } else {
            baseLine = (ecgCenter - ((line + 1) / 2 - 1) * mLineH);//因为0行也占一个位置，所以需要+1
        }
        // ---------------------2.1、移动画笔到链接点---------------------------

        float preX = paddingLeft + single, pre, curY1, currX;

        path.moveTo(preX, baseLine);
        int currentLines = 0;//当前行数
        boolean needNextPage = true;
        XJKLog.d(TAG, "波形长度 ecgStartPoint = " + index + " ecgEndPos:" + pointNum + " page:" + index / (mPointNumOneLine * line) + " time end:" + (index + pointNum) / mSample + " ecgLen:" + mPoints.length);
        while (index < pointNum) {
            float value;
            if (this.reverse) {
                value = points[index++] * -1;
            } else {
                value = points[index++];
            }
            // Indices are absolute in mPoints, so only samples below index 9 of the whole record
            // are flattened, and only on the first page.
            if (index < 10) { // 起始的点置零
                value = 0;
            }
            pre = value * xwidth;

            // The value is clamped to half a row band so a tall beat cannot cross into the next
            // row.
            if (pre > (30f / line / 2f * gridUnit)) {
                curY1 = baseLine + (30f / line / 2f * gridUnit);
            } else if (pre < (-30f / line / 2f * gridUnit)) {
                curY1 = baseLine + (-30f / line / 2f * gridUnit);
            } else {
                curY1 = baseLine + pre;
            }
            // x restarts at the left edge on every row; index - 1 is the sample just read.
            currX = (index - 1) % mPointNumOneLine * yheight + paddingLeft + single;
            XJKLog.d(TAG, "--------------- X = " + currX + " y = " + curY1 + "  startPos = " + index + " center = " + baseLine);

            path.lineTo(currX, curY1);
            //每次打印取第一个数据填充数据
            if (mEcgHrInfo != null && mEcgHrInfo.resultList != null && mEcgHrInfo.resultList.size() > 0) {
                for (int i = 0; i < mEcgHrInfo.resultList.size(); i++) {
                    ECGHrTimeInfo ecgHrInfo = mEcgHrInfo.resultList.get(0).get(i);
                    // 心率索引带有与采样率相关的偏移
                    if (mSample == 256f) {
                        if (ecgHrInfo.index - 305 - mSample != index) {
                            continue;
                        }
                        String s = String.valueOf(ecgHrInfo.ecgHr);
                        float textY;
                        if (value < 0) {
                            textY = curY1 - 10;
                        } else {
                            textY = curY1 + 40;
                        }
                        float topY = baseLine + (-30f / line / 2f * gridUnit) + 30 * scale;
                        float bottomY = baseLine + (30f / line / 2f * gridUnit);
                        // Keeps the label inside its own row band, at least 30 * scale below the
                        // band's top.
                        if (textY < topY) {
                            textY = topY;
                        } else if (textY > bottomY) {
                            textY = bottomY;
                        }
                        // On the first page the first matched heart rate is skipped; later matches
                        // are drawn.
                        if (!isFisrt) {
                            c.drawText(s, currX, textY, paint2);
                        }
                        isFisrt = false;
                        break;
                    } else {
                        if (ecgHrInfo.index - 609 - mSample != index) {
                            continue;
                        }
                        String s = String.valueOf(ecgHrInfo.ecgHr);
                        float textY;
                        if (value < 0) {
                            textY = curY1 - 10;
                        } else {
                            textY = curY1 + 40;
                        }
                        float topY = baseLine + (-30f / line / 2f * gridUnit) + 30 * scale;
                        float bottomY = baseLine + (30f / line / 2f * gridUnit);
                        if (textY < topY) {
                            textY = topY;
                        } else if (textY > bottomY) {
                            textY = bottomY;
                        }
                        if (!isFisrt) {
                            c.drawText(s, currX, textY, paint2);
                        }
                        isFisrt = false;
                        break;
                    }
                }
            }
            if (hasAfData(index)) {
                String showAfType = getAFShowType(getAfType(index));
                if (!TextUtils.isEmpty(showAfType)) {
                    Rect bounds = new Rect();
                    paint2.getTextBounds(showAfType, 0, showAfType.length(), bounds);
                    int width = bounds.width();
                    float maxWidth = paddingLeft + 50f * gridUnit + gridUnit;
                    float tempWidth = (float) width;
                    // Pulls the label left so it ends no further than 51 small cells past
                    // paddingLeft.
                    if (currX + tempWidth > maxWidth) {
                        currX = maxWidth - tempWidth;
                    }
                    // This colour stays on paint2, so later labels on this page are black too.
                    paint2.setColor(Color.BLACK);
                    // Canvas y grows downward. A trace at or above the baseline gets the label 40
                    // px above it; otherwise the label goes below the trace.
                    float afBaseY = curY1 <= baseLine ? curY1 - 40 : curY1 + bounds.height() + 40;
                    c.drawText(showAfType, currX, afBaseY, paint2);
                }
            }

            if (index > 0 && index % mPointNumOneLine == 0) {
                // ---------------------2.3、开启下一行的绘制---------------------------
                c.drawPath(path, paint);
                currentLines++; // 当前行数累加
                if (currentLines > 0 && currentLines % line == 0) {
                    // 一页画满，判断是否为最后一页
                    int curPage = index / (mPointNumOneLine * line);
                    if (curPage == sharePages) {
                        needNextPage = false;
                    }
                    break;
                }

                if (line % 2 == 0) {
                    //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                    if (currentLines + 1 < (line + 1) / 2f) {//因为0行也占一个位置，所以需要+1
                        baseLine = ecgCenter - (line / 2 - currentLines - 1) * mLineH - (30f / line / 2f * gridUnit);
                    } else {
                        baseLine = ecgCenter + (currentLines - line / 2) * mLineH + (30f / line / 2f * gridUnit);
                    }
                } else {
                    //因为0行也占一个位置，所以需要+1
                    int index1 = (line + 1) / 2;
                    if (currentLines < index1) {//因为0行也占一个位置，所以需要+1
                        baseLine = ecgCenter - (index1 - currentLines - 1) * mLineH;//注意这里的减法是从当前点的上方开始计算
                    } else {
                        baseLine = ecgCenter + (currentLines - index1 + 1) * mLineH;//注意这里的加法是从当前点的下方开始计算
                    }
                }
                // Each row starts a new path at the left edge on its own baseline instead of
                // joining the previous row's last sample.
                path.reset();
                path.moveTo(preX, baseLine);
                XJKLog.d(TAG, "-------------------------------- currentLines = " + currentLines);
            }
        }
        // Draws the last row, including one left partly filled when the samples run out.
        c.drawPath(path, paint);

        XJKLog.d(TAG, "ECG 区域 结束");

        // PPG 波形部分（显示在ECG 波形下面）

        int ecgStartPoint_paint = index;
        int ppgStartPoint_paint;
        // This is cleared when PPG reaches the last page or is not shown, so the next page is then
        // drawn without PPG.
        boolean reachEndPoint = true;//下一页是否继续绘制PPG
        paint.setColor(Color.RED);
        if (isShowPpg && mPpgPoints != null && mPpgPoints.length > 0) {
            pointNum = mPpgPoints.length;
            int startPoint = ppgStartPoint;
            XJKLog.d(TAG, "PPG 区域 开始,ppgStartPoint:" + startPoint);
            int max = 1, min = 0;
            if (maxAndMin != null) {
                max = maxAndMin[0] * 10;
                min = maxAndMin[1] * 10;
            }
            // Each PPG row sits ten scaled small cells below the ECG baseline of the same row.
            float paddingTop = mPrinterUnit * 5 * 2 * scale;
            float yheight1 = mPrinterUnit * scale * mPpgWalkSpeed / mPpgSample;//x 间隔，时间间隔
            float gain = mGain;
            // Maps the PPG range (max - min, both scaled by ten) onto 20 scaled small cells. The
            // defaults 1 and 0 keep the divisor non-zero when maxAndMin is null.
            float xwidth1 = mPrinterUnit * 20 * scale / (max - min);

            Path path1 = new Path();
            //基线计算
            float baseLine_ppg;
            if (line % 2 == 0) {
                //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                baseLine_ppg = (ecgCenter - (line / 2 - 1) * mLineH - (30f / line / 2f * gridUnit)) + paddingTop;
            } else {
                baseLine_ppg = (ecgCenter - ((line + 1) / 2 - 1) * mLineH) + paddingTop;//因为0行也占一个位置，所以需要+1
            }

            // ---------------------1.4、移动画笔到链接点---------------------------
            float ppgCurX;
            path1.moveTo(preX, baseLine_ppg);

            XJKLog.d(TAG, "波形长度 ppgStartPoint = " + startPoint
                    + " ppgEndPos:" + pointNum
                    + " page:" + startPoint / (mPpgPointNumOneLine * line)
                    + " time end:" + (startPoint + pointNum) / mPpgSample
                    + " ppgLen:" + mPpgPoints.length
            );

            int flag_ppg = 0;

            // startPoint and ppgStartPoint advance together by one per sample, so both hold the
            // next PPG index.
            while (ppgStartPoint < pointNum) {
                //镜像翻转
                float v = ((float) mPpgPoints[startPoint++] - min) * -1 * xwidth1 + baseLine_ppg;
                if (v > baseLine_ppg) {
                    v = baseLine_ppg;
                } else if (v < -gridUnit * 4 + baseLine_ppg) {
                    v = -gridUnit * 4 + baseLine_ppg;
                }
                int index1 = ppgStartPoint + 1;
                ppgCurX = ppgStartPoint % mPpgPointNumOneLine * yheight1 + paddingLeft + single;
                path1.lineTo(ppgCurX, v);

                XJKLog.d(TAG, "导出PPG 波形--------------- X = " + ppgCurX + " y = " + v + "  startPos = " + index1 + " ppgCenter = " + baseLine_ppg + " mPPGPointNumOneLine" + mPpgPointNumOneLine);

                if (index1 > 0 && index1 % mPpgPointNumOneLine == 0) {
                    // ---------------------1.6、开启下一行的绘制---------------------------
                    c.drawPath(path1, paint);
                    flag_ppg++; // 当前行数累加
                    if (flag_ppg > 0 && flag_ppg % line == 0) {
                        int curPage = index1 / (mPpgPointNumOneLine * line);
                        if (curPage == sharePages) {
                            reachEndPoint = false;
                        }
                        break;
                    }

                    if (line % 2 == 0) {
                        //如果是偶数行，那么第一行的位置应当是0.5 1.5... 第二行应当是 -0.5 0.5 1.5.. 以此类推
                        if (flag_ppg + 1 < (line + 1) / 2f) {//因为0行也占一个位置，所以需要+1
                            baseLine_ppg = (ecgCenter - (line / 2 - flag_ppg - 1) * mLineH - (30f / line / 2f * gridUnit)) + paddingTop;
                        } else {
                            baseLine_ppg = (ecgCenter + (flag_ppg - line / 2) * mLineH + (30f / line / 2f * gridUnit)) + paddingTop;
                        }
                    } else {
                        //因为0行也占一个位置，所以需要+1
                        int index2 = (line + 1) / 2;
                        if (flag_ppg < index2) {//因为0行也占一个位置，所以需要+1
                            baseLine_ppg = ((ecgCenter - (index2 - flag_ppg - 1) * mLineH)) + paddingTop;//注意这里的减法是从当前点的上方开始计算
                        } else {
                            baseLine_ppg = ((ecgCenter + (flag_ppg - index2 + 1) * mLineH)) + paddingTop;//注意这里的加法是从当前点的下方开始计算
                        }
                    }
                    path1.reset();
                    path1.moveTo(preX, baseLine_ppg);
                    XJKLog.d(TAG, "-------------------------------- ppgCurrentLines = " + flag_ppg);
                }
                if (index1 % point_sec == 0) {
                    int sample = index1 / mSample;
                }

                ppgStartPoint = index1;
            }
            ppgStartPoint_paint = startPoint;

            //结束 导出PPG 波形
            c.drawPath(path1, paint);
            XJKLog.d(TAG, "PPG 区域 结束");
        } else {
            ppgStartPoint_paint = ppgStartPoint;
            reachEndPoint = false;
        }

        // 保存这张图
        boolean b = savePhotoToSDCard(mBitmap, "", String.valueOf(mEcgInfo.id + "share" + ecgStartPoint / mPointNumOneLine));

        System.gc();

        // Each page draws the next one through drawWave, so the recursion is as deep as the page
        // count. It goes on only when the image was saved, samples remain and the page just drawn
        // was not the last.
        if (b && ecgStartPoint_paint != this.mPoints.length && needNextPage) {//画下一页
            XJKLog.i(TAG, "导出下一页，ecgStartPoint:" + ecgStartPoint_paint + " ppgStartPoint:" + ppgStartPoint_paint);
            drawWave(ecgStartPoint_paint, reachEndPoint && isShowPpg, ppgStartPoint_paint);
            return true;
        }
        return false;

    }
}
