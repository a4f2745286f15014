/*
 * RecyclerView adapter for lists with a single item layout. Every holder is inflated from the same
 * layout resource, and binding is left to the subclass's itemSet. The adapter keeps the caller's
 * List object as given, so changes made to it show only after updateDataSet, and a null list
 * counts as empty. SingleViewHolder caches child views by id so repeated binds avoid findViewById.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView只有一种类型子用的
 */
public abstract class SingleRecyclerAdapter<T> extends RecyclerView.Adapter<SingleRecyclerAdapter.SingleViewHolder> {
    private final int layout;
    private final List<T> data;
    private final Context context;

    public SingleRecyclerAdapter(Context context, @LayoutRes int layout, List<T> data) {
        this.context = context;
        this.layout = layout;
        this.data = data;
    }

    @Override
    @NonNull
    public SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the view itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new SingleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SingleViewHolder holder, int position) {
        itemSet(holder, position);
    }

    /**
     * 真正绑定相关数据
     */
    public abstract void itemSet(@NonNull SingleViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * 获得相应的数据
     */
    public T getItem(int pos) {
        // Returns null only when there is no list; an out-of-range position still throws from
        // List.get.
        return data == null ? null : data.get(pos);
    }

    /**
     * 更新数据集
     */
    public void updateDataSet() {
        notifyDataSetChanged();
    }

    /**
     * 用于快速寻找控件且相对性能高
     */
    public static class SingleViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();

        public SingleViewHolder(View itemView) {
            super(itemView);
        }

        public View view(@IdRes int id) {
            return view(id, View.class, null);
        }

        public <T extends View> T view(@IdRes int id, Class<T> clazz) {
            return view(id, clazz, null);
        }

        /**
         * clazz only fixes the type parameter. The cast in the overload below is unchecked, so a
         * wrong class fails with ClassCastException where the result is used.
         */
        public <T extends View> T view(@IdRes int id, Class<T> clazz, OnFirstFindView<T> listener) {
            return view(id, listener);
        }

        public <T> T view(@IdRes int id, OnFirstFindView<T> listener) {
            View v = views.get(id);
            // A null from findViewById is also stored, and SparseArray returns null for it. A
            // missing id is therefore searched again on each call, and the listener runs again
            // each time.
            if (v == null) {
                v = itemView.findViewById(id);
                views.put(id, v);
                if (listener != null) {
                    listener.onFind((T) v);
                }
            }
            return (T) v;
        }

        public interface OnFirstFindView<T> {
            void onFind(T v);
        }
    }
}
