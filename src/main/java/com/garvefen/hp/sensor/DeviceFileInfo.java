/*
 * LiteOrm entity for the device_file_info table, recording each device log file by its full name,
 * with its device type, its path and whether it has been uploaded.
 */
package com.garvefen.hp.sensor;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 描述： 设备日志文件信息
 */
@Table("device_file_info")
public class DeviceFileInfo {


    public static final String DEVICE_FILE_TYPE_DEFAULT = ""; //默认

    public static final String DEVICE_FILE_TYPE_JKW = "jkw"; // 手环日志文件
    public static final String DEVICE_FILE_TYPE_JKC = "jkc"; // 体脂称日志文件
    public static final String DEVICE_FILE_TYPE_TXJ = "txj";

    /**
     * fileName is the primary key and is assigned by the caller rather than generated, so it must
     * be unique per file.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("filename")
    public String fileName;   //文件全名包含后缀
    @Column("devicetype")
    public String deviceType ; //设备型号
    @Column("path")
    public String path ; //文件路径
    @Column("isupload")
    public boolean isUpload = false ; //文件是否已经上传

}
