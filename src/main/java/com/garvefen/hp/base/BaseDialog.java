/*
 * Dialog base class whose constructors both drop the title bar and make the window background
 * transparent, so the content layout draws its own shape. showAtBottom and showAtCenter only edit
 * the window's LayoutParams and don't call show, so the caller still has to show the dialog. Both
 * methods do nothing when there is no window.
 */
package com.garvefen.hp.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框基类：无标题、透明窗口背景（由内容布局自己画背景），
 * 并提供贴底全宽 showAtBottom 和居中按屏宽比例 showAtCenter 两种摆放方式。
 */
public class BaseDialog extends Dialog {

    public BaseDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init() {
        // 必须在 setContentView 之前
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            // Without this, the default dialog background would frame the content layout's own
            // background and corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * 贴在屏幕底部，宽度占满
     */
    public void showAtBottom() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The changed LayoutParams only take effect once they are written back to the window.
        window.setAttributes(lp);
    }

    /**
     * 居中显示，宽度为屏幕宽度乘以 widthPercent（如 0.8 即 80%）
     */
    public void showAtCenter(float widthPercent) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // On a screen 1080 px wide, widthPercent 0.8 gives (int) 864.0 = 864 px, and the height
        // wraps the content.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthPercent);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}
