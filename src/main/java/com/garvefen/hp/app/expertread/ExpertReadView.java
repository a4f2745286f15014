/*
 * Callbacks through which a view receives a coupon query result, a list of ECGInfo records, and
 * either fetched messages or a failure reason.
 */
package com.garvefen.hp.app.expertread;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;

import java.util.ArrayList;

public interface ExpertReadView extends BaseView {
    void onQueryCouponSuccess(MyCouponsInfo data);

    void queryListSuccess(ArrayList<ECGInfo> data);

    void onGetInfomsSuccess(ArrayList<JPushMessageInfo> data);

    void onGetInfomsFailed(String reason);
}
