/*
 * Maps one stored event row to the LiteOrm table txjevent. Each row holds the device number,
 * packet type, event time, owner, creation and deletion times, a delete flag, a data file path and
 * its MD5, an upload flag and a download-failure value. The string constants at the end equal the
 * column names given in the @Column annotations.
 */
package com.garvefen.hp.ble;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * eventTime is the primary key with BY_MYSELF assignment, so the caller must set it before saving,
 * because LiteOrm does not generate it. Two events with the same eventTime share one key.
 */
@Table("txjevent")
public class TXJEvent {
    /**
     * The column is named devicenumber in lowercase, unlike the field. The field has no accessor,
     * so callers set it directly.
     */
    @Column("devicenumber")
    public String deviceNumber;
    /**
     * 第几包数据
     */
    @Column("type")
    int type;

    /**
     * 事件发生时间
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("eventTime")
    private String eventTime;

    /**
     * 用户手机号
     */
    @Column("userId")
    String userId;
    /**
     * 创建时间
     */
    @Column("createTime")
    long createTime;
    /**
     * 删除时间
     */
    @Column("deleteTime")
    long deleteTime;
    /**
     * 是否删除
     */
    @Column("isDelete")
    boolean isDelete;
    /**
     * 数据根路径
     */
    @Column("dataFilePath")
    String dataFilePath;
    /**
     * 数据文件md5
     */
    @Column("dataFileMD5")
    String dataFileMD5;
    /**
     * 是否上传到服务器
     */
    @Column("uploadServer")
    boolean uploadServer;

    /**
     * 是否下载失败
     */
    @Column("downloadFail")
    int downloadFail;

    /**
     * Stored as an int rather than a boolean, so callers can record more than two states; a new
     * object starts at 0.
     */
    public int getDownloadFail() {
        return downloadFail;
    }

    public void setDownloadFail(int downloadFail) {
        this.downloadFail = downloadFail;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    /**
     * The getter is isDelete and the setter is setDelete, both backed by the isDelete field and
     * column.
     */
    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public String getDataFileMD5() {
        return dataFileMD5;
    }

    public void setDataFileMD5(String dataFileMD5) {
        this.dataFileMD5 = dataFileMD5;
    }

    public boolean isUploadServer() {
        return uploadServer;
    }

    public void setUploadServer(boolean uploadServer) {
        this.uploadServer = uploadServer;
    }

    /**
     * deviceNumber, type and downloadFail are not part of this text.
     */
    @Override
    public String toString() {
        return "TXJEvent{" +
                "eventTime='" + eventTime + '\'' +
                ", userId='" + userId + '\'' +
                ", createTime=" + createTime +
                ", deleteTime=" + deleteTime +
                ", isDelete=" + isDelete +
                ", dataFilePath='" + dataFilePath + '\'' +
                ", dataFileMD5='" + dataFileMD5 + '\'' +
                ", uploadServer=" + uploadServer +
                '}';
    }

    public static final String CREATETIME = "createTime";
    public static final String TYPE = "type";
    /**
     * Names the primary-key column.
     */
    public static final String EVENTTIME = "eventTime";
    public static final String USERID = "userId";
    /**
     * Lowercase, matching the devicenumber column rather than the field name deviceNumber.
     */
    public static final String DEVICENUMBER = "devicenumber";
    public static final String ISDELETE = "isDelete";
    public static final String DATAFILEMD5 = "dataFileMD5";
    public static final String DATAFILEPATH = "dataFilePath";
    public static final String DELETETIME = "deleteTime";
    public static final String UPLOADSERVER = "uploadServer";
    public static final String DOWNLOADFAIL = "downloadFail";

}
