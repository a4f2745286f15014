/*
 * Decides where the "ask a doctor" entry leads, based on the user's current consultation status.
 * Consultations in progress take priority: one opens its chat, several open the consultation list.
 * Otherwise, unpaid orders raise a NoPayDialog whose confirm button opens payment for a single
 * order, or the list for several. With no status, or neither kind of order, it opens doctor
 * selection carrying the ECG record as JSON.
 */
package com.garvefen.hp.app.ecg.util;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.ecg.dialog.NoPayDialog;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.newecgconsultactivitys.ConsultManagerActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import java.util.List;

/**
 * @describe 右下角问医生功能分流
 * 1 检查 有无咨询中的订单
 * 1个 进入 ConsultChatActivity
 * 多个 进入列表
 * 2 检查 有无未支付的 订单
 * 无 进入选择医生界面
 * 1个 进入支付页面
 * 多个 进入跳转列表
 */
public class CounselDoctorUtils {
    /**
     * Checks run in a fixed order and each branch returns. For example, 2 ongoing consultations
     * plus 1 unpaid order open ConsultManagerActivity, and the unpaid order is never looked at.
     */
    public static void turnCounselDoctor(Context context, CounselStatusInfo counselStatusInfo, ECGInfo ecgInfo){

        // A null status is treated like "no orders at all" and skips straight to doctor selection.
        if (counselStatusInfo == null) {
            toChooseDoctor(context,ecgInfo);
            return;
        }

        List<ConsultInfo> counselList = counselStatusInfo.getCounselList();
        if (counselList != null && !counselList.isEmpty()) {
            //只有一个咨询中的订单 进入聊天界面
            if (counselList.size() == 1) {
                ConsultInfo consultInfo = counselList.get(0);
                // Runs before the chat screen starts, with the id of the single ongoing
                // consultation.
                RYIMManager.getManager().removeConsultId(consultInfo.counselId);
                Intent intent = new Intent(context, ConsultChatActivity.class);
                intent.putExtra("key_data", JsonUtils.toJson(consultInfo));
                context.startActivity(intent);
            } else {
                //直接进入 列表
                context.startActivity(new Intent(context, ConsultManagerActivity.class));
            }
            return;
        }

        List<OrderInfo> unPayOrders = counselStatusInfo.getUnPayOrders();
        if (unPayOrders != null && !unPayOrders.isEmpty()) {
            //有未支付的咨询订单
            NoPayDialog dialog = new NoPayDialog(context);
            // Nothing is launched unless the user confirms; dismissing the dialog ends the flow.
            // The captured list is the one read above, so its size is checked at click time.
            dialog.setOnConfirm(() -> {
                if (unPayOrders.size() == 1) {
                    OrderInfo orderInfo = unPayOrders.get(0);
                    GeneratorOrderInfo generatorOrderInfo = new GeneratorOrderInfo();
                    //保存问题
                    WXPayEntryActivity.question = orderInfo.question;
                    // Rebuilds a GeneratorOrderInfo from the existing unpaid order instead of
                    // creating a new one: the order id becomes outTradeNo and its amount becomes
                    // totalAmount.
                    generatorOrderInfo.outTradeNo = orderInfo.orderId;
                    generatorOrderInfo.totalAmount = orderInfo.amount;
                    Intent intent = new Intent(context,ConfirmPayActivity.class);
                    intent.putExtra("ext_order_info",new Gson().toJson(generatorOrderInfo))
                            .putExtra("ext_operation_type",String.valueOf(1))
                            .putExtra("ext_is_from_no_pay_item",true);
                    context.startActivity(intent);
                } else {
                    //多个跳转列表
                    Intent intent = new Intent(context, ConsultManagerActivity.class);
                    // An integer key_data of 1 distinguishes this launch from the
                    // ongoing-consultation launch, which sends no extras.
                    intent.putExtra("key_data", 1);
                    context.startActivity(intent);
                }
            }).show();
            return;
        }
        toChooseDoctor(context,ecgInfo);
    }

    /**
     * Every route that has nothing to resume ends here. The ECG record is serialized with
     * JsonUtils and flagged with hasData=true.
     */
    private static void toChooseDoctor(Context context,ECGInfo ecgInfo){
        Intent intent = new Intent(context, ChooseDoctorActivity.class);
        intent.putExtra("hasData",true);
        intent.putExtra("ecgData",JsonUtils.toJson(ecgInfo));
        context.startActivity(intent);
    }
}
