package com.garvefen.hp.http.bean.response.followdetailinfo;

/**
 * An uploaded file of an inspection item (InspectionProjectBean.uploadUrl). The app reads no field
 * of it.
 */
public class UploadUrlBean {
}
