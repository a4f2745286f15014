/*
 * Callbacks a big-file ECG screen implements for filter start and success, downloads and their
 * progress, full-file assembly and decoded data.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.base.BaseView;

public interface TXJ3BigFileView extends BaseView
{
    public void onFilterStart();

    public void onFilterSuccess();

    public void downLoadSuccess();

    public void downLoadProgress(String fileName, int totalLength, int currentLength);

    public void onMakeUpAllFileSuccess(String allFilePath);

    public void onDecode(BaseECGPresenter.DecodedData data);

}
