/*
 * Describes one file as a LiteOrm row keyed by its URL, with the owner id, an upload flag, name,
 * type code and MD5 under the COLUMN_* names. The constants let queries name the same columns.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class BtFileInfo {
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_IS_UPLOAD = "isupload";
    public static final String COLUMN_NAME = "file_name";
    public static final String COLUMN_TYPE = "file_type";
    public static final String COLUMN_URL = "file_url";
    public static final String COLUMN_MD5 = "md5";
    @Column(value = COLUMN_USER_ID)
    public String userId;

    /**
     * fileUrl is the caller-assigned primary key, so each URL has at most one row; a row saved
     * again under the same URL has the same key.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(value = COLUMN_URL)
    public String fileUrl;

    /**
     * isUpload is a plain flag set at construction; nothing in this class updates it.
     */
    @Column(value = COLUMN_IS_UPLOAD)
    public boolean isUpload;

    @Column(value = COLUMN_NAME)
    public String fileName;

    /**
     * fileType is an int code; no range check is made here.
     */
    @Column(value = COLUMN_TYPE)
    public int fileType;

    @Column(value = COLUMN_MD5)
    public String md5;

    /**
     * Only fileUrl, fileName, fileType and isUpload are assigned here. userId and md5 stay null until set.
     */
    public BtFileInfo(String fileUrl, String fileName, int fileType, boolean isUpload) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileType = fileType;
        this.isUpload = isUpload;
    }

}
