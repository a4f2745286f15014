package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 咨询id: the consult id and the md5 of the ECG file it was opened for. Stored locally when a
 * consult is created, and passed between screens as JSON.
 */
@Table("consult_id_info")
public class ConsultIDInfo {

    /**
     * The consult id is the key, so storing the same consult again replaces its row.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("id")
    public String id;

    @Column("md5")
    public String md5;

    public String getId() {
        return id;
    }
}
