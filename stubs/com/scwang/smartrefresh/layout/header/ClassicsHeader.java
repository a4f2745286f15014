// Stand-in for SmartRefreshLayout 1.x's header.ClassicsHeader: the old name of the served 2.x classic header
// (io.github.scwang90:refresh-header-classics, com.scwang.smart.refresh.header.ClassicsHeader).
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;

public class ClassicsHeader extends com.scwang.smart.refresh.header.ClassicsHeader {

    public ClassicsHeader(Context context) {
        super(context);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
