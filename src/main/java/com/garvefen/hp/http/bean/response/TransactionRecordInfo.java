package com.garvefen.hp.http.bean.response;

/**
 * One entry of the cash flow (queryTransactionRecord). createTime is in milliseconds; amount is
 * the text shown. flowType 1, 3, 4 and 7 are payments, the others money coming back.
 */
public class TransactionRecordInfo {
    private String cashFlowId;
    private String orderId;
    private int flowType;
    private String amount;
    private long createTime;

    public String getCashFlowId() {
        return cashFlowId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getFlowType() {
        return flowType;
    }

    public String getAmount() {
        return amount;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * 交易类型名称 of a flowType.
     */
    public String getOrderTypeName(int flowType) {
        switch (flowType) {
            case 1:
                return "咨询支付";
            case 2:
                return "咨询退款";
            case 3:
                return "会员支付";
            case 4:
                return "专家读图支付";
            case 5:
                return "会员退款";
            case 6:
                return "专家读图退款";
            case 7:
                return "设备租赁支付";
            default:
                return "其他";
        }
    }
}
