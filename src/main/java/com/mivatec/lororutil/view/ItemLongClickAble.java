/*
 * Accepts the long-click listener, which uses the same OnItemClickListener type as ordinary item
 * clicks.
 */
package com.mivatec.lororutil.view;

/**
 * item长点击设置接口
 */
public interface ItemLongClickAble {
    void setOnItemLongClickListener(OnItemClickListener itemClickListener);
}
