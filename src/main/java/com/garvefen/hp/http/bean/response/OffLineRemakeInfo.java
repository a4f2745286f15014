/*
 * Keeps a remark and mark data for one file, stored locally by LiteOrm in
 * table_offline_remake_info and exchanged as JSON through Gson. Rows are keyed by fileId, which
 * the caller assigns, so each file has at most one row.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

@Table("table_offline_remake_info")
public class OffLineRemakeInfo extends BaseBean {
    /**
     * Column names matching the annotations below, for building queries on the key and on the
     * remark column.
     */
    public static final String COL_FILEID = "fileId";
    public static final String COL_DATAREMAKE = "dataRemark";


    @SerializedName("fileId")
    @Column("fileId")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String fileId;

    @SerializedName("dataRemark")
    @Column("dataRemark")
    public String dataRemark;

    /**
     * markData has no accessor and is read and written through the public field.
     */
    @SerializedName("markData")
    @Column("markData")
    public String markData;


    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDataRemark() {
        return dataRemark;
    }

    public void setDataRemark(String dataRemark) {
        this.dataRemark = dataRemark;
    }

}
