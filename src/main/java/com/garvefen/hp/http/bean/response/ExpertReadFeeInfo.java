/*
 * Carries a fee as a double and a doctor level as an int, reached only through getters and
 * setters, with no serialization annotations.
 */
package com.garvefen.hp.http.bean.response;

public class ExpertReadFeeInfo {


    /**
     * 费用
     */
    private double payCost;
    /**
     * 医生级别
     */
    private int doctorLevel;

    public double getPayCost() {
        return payCost;
    }

    public void setPayCost(double payCost) {
        this.payCost = payCost;
    }

    public int getDoctorLevel() {
        return doctorLevel;
    }

    public void setDoctorLevel(int doctorLevel) {
        this.doctorLevel = doctorLevel;
    }
}
