/*
 * Lets a WheelView show the items of a list. The count treats a null list as empty, and any index
 * outside the list returns an empty string instead.
 */
package com.garvefen.hp.view.wheeltime;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

/**
 * 以列表为数据的滚轮适配器。列表按引用保存。
 */
public class ArrayWheelAdapter<T> implements WheelAdapter<T> {

    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 越界时返回空串
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getItem(int index) {
        if (items != null && index >= 0 && index < items.size()) {
            return items.get(index);
        }
        // Reached for a null list, for a negative index, or for an index at or past the list size.
        return (T) "";
    }
}
