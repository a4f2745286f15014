/*
 * Draws a horizontally scrollable strip of ECG leads, each on its own baseline, and optionally a
 * PPG trace below the middle, inside an Android View. Callers configure it through chained setters
 * (unit size, walk speed, sample rates, gain, data, beat annotations), and onDraw turns the shared
 * pixel offset into a starting sample index for each trace. The ECG pass also writes time labels
 * along the top, recolors segments by per-sample beat type, and places text markers for annotated
 * beats and for atrial fibrillation start and end points. Touch handling changes that same offset
 * through move(), keeps a fling going by re-invalidating from onDraw, and reports two-finger pinch
 * ratios to a listener.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.marqueeview.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 波形，背景容器
 */
public class ECGPPGMultiBlockView extends View {

  public static final String TAG = ECGPPGMultiBlockView.class.getSimpleName();

  private OnScaleListener onScaleListener;
  private OnScrollListener onScrollListener;

  /**
   * drawTable draws LINE_COUNT + 1 vertical grid lines, one per mUnitX, with every fifth line
   * drawn at the thick width.
   */
  public static final int LINE_COUNT = 50; // 横向格子个数
  private Paint mPaint;
  private Paint mAfPaint;
  private float mLineSize = 1;// 默认线条粗度
  private float mThinLineSize = 0.5f;// 细线粗度
  private float mWaveSize = 1;// 波形线粗度
  /**
   * Pixels per grid unit. setUnit writes the same value here and into mUnitX, and it scales both
   * the wave amplitude and the horizontal sample spacing.
   */
  private float mUnitY;// 单位格子宽度
  /**
   * Horizontal sample spacing is mUnitX * mWalkSpeed / mSampleRate. For example, a unit of 10 px,
   * a speed of 25 and a rate of 250 give 1 px per sample.
   */
  private float mUnitX;// 单位格子宽度
  /**
   * One array per ECG lead. The first lead's length alone decides the total scroll width and the
   * AF edge checks.
   */
  private float[][] mPoints;// 多个数据源
  private float[] mPpgPoints;// PPG数据源
  /**
   * preparedData holds a type code per sample index, which is looked up in ColorMap. rType maps
   * selected sample indices to the marker type shown as text.
   */
  private ECGView.AIDataInfo mPointsPvc;// PVC
  /**
   * Per-lead gain. Leads beyond the array's end reuse its last entry, and a null or empty array
   * means a gain of 10.
   */
  private float[] mGain;// 增益
  private float mWalkSpeed;// mm/s走速
  private long mStartTime;
  private float mTouchPositionX;// 触摸产生的X位移
  private float mDownPositionX;// 手指按下X位置
  /**
   * Horizontal scroll in pixels from the first sample. The ECG pass divides it by the sample
   * spacing to get the first visible index. move() keeps it at or above 0 and below the end limit,
   * but setOffset stores any value.
   */
  private float offset;// 波形位移的距离
  private boolean noTouch;// 禁止触摸拖动
  private boolean pvcOn;// 是否标记pvc

  /**
   * When set, the ECG start index comes from blockIndex and ignores offset. The PPG pass still
   * uses offset.
   */
  private boolean useSettingBlockIndex;//是否使用设置的BlockIndex
  private int blockIndex;//BlockIndex

  public static final int DRAW_ECG = 1;
  public static final int DRAW_PPG = 2;
  public static final int DRAW_ECG_PPG = 3;
  int mDrawMode = DRAW_ECG_PPG;


  /**
   * Samples drawn before the first visible one, so the path enters from left of the view edge
   * instead of starting at x = 0.
   */
  public static final int POINT_OFFSET_SIZE = 2;// 前面保留的点数量

  /**
   * Colour for each lead by position. Leads without an entry are drawn black.
   */
  private int[] waveColor;// 每段颜色

  private Map<Integer, Integer> mAfResults = new HashMap<>();// key为点序号，value为房颤类型，0：start，1：end

  /**
   * When true, every ECG sample is negated before it is plotted.
   */
  private boolean isReverse = false;

  /**
   * Running extremes of the negated sample values over everything the ECG pass has drawn. setData
   * resets them to 0, and 0 also counts as unset, so the next sample always replaces a zero
   * extreme.
   */
  private float mMaxY = 0;
  private float mMinY = 0;

  public float getMaxY() {
    return mMaxY;
  }

  public void setMaxY(float mMaxY) {
    this.mMaxY = mMaxY;
  }

  public float getMinY() {
    return mMinY;
  }

  public void setMinY(float mMinY) {
    this.mMinY = mMinY;
  }

  public boolean isReverse() {
    return isReverse;
  }

  // 是否对输入波形数据正负翻转
  public void setReverse(boolean reverse) {
    isReverse = reverse;
  }

