/*
 * Lets an implementer accept an OnItemClickListener for item clicks.
 */
package com.mivatec.lororutil.view;

/**
 * item点击设置接口
 */
public interface ItemClickAble {
    void setOnItemClickListener(OnItemClickListener itemClickListener);
}
