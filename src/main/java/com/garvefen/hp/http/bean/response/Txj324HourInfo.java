/*
 * Holds one recording record as parsed from a server response, and converts it into an ECGInfo for
 * the rest of the app. Every field is plain storage behind a getter and setter. Many are typed
 * Object because no concrete type is fixed for them, so callers must check or cast what was
 * parsed. The static getEcgInfo is the only logic: it derives two local file paths from startTime,
 * formats both timestamps through DateUtils and copies a subset of the fields. Anything it does
 * not copy stays on this object only, such as year, month, day, fileSize or createTime.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;

/**
 * With no explicit constructor, the default one leaves every int and long at 0 and every reference
 * at null until a setter or a deserializer fills it.
 */
public class Txj324HourInfo {

    /**
     * analysis : 0
     * beatsDisData : null
     * clientType : 0
     * createTime : 0
     * dataRemark : null
     * day : 0
     * deviceNumber : string
     * deviceTypeVer : string
     * dhrDisease : null
     * dhrDoctorId : null
     * dhrName : null
     * dhrStatus : 0
     * dhrTaskTime : null
     * disease : null
     * endTime : 0
     * fileSize : 0
     * filetime : null
     * id : string
     * imei : null
     * imgUrl : null
     * isCollect : 0
     * isOwn : 0
     * markData : null
     * md5 : string
     * month : 0
     * operator : null
     * pvcImgName : null
     * reportName : null
     * reportTime : null
     * saveFilePayType : 0
     * secretKeyId : null
     * startTime : 0
     * type : string
     * updateImg : 0
     * url : string
     * userId : string
     * vectorType : 0
     * xjkpicUrl : null
     * year : 0
     */

    private int analysis;
    /**
     * Fields typed Object accept whatever value the parser produces: null, a string, a number or a
     * nested structure. Nothing in this class reads them, so their shape is left to callers.
     */
    private Object beatsDisData;
    private int clientType;
    /**
     * createTime, startTime and endTime are longs, so large timestamp values fit; only startTime
     * and endTime reach getEcgInfo.
     */
    private long createTime;
    private Object dataRemark;
    private int day;
    private String deviceNumber;
    private String deviceTypeVer;
    private Object dhrDisease;
    private Object dhrDoctorId;
    private Object dhrName;
    private int dhrStatus;
    private Object dhrTaskTime;
    private Object disease;
    private long  endTime;
    /**
     * Held as an int, so it tops out at Integer.MAX_VALUE; getEcgInfo does not carry it over.
     */
    private int fileSize;
    private Object filetime;
    private String id;
    private Object imei;
    private Object imgUrl;
    private int isCollect;
    private int isOwn;
    private Object markData;
    private String md5;
    private int month;
    private Object operator;
    private Object pvcImgName;
    private Object reportName;
    private Object reportTime;
    private int saveFilePayType;
    private Object secretKeyId;
    /**
     * startTime drives both local file names built in getEcgInfo, so changing it changes where the
     * recording is looked for on disk.
     */
    private long startTime;
    private String type;
    private int updateImg;
    private String url;
    private String userId;
    private int vectorType;
    private Object xjkpicUrl;
    private int year;

    public int getAnalysis() {
        return analysis;
    }

    public void setAnalysis(int analysis) {
        this.analysis = analysis;
    }

    public Object getBeatsDisData() {
        return beatsDisData;
    }

