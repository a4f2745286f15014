/*
 * Adds load-more and data-changed callbacks to the base loading view.
 */
package com.garvefen.hp.app.record;

import com.garvefen.hp.base.BaseLoadView;

/**
 * 档案
 */
interface RecordView extends BaseLoadView {

    void onLoadMore(boolean canLoad);

    void onDataChanged();
}