  /**
   * Field initializers run before the constructor body, so this value exists when init() reads the
   * rate again and logs it.
   */
  private int mSampleRate = (int) Config.getSampleRatio();// 采样率


  int
      colorNormal = Color.BLACK,
      colorPvc = 0xFFFF596B,
      colorPacemaker = 0xFF395DD7,
      colorF = 0xFFFFAC24;
  private static final int LINE_COLOR = 0xFFFF9700;
  /**
   * Static map shared by all instances and refilled with the same entries by every constructor.
   * Its keys are character codes and small integers matching preparedData type codes.
   */
  static Map<Object, Integer> ColorMap = new HashMap<>();

  public ECGPPGMultiBlockView(Context context) {
    this(context, null);
  }

  public ECGPPGMultiBlockView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ECGPPGMultiBlockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Characters are stored as their int codes because preparedData and rType hold ints, and
    // lookups box them to Integer.
    ColorMap.put((int) 'N', colorNormal);
    ColorMap.put((int) 'V', colorPvc);
    ColorMap.put((int) '/', colorPacemaker);
    ColorMap.put((int) 'F', colorF);
    ColorMap.put((int) 'L', colorNormal);
    ColorMap.put((int) 'R', colorNormal);
    ColorMap.put((int) '!', colorNormal);
    ColorMap.put((int) 'Q', colorNormal);
    ColorMap.put(0, colorNormal);
    ColorMap.put(1, colorNormal);
    ColorMap.put(2, colorNormal);
    ColorMap.put(3, colorNormal);
    ColorMap.put(4, colorNormal);
    ColorMap.put(5, colorNormal);
    ColorMap.put(6, colorNormal);
    ColorMap.put(7, colorNormal);

