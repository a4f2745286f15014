/*
 * Base class that fills in ids and clickability for expandable list adapters, so subclasses only
 * supply group and child counts, data and views.
 */
package com.garvefen.hp.common;

import android.widget.BaseExpandableListAdapter;

/**
 * 可展开列表适配器的简化基类：子类只需实现分组 / 子项的数量、数据和视图，
 * id 直接使用位置，子项都可以点击。
 */
public abstract class AbstractSimpleExpandableListAdapter extends BaseExpandableListAdapter {

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Children in different groups can share an id, which is allowed because hasStableIds
        // reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, which shift whenever the data changes, so they are not stable.
        return false;
    }

    /**
     * 子项可选中，ExpandableListView 的 OnChildClickListener 才会收到点击
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
