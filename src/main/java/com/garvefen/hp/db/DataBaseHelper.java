/*
 * Wraps one LiteOrm instance over the app database file as a lazily created singleton and exposes
 * insert, save, query, update and delete calls on entity objects. Each short public call forwards
 * to an overload with OperateType.Single and isRetryAgain true. That overload catches any
 * exception, prints it, and calls itself once more with isRetryAgain false, so a failing operation
 * runs at most twice. Failures end as -1 for counting methods, null for queries and nothing at all
 * for save. The constructor takes its context from the application object, so getInstance can only
 * work once that object exists.
 */
package com.garvefen.hp.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ConflictAlgorithm;
import com.garvefen.hp.XJKApplication;

import java.util.List;

public class DataBaseHelper {

    public static final String TAG = DataBaseHelper.class.getSimpleName();

    /**
     * The same file name is used by SqlController, which opens this database through another
     * library.
     */
    private static final String DB_NAME = "xjkmobile.db";
    /**
     * Kept equal to the version in SqlController, since both open the same file; the update
     * listener below is null, so no custom upgrade step runs here.
     */
    protected static final int DB_VERSION = 11;

    private static final boolean IS_DEBUG = true;

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataBaseHelper mInstance;

    private LiteOrm mSingleLiteOrm;
    /**
     * The constructor assigns this the same object as mSingleLiteOrm, so every Single and Cascade
     * branch below reaches the one single-table instance.
     */
    private LiteOrm mCascadeLiteOrm;

    private DataBaseHelper(Context context) {

        DataBaseConfig config = new DataBaseConfig(context, DB_NAME);
        config.debugged = IS_DEBUG; // open log
        config.dbVersion = DB_VERSION; // open database version control
        config.onUpdateListener = null; // database version control listener
        mSingleLiteOrm = LiteOrm.newSingleInstance(config);
        mCascadeLiteOrm = mSingleLiteOrm;
    }

    /**
     * Returns the readable database from the helper that LiteOrm manages, for callers that need
     * raw SQL on the same file.
     */
    public SQLiteDatabase getDatabase() {
        return mSingleLiteOrm.getSQLiteHelper().getReadableDatabase();
    }

    /**
     * Builds the helper on the first call with the application object as context, then returns
     * that same instance on every later call.
     */
    public static DataBaseHelper getInstance() {

        if (mInstance == null) {
            mInstance = new DataBaseHelper(XJKApplication.getInstance());
        }
        return mInstance;
    }

    /**
     * Single-table insert with Replace on conflict and one retry; returns the row id, or -1 after
     * two failures.
     */
    public long insert(Object entity) {
        return insert(entity, OperateType.Single, true);
    }

    /**
     * Forwards the caller's type with retry enabled; the result is the same as for the
     * three-argument insert.
     */
    public long insertcascade(Object entity, OperateType type) {
        return insert(entity, type, true);
    }

    /**
     * Saves through the cascade field with one retry; failures are only printed, so callers get no
     * signal that the save failed.
     */
    public void save(Object entity) {
        save(entity, true);
    }

    /**************************************************************************************************
     * insert
     **************************************************************************************************/

