/*
 * Form fields describing a file upload, with the file type codes as constants.
 */
package com.garvefen.hp.http.bean.request;

import com.google.gson.annotations.SerializedName;

public class UploadFileBean extends BaseBean {

    /**
     * transient keeps filepath out of BaseBean.form and out of Gson output, so the path is not
     * sent as a field while toString still prints it.
     */
    @SerializedName("filepath")public transient String filepath;
    @SerializedName("type")public String type;
    @SerializedName("md5")public String md5;
    @SerializedName("name")public String name;
    /**
     * Fields without SerializedName use their Java names as form keys, for example "dataRemark".
     */
    public String dataRemark;
    /**
     * isOwn is an int, so it is always in the form, as "0" when unset, while the String fields are
     * left out when null.
     */
    public int isOwn;
    public String isCompress;
    public String deviceTypeVer;
    public String deviceNumber;
    public String reportTime;
    public String operator;
    public String markData;

    //各种文件类型
    public static final String FILE_TYPE_IMG = "img";
    public static final String FILE_TYPE_ZIP = "zip";
    public static final String FILE_TYPE_APK = "apk";
    public static final String FILE_TYPE_LOG = "log";
    public static final String FILE_TYPE_AAR = "arr";
    public static final String FILE_TYPE_EHR = "ehr";
    public static final String FILE_TYPE_DATA = "data";
    public static final String FILE_TYPE_SPO = "spo";
    public static final String FILE_TYPE_BHR = "bhr";
    public static final String FILE_TYPE_GRN = "grn";
    public static final String FILE_TYPE_PPG = "ppg";
    public static final String FILE_TYPE_XJKPIC= "xjkpic";
    public static final String FILE_TYPE_ECG_ALL= "all";
    public static final String FILE_TYPE_ALL_DATA= "alldat";
    public static final String FILE_TYPE_MRK= "mrk";

    @Override
    public String toString() {
        // Prints every instance field, the transient filepath included.
        return "UploadFileBean{" +
                "filepath='" + filepath + '\'' +
                ", type='" + type + '\'' +
                ", md5='" + md5 + '\'' +
                ", name='" + name + '\'' +
                ", dataRemark='" + dataRemark + '\'' +
                ", isOwn=" + isOwn +
                ", isCompress='" + isCompress + '\'' +
                ", deviceTypeVer='" + deviceTypeVer + '\'' +
                ", deviceNumber='" + deviceNumber + '\'' +
                ", reportTime='" + reportTime + '\'' +
                ", operator='" + operator + '\'' +
                ", markData='" + markData + '\'' +
                '}';
    }
}
