package com.garvefen.hp.http.bean.response.followdetailinfo;

/**
 * A blood pressure entry of an inspection item (InspectionProjectBean.bloodPressure). The app
 * reads no field of it.
 */
public class BPBean {
}
