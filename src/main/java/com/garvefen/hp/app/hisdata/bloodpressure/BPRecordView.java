/*
 * Callback the presenter uses to tell the record screen its list changed.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import com.garvefen.hp.base.BaseLoadView;

interface BPRecordView extends BaseLoadView {
    void onDataChanged();
}
