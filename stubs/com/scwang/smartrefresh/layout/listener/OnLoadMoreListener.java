// Stand-in for SmartRefreshLayout 1.x's listener.OnLoadMoreListener: the app implements onLoadMore with the old
// RefreshLayout type; the served 2.x kernel calls the 2.x method, which hands on to it.
package com.scwang.smartrefresh.layout.listener;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener extends com.scwang.smart.refresh.layout.listener.OnLoadMoreListener {

    void onLoadMore(@NonNull RefreshLayout refreshLayout);

    /**
     * 2.x 内核传入的是布局本身，旧名 SmartRefreshLayout 同时实现了旧版 RefreshLayout。
     */
    @Override
    default void onLoadMore(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        onLoadMore((RefreshLayout) refreshLayout);
    }
}
