// Stand-in for SmartRefreshLayout 1.x's api.RefreshLayout: the old name of the served 2.x interface
// com.scwang.smart.refresh.layout.api.RefreshLayout (finishRefresh, finishLoadMore, setEnableLoadMore ... come from it).
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout extends com.scwang.smart.refresh.layout.api.RefreshLayout {
}
