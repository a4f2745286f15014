/*
 * Maps one accessory entry from JSON to a row of table_accessory_info, keyed by the
 * caller-supplied classifyId, with a name and two counts.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("table_accessory_info")
public class AccessoryInfo {
    @SerializedName("classifyId")
    @Column("classifyId")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String classifyId;
    @SerializedName("name")
    @Column("name")
    public String name;
    @SerializedName("number")
    @Column("number")
    public int number;
    /**
     * The JSON key and the column both use the spelling usernNum, so renaming either one stops
     * them matching.
     */
    @SerializedName("usernNum")
    @Column("usernNum")
    public int usernNum;

}
