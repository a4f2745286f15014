package com.garvefen.hp.txj3.mark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据注记（经典蓝牙通道）的过程日志，存在独立的 SQLite 库里，供 BluetoothMarkLogActivity 按时间查看。
 * 写入和清空在后台线程按顺序执行；查询同步返回。
 */
public class BluetoothLogService {

    private static final String DB_NAME = "bluetooth_mark_log.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "bluetooth_log";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CREATE_TIME = "createTime";
    private static final String COLUMN_INFO = "info";
    private static final String COLUMN_ERROR_INFO = "errorInfo";

    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private static DbHelper sHelper;

    private BluetoothLogService() {
    }

    /**
     * 一条日志。createTime 为 yyyy-MM-dd HH:mm:ss；errorInfo 为出错详情，没有时为 null。
     */
    public static class BluetoothLog {
        public String createTime;
        public String info;
        public String errorInfo;
    }

    private static synchronized SQLiteDatabase database() {
        if (sHelper == null) {
            sHelper = new DbHelper(XJKApplication.getInstance());
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * 以当前时间记一条日志
     */
    public static void save(final String info) {
        final String createTime = DateUtils.format_yyyyMMddHHmmss(new Date());
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_CREATE_TIME, createTime);
                values.put(COLUMN_INFO, info);
                database().insert(TABLE, null, values);
            }
        });
    }

    /**
     * 删除全部日志
     */
    public static void clear() {
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                database().delete(TABLE, null, null);
            }
        });
    }

    /**
     * 按时间范围查询，按记录先后排列。
     *
     * @param startTime 起始时间（含），yyyy-MM-dd HH:mm:ss；null 表示不限
     * @param endTime   结束时间（含），格式同上；null 表示不限
     */
    public static List<BluetoothLog> allByTimes(String startTime, String endTime) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (startTime != null) {
            selection.append(COLUMN_CREATE_TIME).append(" >= ?");
            args.add(startTime);
        }
        if (endTime != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(COLUMN_CREATE_TIME).append(" <= ?");
            args.add(endTime);
        }
        List<BluetoothLog> logs = new ArrayList<>();
        Cursor cursor = database().query(TABLE,
                new String[]{COLUMN_CREATE_TIME, COLUMN_INFO, COLUMN_ERROR_INFO},
                selection.length() > 0 ? selection.toString() : null,
                args.isEmpty() ? null : args.toArray(new String[0]),
                null, null, COLUMN_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                BluetoothLog log = new BluetoothLog();
                log.createTime = cursor.getString(0);
                log.info = cursor.getString(1);
                log.errorInfo = cursor.getString(2);
                logs.add(log);
            }
        } finally {
            cursor.close();
        }
        return logs;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_CREATE_TIME + " TEXT, "
                    + COLUMN_INFO + " TEXT, "
                    + COLUMN_ERROR_INFO + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
