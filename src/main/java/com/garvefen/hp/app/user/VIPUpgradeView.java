/*
 * Callbacks the VIP purchase screen implements so its presenter can deliver the tier list, a
 * created order, a confirmed payment or a failure message.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.RenewInfo;
import com.garvefen.hp.http.bean.response.VipUpgradeOrderInfo;

import java.util.ArrayList;

public interface VIPUpgradeView extends BaseView {
    void onGetRenewListSuccess(ArrayList<RenewInfo> renewInfos);

    void onGenerateOrderSuccess(VipUpgradeOrderInfo vipUpgradeOrderInfo);

    void onVipPaySuccess(PaySuccessOrderInfo paySuccessOrderInfo);

    void onVipPayFiled(String msg);
}
