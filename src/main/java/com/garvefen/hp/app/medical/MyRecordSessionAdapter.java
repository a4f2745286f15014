/*
 * Passes an item layout, a header layout and MyRecordSession entries to the base section adapter,
 * whose convertHead and convertItem hooks bind header rows and record rows; both hooks set nothing
 * here.
 */
package com.garvefen.hp.app.medical;

import com.garvefen.baseutils.androidtools.uadapter.BaseSectionQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;

import java.util.List;

public class MyRecordSessionAdapter extends BaseSectionQuickAdapter<MyRecordSession> {

    public MyRecordSessionAdapter(int layoutResId, int sectionHeadResId, List<MyRecordSession> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, MyRecordSession item) {

    }

    @Override
    protected void convertItem(BaseViewHolder helper, MyRecordSession item) {

    }
}