    init();
  }


  /**
   * Builds the paints and converts the dp-sized line, wave and text sizes into pixels. The
   * conversion multiplies the stored fields in place.
   */
  public void init() {
    mPaint = new Paint();
    mAfPaint = new Paint();
    mAfPaint.setAntiAlias(true);
    mAfPaint.setStrokeWidth(2);
    mAfPaint.setTextSize(40);
    mAfPaint.setColor(0xFF006600);


    mLineSize = DensityUtils.dp2px(getContext(), mLineSize);
    mWaveSize = DensityUtils.dp2px(getContext(), mWaveSize);
    mTimeTextSize = DensityUtils.dp2px(getContext(), mTimeTextSize);
    mThinLineSize = DensityUtils.dp2px(getContext(), mThinLineSize);

    mSampleRate = (int) Config.getSampleRatio();// 采样率
    XJKLog.e("波形异常", "ECGBlockView构造时当前采样率11：" + this.mSampleRate);

    // The PPG/ECG gap is converted from dp only in combined mode. onDraw overwrites it when
    // drawing a single wave.
    if (mDrawMode == DRAW_ECG_PPG) {
      mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
    } else {
      mPpgEcgInterval = 0;
    }
  }

  /**
   * Combined mode passes the current gap through dip2px again, while the single-wave modes zero
   * it. onDraw then sets the gap each single-wave frame uses.
   */
  public ECGPPGMultiBlockView setDrawMode(int drawMode) {
    this.mDrawMode = drawMode;
    if (mDrawMode == DRAW_ECG_PPG) {
      mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
    } else {
      mPpgEcgInterval = 0;
    }
    return this;
  }

  /**
   * A zero rate falls back to 256 so that the sample spacing and the time-label step are not
   * computed from zero.
   */
  public ECGPPGMultiBlockView setSampleRate(int sampleRate) {
    this.mSampleRate = sampleRate;
    if (this.mSampleRate == 0) {
      this.mSampleRate = 256;
    }
    XJKLog.e("波形异常", "ECGBlockView设置采样率：" + this.mSampleRate);
    return this;
  }

  public ECGPPGMultiBlockView setOnScaleListener(OnScaleListener onScaleListener) {
    this.onScaleListener = onScaleListener;
    return this;
  }

  public ECGPPGMultiBlockView setOnScrollListener(OnScrollListener onScrollListener) {
    this.onScrollListener = onScrollListener;
    return this;
  }

  /**
   * Returns the pixel width of the whole first lead, or 0 without data. For example, a spacing of
   * 1 px and 2500 samples give 2500.
   */
  public int getTotalWidth() {
    float pointWidth = mUnitX * mWalkSpeed / mSampleRate;// 两点之间宽度
    if (mPoints == null || mPoints.length == 0) {
      return 0;
    }
    return (int) (pointWidth * mPoints[0].length);
  }

  public float getOffset() {
    return offset;
  }

  /**
   * In PPG-only mode the gap is set to ten vertical units, which puts the PPG baseline 10 * mUnitY
   * below the middle. In the other modes it stays as set earlier.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    switch (mDrawMode) {
      case DRAW_ECG:
        mPpgEcgInterval = 0;
        drawWaveEcg(canvas);
        break;
      case DRAW_PPG:
        mPpgEcgInterval = mUnitY * 10;
        drawWavePpg(canvas);
        break;
      case DRAW_ECG_PPG:
        drawWavePpg(canvas);
        drawWaveEcg(canvas);
        break;
    }

    // 松手后的惯性滑动
    if (finalMovePot != 0) {
      // The remaining fling distance shrinks by its own square root on each frame. For example,
      // 400 moves 20 px and leaves 380, and the next frame moves 19 px. Once the remainder reaches
      // 1 px or less, drawing stops before super.onDraw and no further frame is requested.
      int dis = (int) Math.sqrt(Math.abs(finalMovePot));
      if (finalMovePot < 0) {
        dis = -dis;
        finalMovePot -= dis;
        if (finalMovePot >= -1) {
          finalMovePot = 0;
          return;
        }
      } else {
        finalMovePot -= dis;
        if (finalMovePot <= 1) {
          finalMovePot = 0;
          return;
        }
      }
      // move() applies dis with the same sign convention as a finger drag, and invalidate()
      // schedules the next decay step.
      move(dis);
      invalidate();
    }

    super.onDraw(canvas);
  }

  /**
   * Switches the wave paint to the colour for the type at pos. When pos is past the end of
   * preparedData, or there is no annotation, the paint is left unchanged.
   */
  private void setColorLine(int pos) {
    if (mPointsPvc != null) {
      if (mPointsPvc.preparedData != null) {// 对应特征数据
        int[] realPreprocessData = mPointsPvc.preparedData;
        if (pos < realPreprocessData.length) {
          int type = realPreprocessData[pos];
          mPaint.setColor(ColorMap.get(type));
          mPaint.setStyle(Paint.Style.STROKE);
          mPaint.setStrokeWidth(mWaveSize);
        }
      }
    }
  }

  // 取对应点的类型
  private int getDataType(int startPoint) {
    int type = 0;
    if (mPointsPvc != null) {
      if (mPointsPvc.preparedData != null) {// 对应特征数据
        int[] realPreprocessData = mPointsPvc.preparedData;
        if (startPoint < realPreprocessData.length) {
          type = realPreprocessData[startPoint];
          return type;
        }
      }
    }
    return type;
  }

  /**
   * Same lookup as setColorLine, but it returns the colour without touching the paint, and black
   * when there is no annotation for pos.
   */
  private Integer getColor(int pos) {
    if (mPointsPvc != null) {
      if (mPointsPvc.preparedData != null) {// 对应特征数据
        int[] realPreprocessData = mPointsPvc.preparedData;
        if (pos < realPreprocessData.length) {
          int type = realPreprocessData[pos];
          return ColorMap.get(type);
        }
      }
    }
    return Color.BLACK;
  }

  // 波形
  private void drawWaveEcg(Canvas canvas) {
    if (getWidth() == 0 || mPoints == null || mPoints.length == 0 || mPoints[0].length <= 1) {
      return;
    }

    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(mTimeTextSize);
    paint.setStyle(Paint.Style.FILL);
    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mWaveSize);


    for (int pPoint = 0; pPoint < mPoints.length; pPoint++) {
      int color;
      if (waveColor != null && waveColor.length > 0 && pPoint < waveColor.length) {
        color = waveColor[pPoint];
      } else {
        color = Color.BLACK;
      }
      mPaint.setColor(color);

      int y;
      // The gain array is indexed by lead position, and the index is clamped to its last element.
      float gain = mGain == null || mGain.length == 0 ? 10 : mGain[Math.min(pPoint, mGain.length - 1)];
      float yLineWidth = (mUnitY * gain) / 1;
      // Baselines are spaced evenly and leave a gap above and below. For example, two leads in a
      // 300 px view sit at y = 100 and y = 200.
      y = getHeight() * (pPoint + 1) / (mPoints.length + 1);

      float pointWidth = mUnitX * mWalkSpeed / mSampleRate;// 两点之间宽度
      Path path = new Path();

      // Floating division error can leave values such as 299.999 for an exact index of 300. A
      // fraction above 0.99 is therefore rounded up so the trace does not jump back one sample.
      double divideDouble = Utils.divideDouble(offset, pointWidth);
      int index2 = (int) divideDouble;
      if (divideDouble - index2 > 0.99) {
        index2++;
      }
      if (useSettingBlockIndex) {
        index2 = blockIndex;
      }
      int startPoint = Math.max(index2 - POINT_OFFSET_SIZE, 0);//保留前面两个点
      // endPoint bounds the loop counter i, which is measured from the first visible sample. It
      // covers one screen plus five samples and is capped by the samples left after index2.
      int endPoint = Math.min((int) Utils.divideDouble(getWidth(), pointWidth) + 5, mPoints[pPoint].length - index2);

      float value;

      if (isReverse) {
        value = mPoints[pPoint][startPoint++] * -1f;
        // The first point lies POINT_OFFSET_SIZE spacings left of the edge, matching the two
        // samples taken before index2.
        path.moveTo(-POINT_OFFSET_SIZE * pointWidth, value * yLineWidth + y);
      } else {
        value = mPoints[pPoint][startPoint++];
        path.moveTo(-POINT_OFFSET_SIZE * pointWidth, value * yLineWidth + y);
      }
      int j = startPoint;

      // Labels appear every second at walk speeds above 12.5 and every two seconds otherwise. For
      // example, at a rate of 250 and a speed of 25, they land at samples 250, 500 and so on.
      int timeStep = mSampleRate * (mWalkSpeed > 12.5f ? 1 : 2);// 时间标签节点步长
      // A zero rate would make the label modulo below divide by zero, so drawing of every lead
      // stops here.
      if (timeStep == 0) {
        XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
        return;
      }
      // i starts at the offset of the second drawn sample from index2. For example, with index2 =
      // 100 the samples 98 and 99 fall at -2 and -1 spacings and sample 100 falls at x = 0.
      for (int i = j - index2; i < endPoint; i++) {
        if (isReverse) {
          value = mPoints[pPoint][startPoint++] * -1f;
        } else {
          value = mPoints[pPoint][startPoint++];
        }
        float showValue = value * -1f;
        // showValue is the sign shown on screen, because positive samples are plotted downward
        // from the baseline.
        if (mMaxY == 0 || showValue > mMaxY) {
          mMaxY = showValue;
        }
        if (mMinY == 0 || showValue < mMinY) {
          mMinY = showValue;
        }
        float showTop = value * yLineWidth + y;
        float startX = i * pointWidth;
        // When the colour for the next index differs from the current paint, the path so far is
        // stroked and a new one starts at this point in the new colour. Without that, the whole
        // lead would take the last colour.
        if (pvcOn && mPaint.getColor() != getColor(startPoint).intValue()) {
          path.lineTo(startX, showTop);
          canvas.drawPath(path, mPaint);
          path.reset();
          path.moveTo(startX, showTop);
          setColorLine(startPoint);
        } else {
          path.lineTo(startX, showTop);
        }

        // Points outside the view get an extra vertical segment at the same x down or up to the
        // nearest edge. The unclamped point stays in the path.
        if (showTop > getBottom() || showTop < 0) {
          if (showTop > getBottom()) {
            showTop = getBottom();
          } else if (showTop < 0) {
            showTop = 0;
          }
          path.lineTo(startX, showTop);
        }

        // The label shows the start time plus the whole seconds of the current index. For example,
        // index 500 at rate 250 gives mStartTime + 2 s.
        if (pPoint == 0 && startPoint % (timeStep) == 0) {
          int startOffSet = startPoint / mSampleRate;
          canvas.drawText("|" + DateUtils.format_HHmmss(new Date(startOffSet * 1000 + this.mStartTime)), startX - mLineSize + 1, mTimeTextSize, paint);// 顶部节点
        }
        // 保留的前两个点不画标签
        if (index2 != 0 && i < POINT_OFFSET_SIZE) {
          continue;
        }

        // 房颤
        if (hasAfData(startPoint)) {
          // AF labels appear only when this preference is 0, and its default is 1. With a PVC
          // marker at the same index, the label reads like V/S.
          if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
            int afResult = getAfType(startPoint);
            String strAfResult = getAfShowType(afResult);
            String strPvc = getPvcShow(startPoint);
            if (!TextUtils.isEmpty(strPvc)) {
              strAfResult = strPvc + "/" + strAfResult;
            }
            if(!TextUtils.isEmpty(strAfResult)) {
              Rect bounds = new Rect();
              paint.getTextBounds(strAfResult, 0, strAfResult.length(), bounds);
              int width = bounds.width();
              // 判断标签是否超出屏幕位置
              if (startX + width > getWidth()) {
                startX = getWidth() - width;
              }
              paint.setColor(Color.BLACK);
              // The label goes 40 px above a point at or above the baseline and below a point that
              // lies beneath it. This keeps the text off the wave peak.
              canvas.drawText(strAfResult, startX, showTop <= y ? showTop - 40 : showTop + bounds.height() + 40, paint);
            }

          }
        } else {
          // pvc
          String strPvc = getPvcShow(startPoint);
          if(!TextUtils.isEmpty(strPvc)) {
            Rect bounds = new Rect();
            paint.getTextBounds(strPvc, 0, strPvc.length(), bounds);
            int width = bounds.width();
            // 判断标签是否超出屏幕位置
            if (startX + width > getWidth()) {
              startX = getWidth() - width;
            }
            // The marker text takes the beat colour of its index, and the paint goes back to black
            // for the time labels that follow.
            if (mPointsPvc != null && mPointsPvc.rType != null) {
              if (mPointsPvc.rType.containsKey(startPoint)) {
                int type = getDataType(startPoint);
                paint.setColor(ColorMap.get(type));
                canvas.drawText(strPvc, startX,
                    showTop <= y ? showTop - 40 : showTop + bounds.height() + 40, paint);
                paint.setColor(Color.BLACK);
                XJKLog.e(TAG, "标记PVC,showType:" + strPvc + " startPoint:" + startPoint);
              }
            }
          }
        }
      }
      canvas.drawPath(path, mPaint);
    }

  }

  /**
   * Returns a letter for V, / and F markers and null for normal and unmapped codes. Codes 2 to 6
   * name the preparedData type only when that type is nonzero, not 'N' and different from the
   * marker; otherwise they return "", which callers treat as no label. For example, marker 2 over
   * type 'V' gives "V".
   */
  private String getPvcShow(int startPoint) {
    if(mPointsPvc == null || mPointsPvc.rType == null || !mPointsPvc.rType.containsKey(startPoint)) {
      return null;
    }
    int type = getDataType(startPoint);
    int posType = mPointsPvc.rType.get(startPoint);
    boolean descStart = type != 0 && type != 'N' && posType != type;
    switch (posType) {
      case 'V':
        return "V";
      case '/':
        return "/";
      case 'F':
        return "F";
      case 'N':
      case 'L':
        return null;
      case 0:
      case 1:
      case 7:
        return null;
      case 2:
        return descStart ? getShowDisease(type) : "";
      case 3:
        return descStart ? getShowDisease(type) : "";
      case 4:
        return descStart ? getShowDisease(type) : "";
      case 5:
        return descStart ? getShowDisease(type) : "";
      case 6:
        // Code 6 adds "/VSI" after the name of the underlying type, so a 'V' type gives "V/VSI".
        return descStart ? getShowDisease(type) + "/VSI" : "";
      case '!':
        return null;
    }
    return null;
  }

  /**
   * Draws the millimetre grid: vertical lines from the left edge and horizontal pairs mirrored
   * around the centre line. Every fifth line is thick. The vertical spacing after the first row is
   * computed from mUnitX, which setUnit keeps equal to mUnitY.
   */
  private void drawTable(Canvas canvas) {
    Paint mPaint = this.mPaint;
    int width = getWidth();
    int height = getHeight();
    float rowHeight = this.mUnitX;
    {
      mPaint.setColor(LINE_COLOR);
      for (int i = 0; i <= LINE_COUNT; i++) {
        mPaint.setStrokeWidth(i % 5 == 0 ? mLineSize : mThinLineSize);// 1mm为单位，0.2mm为单位
        canvas.drawLine(i * rowHeight, 0, i * rowHeight, height, mPaint);
      }
    }

    //画mm为单位的横线
    {
      float mRowCenter = height / 2;
      //中间线
      mPaint.setStrokeWidth(mLineSize);
      canvas.drawLine(0, mRowCenter, width, mRowCenter, mPaint);
      //上下延伸线
      float rowHeight1 = this.mUnitY;
      for (int i = 1; rowHeight1 < height; i++, rowHeight1 = i * rowHeight) {
        float top = mRowCenter - rowHeight1;
        float bottom = mRowCenter + rowHeight1;
        mPaint.setStrokeWidth(i % 5 == 0 ? mLineSize : mThinLineSize);// 1mm为单位，0.2mm为单位
        canvas.drawLine(0, top, width, top, mPaint);
        canvas.drawLine(0, bottom, width, bottom, mPaint);

      }
    }
  }

  /**
   * Sets the same pixel size for both axes and does not redraw the view.
   */
  public ECGPPGMultiBlockView setUnit(float unit) {
    this.mUnitY = unit;
    this.mUnitX = unit;
    return this;
  }

  public ECGPPGMultiBlockView setGain(float... gain) {
    this.mGain = gain;
    return this;
  }

  /**
   * Besides the sample spacing, the speed chooses the label step: above 12.5 gives one label per
   * second.
   */
  public ECGPPGMultiBlockView setWalkSpeed(float walkSpeed) {
    this.mWalkSpeed = walkSpeed;
    return this;
  }

  public ECGPPGMultiBlockView setStartTime(long startTime) {
    this.mStartTime = startTime;
    return this;
  }

  /**
   * Stored without clamping or redrawing. The next onDraw uses the new value.
   */
  public ECGPPGMultiBlockView setOffset(float offset) {
    this.offset = offset;
    return this;
  }

  public ECGPPGMultiBlockView setNoTouch(boolean noTouch) {
    this.noTouch = noTouch;
    return this;
  }

  public ECGPPGMultiBlockView setPvcOn(boolean pvcOn) {
    this.pvcOn = pvcOn;
    return this;
  }

  public ECGPPGMultiBlockView setUseSettingBlockIndex(boolean useSettingBlockIndex) {
    this.useSettingBlockIndex = useSettingBlockIndex;
    return this;
  }

  public ECGPPGMultiBlockView setBlockIndex(int blockIndex) {
    this.blockIndex = blockIndex;
    return this;
  }


  // 设置数据源
  public ECGPPGMultiBlockView setData(float[][] points) {
    return setData(points, false);
  }


  // 设置数据源和反向
  public ECGPPGMultiBlockView setData(float[][] points, boolean isReverse) {
    this.mPoints = points;
    this.isReverse = isReverse;

    mMaxY = 0;
    mMinY = 0;

    invalidate();
    return this;
  }

  // 设置pvc数据源
  public ECGPPGMultiBlockView setPvcData(ECGView.AIDataInfo pointsPvc) {
    // Does not redraw. The annotations are read on the next onDraw.
    this.mPointsPvc = pointsPvc;
    return this;
  }

  // 设置每个连续波形曲线的颜色
  public ECGPPGMultiBlockView setWaveColor(int... waveColor) {
    this.waveColor = waveColor;
    invalidate();
    return this;
  }

  /**
   * Merges into the existing map. Keys already present are overwritten and older keys stay, so
   * results build up across calls.
   */
  public void setAfResults(Map<Integer, Integer> mAfResults) {
    for (Integer c : mAfResults.keySet()) {
      this.mAfResults.put(c, mAfResults.get(c));
    }
  }

  /**
   * At index 0 or at the first lead's length, any key beyond that length also counts. For example,
   * with 1000 samples, a key of 1200 makes index 0 report AF data.
   */
  private boolean hasAfData(int pos) {
    int pointsLen = mPoints[0].length;
    boolean hasAf = false;
    if (pos == 0 || pos == pointsLen) {
      for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
        if (entry.getKey() > pointsLen) {
          hasAf = true;
          break;
        }
      }
    }

    return hasAf || mAfResults.containsKey(pos);
  }

  /**
   * For the edge indices this returns the value of the first out-of-range key in HashMap iteration
   * order. Otherwise it unboxes the stored value, so it is called only after hasAfData returns
   * true.
   */
  private int getAfType(int pos) {
    int pointsLen = mPoints[0].length;
    if (pos == 0 || pos == pointsLen) {
      for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
        if (entry.getKey() > pointsLen) {
          return entry.getValue();
        }
      }
    }
    return mAfResults.get(pos);
  }

  /**
   * 标记房颤
   */
  private void markAtrialFibrillation(Canvas canvas, Paint paint, int afType, float startX,
      float showTop) {
    String text = null;
    switch (afType) {
      case 0:
        text = "S";
        break;
      case 1:
        text = "E";
        break;
    }
    if (text != null) {
      canvas.drawText(text, startX, showTop - 30, paint);
    }
  }

  // 标签
  private String getAfShowType(int afType) {
    String text = null;
    switch (afType) {
      case 0:
        text = "S";
        break;
      case 1:
        text = "E";
        break;
    }
    return text;
  }

  // 标签汉化
  private String getShowDisease(int value) {
    switch(value) {
      case '/':
        return "/";
      case 'F':
        return "F";
      case 'V':
        return "V";
      case 2:
        return "VT";
      case 3:
        return "SVT";
      case 4:
        return "B";
      case 5:
        return "T";
      case 6:
        return "VSI";
      default:
        return null;
    }
  }

  float mPpgSampleRate;// ppg采样率
  float mPpgWalkSpeed;// ppg走速
  /**
   * The PPG range from mPpgMin to mPpgMax is scaled to 20 vertical grid units above the PPG
   * baseline.
   */
  int mPpgMax;
  int mPpgMin;
  /**
   * Holds a dp value until init converts it in combined mode. After that it is pixels below the
   * view's middle.
   */
  float mPpgEcgInterval = 100; // PPG ECG 波形之间的距离

  public ECGPPGMultiBlockView setPpgRange(int ppgMax, int ppgMin) {
    this.mPpgMax = ppgMax;
    this.mPpgMin = ppgMin;
    return this;
  }

  private boolean isPpgReverse = false;

  // 波形PPG
  private void drawWavePpg(Canvas canvas) {

    if (getWidth() == 0 || mPpgPoints == null || mPpgPoints.length <= 1) {
      return;
    }
    int mMaxY = mPpgMax;
    int mMinY = mPpgMin;

    // Reversal negates each sample, so the range is negated and swapped to keep mMinY below mMaxY.
    if (isPpgReverse) {
      mMaxY = mPpgMin * -1;
      mMinY = mPpgMax * -1;
    }
    float mLineHeight = 20;

    float pointWidth = mUnitX * mPpgWalkSpeed / mPpgSampleRate;// 两点之间宽度
    // For example, a range of 0 to 1000 with a 10 px unit gives 0.2 px per count, so a value of
    // 500 is drawn 100 px above the baseline.
    float yLineWidth = mUnitY * mLineHeight / (mMaxY - mMinY);


    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(mTimeTextSize);
    paint.setStyle(Paint.Style.FILL);
    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mWaveSize);
    mPaint.setColor(Color.RED);
    Path path = new Path();
    float value;//当前y
    float showTop;//当前y
    float startX;//当前x
    float bottom;
    bottom = (int) (getHeight() / 2 + mPpgEcgInterval);

    int showPointCount = (int) Utils.divideDouble(getWidth(), pointWidth); // 一屏幕显示数据量
    // This equals roughly offset / pointWidth. For example, a 1000 px width at 2 px spacing shows
    // 500 samples, so an offset of 301 gives 150.5. That is index 150 with a 1 px leftover shift
    // in subOffset.
    float rightPoint = (float) (Utils.divideDouble(offset, getWidth()) * showPointCount);
    int len = (int) rightPoint;
    float subPoint = rightPoint - len;
    float subOffset = subPoint * pointWidth;

    int j;
    int startPoint = Math.max(len - POINT_OFFSET_SIZE, 0);
    // One screen plus three samples, capped by the samples left after len.
    int endPoint = Math.min((int) (Utils.divideDouble(getWidth(), pointWidth) + 3), mPpgPoints.length - len);
    if (startPoint >= mPpgPoints.length) {
      return;
    }
    // 绘制时间
    if (mDrawMode == DRAW_PPG) {
      // Each whole second between len and the last drawn sample gets a label at its pixel
      // position, except second 0.
      for (int i = (int) (len / mPpgSampleRate); i <= (len + endPoint) / mPpgSampleRate; i++) {
        if (i != 0) {
          canvas.drawText("|" + DateUtils.format_HHmmss(new Date(i * 1000 + this.mStartTime)),
              (i * mPpgSampleRate - len) * pointWidth - mLineSize,
              mTimeTextSize, paint);// 时间标记
        }
      }
    }

    if (isPpgReverse) {
      value = mPpgPoints[startPoint++] * -1;
      showTop = (value - mMinY) * -1 * yLineWidth + bottom;
      j = startPoint;
    } else {
      value = mPpgPoints[startPoint++];
      showTop = (value - mMinY) * -1 * yLineWidth + bottom;
      j = startPoint;
    }
    float extra;
    // extra is the tenths digit of the sample position of a second boundary, in spacings. For
    // example, a rate of 25.5 with len = 20 gives 255 % 10 = 5, so the trace shifts left by 0.5
    // spacing. With a whole-number rate the result is always 0.
    if ((len * 10) % (mPpgSampleRate * 10) == 0) {
      extra = ((int) (len / mPpgSampleRate)) * mPpgSampleRate * 10 % 10 / 10 * pointWidth;
    } else {
      extra = ((int) (len / mPpgSampleRate) + 1) * mPpgSampleRate * 10 % 10 / 10 * pointWidth;
    }
    // At the very first sample (startPoint is already 1 after the read) the path starts at x = 0
    // instead of two spacings left.
    path.moveTo((startPoint == 1 ? 0 : -POINT_OFFSET_SIZE * pointWidth) - extra - subOffset,
        showTop);

    for (int i = j - len; i < endPoint; i++) {
      if (isPpgReverse) {
        value = -1 * mPpgPoints[startPoint++];
        showTop = (value - mMinY) * -1 * yLineWidth + bottom;
      } else {
        value = mPpgPoints[startPoint++];
        showTop = (value - mMinY) * -1 * yLineWidth + bottom;
      }
      startX = (i * pointWidth) - extra - subOffset;
      path.lineTo(startX, showTop);

      if (showTop > getBottom() || showTop < 0) {
        if (showTop > getBottom()) {
          showTop = getBottom();
        } else if (showTop < 0) {
          showTop = 0;
        }
        path.lineTo(startX, showTop);
        canvas.drawPath(path, mPaint);
        path.reset();
        path.moveTo(startX, showTop);
      }

    }
    canvas.drawPath(path, mPaint);
  }

  /**
   * Returning false with noTouch or without a unit or speed lets the parent handle the gesture,
   * because the sample spacing would be zero.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (noTouch) {
      return false;
    }
    if (mUnitX == 0 || mWalkSpeed == 0) {
      return false;
    }

    if (event.getPointerCount() >= 3) {// 不处理3根手指以上的
      return true;
    }
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      // Lifting one of two fingers ends the pinch, and later moves go back to dragging.
      case MotionEvent.ACTION_POINTER_UP:
        scaleMode = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:// 两根手指操作
        scaleMode = true;
        moveTime = System.currentTimeMillis();
        moveX = event.getX();
        if (onScaleListener != null) {
          pointDistance = getPointDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
          // 255 is sent on the second finger's down event, before any real ratio. Later moves send
          // the current distance divided by this starting distance.
          onScaleListener.onScale(255);
        }
        break;
      case MotionEvent.ACTION_DOWN:
        getParent().requestDisallowInterceptTouchEvent(true);
        mTouchPositionX = mDownPositionX = event.getX();
        // Touching down stops any fling that is still running.
        finalMovePot = 0;
        break;
      case MotionEvent.ACTION_UP:
        // A release more than 10 px from the down point turns the last sampled speed in px/ms into
        // a fling of speed × 200 px. There is no break, so control falls through to release the
        // parent's intercept.
        if (movePot != 0 && Math.abs(event.getX() - mDownPositionX) > 10) {
          finalMovePot = movePot * 200;
          invalidate();
        }
      case MotionEvent.ACTION_CANCEL:
        getParent().requestDisallowInterceptTouchEvent(false);
        break;
      case MotionEvent.ACTION_MOVE:
        if (scaleMode) {
          movePot = 0;
          if (onScaleListener != null) {
            float distance = getPointDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            onScaleListener.onScale(distance / pointDistance);
          }
        } else {
          long moveTime = System.currentTimeMillis();
          // The speed is sampled only when at least 30 ms have passed since the last sample, so
          // short jittery intervals do not inflate it.
          if (moveTime - this.moveTime > 30) {
            movePot = (event.getX() - this.moveX) / (moveTime - this.moveTime);
            this.moveTime = moveTime;
            this.moveX = event.getX();
          }
          float distance = event.getX() - this.mTouchPositionX;
          mTouchPositionX = event.getX();

          // The drag distance since the last event is applied right away. Dragging right shows
          // earlier samples.
          move(distance);
          invalidate();
        }
        return true;
    }
    return true;
  }

  /**
   * A positive distance lowers offset, clamped at 0. A negative one raises it up to the total
   * width minus the view width plus one second of samples. For example, 2500 px of data, a 1000 px
   * view and 250 samples at 1 px allow an offset up to 1750. The listener is told the offset on
   * every call, even when there is no data.
   */
  private void move(float distance) {
    if (mPoints != null && mPoints.length > 0) {
      float pointWidth = mUnitX * mWalkSpeed / mSampleRate;// 两点之间宽度
      double f = Utils.divideDouble(distance, pointWidth);
      if (f < 0) {// 左移
        offset -= distance;
        int width1 = getTotalWidth();
        if (width1 - offset < getWidth() - mSampleRate * pointWidth) {
          offset = width1 - getWidth() + mSampleRate * pointWidth;
        }
      } else if (f > 0) {// 右移
        if (offset <= 0) {//如果就是0，不移
          offset = 0;
        } else if (offset - distance < 0) {//如果超出0，点到0
          offset = 0;
        } else {
          offset -= distance;
        }
      }
    }
    if (onScrollListener != null) {
      onScrollListener.onScroll(offset);
    }
  }

  /**
   * Last sampled finger speed in pixels per millisecond, reset to 0 while pinching.
   */
  private float movePot;
  private long moveTime;
  private float moveX;
  /**
   * Remaining fling distance in pixels, used up step by step in onDraw.
   */
  private float finalMovePot;

  /**
   * Distance between the two fingers when the second one went down. It is the base of the pinch
   * ratio and is recorded only when a scale listener is set.
   */
  private float pointDistance;

  //  缩放状态
  private boolean scaleMode;

  private float getPointDistance(float x1, float y1, float x2, float y2) {
    return (float) (Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)));
  }

  /**
   * Called with 255 when a pinch starts, then with the current finger distance divided by the
   * starting distance.
   */
  public interface OnScaleListener {
    void onScale(float percent);
  }

  /**
   * Receives the offset after each move and 0 from reSetOffset.
   */
  public interface OnScrollListener {
    void onScroll(float offset);
  }


  /**
   * Stores the PPG samples and their sign flag without redrawing the view.
   */
  public ECGPPGMultiBlockView setPpgData(float[] points, boolean isReverse) {
    this.mPpgPoints = points;
    this.isPpgReverse = isReverse;
    return this;
  }

  public ECGPPGMultiBlockView setPpgSampleRate(float mSampleRate) {
    this.mPpgSampleRate = mSampleRate;
    return this;
  }

  public ECGPPGMultiBlockView setPpgWalkSpeed(float walkSpeed) {
    this.mPpgWalkSpeed = walkSpeed;
    return this;
  }

  /**
   * Resets the scroll to the start and notifies the listener, but does not redraw the view.
   */
  public ECGPPGMultiBlockView reSetOffset() {
    offset = 0;
    if (onScrollListener != null) {
      onScrollListener.onScroll(0);
    }
    return this;
  }

  /**
   * A dp value that init converts to pixels. Field initializers run before the constructor body,
   * so it is set by the time init reads it.
   */
  private float mTimeTextSize = 14;
}
