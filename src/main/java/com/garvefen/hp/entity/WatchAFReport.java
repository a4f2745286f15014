/*
 * Maps one AF report to the LiteOrm table watch_af_report: its time, whether it was sent to the
 * server, the user id and the device number. The COLUMN_ constants repeat the column names for use
 * in queries.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("watch_af_report")
public class WatchAFReport {

    /**
     * The ORM fills the id on insert (AUTO_INCREMENT), so new rows need no id set.
     */
    @Column("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    public int id;

    @Column("timestamp")
    public long timestamp;

    @Column("is_report_server")
    public boolean isReport2Server;

    @Column("userid")
    public String userid;

    @Column("device_number")
    public String deviceNumber;

    public static final String COLUMN_TIME = "timestamp";

    public static final String COLUMN_IS_REPORT_SERVER = "is_report_server";

    public static final String COLUMN_USERID = "userid";

    public static final String COLUMN_DEVICE_NUMBER = "device_number";

}
