package com.garvefen.hp.app.newecgconsultactivitys.pay;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;

import java.util.ArrayList;

/**
 * 支付页面接口
 */

public interface IConsultingPayView extends BaseView {

	/**
	 * 获取订单信息失败
	 *
	 * @param reason 错误描述
	 */
	void getOrderInfoFailed(String reason);

	/**
	 * 获取订单信息成功
	 *
	 * @param generatorOrderInfo 订单信息
	 */
	void getOrderInfoSuccess(GeneratorOrderInfo generatorOrderInfo);

	/**
	 * 支付失败
	 *
	 * @param reason 错误描述
	 */
	void onPayFailed(String reason);

	/**
	 * 支付成功后，发送通知给服务器，同步结果
	 *
	 * @param paySuccessInfo 成功信息
	 */
	void onPaySuccess(PaySuccessInfo paySuccessInfo);

	/**
	 * 查询收费信息
	 *
	 * @param amount 总金额
	 */
	void amount(float amount);

	/**
	 * 查询收费失败
	 */
	void queryFileFeeFailed();

	/**
	 * 上传图片成功
	 *
	 * @param messages 信息
	 */
	void onUploadImgSuccess(ArrayList<NormalMessageInfo> messages);

	/**
	 * 上传图片失败
	 */
	void uploadImgFialed();

	/**
	 * 消息支付调用回调支付成功
	 *
	 * @param payGeneratorOrderInfo 支付成功返回信息
	 */
	void onPayGeneratorOrderSuccess(PayGeneratorOrderInfo payGeneratorOrderInfo);

	/**
	 * 消息支付回调支付失败
	 *
	 * @param reason 失败原因
	 */
	void onPayGeneratorOrderFailed(String reason);
}
