package com.garvefen.hp.widget.guide.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手指引：在界面上盖一层半透明遮罩，挖空并高亮目标控件，再按各 Component 的锚定方式把提示视图摆在目标旁边。
 * 由 GuideBuilder.createGuide() 生成，show 显示，dismiss 移除。
 */
public class Guide {

    private final View mTargetView;
    private final int mAlpha;
    private final int mCornerDp;
    private final int mPaddingDp;
    private final boolean mOverlayTarget;
    private final boolean mOutsideTouchable;
    private final int mFullingViewId;
    private final List<Component> mComponents;

    private boolean mShouldCheckLocInWindow;
    private MaskView mMaskView;
    private ViewGroup mParent;

    Guide(GuideBuilder builder) {
        mTargetView = builder.targetView;
        mAlpha = builder.alpha;
        mCornerDp = builder.highTargetCorner;
        mPaddingDp = builder.highTargetPadding;
        mOverlayTarget = builder.overlayTarget;
        mOutsideTouchable = builder.outsideTouchable;
        mFullingViewId = builder.fullingViewId;
        mComponents = new ArrayList<>(builder.components);
    }

    /**
     * 为 true 时，目标控件完全不在窗口可见范围内（例如被滚出屏幕）就不显示指引
     */
    public void setShouldCheckLocInWindow(boolean check) {
        this.mShouldCheckLocInWindow = check;
    }

    /**
     * 显示在 activity 上；已经显示时不重复显示
     */
    public void show(Activity activity) {
        if (mMaskView != null || activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup parent = null;
        if (mFullingViewId != -1) {
            View v = activity.findViewById(mFullingViewId);
            if (v instanceof ViewGroup) {
                parent = (ViewGroup) v;
            }
        }
        if (parent == null) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        }
        if (mShouldCheckLocInWindow && mTargetView != null && !mTargetView.getGlobalVisibleRect(new Rect())) {
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        RectF targetRect = new RectF();
        if (mTargetView != null) {
            int[] targetLoc = new int[2];
            int[] parentLoc = new int[2];
            mTargetView.getLocationInWindow(targetLoc);
            parent.getLocationInWindow(parentLoc);
            float padding = mPaddingDp * density;
            float left = targetLoc[0] - parentLoc[0];
            float top = targetLoc[1] - parentLoc[1];
            targetRect.set(left - padding, top - padding,
                    left + mTargetView.getWidth() + padding, top + mTargetView.getHeight() + padding);
        }

        MaskView mask = new MaskView(activity, targetRect, Color.argb(mAlpha, 0, 0, 0), mCornerDp * density,
                mOverlayTarget, mOutsideTouchable, mTargetView != null);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : mComponents) {
            View view = component.getView(inflater);
            if (view == null) {
                continue;
            }
            MaskView.LayoutParams lp = new MaskView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.anchor = component.getAnchor();
            lp.fit = component.getFitPosition();
            lp.offsetX = (int) (component.getXoffset() * density);
            lp.offsetY = (int) (component.getYoffset() * density);
            mask.addView(view, lp);
        }
        parent.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMaskView = mask;
        mParent = parent;
    }

    /**
     * 移除遮罩；未显示时什么也不做
     */
    public void dismiss() {
        if (mMaskView != null && mParent != null) {
            mParent.removeView(mMaskView);
        }
        mMaskView = null;
        mParent = null;
    }

    /**
     * 遮罩层：画半透明背景并挖出高亮区，子视图为各指引组件的视图
     */
    static class MaskView extends ViewGroup {
        private final RectF mTargetRect;
        private final float mCorner;
        private final boolean mOverlayTarget;
        private final boolean mOutsideTouchable;
        private final boolean mHasTarget;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        MaskView(Context context, RectF targetRect, int color, float corner, boolean overlayTarget,
                 boolean outsideTouchable, boolean hasTarget) {
            super(context);
            mTargetRect = targetRect;
            mCorner = corner;
            mOverlayTarget = overlayTarget;
            mOutsideTouchable = outsideTouchable;
            mHasTarget = hasTarget;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
            setWillNotDraw(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(childWidthSpec, childHeightSpec);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            RectF rect = mTargetRect;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                float x;
                float y;
                switch (lp.anchor) {
                    case Component.ANCHOR_LEFT:
                        x = rect.left - w;
                        y = fitVertical(lp.fit, rect, h);
                        break;
                    case Component.ANCHOR_TOP:
                        x = fitHorizontal(lp.fit, rect, w);
                        y = rect.top - h;
                        break;
                    case Component.ANCHOR_RIGHT:
                        x = rect.right;
                        y = fitVertical(lp.fit, rect, h);
                        break;
                    case Component.ANCHOR_BOTTOM:
                        x = fitHorizontal(lp.fit, rect, w);
                        y = rect.bottom;
                        break;
                    case Component.ANCHOR_OVER:
                    default:
                        x = rect.centerX() - w / 2f;
                        y = rect.centerY() - h / 2f;
                        break;
                }
                int left = (int) x + lp.offsetX;
                int top = (int) y + lp.offsetY;
                // 横向不超出遮罩
                left = Math.max(0, Math.min(left, width - w));
                child.layout(left, top, left + w, top + h);
            }
        }

        private static float fitHorizontal(int fit, RectF rect, int w) {
            switch (fit) {
                case Component.FIT_START:
                    return rect.left;
                case Component.FIT_END:
                    return rect.right - w;
                case Component.FIT_CENTER:
                default:
                    return rect.centerX() - w / 2f;
            }
        }

        private static float fitVertical(int fit, RectF rect, int h) {
            switch (fit) {
                case Component.FIT_START:
                    return rect.top;
                case Component.FIT_END:
                    return rect.bottom - h;
                case Component.FIT_CENTER:
                default:
                    return rect.centerY() - h / 2f;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (mHasTarget && !mOverlayTarget) {
                // 奇偶填充：目标区域被挖空
                mPath.addRoundRect(mTargetRect, mCorner, mCorner, Path.Direction.CW);
                mPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                mPath.setFillType(Path.FillType.WINDING);
            }
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 不可穿透时遮罩吃掉所有不在组件上的触摸
            return !mOutsideTouchable;
        }

        static class LayoutParams extends ViewGroup.LayoutParams {
            int anchor;
            int fit;
            int offsetX;
            int offsetY;

            LayoutParams(int width, int height) {
                super(width, height);
            }
        }
    }
}
