/*
 * Maps one recorded sensor file to LiteOrm columns: its md5 key, a linked ECG md5, local path,
 * size, start and end times, owning user id, and upload and show flags. The COLUMN_ constants
 * repeat the column names so queries can use them without retyping the literals. toString prints
 * every field for logging.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class SensorFileInfo {

    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_ECG_MD5 = "ECGMd5";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_IS_UPLOAD = "isUpload";
    public static final String COLUMN_IS_SHOW = "isShow";


    /**
     * The md5 string is the primary key and the caller supplies it, so two files with the same md5
     * resolve to one row.
     */
    @Column(COLUMN_MD5)
    @PrimaryKey(AssignType.BY_MYSELF)
    public String md5;

    /** 绑定ECGMD5*/
    @Column(COLUMN_ECG_MD5)
    public String ECGMd5;

    @Column(COLUMN_PATH)
    public String path;

    @Column("size")
    public long size;

    /**
     * Start and end times are stored as strings here, not as numbers.
     */
    @Column("startTime")
    public String startTime;

    @Column("endTime")
    public String endTime;

    @Column(COLUMN_USER_ID)
    public String userId;

    @Column(COLUMN_IS_UPLOAD)
    public boolean isUpload;

    @Column(COLUMN_IS_SHOW)
    public boolean isShow;


    /**
     * Lists every persisted field in declaration order, with string values in single quotes.
     */
    @Override
    public String toString() {
        return "SensorFileInfo{" +
                "md5='" + md5 + '\'' +
                ", ECGMd5='" + ECGMd5 + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", userId='" + userId + '\'' +
                ", isUpload=" + isUpload +
                ", isShow=" + isShow +
                '}';
    }
}
