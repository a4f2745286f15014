/*
 * Adds an edit mode to a ListView adapter. Each row wraps the subclass's view in a layout with a
 * checkbox that is shown only while editing. Selection lives in checkItem, keyed by ListView
 * position with header views included. itemClicked, the row checkbox, selectAllItem and
 * clearAllSelect change it, and getView rebuilds each checkbox from it. isSelectedAll follows the
 * select-all state, and itemCheckedChangeEx keeps it current before it notifies the subclass.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvefen.hp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 编辑模式adapter
 *
 */
public abstract class BaseEditAdapterStyle1 extends BaseAdapter {
    /**
     * Builds or rebinds the subclass's row content; view is null on first creation, and the
     * returned view's tag is copied onto the wrapper row.
     */
    public abstract View getViewEx(int i, View view, ViewGroup viewGroup);

    public abstract void itemCheckedChange(int i, boolean z);

    private Context context;
    private boolean isEdit = false;
    private ListView listView;

    private boolean isSelectedAll = false;

    /**
     * 被选择的项目
     */
    private final HashMap<Integer, Boolean> checkItem = new HashMap<>();

    public BaseEditAdapterStyle1(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 进入编辑模式
     */
    public void inEdit() {
        isEdit = true;
        notifyDataSetChanged();
    }

    /**
     * 退出编辑模式，返回已经被选中的项目列表
     */
    public ArrayList<Integer> outEdit() {
        // Returns null when not editing; otherwise the selection is read before the map is
        // cleared.
        if (!isEdit) {
            return null;
        }
        isSelectedAll = false;
        ArrayList<Integer> selectList = getSelectedItem();
        isEdit = false;
        checkItem.clear();
        notifyDataSetChanged();
        return selectList;
    }

    public boolean isEdit() {
        return isEdit;
    }


    /**
     * Counts only entries set to true, because an unchecked row stays in the map as false.
     */
    public boolean isAllItemBeSelect() {
        if (isSelectedAll) {
            return true;
        }
        int selectCount = 0;
        for (int item : checkItem.keySet()) {
            if (checkItem.get(item)) {
                selectCount++;
            }
        }
        return this.getCount() == selectCount;
    }

    /**
     * Unchecks visible checkboxes directly and empties the map without notifying the adapter; rows
     * bound later read the empty map and show unchecked.
     */
    public void clearAllSelect() {
        isSelectedAll = false;
        for (int item : checkItem.keySet()) {
            View view = getViewByPosition(item);
            if (view != null) {
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                if (checkItem.get(item)) {
                    checkBox.setChecked(false);
                }
            }
        }
        checkItem.clear();
    }

    /**
     * Keys run from the header count upward, e.g. 2 headers and 3 items give keys 2, 3 and 4.
     */
    public void selectAllItem() {
        isSelectedAll = true;
        if (getCount() != 0) {
            for (int i = listView.getHeaderViewsCount(); i < getCount() + listView.getHeaderViewsCount(); i++) {
                checkItem.put(i, true);
            }
        }
        notifyDataSetChanged();
    }

    public boolean itemClicked(int position) {
        if (!isEdit) {
            return false;
        }
        // Rejects header and footer rows: with 2 headers and 5 items only positions 2 to 6 pass.
        if (position + 1 <= listView.getHeaderViewsCount() || position + 1 > listView.getHeaderViewsCount() + getCount()) {
            return false;
        }
        Boolean res = checkItem.get(position);
        if (res == null) {
            res = false;
            checkItem.put(position, res);
        }
        res = !res;
        checkItem.put(position, res);
        // The on-screen checkbox is updated at once; off-screen rows take the state from the map
        // when next bound.
        View view = getViewByPosition(position);
        if (view != null) {
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setChecked(res);
        }
        itemCheckedChangeEx(position, res);
        return true;
    }

    /**
     * Only rows on screen have a child view. The child index is the position minus the first
     * visible position, e.g. position 12 with 9 first visible gives child 3.
     */
    @Nullable
    private View getViewByPosition(int position) {

        if (listView.getFirstVisiblePosition() > position || listView.getLastVisiblePosition() < position) {
            return null;
        }
        int childPosition = position - listView.getFirstVisiblePosition();
        if (childPosition >= 0) {
            return listView.getChildAt(childPosition);
        }
        return null;
    }

    public ArrayList<Integer> getSelectedItem() {

        ArrayList<Integer> selectList = new ArrayList<>();
        for (int item : checkItem.keySet()) {
            if (checkItem.get(item)) {
                selectList.add(item);
            }
        }

        return selectList;
    }

    /**
     * @return 返回的选择项目是 刨除了headerview的
     */
    public ArrayList<Integer> getSelectedItemLoseHeadViewCount() {

        ArrayList<Integer> selectList = new ArrayList<>();
        for (int item : checkItem.keySet()) {
            if (checkItem.get(item)) {
                // Turns keys back into adapter positions, e.g. key 3 with one header becomes 2.
                selectList.add(item - listView.getHeaderViewsCount());
            }
        }

        return selectList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.edit_list_item_st1, null);
            RelativeLayout relativeLayout = convertView.findViewById(R.id.child_box);
            View childView = getViewEx(position, null, relativeLayout);
            childView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            relativeLayout.addView(childView);

            // 单独设置一个tag, 和item产生关系
            convertView.setTag(childView.getTag());
            final CheckBox checkBox = convertView.findViewById(R.id.checkbox);
            // Reacts only to presses, so setChecked calls made while binding or in itemClicked do
            // not write back. The tag holds the row's current ListView position and is reset on
            // every bind, so a recycled row reports the right entry.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (buttonView.isPressed()) {
                    checkItem.put((Integer) checkBox.getTag(), isChecked);
                    itemCheckedChangeEx((Integer) checkBox.getTag(), isChecked);
                }
            });
        } else {
            RelativeLayout relativeLayout = convertView.findViewById(R.id.child_box);
            getViewEx(position, relativeLayout.getChildAt(0), parent);
        }
        final CheckBox checkBox = convertView.findViewById(R.id.checkbox);
        checkBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        Boolean res = checkItem.get(listView.getHeaderViewsCount() + position);
        if ((res != null && res) || isSelectedAll) {
            // While select-all is on, each bound row is recorded as selected so the map matches
            // the flag.
            if (res == null || !res) {
                checkItem.put(listView.getHeaderViewsCount() + position, true);
            }
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setTag(position + listView.getHeaderViewsCount());
        return convertView;
    }

    /**
     * Unchecking always clears the select-all flag, and checking sets it again only once every
     * item is selected. The subclass then gets the ListView position.
     */
    private void itemCheckedChangeEx(int position, boolean isAdd) {
        if (!isAdd) {
            isSelectedAll = false;
        } else if (isAllItemBeSelect()) {
            isSelectedAll = true;
        }
        itemCheckedChange(position, isAdd);
    }

}
