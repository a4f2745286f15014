/*
 * Callbacks through which the presenter hands back a saved blood-pressure record after an add or
 * an update.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.BPInfo;

/**
 * 血压增加和更新的结果回调
 */
interface AddBPView extends BaseView {

    void onAddSuccess(BPInfo bpInfo);

    void onUpdateSuccess(BPInfo bpInfo);

}
