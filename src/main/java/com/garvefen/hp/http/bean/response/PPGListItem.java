package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

/**
 * One PPG record (getPpgList), also kept by LiteOrm in table_ppg_info. The server fields are
 * merged into the stored row by PPGModel.updateLocalEcgInfo; grnpath, doctorReviseResult and
 * updateDisplay are local state. Times are in milliseconds.
 */
@Table("table_ppg_info")
public class PPGListItem {

    /**
     * Row key given by the database. A record is matched to its row by userId and fileId, and
     * fileId is unique, so storing a record again replaces its row. Its JSON key is not "id", so a
     * server id can never land in it.
     */
    @SerializedName("localId")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("id")
    public long id;
    @Unique
    @Column("fileId")
    public String fileId;
    @Column("userId")
    public String userId;
    @Column("userName")
    public String userName;
    @Column("userPhoneNumber")
    public String userPhoneNumber;
    //0 男 1 女
    @Column("sex")
    public int sex;
    @Column("birthday")
    public String birthday;
    @Column("deviceNum")
    public String deviceNum;
    @Column("deviceTypeVer")
    public String deviceTypeVer;
    @Column("fileName")
    public String fileName;
    @Column("fileSize")
    public long fileSize;
    @Column("fileType")
    public int fileType;
    @Column("md5")
    public String md5;
    @Column("startTime")
    public long startTime;
    @Column("endTime")
    public long endTime;
    @Column("createTime")
    public long createTime;
    @Column("day")
    public int day;
    //平均心率
    @Column("averageRate")
    public int averageRate;
    //0 未分析 1 已分析
    @Column("analysis")
    public int analysis;
    //分析结果，含 "1" 为房颤
    @Column("diseaseType")
    public String diseaseType;
    @Column("imgUrl")
    public String imgUrl;
    //医生修正的结果
    @Column("doctorReviseResult")
    public String doctorReviseResult;
    //本地grn文件路径
    @Column("grnpath")
    public String grnpath;
    @Column("updateDisplay")
    public int updateDisplay;
    /**
     * Local file path and visibility, matched by PPGActivity when it looks for a stored grn file.
     */
    @Column("path")
    public String path;
    @Column("isShow")
    public boolean isShow;

    @Override
    public String toString() {
        return "PPGListItem{" +
                "id=" + id +
                ", fileId='" + fileId + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceNum='" + deviceNum + '\'' +
                ", deviceTypeVer='" + deviceTypeVer + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", md5='" + md5 + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", analysis=" + analysis +
                ", diseaseType='" + diseaseType + '\'' +
                ", grnpath='" + grnpath + '\'' +
                ", updateDisplay=" + updateDisplay +
                '}';
    }
}
