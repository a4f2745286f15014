// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm.db;

import android.content.Context;

import com.litesuits.orm.db.assit.SQLiteHelper;

/**
 * LiteOrm 的打开参数：数据库文件名、版本、是否打印 SQL、升级回调。
 */
public class DataBaseConfig {

    public Context context;
    public String dbName;
    /**
     * 为 true 时把执行的 SQL 打到 logcat
     */
    public boolean debugged;
    public int dbVersion = 1;
    public SQLiteHelper.OnUpdateListener onUpdateListener;

    public DataBaseConfig(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }
}
