/*
 * Models one ECG record that Gson reads from JSON through @SerializedName keys and that LiteOrm
 * stores in table_ecg_info through @Column names. The COLUMN_ constants supply several of those
 * names, so each column name is written once as a constant. eid is the auto-increment local key,
 * while md5 and id are each marked unique on their own. It implements Serializable and Cloneable:
 * clone gives a shallow copy, and toString renders most fields as one line of text.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;
import java.util.ArrayList;

@Table("table_ecg_info")
public class ECGInfo implements Cloneable, Serializable {


    public static final String COLUMN_ID = "id";//外部id(ECG的编号)
    public static final String COLUMN_MD5 = "md5";//外部id(ECG的文件MD5)
    public static final String COLUMN_USER_ID = "userId";//外部id
    public static final String COLUMN_START_TIME = "startTime";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DHR_STATUS = "dhrStatus";
    public static final String COLUMN_DHR_DISEASE = "dhrDisease";
    public static final String COLUMN_IS_SHOW = "isShow";
    public static final String COLUMN_IS_UPLOAD = "isUpload";//是否上传到服务器
    public static final String COLUMN_DEVICE_TYPE = "deviceTypeVer";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_PATH = "path";
    /**
     * Uses snake_case, unlike the camelCase field filterPath that it names.
     */
    public static final String COLUMN_FILTER_PATH = "filter_path";
    public static final String COLUMN_DATAURL = "dataUrl";
    /**
     * Lacks the COLUMN_ prefix but is used the same way, as the column name for saveFilePayType.
     */
    public static final String SAVE_FILE_PAYTYPE = "saveFilePayType";
    /**
     * Marked unique on its own, as is id below, so the table cannot hold two rows with the same
     * md5, nor two with the same id.
     */
    @Unique
    @SerializedName("md5")
    @Column(value = COLUMN_MD5)
    public String md5;
    @Unique
    @SerializedName("id")
    @Column(value = COLUMN_ID)
    public String id;
    @SerializedName("userId")
    @Column(value = COLUMN_USER_ID)
    public String userId;
    /**
     * Bound to the key jkastartTime in both JSON and the table, which differs from the field name;
     * it is held as a long, while startTime is a string.
     */
    @SerializedName("jkastartTime")
    @Column(value = "jkastartTime")
    public long jkaStartTimeInDevice;
    @SerializedName("startTime")
    @Column(value = COLUMN_START_TIME)
    public String startTime;
    @SerializedName("endTime")
    @Column(value = "endTime")
    public String endTime;
    /**
     * year, month and day are separate ints that sit beside the string startTime and endTime.
     */
    @SerializedName("year")
    @Column(value = "year")
    public int year;
    @SerializedName("updateImg")
    @Column(value = "updateImg")
    public String updateImg;
    @SerializedName("dataUrl")
    @Column(value = COLUMN_DATAURL)
    public String dataUrl;
    /**
     * agrurl and agrpath are mapped under their own names in both JSON and the table.
     */
    @SerializedName("agrurl")
    @Column(value = "agrurl")
    public String agrurl;
    @SerializedName("agrpath")
    @Column(value = "agrpath")
    public String agrpath;
    @SerializedName("month")
    @Column(value = COLUMN_MONTH)
    public int month;
    @Column(value = COLUMN_PATH)
    public String path;
    @Column(value = COLUMN_FILTER_PATH)
    public String filterPath;
    @SerializedName("disease")
    @Column(value = "disease")
    public ArrayList<Disease> disease;
    @SerializedName("imgUrl")
    @Column(value = "imgUrl")
    public String imgUrl;
    @SerializedName("url")
    @Column(value = COLUMN_URL)
    public String url;
    @SerializedName("analysis")
    @Column(value = "analysis")
    public int analysis;
    @SerializedName("counselStatus")
    @Column(value = "counselStatus")
    public int counselStatus;
    @SerializedName("counselId")
    @Column(value = "counselId")
    public String counselId;
    @SerializedName("isOwn")
    @Column(value = "isOwn")
    public int isOwn;
    @SerializedName("dataRemark")
    @Column(value = "dataRemark")
    public String dataRemark;
    @SerializedName("isCollect")
    @Column(value = "isCollect")
    public int isCollect;
    @SerializedName("createDay")
    @Column(value = "createDay")
    public String createDay;
    @SerializedName("type")
    @Column(value = "type")
    public String type;
    /**
     * start, end and comfidence are deprecated but still mapped to JSON and to columns, so they
     * are still read and stored.
     */
    @SerializedName("start")
    @Column(value = "start")
    @Deprecated
    public int start;//分析数据开始位置
    @SerializedName("end")
    @Column(value = "end")

    @Deprecated
    public int end;//分析数据结束位置
    @SerializedName("comfidence")
    @Column(value = "comfidence")
    @Deprecated
    public int comfidence;//已废弃
    @SerializedName("size")
    @Column(value = "size")
    public long size;
    /**
     * isShow and isUpload are false until set, and both have COLUMN_ constants for naming their
     * columns.
     */
    @SerializedName("isShow")
    @Column(value = COLUMN_IS_SHOW)
    public boolean isShow;
    @SerializedName("isUpload")
    @Column(value = COLUMN_IS_UPLOAD)
    public boolean isUpload;
    //ECG所属的设备
    @SerializedName("deviceTypeVer")
    @Column(value = COLUMN_DEVICE_TYPE)
    public String deviceTypeVer;
    @SerializedName("markData")
    @Column(value = "markData")
    public String markData;
    @SerializedName("deviceNumber")
    @Column(value = "deviceNumber")
    public String deviceNumber;
    @SerializedName("ehrPath")
    @Column(value = "ehrPath")
    public String ehrPath;
    @SerializedName("beatsDisData")
    @Column(value = "beatsDisData")
    public ArrayList<BeatDisease> beatsDisData;
    @SerializedName("pvcImgName")
    @Column(value = "pvcImgName")
    public String pvcImgName;
    @SerializedName("dhrStatus")
    @Column(value = COLUMN_DHR_STATUS)
    public int dhrStatus;
    @SerializedName("dhrDisease")
    public DhrDisease dhrDisease;
    @SerializedName("hasAF")
    @Column(value = "hasAF")
    public boolean hasAF = false;
    @SerializedName("dhrDiseaseStr")
    @Column(value = COLUMN_DHR_DISEASE)
    public String dhrDiseaseStr;
    /**
     * Local primary key that LiteOrm numbers on insert; a new object holds 0 until then, and the
     * field has no JSON key.
     */
    @Column(value = "eid")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    public int eid;
    //医生诊断结果
    @SerializedName("doctorReviseResult")
    @Column(value = "doctorReviseResult")
    public String doctorReviseResult;
    public int updateDisplay = 1;//是否更新同步心电状态 - 1更新  0不更新
    public boolean cachePicture = true;
    @SerializedName("txjEventTime")
    @Column(value = "txjEventTime")
    public long txjEventTime;
    @SerializedName("day")
    @Column(value = COLUMN_DAY)
    public int day;
    @SerializedName("updateDataFlag")
    @Column(value = "updateDataFlag")
    public int updateDataFlag;//数据是否需要更新

    @SerializedName("saveFilePayType")
    @Column(value = SAVE_FILE_PAYTYPE)
    public int saveFilePayType;

    @SerializedName("hasPay")
    @Column(value = "hasPay")
    public boolean hasPay;

    @SerializedName("testAbbr")
    @Column(value = "testAbbr")
    public String testAbbr;

    /**
     * Object.clone copies field values only, so the clone shares the disease and beatsDisData
     * lists and any DhrDisease object with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        // Covers most fields but leaves out, among others, jkaStartTimeInDevice, agrurl, agrpath,
        // hasAF, dhrStatus, doctorReviseResult, saveFilePayType, hasPay and testAbbr, so check
        // those directly.
        return "ECGInfo{" +
                "eid=" + eid +
                ", md5='" + md5 + '\'' +
                ", id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", updateImg='" + updateImg + '\'' +
                ", dataUrl='" + dataUrl + '\'' +
                ", path='" + path + '\'' +
                ", filterPath='" + filterPath + '\'' +
                ", size=" + size +
                ", disease=" + disease +
                ", imgUrl='" + imgUrl + '\'' +
                ", url='" + url + '\'' +
                ", analysis=" + analysis +
                ", counselStatus=" + counselStatus +
                ", counselId='" + counselId + '\'' +
                ", isOwn=" + isOwn +
                ", dataRemark='" + dataRemark + '\'' +
                ", isCollect=" + isCollect +
                ", createDay='" + createDay + '\'' +
                ", type='" + type + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", comfidence=" + comfidence +
                ", isShow=" + isShow +
                ", isUpload=" + isUpload +
                ", deviceTypeVer='" + deviceTypeVer + '\'' +
                ", markData='" + markData + '\'' +
                ", deviceNumber='" + deviceNumber + '\'' +
                ", ehrPath='" + ehrPath + '\'' +
                ", beatsDisData=" + beatsDisData +
                ", pvcImgName='" + pvcImgName + '\'' +
                ", dhrDisease=" + dhrDisease +
                ", dhrDiseaseStr='" + dhrDiseaseStr + '\'' +
                ", updateDisplay=" + updateDisplay +
                ", cachePicture=" + cachePicture +
                ", txjEventTime=" + txjEventTime +
                ", updateDataFlag=" + updateDataFlag +
                '}';
    }
}
