/*
 * Callback the presenter uses once the weekly-report share is recorded.
 */
package com.garvefen.hp.app.set.aboutus;

import com.garvefen.hp.base.BaseView;

public interface FuncWebView extends BaseView {

    //添加健康周报记录成功
    public void onAddHealthRecordSuccess();
}
