/*
 * Maps one alarm or reminder to the LiteOrm table table_remind_info, with its ring time, vibrate
 * and enable flags, title, description, creation time, repeat type, message type and ring name.
 * The REPRT_TYPE_ constants give the values of the type column, and getTypeDesc turns such a value
 * into a display label. The three labels are read once from the application's string resources
 * when the class is initialized, so loading the class needs the application instance to exist.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

import java.io.Serializable;

@Table("table_remind_info")
public class RemindInfo implements Cloneable, Serializable {

    public static final int REPRT_TYPE_ONCE = 0;
    public static final int REPRT_TYPE_EVERYDAY = 1;
    public static final int REPRT_TYPE_WEEKLY = 2;
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CTIME = "create_time";

    /**
     * The caller assigns the id (AssignType.BY_MYSELF), so it must set a unique value before
     * saving; the ORM does not generate one.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(COLUMN_ID)
    public int id;

    @Column("uid")
    public String uid;

    /**
     * 闹钟时间
     */

    @Column("endTime")
    public long endTime;



    @Column("shake")
    public int shake;

    @Column("enable")
    public int enable;



    @Column("title")
    public String title;

    @Column("desc")
    public String desc;

    @Column(COLUMN_CTIME)
    public long cTime;

    /**
     * 闹钟类型 0-只响一次，1-每天循环，2-周循环
     */
    @Column("type")
    public int type;

    /**
     * New instances start with message type 0 unless the caller changes it.
     */
    @Column("msgType")
    public int msgType = 0;

    @Column("ringName")
    public String ringName;

    /**
     * Only 0 and 1 are checked; every other value, such as 2 or 5, gets the weekly label.
     */
    public static String getTypeDesc(int type){
        if(type == REPRT_TYPE_ONCE){
            return TYPE_ONCE;
        }else if(type == REPRT_TYPE_EVERYDAY){
            return TYPE_EVERYDAY;
        }else{
            return TYPE_WEEKLY;
        }
    }

    /**
     * These static labels are declared below getTypeDesc but are set during class initialization,
     * before any call to it can run.
     */
    public static final String TYPE_ONCE = XJKApplication.getInstance().getString(R.string.only_remind_once);
    public static final String TYPE_EVERYDAY =  XJKApplication.getInstance().getString(R.string.everyday);
    public static final String TYPE_WEEKLY =  XJKApplication.getInstance().getString(R.string.every_week);

}
