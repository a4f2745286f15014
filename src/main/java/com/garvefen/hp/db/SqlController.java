/*
 * Holds one process-wide SQLiteUtil over xjkmobile.db at version 11, the same file and version
 * DataBaseHelper opens through LiteOrm. getInstance is synchronized, so concurrent first calls
 * still create only one instance.
 */
package com.garvefen.hp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivatec.lororutil.sql.SQLiteUtil;
import com.garvefen.hp.XJKApplication;

public class SqlController {
    private static final String DB_NAME = "xjkmobile.db";
    private static final int DB_VERSION = 11;

    private static SqlController instance;

    private final SQLiteUtil sqLiteUtil;

    private SqlController(Context context) {
        sqLiteUtil = new SQLiteUtil(context, DB_NAME, DB_VERSION);
    }

    public static synchronized SqlController getInstance() {
        if (instance == null) {
            instance = new SqlController(XJKApplication.getInstance());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return sqLiteUtil.getDatabase();
    }

    /**
     * Exposes the shared SQLiteUtil for callers that need its API beyond getDatabase.
     */
    public SQLiteUtil getSqLiteUtil() {
        return sqLiteUtil;
    }
}
