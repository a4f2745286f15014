package com.garvefen.hp.widget.guide.base;

import android.view.LayoutInflater;
import android.view.View;

/**
 * The contract for one guide overlay piece: the view it shows, which side it anchors to, its fit
 * position, and x/y offsets read together with the anchor. The anchor values 1 to 5 do not overlap
 * the fit values 0x10 to 0x30.
 */
public interface Component {
    /** 圆角矩形 */
    int ROUNDRECT = 0;
    /** 圆形 */
    int CIRCLE = 1;

    /** 左侧锚定 */
    int ANCHOR_LEFT = 1;
    /** 顶部锚定 */
    int ANCHOR_TOP = 2;
    /** 右侧锚定 */
    int ANCHOR_RIGHT = 3;
    /** 底部锚定 */
    int ANCHOR_BOTTOM = 4;
    /** 重心锚定 */
    int ANCHOR_OVER = 5;

    /** 填充靠左（靠上） */
    int FIT_START = 0x10;

    /** 填充居中 */
    int FIT_CENTER = 0x20;

    /** 填充靠右（靠下） */
    int FIT_END = 0x30;

    /**
     * 获得要显示的view
     *
     * @param inflater 布局填充器
     * @return view
     */
    View getView(LayoutInflater inflater);

    /**
     * 获得锚定的方式，可选值{@link #ANCHOR_LEFT}、{@link #ANCHOR_TOP}、
     * {@link #ANCHOR_RIGHT}、{@link #ANCHOR_BOTTOM}、{@link #ANCHOR_OVER}
     *
     * @return 锚定方式
     */
    int getAnchor();

    /**
     * 获得填充的位置，可选值{@link #FIT_START}、{@link #FIT_CENTER}、
     * {@link #FIT_END}
     *
     * @return 填充位置
     */
    int getFitPosition();

    /**
     * 获得x轴的相对位移，需结合{@link #getAnchor()}
     *
     * @return 相对位移
     */
    int getXoffset();

    /**
     * 获得y轴的相对位移，需结合{@link #getAnchor()}
     *
     * @return 相对位移
     */
    int getYoffset();
}
