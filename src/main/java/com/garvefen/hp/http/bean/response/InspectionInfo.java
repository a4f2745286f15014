/*
 * Describes one inspection entry that is read from JSON and persisted by LiteOrm, with every field
 * private behind getters and setters. flowId is the primary key with AssignType.BY_MYSELF, so the
 * caller supplies its value rather than the database.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

public class InspectionInfo extends BaseBean {
    public static final String COL_FLOW_ID = "flowId";
    public static final String COL_NAME = "name";
    public static final String COL_USE_FLAG = "useFlag";
    public static final String COL_USE_COUNT = "useCount";
    public static final String COL_BELONG_TO_TYPE = "belongToType";
    public static final String COL_TYPE = "type";
    /**
     * Must be set before the object is saved, because LiteOrm does not generate it; two objects
     * with the same flowId map to the same key.
     */
    @SerializedName("flowId")
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(value = COL_FLOW_ID)
    private String flowId;
    @SerializedName("name")
    @Column(value = COL_NAME)
    private String name;
    @SerializedName("useFlag")
    @Column(value = COL_USE_FLAG)
    private String useFlag;
    /**
     * useCount is held as a String, not a number, so any arithmetic on it needs a parse first.
     */
    @SerializedName("useCount")
    @Column(value = COL_USE_COUNT)
    private String useCount;
    @SerializedName("belongToType")
    @Column(value = COL_BELONG_TO_TYPE)
    private String belongToType;
    @SerializedName("type")
    @Column(value = COL_TYPE)
    private int type;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(String useFlag) {
        this.useFlag = useFlag;
    }

    public String getUseCount() {
        return useCount;
    }

    public void setUseCount(String useCount) {
        this.useCount = useCount;
    }

    public String getBelongToType() {
        return belongToType;
    }

    public void setBelongToType(String belongToType) {
        this.belongToType = belongToType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
