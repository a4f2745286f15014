/*
 * Drives a grid of watch faces whose cells are built in code: each cell is a vertical LinearLayout
 * with an image above a single-line name, and getView reuses cells through a Holder stored as the
 * view tag. setData copies the caller's list into mData, and mCurBeanId holds the selected beanId.
 * On each bind getView compares every bean's beanId with mCurBeanId to give the image a blue 2dp
 * rounded stroke and a blue name, or a transparent stroke and dark text. setCurBeanId does not
 * refresh on its own, so the caller must call notifyDataSetChanged after it.
 */
package com.garvefen.hp.app.set.watchset.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.app.set.watchset.bean.WatchBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 表盘选择网格：每格显示表盘图片和名称，beanId 等于当前选中 id 的一格加蓝色边框、名称变蓝。
 */
public class WatchChooseAdapter extends BaseAdapter {

    /**
     * Both colors are opaque ARGB values, and the selected color is used for the border stroke as
     * well as for the name text.
     */
    private static final int COLOR_SELECTED = 0xff1476d9;
    private static final int COLOR_NORMAL_TEXT = 0xff252525;

    private final Context mContext;
    /**
     * The adapter owns this copy, so later changes to the caller's list only show after setData is
     * called again.
     */
    private final List<WatchBean> mData = new ArrayList<>();
    /**
     * 当前选中的表盘 beanId，-1 表示没有
     */
    private int mCurBeanId = -1;

    public WatchChooseAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * 换成另一组表盘（全部 / 指针 / 数字）并刷新
     */
    public void setData(List<WatchBean> data) {
        // Clearing first replaces the old set instead of appending to it, and a null list leaves
        // the grid empty.
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public WatchBean getData(int position) {
        // This matches getItem and throws IndexOutOfBoundsException for a position outside 0 to
        // getCount()-1.
        return mData.get(position);
    }

    /**
     * 设置选中的 beanId，调用方随后 notifyDataSetChanged
     */
    public void setCurBeanId(int beanId) {
        this.mCurBeanId = beanId;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WatchBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Any convertView handed back by the grid was built here with a Holder tag, so the cast
        // below always holds.
        if (convertView == null) {
            holder = new Holder();
            convertView = createItemView(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        WatchBean bean = mData.get(position);
        holder.image.setImageResource(bean.resId);
        holder.name.setText(bean.name);
        // With mCurBeanId at -1, only a bean whose beanId is also -1 would be drawn as selected.
        boolean selected = bean.beanId == mCurBeanId;
        // The stroke is set again on every bind, using a transparent color when the cell is not
        // selected, so a recycled cell that was selected before loses its old border.
        holder.border.setStroke(dp(2), selected ? COLOR_SELECTED : 0x00000000);
        holder.name.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL_TEXT);
        return convertView;
    }

    private View createItemView(Holder holder) {
        int padding = dp(6);
        LinearLayout item = new LinearLayout(mContext);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(padding, padding, padding, padding);
        item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(mContext);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(padding, padding, padding, padding);
        // The drawable is kept in the holder so getView can change its stroke in place, and its
        // fill stays transparent so only the stroke shows around the padded image.
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(dp(8));
        border.setColor(0x00000000);
        image.setBackground(border);
        item.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView name = new TextView(mContext);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(4);
        item.addView(name, nameLp);

        holder.image = image;
        holder.border = border;
        holder.name = name;
        return item;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(2)
     * is 2 * 2.75 + 0.5 = 6.0, which gives 6 px, and dp(6) is 17.0, which gives 17 px.
     */
    private int dp(float value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static class Holder {
        ImageView image;
        GradientDrawable border;
        TextView name;
    }
}
