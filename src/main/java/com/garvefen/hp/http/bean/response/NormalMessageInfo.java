/*
 * Carries one chat or notification message. Gson reads it from JSON through the @SerializedName
 * keys, and LiteOrm stores it in tab_normal_messageinfo through the @Column names. The nested
 * Params type holds the file details attached to a message and is annotated as its own table,
 * tab_params, keyed by a file id that the caller supplies. Both types implement Serializable, so a
 * message and its Params can go through Java serialization as one object graph. The accessors only
 * read or write the public fields and add no checks.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * LiteOrm creates and queries the table under this name. Renaming it points the class at a
 * different table, so rows stored under the old name are no longer read.
 */
@Table("tab_normal_messageinfo")
public class NormalMessageInfo implements Serializable {

    /**
     * Holds the same text as the outTradeNo column annotation below. Queries that filter by order
     * can use this constant and stay in step with the mapping.
     */
    public static final String COLUMN_ORDER_ID = "outTradeNo";

    /**
     * 消息发送者 患者
     */
    public static final int MESSAGE_SENDER_PATIENT = 1;
    /**
     * 消息发送者 医生
     */
    public static final int MESSAGE_SENDER_DOC = 2;

    /**
     * id
     */
    @Column("id")
    @SerializedName("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    public int id;

    @SerializedName("content")
    @Column("content")
    public String content;

    /**
     * Params is a nested JSON object. It stays null when the message has no params key, so callers
     * of getParams must allow for null.
     */
    @SerializedName("params")
    @Column("params")
    public Params params;
    //消息通知类型
    @SerializedName("type")
    @Column("type")
    public String type;

    /**
     * The small image's width and height are primitives, so they read as 0.0 when the JSON leaves
     * them out; an absent size and a zero size look the same.
     */
    @SerializedName("smallWidth")
    @Column("smallWidth")
    public double smallWidth;

    @SerializedName("smallHeight")
    @Column("smallHeight")
    public double smallHeight;
    @SerializedName("small_img_url")
    @Column("small_img_url")
    public String small_img_url;

    /**
     * Gson builds this class through its no-argument constructor, so this initializer runs first.
     * A message whose JSON has no sender key keeps 1 (MESSAGE_SENDER_PATIENT), while a key of 2
     * gives MESSAGE_SENDER_DOC.
     */
    @SerializedName("sender")
    @Column("sender")
    public int sender = MESSAGE_SENDER_PATIENT;

    /**
     * Stored under COLUMN_ORDER_ID, so a query on that constant matches this field. It has no
     * accessor and is used through the public field.
     */
    @SerializedName("outTradeNo")
    @Column(COLUMN_ORDER_ID)
    public String outTradeNo;

    @SerializedName("senderUserId")
    @Column("senderUserId")
    public String senderUserId;

    public double getSmallHeight() {
        return smallHeight;
    }

    public void setSmallHeight(double smallHeight) {
        this.smallHeight = smallHeight;
    }

    public double getSmallWidth() {
        return smallWidth;
    }

    public void setSmallWidth(double smallWidth) {
        this.smallWidth = smallWidth;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * File details attached to a message. fileId is the row key, and because the caller assigns
     * it, fileId must be set before a Params is saved on its own.
     */
    @Table("tab_params")
    public static class Params implements Serializable {

        @Column("fileId")
        @SerializedName("fileId")
        @PrimaryKey(AssignType.BY_MYSELF)
        public String fileId;
        @Column("startTime")
        @SerializedName("startTime")
        public String startTime;
        @Column("endTime")
        @SerializedName("endTime")
        public String endTime;
        @Column("dataRemark")
        @SerializedName("dataRemark")
        public String dataRemark;
        @Column("size")
        @SerializedName("size")
        public int size;

        @Column("analysis")
        @SerializedName("analysis")
        public int analysis;

        /**
         * isCollect and analysis are int codes from the server and read as 0 when the key is
         * absent.
         */
        @Column("isCollect")
        @SerializedName("isCollect")
        public int isCollect;
        // 设备类型版本
        @Column("deviceTypeVer")
        @SerializedName("deviceTypeVer")
        public String deviceTypeVer;
        // 文件是否付费
        @Column("hasPay")
        @SerializedName("hasPay")
        public boolean hasPay;

        /**
         * Null, not empty, when the JSON has no disease key. Java serialization of the enclosing
         * message also writes this list, and that succeeds only if Disease is serializable.
         */
        @Column("disease")
        @SerializedName("disease")
        public ArrayList<Disease> disease;

        /**
         * 存储文件付费类型
         */
        @SerializedName("saveFilePayType")
        @Column("saveFilePayType")
        public int saveFilePayType;

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getDataRemark() {
            return dataRemark;
        }

        public void setDataRemark(String dataRemark) {
            this.dataRemark = dataRemark;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getAnalysis() {
            return analysis;
        }

        public void setAnalysis(int analysis) {
            this.analysis = analysis;
        }

        public ArrayList<Disease> getDisease() {
            return disease;
        }

        public void setDisease(ArrayList<Disease> disease) {
            this.disease = disease;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public int getIsCollect() {
            return isCollect;
        }

        public void setIsCollect(int isCollect) {
            this.isCollect = isCollect;
        }

        public String getDeviceTypeVer() {
            return deviceTypeVer;
        }

        public void setDeviceTypeVer(String deviceTypeVer) {
            this.deviceTypeVer = deviceTypeVer;
        }

        public boolean isHasPay() {
            return hasPay;
        }

        public void setHasPay(boolean hasPay) {
            this.hasPay = hasPay;
        }

        public int getSaveFilePayType() {
            return saveFilePayType;
        }

        public void setSaveFilePayType(int saveFilePayType) {
            this.saveFilePayType = saveFilePayType;
        }
    }



    public String getSmall_img_url() {
        return small_img_url;
    }

    public void setSmall_img_url(String small_img_url) {
        this.small_img_url = small_img_url;
    }

    public int getSender() {
        return sender;
    }

    /**
     * The value is not checked against the two sender constants, so any int can be stored here.
     */
    public void setSender(int sender) {
        this.sender = sender;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }
}
