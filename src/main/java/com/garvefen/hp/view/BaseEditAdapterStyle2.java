/*
 * Adds an edit mode to a ListView adapter in which selection belongs to data items. Entries in
 * checkItem pair an item with a selected flag and are found through isTheSameObj. itemClicked,
 * selectAllItem, setDefaultSelectedItem and getView create or update entries, and getSelectedItems
 * reads them back in the order they were added. A selected row shows its fl_selected_box overlay.
 * Select-all can be disabled, which blocks selectAllItem and makes isAllItemBeSelect report false.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.ECGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑模式adapter
 *
 */
public abstract class BaseEditAdapterStyle2<T> extends BaseAdapter {
    /**
     * Selection is tracked by item, not position, so it follows the data. An entry matches when
     * isTheSameObj returns true.
     */
    public abstract View getViewEx(int i, View view, ViewGroup viewGroup);

    /**
     * Receives the ListView position, header views included, and the new selected state.
     */
    public abstract void itemCheckedChange(int i, boolean z);

    /**
     * getTheSameObj passes stored data first and itemClicked passes it second, so an
     * implementation must give the same answer in either order.
     */
    public abstract boolean isTheSameObj(T t1, T t2);

    /**
     * An entry is kept after it is deselected, with selected set to false.
     */
    private class SelectBean {
        public SelectBean(T data, boolean selected) {
            this.data = data;
            this.selected = selected;
        }

        T data;
        boolean selected;

        public SelectBean() {

        }

    }

    private Context context;
    private boolean isEdit = false;
    private ListView listView;

    private boolean isSelectedAll = false;

    // 是否禁用全选
    private boolean disableSelecAll = false;

    public void setDisableSelecAll() {
        disableSelecAll = true;
    }

    public void setEnableSelecAll() {
        disableSelecAll = false;
    }


    /**
     * 设置item默认选中
     *
     * @param items
     */
    public void setDefaultSelectedItem(List<T> items) {
        // Appends one selected entry per item without looking for existing matches and without
        // redrawing. items must not be null.
        for (T item : items) {
            checkItem.add(new SelectBean(item, true));
        }

    }


    /**
     * 被选择的项目
     */
    private final ArrayList<SelectBean> checkItem = new ArrayList<>();


    public BaseEditAdapterStyle2(Context context, ListView listView) {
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
    public ArrayList<T> outEdit() {
        if (!isEdit) {
            return null;
        }
        isSelectedAll = false;
        ArrayList<T> selectList = getSelectedItems();
        isEdit = false;
        checkItem.clear();
        notifyDataSetChanged();
        return selectList;
    }

    public boolean isEdit() {
        return isEdit;
    }


    public boolean isAllItemBeSelect() {

        // While select-all is disabled this reports false, so selecting every row by hand never
        // turns isSelectedAll on.
        if (disableSelecAll) {
            return false;
        }

        if (isSelectedAll) {
            return true;
        }

        int selectCount = 0;

        for (SelectBean bean : checkItem) {
            if (bean.selected) {
                selectCount++;
            }
        }

        return this.getCount() == selectCount;
    }

    /**
     * Empties the list and redraws, which hides every overlay.
     */
    public void clearAllSelect() {
        isSelectedAll = false;

        checkItem.clear();
        notifyDataSetChanged();

    }

    public void selectAllItem() {
        if (disableSelecAll) {
            return;
        }
        isSelectedAll = true;
        if (getCount() != 0) {
            for (int i = 0; i < getCount(); i++) {

                // Uses adapter indexes with no header offset, and adds or re-marks an entry for
                // every item so outEdit returns them all.
                SelectBean selectBean = getTheSameObj((T) getItem(i));
                if (selectBean == null) {
                    checkItem.add(new SelectBean((T) getItem(i), true));
                } else {
                    selectBean.selected = true;
                }

            }
        }
        notifyDataSetChanged();
    }

    public boolean itemClicked(int position) {

        if (!isEdit) {
            return false;
        }
        // Passes only item rows, e.g. positions 1 to 4 with 1 header and 4 items. The item index
        // is the position minus the header count, so position 3 maps to item 2.
        if (position + 1 <= listView.getHeaderViewsCount() || position + 1 > listView.getHeaderViewsCount() + getCount()) {
            return false;
        }

        SelectBean selectBean = null;

        for (SelectBean bean : checkItem) {
            if (isTheSameObj((T) getItem(position - listView.getHeaderViewsCount()), bean.data)) {
                selectBean = bean;
                break;
            }
        }
        // An item with no entry is selected on its first click; an existing entry flips.
        if (selectBean == null) {
            selectBean = new SelectBean((T) getItem(position - listView.getHeaderViewsCount()), true);
            checkItem.add(selectBean);
        } else {
            selectBean.selected = !selectBean.selected;
        }

        // Updates the visible row at once; off-screen rows get the state when getView binds them.
        View view = getViewByPosition(position);
        if (view != null) {
            FrameLayout frameLayout = view.findViewById(R.id.fl_selected_box);
            frameLayout.setVisibility(selectBean.selected ?  View.VISIBLE : View.GONE);
        }
        itemCheckedChangeEx(position, selectBean.selected);

        return true;
    }


    /**
     * True when the item at adapter index postition has an id equal to the id of any element of
     * list. The adapter's items must be ECGInfo, and a null or empty list gives false.
     */
    public boolean isEcgSelect(List<ECGInfo> list, int postition) {
        if (list != null && list.size() > 0) {
            for (ECGInfo item : list) {
                if (((ECGInfo) getItem(postition)).id.equals(item.id)) {
                    return true;
                }
            }
        }

        return false;

    }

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

    public ArrayList<T> getSelectedItems() {

        ArrayList<T> selectList = new ArrayList<>();

        for (SelectBean bean : checkItem) {
            if (bean.selected) {
                selectList.add(bean.data);
            }
        }


        return selectList;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.edit_list_item_st2, null);
            RelativeLayout relativeLayout = convertView.findViewById(R.id.child_box);
            View childView = getViewEx(position, null, relativeLayout);
            childView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            relativeLayout.addView(childView);
            convertView.setTag(childView.getTag());
        } else {
            RelativeLayout relativeLayout = convertView.findViewById(R.id.child_box);
            getViewEx(position, relativeLayout.getChildAt(0), parent);
        }
        FrameLayout frameLayout = convertView.findViewById(R.id.fl_selected_box);
        Object t = getItem(position);


        // The overlay shows when the item's entry is selected or select-all is on.
        SelectBean selectBean = getTheSameObj((T) t);
        frameLayout.setVisibility((selectBean != null && selectBean.selected) || isSelectedAll ? View.VISIBLE : View.GONE);
        // While select-all is on, each bound item gets a selected entry so getSelectedItems
        // includes it.
        if (isSelectedAll) {
            if (selectBean == null) {
                checkItem.add(new SelectBean((T) t, true));
            } else {
                selectBean.selected = true;
            }
        }

        return convertView;
    }

    /**
     * Unselecting clears select-all; selecting sets it only when isAllItemBeSelect agrees.
     */
    private void itemCheckedChangeEx(int position, boolean isAdd) {
        if (!isAdd) {
            isSelectedAll = false;
        } else if (isAllItemBeSelect()) {
            isSelectedAll = true;
        }
        itemCheckedChange(position, isAdd);
    }

    /**
     * Linear search that returns the first matching entry, or null.
     */
    private SelectBean getTheSameObj(T t2) {
        for (SelectBean bean : checkItem) {
            if (isTheSameObj(bean.data, t2)) {
                return bean;
            }
        }
        return null;
    }

}
