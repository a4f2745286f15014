/*
 * Static view helpers: copying a view's rendering into a standalone Bitmap, attaching compound
 * drawables to a TextView by resource id, and toggling visibility while ignoring null views.
 */
package com.garvefen.hp.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

public class ViewUtils {
    /**
     * Enables and builds the drawing cache, copies it with Bitmap.createBitmap at full width and
     * height, then disables the cache. Expects a laid-out view with non-zero size, so that the
     * cache exists.
     */
    public static Bitmap getViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(drawingCache, 0, 0, drawingCache.getWidth(), drawingCache.getHeight());
        // Turning the cache off releases it; the copy made above stays valid for the caller.
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }


    /**
     * 按资源id加载textView各方向的drawable并设置其边界
     */
    public static void setDrawable(TextView textView, @DrawableRes int left, @DrawableRes int top, @DrawableRes int right, @DrawableRes int bottom) {
        // Resource id 0 means no drawable on that side, and its slot stays null.
        Drawable leftDrawable = null, topDrawable = null, rightDrawable = null, bottomDrawable = null;
        if (left != 0) {
            leftDrawable = ContextCompat.getDrawable(textView.getContext(), left);
            // setCompoundDrawables draws each drawable within the bounds already set, so bounds
            // are sized to the intrinsic width and height; without them the drawable would not
            // appear.
            leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        }

        if (top != 0) {
            topDrawable = ContextCompat.getDrawable(textView.getContext(), top);
            topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
        }

        if (right != 0) {
            rightDrawable = ContextCompat.getDrawable(textView.getContext(), right);
            rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
        }

        if (bottom != 0) {
            bottomDrawable = ContextCompat.getDrawable(textView.getContext(), bottom);
            bottomDrawable.setBounds(0, 0, bottomDrawable.getIntrinsicWidth(), bottomDrawable.getIntrinsicHeight());
        }
        // All four sides are replaced at once, so a side passed as 0 loses any drawable it had
        // before.
        textView.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }

    /**
     * Shows the view, or removes it from layout with GONE; a null view is ignored.
     */
    public static void visibleWith(View view, boolean isShow) {
        if (view == null) {
            return;
        }
        if (isShow) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Like visibleWith, but hides with INVISIBLE, so the view keeps its space in the layout.
     */
    public static void invisibleWith(View view, boolean isInvisibleShow) {
        if (view == null) {
            return;
        }
        if (isInvisibleShow) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }
}
