package com.garvefen.hp.entity;

/**
 * The doctor and fee of a paid continuation of a consult (queryDoctorCost). consultId is filled by
 * the app from the consult it belongs to.
 */
public class DoctorCostEntity {
    //医生id
    public String id;
    public String name;
    public String photo;
    public String phone;
    //咨询费用（元）
    public float counselFee;
    //咨询id
    public String consultId;
}
