/*
 * Keeps request records in one SQLite table through a single shared DbHelper. The helper is
 * created lazily from the application context, so it does not hold an Activity. insert writes one
 * row, all reads every row back as Debug objects with the newest first, and clear deletes every
 * row; the debug dialog calls all and clear. Crash records are not stored here, because the
 * CrashFileController interface lets the App supply them. readFile is a separate helper that reads
 * a whole file as UTF-8 text.
 */
package com.garvefen.baseutils.debuger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 调试记录：接口请求记录存在本地数据库 debug.db 里，调试对话框列出它们；崩溃文件由 App 通过
 * CrashFileController 提供。
 */
public class DebugUtils {

    private static final String DB_NAME = "debug.db";
    /**
     * Raising this number makes onUpgrade drop the table, which loses every stored record.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "debug";

    /**
     * Created on the first call to getDbHelper and shared by every later call.
     */
    private static DbHelper sDbHelper;

    /**
     * 崩溃文件的来源，由 App 实现：all 列出崩溃记录，clear 删除它们。
     */
    public interface CrashFileController {
        List<Debug> all(Context context);

        void clear();
    }

    /**
     * 记录一次接口请求：地址、参数、返回码和返回内容。
     */
    public static void insert(Context context, String url, String params, int code, String result) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // The key must match the parmas column created in onCreate and read back in all.
        values.put("parmas", params);
        values.put("code", code);
        values.put("result", result);
        getDbHelper(context).getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * 所有请求记录，新的在前。
     */
    public static List<Debug> all(Context context) {
        List<Debug> debugs = new ArrayList<>();
        Cursor cursor = getDbHelper(context).getReadableDatabase().query(TABLE,
                new String[]{"id", "url", "parmas", "code", "result"}, null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                Debug debug = new Debug();
                // The column indexes 0 to 4 follow the order of the projection array above, not
                // the table's column order.
                debug.id = cursor.getLong(0);
                debug.url = cursor.getString(1);
                debug.parmas = cursor.getString(2);
                debug.code = cursor.getInt(3);
                debug.result = cursor.getString(4);
                debugs.add(debug);
            }
        } finally {
            cursor.close();
        }
        return debugs;
    }

    /**
     * 删除所有请求记录。
     */
    public static void clear(Context context) {
        getDbHelper(context).getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * 以 UTF-8 读出整个文件；读不了时返回 ""。
     */
    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at the end of the file; each pass copies only len bytes, because the
            // last chunk can be shorter than 4096.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * It is synchronized so that two threads calling it at the same moment cannot both create a
     * helper.
     */
    private static synchronized DbHelper getDbHelper(Context context) {
        if (sDbHelper == null) {
            sDbHelper = new DbHelper(context.getApplicationContext());
        }
        return sDbHelper;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, "
                    + "parmas TEXT, code INTEGER, result TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all records and recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
