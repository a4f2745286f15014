package com.garvefen.hp.http.bean.response;

/**
 * 咨询订单信息 (queryConsultOrderInfo): the consult an order paid for. status 0 means the consult
 * is closed; statusDes is the server's text for the status.
 */
public class ConsultOrderInfo {
    private String counselId;
    private String userId;
    private String doctorId;
    private String doctorName;
    private String doctorPhone;
    private String counselDateTime;
    private float counselFee;
    private int status;
    private String statusDes;

    public String getCounselId() {
        return counselId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public String getCounselDateTime() {
        return counselDateTime;
    }

    public float getCounselFee() {
        return counselFee;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDes() {
        return statusDes;
    }
}
