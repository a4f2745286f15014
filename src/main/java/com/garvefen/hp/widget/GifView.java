/*
 * Decodes a GIF stream into a Movie and draws the frame for the elapsed time, scaled to fit inside
 * the padding and centered. setGifStream resets the start time and requests a measure and a draw.
 * onDraw picks the frame by taking the elapsed time modulo the duration, and posts the next frame
 * while the view is visible. onVisibilityChanged restarts drawing when the view is shown again.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放 GIF 动画的控件：setGifStream 传入 GIF 数据流，按比例缩放居中循环播放。
 * 流在解码后关闭。
 */
public class GifView extends View {

    private Movie mMovie;
    /**
     * 本轮播放开始的时间（毫秒），0 表示还未开始
     */
    private long mMovieStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movie 不支持硬件加速绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 设置 GIF 数据流；传 null 或解码失败时清空画面
     */
    public void setGifStream(InputStream in) {
        mMovie = null;
        if (in != null) {
            try {
                // The stream is closed in finally even if decoding throws, and an IOException from
                // close is ignored.
                mMovie = Movie.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Playback restarts from the first frame on the next draw.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Asks for the GIF's own size plus padding. resolveSize lets an EXACTLY or AT_MOST spec
        // override it.
        int movieWidth = mMovie.width() + getPaddingLeft() + getPaddingRight();
        int movieHeight = mMovie.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(movieWidth, widthMeasureSpec), resolveSize(movieHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Movie movie = mMovie;
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = movie.duration();
        // Example: a 1000 ms duration with 2350 ms elapsed gives frame time 350. A duration of 0
        // always shows time 0.
        int time = duration > 0 ? (int) ((now - mMovieStart) % duration) : 0;
        movie.setTime(time);

        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 300x200 area and a 100x100 GIF give scale min(3, 2) = 2, so the 200x200 image
        // is offset 50 across and 0 down.
        float scale = Math.min(availableWidth / movie.width(), availableHeight / movie.height());
        // No space, for example before layout or with padding larger than the view, means nothing
        // is drawn.
        if (scale <= 0) {
            return;
        }
        float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
        float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;
        // Save and restore keep the translate and scale from affecting later drawing on the same
        // canvas.
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);

        // 只在可见且有多帧时继续刷新
        if (duration > 0 && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onDraw stops posting frames while the view is not visible, so drawing is restarted here.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