    private void save(Object entity, boolean isRetryAgain) {
        // A first failure calls save again with isRetryAgain false; a second failure is printed
        // and swallowed.
        try {
            mCascadeLiteOrm.save(entity);
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                save(entity, false);
            }
        }
    }

    /**
     * 往数据库插入一条数据 如果该表不存在则创建一个表
     *
     * @param entity         要保存的实体数据
     * @param operateType    操作类型，有单表、级联多表两种
     * @param isRetryAgain   失败后是否重试一次
     * @return 成功插入的行ID（rowID）
     */
    public long insert(Object entity, OperateType operateType, boolean isRetryAgain) {
        try {
            // A null operateType matches neither branch and falls through to -1 without touching
            // the database.
            if (operateType == OperateType.Single) {
                // 使用单表,不使用级联
                return mSingleLiteOrm.insert(entity, ConflictAlgorithm.Replace);
            } else if (operateType == OperateType.Cascade) {
                // 使用级联查询
                return mCascadeLiteOrm.insert(entity, ConflictAlgorithm.Replace);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                // The retry passes false, so the recursion stops after the second attempt, and its
                // result, including -1, is returned directly.
                return insert(entity, operateType, false);
            }
        }

        // Reached when operateType is null, or when the no-retry attempt threw.
        return -1;
    }

    /**
     * 往数据库插入一组数据
     *
     * @param list    要插入的数据列表
     * @return 成功插入的条数，否则返回-1
     */
    public int insertAll(List<?> list) {
        return insertAll(list, OperateType.Single, true);
    }

    /**
     * 往数据库插入一组数据，如果该表不存在则创建一个表
     *
     * @param list           要插入的数据列表
     * @param operateType    操作类型，有单表、级联多表两种
     * @param isRetryAgain   失败后是否重试一次
     * @return 成功插入的条数，否则返回-1
     */
    public int insertAll(List<?> list, OperateType operateType, boolean isRetryAgain) {
        try {
            if (operateType == OperateType.Single) {
                // Replace makes SQLite overwrite a row whose key already exists instead of failing
                // the insert.
                return mSingleLiteOrm.insert(list, ConflictAlgorithm.Replace);
            } else if (operateType == OperateType.Cascade) {
                return mCascadeLiteOrm.insert(list, ConflictAlgorithm.Replace);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return insertAll(list, operateType, false);
            }
        }

        return -1;
    }

    /**************************************************************************************************
     * insert end
     **************************************************************************************************/


    /**************************************************************************************************
     * query
     **************************************************************************************************/

    public <T> List<T> query(QueryBuilder<T> qb) {
        // Queries through the single-table instance with one retry; the result may be null.
        return query(qb, OperateType.Single, true);
    }

    /**
     * 根据query语句查询数据库
     *
     * @param qb             查询语句
     * @param operateType    操作类型，有单表、级联多表两种
     * @param isRetryAgain   失败后是否重试一次
     */
    public <T> List<T> query(QueryBuilder<T> qb, OperateType operateType, boolean isRetryAgain) {

        long queryStartTime = System.currentTimeMillis();
        // Stays null when both attempts fail, so callers must null-check the result.
        List<T> tList = null;
        try {
            // Unlike the other methods, any type other than Single, including null, goes to the
            // cascade field.
            if (operateType == OperateType.Single)
                tList = mSingleLiteOrm.query(qb);
            else
                tList = mCascadeLiteOrm.query(qb);
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return query(qb, operateType, false);
            }
        }

        return tList;
    }

    /**
     * 查询该表的全部数据
     *
     * @param tClass    要查询的实体类
     */
    public <T> List<T> queryAll(Class<T> tClass) {
        return queryAll(tClass, true);
    }

    /**
     * 查询该表的全部数据
     *
     * @param tClass         要查询的实体类
     * @param isRetryAgain   失败后是否重试一次
     */
    public <T> List<T> queryAll(Class<T> tClass, boolean isRetryAgain) {
        try {
            // Always uses the single-table instance; this query has no OperateType overload.
            return mSingleLiteOrm.query(tClass);

        } catch (Exception e) {
            e.printStackTrace();
            if (isRetryAgain) {
                return queryAll(tClass, false);
            }
            // A second failure returns null rather than an empty list.
            return null;
        }
    }

    /**************************************************************************************************
     * query end
     **************************************************************************************************/

    /**************************************************************************************************
     * update
     **************************************************************************************************/

    public int update(Object entity) {
        return update(entity, OperateType.Single, true);
    }

    public int update(Object entity, OperateType operateType, boolean isRetryAgain) {

        try {
            if (operateType == OperateType.Single) {
                // With Replace on update, SQLite removes a row that clashes on a unique key
                // instead of failing; the result is the affected count, or -1 after two failures.
                return mSingleLiteOrm.update(entity, ConflictAlgorithm.Replace);
            } else if (operateType == OperateType.Cascade) {
                return mCascadeLiteOrm.update(entity, ConflictAlgorithm.Replace);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return update(entity, operateType, false);
            }
        }

        return -1;
    }

    /**************************************************************************************************
     * update end
     **************************************************************************************************/

    /**************************************************************************************************
     * delete
     **************************************************************************************************/

    public int delete(Object entity) {
        // Deletes the row matching the entity through the single-table instance, with one retry.
        return delete(entity, OperateType.Single, true);
    }

    public int delete(Object entity, OperateType operateType, boolean isRetryAgain) {
        try {
            if (operateType == OperateType.Single) {
                return mSingleLiteOrm.delete(entity);
            } else if (operateType == OperateType.Cascade) {
                return mCascadeLiteOrm.delete(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return delete(entity, operateType, false);
            }
        }

        return -1;
    }

    /**
     * Removes every row of the entity's table with one retry; returns -1 after two failures.
     */
    public <T> int deleteAll(Class<T> tClass) {
        return deleteAll(tClass, OperateType.Single, true);
    }

    public <T> int deleteAll(Class<T> tClass, OperateType operateType, boolean isRetryAgain) {
        try {
            if (operateType == OperateType.Single) {
                return mSingleLiteOrm.deleteAll(tClass);
            } else if (operateType == OperateType.Cascade) {
                return mCascadeLiteOrm.deleteAll(tClass);
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return deleteAll(tClass, operateType, false);
            }
        }

        return -1;
    }

    /**************************************************************************************************
     * delete end
     **************************************************************************************************/

    public int delete(WhereBuilder wb, OperateType operateType, boolean isRetryAgain) {
        // Deletes rows matching the WhereBuilder condition; this overload has no short form, so
        // callers always pass the type and the retry flag.
        try {
            if (operateType == OperateType.Single) {
                return mSingleLiteOrm.delete(wb);
            } else if (operateType == OperateType.Cascade) {
                return mCascadeLiteOrm.delete(wb);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (isRetryAgain) {
                return delete(wb, operateType, false);
            }
        }

        return -1;
    }

    /**
     * Picks the field used for each call; because of the constructor, both constants reach the
     * same LiteOrm object.
     */
    public enum OperateType {
        Single,
        Cascade
    }
}
