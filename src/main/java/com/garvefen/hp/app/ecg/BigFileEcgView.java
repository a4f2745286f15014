/*
 * Callbacks through which BigFileEcgPresenter delivers the 24-hour file list or a failure reason.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.Txj324HourInfo;

import java.util.List;

/**
 * <p> 描述： 大文件心电的回调
 */
public interface BigFileEcgView extends BaseView {

    void onQuery24FileSuccess(List<Txj324HourInfo> datas);

    void onQuery24FileFailed(String reason);
}
