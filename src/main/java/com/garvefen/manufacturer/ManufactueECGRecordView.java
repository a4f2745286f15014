/*
 * Callbacks a screen implements to receive ECG record results: replacing or appending page data,
 * load failure or end of data, monthly counts, delete outcome, date-selection changes and the
 * empty state.
 */
package com.garvefen.manufacturer;

import com.garvefen.hp.base.BaseView;

import java.util.List;

public interface ManufactueECGRecordView extends BaseView {

    void onManufactueSetNewData(List<ManufactureEcgRecordInfo> list);

    void onManufactueAddData(List<ManufactureEcgRecordInfo> tmpList);

    void onManufactueShowNetRequestFail();

    void onManufactueShowLoadCompleteAllData();

    void onManufactueEcgNum(int[] month, int localOldReportCount);

    void onManufactueDeleteSuccess();

    void onManufactueDeleteFailure(String msg);

    void onManufactueDateChanged(boolean isSelectDayOfMonth);

    void onManufactueEmpty();
}
