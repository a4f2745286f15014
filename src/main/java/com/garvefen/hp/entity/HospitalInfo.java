/*
 * Stores a hospital name and a click count as a LiteOrm row keyed by an auto-increment id.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("table_hospital_info")
public class HospitalInfo {
   @Column("id")
   @PrimaryKey(AssignType.AUTO_INCREMENT)
   public int id ;
   @Column("name")
   public String name;
   /**
    * The field is named clickTime but maps to the clickSum column, which COLUMN_CLICK_SUM also
    * names.
    */
   @Column("clickSum")
   public long clickTime;

   static public final String COLUMN_CLICK_SUM = "clickSum";
   static public final String COLUMN_NAME = "name";
}
