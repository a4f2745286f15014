// Stand-in for SmartRefreshLayout 1.x's constant.SpinnerStyle: the old name holding the served 2.x constant
// (com.scwang.smart.refresh.layout.constant.SpinnerStyle) that the 2.x header/footer setters take.
package com.scwang.smartrefresh.layout.constant;

public final class SpinnerStyle {

    public static final com.scwang.smart.refresh.layout.constant.SpinnerStyle Translate =
            com.scwang.smart.refresh.layout.constant.SpinnerStyle.Translate;

    private SpinnerStyle() {
    }
}
