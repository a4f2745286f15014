/*
 * Declares the callbacks that UserPresenter invokes for profile, VIP status, rent, account removal
 * and report list results; every method has an empty default body, so an implementing screen
 * overrides only the ones it reacts to.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;

import java.util.List;

public interface UserView extends BaseView {

    default void onInfo(UserInfo info){}

    default void onUpdated(UserInfo info){}

    default void updataFailure(String msg){}

    default void onGetStatusSuccess(VipStatusInfo vipStatusInfo){};

    default void onGetStatusFailed(String msg){};

    default void onRentInfo(RentInfo rentInfo){}

    default void onRemoveUserSuccess(){}

    default void onRemoveUserFailed(String msg){}

    default void onQueryReportListSuccess(List<ReportInfo> results){};

    default void onQueryReportListFailed(String msg){};
}
