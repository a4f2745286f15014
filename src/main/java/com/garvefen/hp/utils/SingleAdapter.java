/*
 * getView inflates a row only when no recycled view is offered. It stores a SingleViewHolder in
 * the row's tag, reuses that holder on later passes, and hands it to the subclass's itemSet
 * together with the position. The holder caches child views by id, so repeated binding avoids
 * walking the view tree with findViewById. getCount and getItem read the list at call time, so
 * edits to the caller's list show up after notifyDataSetChanged.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView / GridView 只有一种条目布局时用的适配器：按 layout 创建条目，复用 SingleViewHolder，
 * 子类在 itemSet 里绑定数据。数据列表按引用保存，null 视为空。
 */
public abstract class SingleAdapter<T> extends BaseAdapter {
    private final Context context;
    private final int layout;
    private final List<T> data;

    public SingleAdapter(Context context, @LayoutRes int layout, List<T> data) {
        this.context = context;
        this.layout = layout;
        this.data = data;
    }

    /**
     * 真正绑定相关数据
     */
    public abstract void itemSet(@NonNull SingleViewHolder holder, int position);

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * 获得相应的数据；data 为 null 时返回 null，越界时由列表抛出异常
     */
    @Override
    public T getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SingleViewHolder holder;
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the layout params from the XML
            // without adding the row to the list itself.
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new SingleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row carries a holder because this adapter sets a tag on every row it
            // creates in the branch above.
            holder = (SingleViewHolder) convertView.getTag();
        }
        itemSet(holder, position);
        return convertView;
    }

    /**
     * 条目的控件缓存：view(id) 第一次查找后缓存
     */
    public static class SingleViewHolder {
        public final View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        public SingleViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View view(@IdRes int id) {
            return view(id, View.class);
        }

        /**
         * clazz 只用于推断返回类型，不做检查
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V view(@IdRes int id, Class<V> clazz) {
            View v = views.get(id);
            // A null result from findViewById is stored too, but SparseArray.get also returns null
            // for it, so a missing id is searched again on every call.
            if (v == null) {
                v = itemView.findViewById(id);
                views.put(id, v);
            }
            // Erasure makes this cast unchecked; a wrong clazz shows up as a ClassCastException
            // where the caller assigns the result.
            return (V) v;
        }
    }
}
