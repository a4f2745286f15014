/*
 * Callback receiving the clicked view and the item's position.
 */
package com.mivatec.lororutil.view;

import android.view.View;

/**
 * itemClick接口
 */
public interface OnItemClickListener {

    void onItemClick(View v, int position);
}
