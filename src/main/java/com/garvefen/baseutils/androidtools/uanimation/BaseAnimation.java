package com.garvefen.baseutils.androidtools.uanimation;

import android.animation.Animator;
import android.view.View;

/**
 *   动画接口
 */

public interface BaseAnimation {


    /**
     *  根据view获取动画
     *
     * @param view
     * @return 返回动画集合,里面为属性动画
     */
    Animator[] getAnimators(View view);

}
