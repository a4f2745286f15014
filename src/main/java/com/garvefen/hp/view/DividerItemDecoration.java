package com.garvefen.hp.view;

import android.content.Context;

/**
 * 列表分割线：按方向（0 横向 / 1 纵向）在每一项之间画主题的 listDivider。
 * 绘制与留白由 support 库的同名装饰完成。
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
