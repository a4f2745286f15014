/*
 * Clears the view's tag so it is no longer tied to an earlier image load.
 */
package com.mivatec.lororutil.image;

import android.widget.ImageView;

/**
 * 图片加载辅助
 */
public class ImageUtil {

    /**
     * 清除ImageView上记录的加载标记（tag），使它不再与之前发起的图片加载关联
     */
    public static void releaseTag(ImageView imageView) {
        imageView.setTag(null);
    }
}
