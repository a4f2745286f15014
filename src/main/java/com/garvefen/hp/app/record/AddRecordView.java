/*
 * Callbacks the record presenter uses to report to its screen: per-file upload outcome by category
 * and file index, end of an upload run, fetched categories, saved or updated records, and
 * inspection creation.
 */
package com.garvefen.hp.app.record;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.http.bean.response.InspectionInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;

import java.util.List;

interface AddRecordView extends BaseView {

    void onUpload(int adjunctIndex, int fileIndex, boolean result);

    void onUploadFinished();

    void onAccessory(List<AccessoryInfo> accessories);

    void onUpdated(RecordInfo info);

    void onAdded(RecordInfo info);

    void onAddInspectionSuccess(InspectionInfo inspectionInfo);

    void onAddInspectionFailed(String reason);
}
