/*
 * Stores one disease entry of a heartbeat record in the beatDisease table, filled from JSON, and
 * can be serialized.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;

@Table("beatDisease")
public class BeatDisease implements Cloneable, Serializable {

    /**
     * The id is generated by the database on insert and has no JSON key, so a response never fills
     * it.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("eid")
    public int id;

    @SerializedName("cBeatsDisType")
    @Column("cBeatsDisType")
    public String cBeatsDisType;

    /**
     * These are boxed Integers, so a missing JSON value stays null instead of 0.
     */
    @SerializedName("begin")
    @Column("begin")
    public Integer begin;

    @Column("heartCount")
    @SerializedName("heartCount")
    public Integer heartCount;

    @Column("cBeatsDisCount")
    @SerializedName("cBeatsDisCount")
    public Integer cBeatsDisCount;

}
