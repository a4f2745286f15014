// Stand-in for SmartRefreshLayout 1.x's footer.ClassicsFooter: the old name of the served 2.x classic footer
// (io.github.scwang90:refresh-footer-classics, com.scwang.smart.refresh.footer.ClassicsFooter; its static texts
// such as REFRESH_FOOTER_NOTHING are inherited).
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;

public class ClassicsFooter extends com.scwang.smart.refresh.footer.ClassicsFooter {

    public ClassicsFooter(Context context) {
        super(context);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