    public void setBeatsDisData(Object beatsDisData) {
        this.beatsDisData = beatsDisData;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Object getDataRemark() {
        return dataRemark;
    }

    public void setDataRemark(Object dataRemark) {
        this.dataRemark = dataRemark;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getDeviceTypeVer() {
        return deviceTypeVer;
    }

    public void setDeviceTypeVer(String deviceTypeVer) {
        this.deviceTypeVer = deviceTypeVer;
    }

    public Object getDhrDisease() {
        return dhrDisease;
    }

    public void setDhrDisease(Object dhrDisease) {
        this.dhrDisease = dhrDisease;
    }

    public Object getDhrDoctorId() {
        return dhrDoctorId;
    }

    public void setDhrDoctorId(Object dhrDoctorId) {
        this.dhrDoctorId = dhrDoctorId;
    }

    public Object getDhrName() {
        return dhrName;
    }

    public void setDhrName(Object dhrName) {
        this.dhrName = dhrName;
    }

    public int getDhrStatus() {
        return dhrStatus;
    }

    public void setDhrStatus(int dhrStatus) {
        this.dhrStatus = dhrStatus;
    }

    public Object getDhrTaskTime() {
        return dhrTaskTime;
    }

    public void setDhrTaskTime(Object dhrTaskTime) {
        this.dhrTaskTime = dhrTaskTime;
    }

    public Object getDisease() {
        return disease;
    }

    public void setDisease(Object disease) {
        this.disease = disease;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public Object getFiletime() {
        return filetime;
    }

    public void setFiletime(Object filetime) {
        this.filetime = filetime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getImei() {
        return imei;
    }

    public void setImei(Object imei) {
        this.imei = imei;
    }

    public Object getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(Object imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public int getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(int isOwn) {
        this.isOwn = isOwn;
    }

    public Object getMarkData() {
        return markData;
    }

    public void setMarkData(Object markData) {
        this.markData = markData;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Object getOperator() {
        return operator;
    }

    public void setOperator(Object operator) {
        this.operator = operator;
    }

    public Object getPvcImgName() {
        return pvcImgName;
    }

    public void setPvcImgName(Object pvcImgName) {
        this.pvcImgName = pvcImgName;
    }

    public Object getReportName() {
        return reportName;
    }

    public void setReportName(Object reportName) {
        this.reportName = reportName;
    }

    public Object getReportTime() {
        return reportTime;
    }

    public void setReportTime(Object reportTime) {
        this.reportTime = reportTime;
    }

    public int getSaveFilePayType() {
        return saveFilePayType;
    }

    public void setSaveFilePayType(int saveFilePayType) {
        this.saveFilePayType = saveFilePayType;
    }

    public Object getSecretKeyId() {
        return secretKeyId;
    }

    public void setSecretKeyId(Object secretKeyId) {
        this.secretKeyId = secretKeyId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUpdateImg() {
        return updateImg;
    }

    public void setUpdateImg(int updateImg) {
        this.updateImg = updateImg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVectorType() {
        return vectorType;
    }

    public void setVectorType(int vectorType) {
        this.vectorType = vectorType;
    }

    public Object getXjkpicUrl() {
        return xjkpicUrl;
    }

    public void setXjkpicUrl(Object xjkpicUrl) {
        this.xjkpicUrl = xjkpicUrl;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Works on the given info rather than on this, and calls its getters at once, so info must not
     * be null. The result shares the String references of info instead of copying them, which is
     * harmless because strings are immutable.
     */
    public static ECGInfo getEcgInfo(Txj324HourInfo info) {
        ECGInfo ecgInfo = new ECGInfo();
        // Raw file path: the directory FileUtils picks for startTime, the platform separator, then
        // startTime rendered by DateUtils.getTimeString with format argument 6, and the .tx3all
        // extension. Two records with the same startTime therefore resolve to the same file.
        ecgInfo.path = FileUtils.getSensorPath(info.getStartTime()) + File.separator + DateUtils.getTimeString(info.getStartTime(), 6) + ".tx3all";
        ecgInfo.url = info.url;
        ecgInfo.dhrStatus = info.dhrStatus;
        ecgInfo.deviceNumber = info.deviceNumber;
        ecgInfo.analysis = info.analysis;
        ecgInfo.deviceTypeVer = info.deviceTypeVer;
        // Both timestamps go from the numeric form kept here to the yyyyMMddHHmmss text that
        // ECGInfo holds, through DateUtils.
        ecgInfo.endTime = DateUtils.format_yyyyMMddHHmmss(info.endTime);
        ecgInfo.startTime = DateUtils.format_yyyyMMddHHmmss(info.startTime);
        // Same directory and base name as path, differing only in the .tx3ecg extension, so the
        // two files always sit side by side.
        ecgInfo.filterPath = FileUtils.getSensorPath(info.getStartTime()) + File.separator + DateUtils.getTimeString(info.getStartTime(), 6) + ".tx3ecg";
        ecgInfo.md5 = info.md5;
        ecgInfo.type = info.type;
        ecgInfo.userId = info.userId;
        ecgInfo.id = info.id;
        return ecgInfo;
    }
}
