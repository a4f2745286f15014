/*
 * Describes one detected rhythm segment with start, end, a confidence value and a type code,
 * stored in the table "disease". hasAf reports whether any segment in a list has type 1.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;
import java.util.List;

@Table("disease")
public class Disease implements Cloneable, Serializable {
    /**
     * The field id is stored in the column "eid" and gets its value from the database on insert.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("eid")
    public int id;
    /**
     * The boxed Integer fields stay null when the JSON lacks them, rather than 0.
     */
    @Column("end")
    @SerializedName("end")
    public Integer end;
    @Column("start")
    @SerializedName("start")
    public Integer start;
    @Column("comfidence")
    @SerializedName("comfidence")
    public Integer comfidence;
    /**
     * Defaults to 1, so a segment built without an explicit type already counts as a match in
     * hasAf.
     */
    @Column("rhythmDistype")
    @SerializedName("rhythmDistype")
    public int rhythmDistype = 1;

    /**
     * Returns false for a null or empty list; otherwise it returns true at the first segment whose
     * rhythmDistype is 1.
     */
    public static boolean hasAf(List<Disease> da) {
        if (da == null || da.size() == 0) {
            return false;
        }
        for (Disease d : da) {
            if (d.rhythmDistype == 1) {
                return true;
            }
        }
        return false;
    }
}
