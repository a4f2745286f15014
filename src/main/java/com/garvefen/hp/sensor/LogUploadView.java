/*
 * Callback through which the presenter hands over the server's log upload request.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.LogInfo;

interface LogUploadView extends BaseView {

    void onIsUploadLog(LogInfo info);

}
