/*
 * Inherits all behaviour from LinearLayoutManager except the layout pass: an index error there
 * only prints its stack trace, and the children keep their previous layout.
 */
package com.garvefen.hp.app.ecg.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 纵向 LinearLayoutManager：数据在刷新过程中被改动时 RecyclerView 可能在布局里抛出
 * IndexOutOfBoundsException（Inconsistency detected），这里捕获它，本次布局跳过，下一次刷新再正常布局。
 */
public class FixIndexOutLinearLayoutManager extends LinearLayoutManager {

    public FixIndexOutLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Any other exception type still propagates.
            e.printStackTrace();
        }
    }
}
