/*
 * Maps annotated Java objects to rows of one SQLite table per class, all reached through one
 * SQLiteOpenHelper. model() builds a Model from the class's @Table, @Id and @Column annotations,
 * runs its CREATE TABLE IF NOT EXISTS the first time this instance sees that class, and returns
 * it. The Model then gathers where() conditions and runs first(), delete() or save(). The static
 * helpers at the bottom keep three type mappings in step: sqlType picks the declared column type,
 * put writes a field value into ContentValues, and read turns a cursor cell back into a field
 * value.
 */
package com.mivatec.lororutil.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按注解（@Table、@Id、@Column）读写对象的SQLite工具。
 * 数据库文件可能与其他库共用，所以不在onCreate/onUpgrade中建表或删表，
 * 而是在第一次使用某个类时 CREATE TABLE IF NOT EXISTS。
 * 只有带@Id或@Column的字段对应表中的列；条件值都以参数绑定。
 */
public class SQLiteUtil {

    private final SQLiteOpenHelper helper;

    /**
     * Classes whose CREATE statement this instance has already run. The set is synchronized for
     * concurrent model() calls. If two threads both miss it, the statement runs twice, which IF
     * NOT EXISTS makes harmless.
     */
    private final Set<Class<?>> createdTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    public SQLiteUtil(Context context, String name, int version) {
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // 表在model()中按需创建
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // 共用的数据库文件，不在此删改其他表；缺少的表在model()中按需创建
            }
        };
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * @return 该类对应表的操作对象（表不存在时先创建）
     */
    public <T> Model<T> model(Class<T> cls) {
        Model<T> model = new Model<>(cls);
        if (!createdTables.contains(cls)) {
            getDatabase().execSQL(model.createSql());
            // The class is recorded only after execSQL returns, so a failed CREATE throws out of
            // model() and is tried again on the next call.
            createdTables.add(cls);
        }
        return model;
    }

    /**
     * 一张表的查询/删除/保存。where()添加的条件以AND连接，作用于first()和delete()。
     */
    public class Model<T> {

        private final Class<T> cls;

        private final String table;

        private final List<Field> columns = new ArrayList<>();

        private Field idField;

        /**
         * WHERE text built by where(). Each "?" in it lines up, in order, with one entry of
         * selectionArgs, while IS NULL conditions add no argument.
         */
        private final StringBuilder selection = new StringBuilder();

        private final List<String> selectionArgs = new ArrayList<>();

        private Model(Class<T> cls) {
            this.cls = cls;
            Table t = cls.getAnnotation(Table.class);
            table = t != null && t.name().length() > 0 ? t.name() : cls.getSimpleName();
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.isAnnotationPresent(Id.class)) {
                    field.setAccessible(true);
                    idField = field;
                    columns.add(field);
                } else if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }

        private String columnName(Field field) {
            Id id = field.getAnnotation(Id.class);
            if (id != null) {
                return id.name().length() > 0 ? id.name() : field.getName();
            }
            Column column = field.getAnnotation(Column.class);
            return column.name().length() > 0 ? column.name() : field.getName();
        }

        private String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                Field field = columns.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(quote(columnName(field))).append(' ').append(sqlType(field.getType()));
                if (field == idField) {
                    sb.append(isInteger(field.getType()) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            return sb.append(')').toString();
        }

        /**
         * 条件：key = value
         */
        public Model<T> where(String key, Object value) {
            // Conditions are ANDed in call order. For example, where("name", "a").where("age", 3)
            // gives "name" = ? AND "age" = ? with args ["a", "3"].
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // In SQL, = ? never matches NULL, so a null value becomes IS NULL and adds no
            // argument.
            if (value == null) {
                selection.append(quote(key)).append(" IS NULL");
            } else {
                selection.append(quote(key)).append(" = ?");
                // Booleans become "1"/"0" to match the 1/0 integer that a Boolean saved through
                // put() is stored as. Every other value is bound as its String.valueOf text.
                selectionArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
            }
            return this;
        }

        private String selection() {
            return selection.length() > 0 ? selection.toString() : null;
        }

        private String[] args() {
            return selectionArgs.toArray(new String[0]);
        }

        /**
         * @return 第一条符合条件的记录，没有时为null
         */
        public T first() {
            Cursor cursor = getDatabase().query(quote(table), null, selection(), args(), null, null, null, "1");
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                // Needs a no-argument constructor that reflection can call; if there is none, the
                // ReflectiveOperationException is rethrown below as IllegalStateException.
                T bean = cls.getDeclaredConstructor().newInstance();
                for (Field field : columns) {
                    // Columns are found by name. A column missing from the result (index -1) or
                    // holding NULL leaves the field at the value the constructor gave it.
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(bean, read(cursor, index, field.getType()));
                    }
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls, e);
            } finally {
                cursor.close();
            }
        }

        /**
         * 删除符合条件的记录（没有条件时删除全部）
         *
         * @return 删除的行数
         */
        public int delete() {
            return getDatabase().delete(quote(table), selection(), args());
        }

        /**
         * 保存：@Id为0/null时插入并把新id写回对象，否则按id替换
         *
         * @return 行id，失败为-1
         */
        public long save(T bean) {
            ContentValues values = new ContentValues();
            try {
                for (Field field : columns) {
                    Object value = field.get(bean);
                    // An id of null or numeric 0 is left out of the insert so that SQLite assigns
                    // one. For example, a long id of 0 stays absent and the row gets the next
                    // rowid.
                    if (field == idField && (value == null || (value instanceof Number && ((Number) value).longValue() == 0))) {
                        continue;
                    }
                    put(values, quote(columnName(field)), value);
                }
                // CONFLICT_REPLACE deletes any row with the same key before inserting, so saving a
                // bean whose id is already set replaces that row.
                long rowId = getDatabase().insertWithOnConflict(quote(table), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The new id is written back only when the insert succeeded and the id had been
                // left out. For example, id 0 goes in, rowId 7 comes out, and the field becomes 7.
                // Short, byte and boolean ids are not written back.
                if (rowId != -1 && idField != null && isInteger(idField.getType()) && !values.containsKey(quote(columnName(idField)))) {
                    Class<?> type = idField.getType();
                    if (type == int.class || type == Integer.class) {
                        idField.set(bean, (int) rowId);
                    } else if (type == long.class || type == Long.class) {
                        idField.set(bean, rowId);
                    }
                }
                return rowId;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Wraps an identifier in double quotes and doubles any quote inside it, e.g. my"col becomes
     * "my""col", so a table or column name is read only as an identifier.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static boolean isInteger(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class;
    }

    private static String sqlType(Class<?> type) {
        if (isInteger(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    /**
     * Mirrors put(). A byte is read with getInt and narrowed, a boolean is true for any nonzero
     * value, and any type not listed comes back through getString.
     */
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }
}
