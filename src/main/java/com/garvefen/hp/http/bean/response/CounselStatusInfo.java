/*
 * Pairs the unpaid orders with the consultation list from one response, each held as a list behind
 * a getter and setter; toString prints both lists.
 */
package com.garvefen.hp.http.bean.response;

import java.util.List;

public class CounselStatusInfo {

    private List<OrderInfo> unPayOrders;
    private List<ConsultInfo> counselList;

    public List<OrderInfo> getUnPayOrders() {
        return unPayOrders;
    }

    public void setUnPayOrders(List<OrderInfo> unPayOrders) {
        this.unPayOrders = unPayOrders;
    }

    public List<ConsultInfo> getCounselList() {
        return counselList;
    }

    public void setCounselList(List<ConsultInfo> counselList) {
        this.counselList = counselList;
    }

    @Override
    public String toString() {
        return "CounselStatusInfo{" +
                "unPayOrders=" + unPayOrders +
                ", counselList=" + counselList +
                '}';
    }
}
