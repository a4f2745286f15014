/*
 * Draws up to eight status markers over the view at fixed fractional positions, one per entry of
 * the state array: normal entries use the connect bitmap, absent entries are skipped and any other
 * value uses the unconnect bitmap. All markers share one paint whose alpha pulses from frame to
 * frame. onDraw ends by calling invalidate, so drawing repeats continuously, and setStates swaps
 * the array and redraws.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.R;

/**
 * 导联点状态显示
 */
public class LeedsPointView extends View {

    public static int STATE_ERROR = 1;
    public static int STATE_NORMAL = 0;
    public static int STATE_NO = -1;

    private final Paint paint = new Paint();
    /**
     * Pulse counter stepped by 15 each frame and wrapped to 0 above 255; direct flips at each wrap
     * and decides whether the drawn alpha falls or rises.
     */
    private int alpha = 255;

    private int direct;

    /**
     * Entries map by index to the rows of pointLocation in onDraw, so an array given to setStates
     * must have no more than eight entries.
     */
    private int[] states = new int[]{STATE_NORMAL, STATE_NORMAL, STATE_NORMAL, STATE_NORMAL, STATE_NORMAL, STATE_NORMAL, STATE_NORMAL
            , STATE_NORMAL};

    public LeedsPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
    }

    public LeedsPointView(Context context) {
        this(context, null);
    }

    public LeedsPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final Bitmap drawableToBitmap(Drawable d) {
        // Sized to the drawable's intrinsic size; keeps an alpha channel unless the drawable
        // reports itself opaque.
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (states == null) {
            return;
        }
        float[][] pointLocation = new float[][]{{0.250f, 0.194f}
                , {0.746f, 0.208f}
                , {0.596f, 0.345f}
                , {0.650f, 0.465f}
                , {0.740f, 0.502f}
                , {0.803f, 0.520f}
                , {0.255f, 0.790f}
                , {0.736f, 0.788f}};
        Bitmap connect = drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.point_status_connect));
        Bitmap unconnect = drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.point_status_unconnect));

        // Trace from the initial 255: the first frame gives 270, which wraps to 0 and sets direct
        // to 1, so t runs 255, 240 ... 0 over eighteen frames, then the direction flips and t
        // climbs back; the floor of 50 keeps markers faintly visible.
        alpha += 15;
        if (alpha > 255) {
            alpha = 0;
            direct = (direct == 0) ? 1 : 0;
        }
        int t = (direct == 0) ? alpha : (255 - alpha);
        t = Math.max(t, 50);
        paint.setAlpha(t);

        for (int i = 0; i < states.length; i++) {
            int state = states[i];
            if (state != STATE_NO) {
                // Positions are fractions of the current view size, and each bitmap is centred on
                // its point.
                int x = (int) (pointLocation[i][0] * getWidth());
                int y = (int) (pointLocation[i][1] * getHeight());
                if (state == STATE_NORMAL) {
                    canvas.drawBitmap(connect, x - connect.getWidth() / 2.0f, y - connect.getHeight() / 2.0f, paint);
                } else {
                    canvas.drawBitmap(unconnect, x - unconnect.getWidth() / 2.0f, y - unconnect.getHeight() / 2.0f, paint);
                }
            }
        }
        // Schedules the next frame, which keeps the pulse running.
        invalidate();
    }

    public void setStates(int[] states) {
        this.states = states;
        invalidate();
    }
}
