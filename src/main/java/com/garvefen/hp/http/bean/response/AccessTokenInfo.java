/*
 * Holds two token strings that Gson reads from JSON and LiteOrm stores in a table, with each
 * constant serving as both the JSON key and the column name.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class AccessTokenInfo {
    public static final String COL_ACCESS_TOKEN = "accessToken";
    public static final String COL_FRESH_ACCESS_TOKEN = "freshAccessToken";

    /**
     * The key is assigned by the caller rather than generated, so accessToken must be set before
     * the object is saved.
     */
    @SerializedName(COL_ACCESS_TOKEN)
    @Column(COL_ACCESS_TOKEN)
    @PrimaryKey(AssignType.BY_MYSELF)
    public String accessToken;
    @SerializedName(COL_FRESH_ACCESS_TOKEN)
    @Column(COL_FRESH_ACCESS_TOKEN)
    public String freshAccessToken;

    @Override
    public String toString() {
        return "AccessTokenInfo{" +
                "accessToken='" + accessToken + '\'' +
                ", freshAccessToken='" + freshAccessToken + '\'' +
                '}';
    }
}
