/*
 * Holds the application Context for later calls, divides doubles, and sizes a ListView to its full
 * content so that it can sit inside a scrolling parent.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 通用工具
 */
public class Utils {

    private static Context sContext;

    private Utils() {
    }

    /**
     * 保存应用 Context，供其后的工具调用使用
     */
    public static void init(Context context) {
        // Keeping the application context rather than an Activity avoids holding a finished
        // Activity in a static field.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 浮点除法 a / b
     */
    public static double divideDouble(double a, double b) {
        // A b of 0 gives Infinity, or NaN when a is also 0, following IEEE double arithmetic.
        return a / b;
    }

    /**
     * 嵌在滚动容器里的 ListView 按全部条目的实际高度撑开：条目高度之和加分割线，再加 extraHeight（底部按钮高度），
     * 使最后一条不被底部按钮挡住。pageSize 为每页条数，列表已加载的条目都会计入。
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int pageSize, int extraHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        // Call this after the list has been laid out, because its current width is the limit each
        // row is measured against.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < count; i++) {
            // Each row is inflated fresh, with no recycled view, and measured with unbounded
            // height to get its natural size.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, 3 rows of 100 px, 2 px dividers and an extraHeight of 48 give 300 + 2 * 2 +
        // 48 = 352 px.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0) + extraHeight;
        listView.setLayoutParams(params);
    }
}
