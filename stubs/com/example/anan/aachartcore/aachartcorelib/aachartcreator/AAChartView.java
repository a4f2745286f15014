// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the chart view. It draws an AAOptions on a Canvas (columns or lines per series, y ticks and grid, x categories,
// plot lines, data labels, legend), scrolls horizontally when the plot is wider than the view, and reports the
// category under the finger to its callBack. Only the members this app calls, written from its callers.
package com.example.anan.aachartcore.aachartcorelib.aachartcreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AALabels;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAOptions;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAPlotLinesElement;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAStyle;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAXAxis;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAYAxis;

/**
 * Draws the chart on a Canvas in Java. The library's AAChartView is instead a WebView that renders
 * the chart with Highcharts JavaScript, so the layout, tick choices and fonts here belong to this
 * class and only approximate the library's look.
 */
public class AAChartView extends View {

    public interface AAChartViewCallBack {

        void chartViewDidFinishLoad(AAChartView aaChartView);

        void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel);
    }

    private static final int COLOR_TEXT = 0xFF666666;
    private static final int COLOR_GRID = 0xFFE6E6E6;
    private static final int COLOR_AXIS = 0xFFCCD6EB;
    private static final int COLOR_HOVER = 0x20CCD6EB;
    private static final int COLOR_SERIES = 0xFF7CB5EC;

    public AAChartViewCallBack callBack;

    private AAOptions mOptions;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mInitialScrollPending;
    private float mLastX;
    private int mHoverIndex = -1;

    // 每次绘制时计算的布局（内容坐标）
    private float mPlotLeft;
    private float mPlotRight;
    private float mPlotTop;
    private float mPlotBottom;
    private float mAxisWidth;
    private int mCount;

    public AAChartView(Context context) {
        this(context, null);
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 按配置画出图表，画好后回调 chartViewDidFinishLoad。
     */
    public void aa_drawChartWithChartOptions(AAOptions options) {
        mOptions = options;
        mHoverIndex = -1;
        mInitialScrollPending = true;
        applyInitialScroll();
        invalidate();
        // The load callback is posted to run after the current message, not after any page load.
        // The library calls chartViewDidFinishLoad once its WebView has finished loading the
        // chart.
        post(() -> {
            if (callBack != null) {
                callBack.chartViewDidFinishLoad(AAChartView.this);
            }
        });
    }

    /**
     * 用修改后的配置（如新的分类与数据）重画图表，保留当前滚动位置。
     */
    public void aa_refreshChartWithChartOptions(AAOptions options) {
        mOptions = options;
        mHoverIndex = -1;
        scrollTo(Math.min(getScrollX(), getMaxScroll()), 0);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyInitialScroll();
    }

    private void applyInitialScroll() {
        if (!mInitialScrollPending || getWidth() == 0 || mOptions == null) {
            return;
        }
        mInitialScrollPending = false;
        float position = mOptions.scrollablePlotArea != null && mOptions.scrollablePlotArea.scrollPositionX != null
                ? mOptions.scrollablePlotArea.scrollPositionX : 0f;
        scrollTo((int) (getMaxScroll() * position), 0);
    }

    private int getContentWidth() {
        int minWidth = mOptions != null && mOptions.scrollablePlotArea != null && mOptions.scrollablePlotArea.minWidth != null
                ? mOptions.scrollablePlotArea.minWidth : 0;
        return Math.max(getWidth(), minWidth);
    }

    private int getMaxScroll() {
        return Math.max(0, getContentWidth() - getWidth());
    }

    // ---------------------------------------------------------------- 触摸：横向滚动与移动事件

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOptions == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                if (getMaxScroll() > 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                reportMoveOver(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                int x = (int) (getScrollX() + mLastX - event.getX());
                mLastX = event.getX();
                scrollTo(Math.max(0, Math.min(getMaxScroll(), x)), 0);
                reportMoveOver(event.getX());
                return true;
            default:
                return true;
        }
    }

    private void reportMoveOver(float viewX) {
        if (!mOptions.touchEventEnabled || mCount == 0) {
            return;
        }
        float contentX = viewX + getScrollX();
        if (contentX < mPlotLeft || contentX > mPlotRight || viewX < mAxisWidth) {
            return;
        }
        int index = (int) ((contentX - mPlotLeft) / ((mPlotRight - mPlotLeft) / mCount));
        index = Math.min(mCount - 1, index);
        if (index == mHoverIndex) {
            return;
        }
        mHoverIndex = index;
        invalidate();
        if (callBack != null) {
            AAMoveOverEventMessageModel model = new AAMoveOverEventMessageModel();
            model.index = index;
            String[] categories = mOptions.xAxis != null ? mOptions.xAxis.categories : null;
            model.category = categories != null && index < categories.length ? categories[index] : null;
            callBack.chartViewMoveOverEventMessage(this, model);
        }
    }

    // ---------------------------------------------------------------- 绘制

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOptions == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        AAXAxis xAxis = mOptions.xAxis != null ? mOptions.xAxis : new AAXAxis();
        AAYAxis yAxis = mOptions.yAxis != null ? mOptions.yAxis : new AAYAxis();
        AASeriesElement[] series = mOptions.series != null ? mOptions.series : new AASeriesElement[0];
        String[] categories = xAxis.categories;

        mCount = categories != null ? categories.length : 0;
        for (AASeriesElement s : series) {
            if (s != null && s.data != null) {
                mCount = Math.max(mCount, s.data.length);
            }
        }

        float pad = dp(8);
        int scrollX = getScrollX();
        float viewLeft = scrollX;
        float viewRight = scrollX + getWidth();
        float top = pad;
        float bottom = getHeight() - pad;

        // 标题
        String titleText = mOptions.title != null ? mOptions.title.text : null;
        float titleSize = mOptions.titleFontSize != null ? mOptions.titleFontSize : 18f;
        if (titleText != null && titleText.length() > 0 && titleSize > 0) {
            setTextStyle(null, titleSize, Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            top += dp(titleSize);
            canvas.drawText(titleText, (viewLeft + viewRight) / 2f, top, mTextPaint);
            top += dp(titleSize) * 0.5f;
        }

        // 图例（底部居中）
        if (mOptions.legendEnabled && series.length > 0) {
            // The legend is only painted and tapping it does nothing. A Highcharts legend hides or
            // shows a series when its item is clicked.
            bottom = drawLegend(canvas, series, viewLeft, viewRight, bottom);
        }

        // y 轴刻度
        double[] ticks = yTicks(yAxis, series);
        double min = ticks[0];
        double max = ticks[ticks.length - 1];
        if (max <= min) {
            max = min + 1;
        }
        boolean yVisible = !Boolean.FALSE.equals(yAxis.visible);

        // y 轴宽度：标签 + 标题
        mAxisWidth = pad;
        String yTitle = yAxis.title != null ? yAxis.title.text : null;
        if (yVisible) {
            setTextStyle(styleOf(yAxis.labels), 11f, COLOR_TEXT);
            float labelWidth = 0;
            for (double t : ticks) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(format(t)));
            }
            mAxisWidth += labelWidth + dp(6);
            if (yTitle != null && yTitle.length() > 0) {
                mAxisWidth += dp(16);
            }
        }

        // x 轴标签高度（太宽时斜 45° 显示）
        int interval = xAxis.tickInterval != null && xAxis.tickInterval > 0 ? xAxis.tickInterval : 1;
        setTextStyle(styleOf(xAxis.labels), 11f, COLOR_TEXT);
        float xLabelHeight = mTextPaint.getFontSpacing();
        float widestLabel = 0;
        if (categories != null) {
            for (String c : categories) {
                widestLabel = Math.max(widestLabel, c == null ? 0 : mTextPaint.measureText(c));
            }
        }
        mPlotLeft = mAxisWidth;
        mPlotRight = getContentWidth() - pad;
        float slot = mCount > 0 ? (mPlotRight - mPlotLeft) / mCount : 0;
        boolean rotate = mCount > 0 && widestLabel > slot * interval * 0.9f;
        float xLabelArea = rotate ? widestLabel * 0.72f + xLabelHeight : xLabelHeight * 1.4f;

        mPlotTop = top + dp(8);
        mPlotBottom = bottom - xLabelArea - dp(4);
        if (mPlotBottom <= mPlotTop) {
            return;
        }

        // 网格线
        float gridWidth = yAxis.gridLineWidth != null ? yAxis.gridLineWidth : 1f;
        if (gridWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(null);
            mPaint.setColor(COLOR_GRID);
            mPaint.setStrokeWidth(dp(gridWidth));
            for (double t : ticks) {
                float y = yToPx(t, min, max);
                canvas.drawLine(mPlotLeft, y, mPlotRight, y, mPaint);
            }
        }

        // 绘图区随内容滚动，y 轴固定在可见区左侧
        canvas.save();
        canvas.clipRect(viewLeft + mAxisWidth, 0, viewRight, getHeight());

        // The category under the finger is only shaded. No tooltip box with the point's values is
        // drawn, as Highcharts draws one when tooltips are on.
        if (mHoverIndex >= 0 && mHoverIndex < mCount) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLOR_HOVER);
            canvas.drawRect(mPlotLeft + slot * mHoverIndex, mPlotTop, mPlotLeft + slot * (mHoverIndex + 1), mPlotBottom, mPaint);
        }

        drawPlotLines(canvas, yAxis, min, max, false, viewLeft);
        if ("column".equals(mOptions.chartType)) {
            drawColumns(canvas, series, slot, min, max);
        } else {
            drawLines(canvas, series, slot, min, max);
        }
        drawPlotLines(canvas, yAxis, min, max, true, viewLeft);

        // x 轴线、刻度与标签
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(null);
        mPaint.setColor(COLOR_AXIS);
        mPaint.setStrokeWidth(Math.max(1f, dp(1)));
        canvas.drawLine(mPlotLeft, mPlotBottom, mPlotRight, mPlotBottom, mPaint);
        if (xAxis.tickWidth != null && xAxis.tickWidth > 0) {
            mPaint.setStrokeWidth(dp(xAxis.tickWidth));
            for (int i = 0; i <= mCount; i++) {
                float x = mPlotLeft + slot * i;
                canvas.drawLine(x, mPlotBottom, x, mPlotBottom + dp(5), mPaint);
            }
        }
        if (categories != null) {
            setTextStyle(styleOf(xAxis.labels), 11f, COLOR_TEXT);
            float baseline = mPlotBottom + dp(4) + xLabelHeight * 0.8f;
            for (int i = 0; i < categories.length; i += interval) {
                if (categories[i] == null) {
                    continue;
                }
                float x = mPlotLeft + slot * (i + 0.5f);
                if (rotate) {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.save();
                    canvas.rotate(-45, x, baseline);
                    canvas.drawText(categories[i], x, baseline, mTextPaint);
                    canvas.restore();
                } else {
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(categories[i], x, baseline, mTextPaint);
                }
            }
        }
        canvas.restore();

        // y 轴（固定）
        if (yVisible) {
            float axisX = viewLeft + mAxisWidth;
            setTextStyle(styleOf(yAxis.labels), 11f, COLOR_TEXT);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            for (double t : ticks) {
                float y = yToPx(t, min, max) - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(format(t), axisX - dp(6), y, mTextPaint);
            }
            float lineWidth = yAxis.lineWidth != null ? yAxis.lineWidth : 0f;
            if (lineWidth > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setPathEffect(null);
                mPaint.setColor(COLOR_AXIS);
                mPaint.setStrokeWidth(dp(lineWidth));
                canvas.drawLine(axisX, mPlotTop, axisX, mPlotBottom, mPaint);
            }
            if (yTitle != null && yTitle.length() > 0) {
                setTextStyle(null, 12f, COLOR_TEXT);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                float tx = viewLeft + pad + dp(10);
                float ty = (mPlotTop + mPlotBottom) / 2f;
                canvas.save();
                canvas.rotate(-90, tx, ty);
                canvas.drawText(yTitle, tx, ty, mTextPaint);
                canvas.restore();
            }
        }
    }

    private float drawLegend(Canvas canvas, AASeriesElement[] series, float viewLeft, float viewRight, float bottom) {
        setTextStyle(null, 13f, 0xFF333333);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float box = dp(10);
        float gap = dp(16);
        float total = 0;
        for (AASeriesElement s : series) {
            total += box + dp(4) + mTextPaint.measureText(s.name == null ? "" : s.name) + gap;
        }
        total -= gap;
        float x = (viewLeft + viewRight - total) / 2f;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float centerY = bottom - mTextPaint.getFontSpacing() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        for (AASeriesElement s : series) {
            mPaint.setColor(parseColor(s.color, COLOR_SERIES));
            canvas.drawRect(x, centerY - box / 2f, x + box, centerY + box / 2f, mPaint);
            x += box + dp(4);
            String name = s.name == null ? "" : s.name;
            canvas.drawText(name, x, centerY - (fm.ascent + fm.descent) / 2f, mTextPaint);
            x += mTextPaint.measureText(name) + gap;
        }
        return bottom - mTextPaint.getFontSpacing() - dp(6);
    }

    private void drawColumns(Canvas canvas, AASeriesElement[] series, float slot, double min, double max) {
        if (series.length == 0 || mCount == 0) {
            return;
        }
        float groupWidth = slot * 0.8f;
        float barWidth = groupWidth / series.length;
        float base = yToPx(Math.max(min, Math.min(max, 0)), min, max);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        for (int k = 0; k < series.length; k++) {
            AASeriesElement s = series[k];
            if (s == null || s.data == null) {
                continue;
            }
            mPaint.setColor(parseColor(s.color, COLOR_SERIES));
            for (int i = 0; i < s.data.length; i++) {
                Double v = value(s.data[i]);
                if (v == null) {
                    continue;
                }
                float left = mPlotLeft + slot * i + slot * 0.1f + barWidth * k + barWidth * 0.05f;
                float right = left + barWidth * 0.9f;
                float y = yToPx(v, min, max);
                canvas.drawRect(left, Math.min(y, base), right, Math.max(y, base), mPaint);
                drawDataLabel(canvas, v, (left + right) / 2f, Math.min(y, base));
            }
        }
    }

    private void drawLines(Canvas canvas, AASeriesElement[] series, float slot, double min, double max) {
        float radius = mOptions.markerRadius != null ? dp(mOptions.markerRadius) : dp(4);
        for (AASeriesElement s : series) {
            if (s == null || s.data == null) {
                continue;
            }
            int color = parseColor(s.color, COLOR_SERIES);
            Path path = new Path();
            boolean penDown = false;
            for (int i = 0; i < s.data.length; i++) {
                Double v = value(s.data[i]);
                if (v == null) {
                    penDown = false;
                    continue;
                }
                float x = mPlotLeft + slot * (i + 0.5f);
                float y = yToPx(v, min, max);
                if (penDown) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    penDown = true;
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(null);
            mPaint.setColor(color);
            mPaint.setStrokeWidth(dp(s.lineWidth != null ? s.lineWidth : 2f));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < s.data.length; i++) {
                Double v = value(s.data[i]);
                if (v == null) {
                    continue;
                }
                float x = mPlotLeft + slot * (i + 0.5f);
                float y = yToPx(v, min, max);
                canvas.drawCircle(x, y, radius, mPaint);
                drawDataLabel(canvas, v, x, y - radius);
            }
        }
    }

    private void drawDataLabel(Canvas canvas, double v, float x, float topY) {
        if (!mOptions.dataLabelsEnabled) {
            return;
        }
        float size = mOptions.dataLabelsFontSize != null ? mOptions.dataLabelsFontSize : 11f;
        setTextStyle(null, size, 0xFF000000);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(v), x, topY - dp(3), mTextPaint);
    }

    private void drawPlotLines(Canvas canvas, AAYAxis yAxis, double min, double max, boolean front, float viewLeft) {
        if (yAxis.plotLines == null) {
            return;
        }
        for (AAPlotLinesElement line : yAxis.plotLines) {
            if (line == null || line.value == null) {
                continue;
            }
            boolean isFront = line.zIndex != null && line.zIndex > 0;
            if (isFront != front || line.value < min || line.value > max) {
                continue;
            }
            float y = yToPx(line.value, min, max);
            float width = dp(line.width != null ? line.width : 1f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(parseColor(line.color, COLOR_AXIS));
            mPaint.setStrokeWidth(width);
            mPaint.setPathEffect("Solid".equalsIgnoreCase(line.dashStyle) || line.dashStyle == null
                    ? null : new DashPathEffect(new float[]{width * 4, width * 3}, 0));
            Path path = new Path();
            path.moveTo(mPlotLeft, y);
            path.lineTo(mPlotRight, y);
            canvas.drawPath(path, mPaint);
            mPaint.setPathEffect(null);
            if (line.label != null && line.label.text != null) {
                AAStyle style = line.label.style;
                setTextStyle(style, 11f, COLOR_TEXT);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(line.label.text, Math.max(mPlotLeft, viewLeft + mAxisWidth) + dp(4), y - dp(4), mTextPaint);
            }
        }
    }

    // ---------------------------------------------------------------- 工具

    /** tickPositions 有值时用它；否则按数据最大值取 0 开始的整齐刻度 */
    private double[] yTicks(AAYAxis yAxis, AASeriesElement[] series) {
        if (yAxis.tickPositions != null && yAxis.tickPositions.length > 0) {
            int n = 0;
            double[] ticks = new double[yAxis.tickPositions.length];
            for (Object o : yAxis.tickPositions) {
                Double v = value(o);
                if (v != null) {
                    ticks[n++] = v;
                }
            }
            if (n > 0) {
                double[] result = new double[n];
                System.arraycopy(ticks, 0, result, 0, n);
                java.util.Arrays.sort(result);
                return result;
            }
        }
        // Without tickPositions the scale always starts at 0 and steps up to cover the data
        // maximum. Highcharts works out its own minimum for a line chart and need not start at 0.
        double dataMax = 0;
        for (AASeriesElement s : series) {
            if (s == null || s.data == null) {
                continue;
            }
            for (Object o : s.data) {
                Double v = value(o);
                if (v != null) {
                    dataMax = Math.max(dataMax, v);
                }
            }
        }
        if (dataMax <= 0) {
            dataMax = 1;
        }
        double rough = dataMax / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = magnitude;
        for (double m : new double[]{1, 2, 2.5, 5, 10}) {
            if (m * magnitude >= rough) {
                step = m * magnitude;
                break;
            }
        }
        int n = (int) Math.ceil(dataMax / step);
        double[] ticks = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            ticks[i] = i * step;
        }
        return ticks;
    }

    private float yToPx(double v, double min, double max) {
        return (float) (mPlotBottom - (v - min) / (max - min) * (mPlotBottom - mPlotTop));
    }

    private static Double value(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : null;
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static int parseColor(String color, int fallback) {
        // Color.parseColor accepts only #RRGGBB, #AARRGGBB and a few colour names, and throws
        // IllegalArgumentException for anything else. CSS colours that Highcharts takes, such as
        // rgba(...), therefore fail here.
        return color == null ? fallback : Color.parseColor(color);
    }

    private static AAStyle styleOf(AALabels labels) {
        return labels != null ? labels.style : null;
    }

    private void setTextStyle(AAStyle style, float defaultSizeDp, int defaultColor) {
        float size = style != null && style.fontSize != null ? style.fontSize : defaultSizeDp;
        mTextPaint.setTextSize(dp(size));
        mTextPaint.setColor(style != null ? parseColor(style.color, defaultColor) : defaultColor);
        mTextPaint.setTypeface(style != null && "bold".equalsIgnoreCase(style.fontWeight)
                ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private float dp(float value) {
        return value * mDensity;
    }
}
