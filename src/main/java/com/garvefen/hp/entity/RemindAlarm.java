/*
 * One alarm reminder as a LiteOrm-annotated object, with an auto-increment id, a date, and
 * medicine, hospital and content text.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class RemindAlarm {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_N_ID = "nId";

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column(COLUMN_ID)
    public int id;
    @Column(COLUMN_N_ID)
    public int nId;
    @Column("tId")
    public int tId;
    @Column("date")
    public long date;
    @Column("medicine")
    public String medicine;
    @Column("hospital")
    public String hospital;
    @Column("content")
    public String content;
}
