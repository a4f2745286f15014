// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单表 ORM：按实体类上的 @Table/@Column/@PrimaryKey/@Unique 建表（已有表只补缺少的列），
 * 再把对象存成行、把行读回对象。所有值都作为绑定参数传给 SQLite。
 * 基本类型、字符串、日期、byte[] 存成对应的列类型；其他类型（列表、嵌套对象、数组）存成 JSON 文本。
 */
public class LiteOrm {

    private static final String TAG = "LiteOrm";

    private static final Gson GSON = new Gson();

    private final DataBaseConfig config;
    private final SQLiteHelper helper;
    /**
     * 本实例已建好或核对过的表
     */
    private final Set<String> checkedTables = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        this.config = config;
        this.helper = new SQLiteHelper(config.context, config.dbName, config.dbVersion, config.onUpdateListener);
    }

    public static LiteOrm newSingleInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public SQLiteHelper getSQLiteHelper() {
        return helper;
    }

    /**
     * 有则替换、无则插入
     *
     * @return 行 ID
     */
    public long save(Object entity) {
        return insert(entity, ConflictAlgorithm.Replace);
    }

    /**
     * @return 行 ID
     */
    public long insert(Object entity, ConflictAlgorithm conflictAlgorithm) {
        EntityTable table = EntityTable.of(entity.getClass());
        return insert(openTable(table), table, entity, conflictAlgorithm);
    }

    /**
     * 在一个事务里逐个插入
     *
     * @return 插入的条数
     */
    public <T> int insert(Collection<T> collection, ConflictAlgorithm conflictAlgorithm) {
        if (collection == null || collection.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (T entity : collection) {
                EntityTable table = EntityTable.of(entity.getClass());
                openTable(table);
                if (insert(db, table, entity, conflictAlgorithm) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * 按主键更新该行的其他列
     *
     * @return 更新的行数；实体没有主键时为 0
     */
    public int update(Object entity, ConflictAlgorithm conflictAlgorithm) {
        EntityTable table = EntityTable.of(entity.getClass());
        SQLiteDatabase db = openTable(table);
        if (table.key == null) {
            return 0;
        }
        List<Property> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE").append(conflictAlgorithm.getAlgorithm())
                .append('"').append(table.name).append("\" SET ");
        for (Property p : table.properties) {
            if (p != table.key) {
                sql.append(values.isEmpty() ? "" : ",").append('"').append(p.column).append("\"=?");
                values.add(p);
            }
        }
        if (values.isEmpty()) {
            return 0;
        }
        sql.append(" WHERE \"").append(table.key.column).append("\"=?");
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            int index = 1;
            for (Property p : values) {
                bind(statement, index++, p.toColumnValue(entity));
            }
            bind(statement, index, table.key.toColumnValue(entity));
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * 按主键删除该行
     *
     * @return 删除的行数；实体没有主键时为 0
     */
    public int delete(Object entity) {
        EntityTable table = EntityTable.of(entity.getClass());
        SQLiteDatabase db = openTable(table);
        if (table.key == null) {
            return 0;
        }
        String sql = "DELETE FROM \"" + table.name + "\" WHERE \"" + table.key.column + "\"=?";
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, 1, table.key.toColumnValue(entity));
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * 删除条件匹配的行
     *
     * @return 删除的行数
     */
    public int delete(WhereBuilder where) {
        EntityTable table = EntityTable.of(where.getTableClass());
        SQLiteDatabase db = openTable(table);
        String sql = "DELETE FROM \"" + table.name + "\"" + where.createWhereString();
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            statement.bindAllArgsAsStrings(where.transToStringArray());
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * @return 删除的行数
     */
    public <T> int deleteAll(Class<T> claxx) {
        EntityTable table = EntityTable.of(claxx);
        SQLiteDatabase db = openTable(table);
        String sql = "DELETE FROM \"" + table.name + "\"";
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> qb) {
        EntityTable table = EntityTable.of(qb.getQueryClass());
        SQLiteDatabase db = openTable(table);
        String sql = qb.createSql(table.name);
        log(sql);
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, qb.getwhereBuilder().transToStringArray());
        try {
            while (cursor.moveToNext()) {
                list.add(qb.getQueryClass().cast(table.read(cursor)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private long insert(SQLiteDatabase db, EntityTable table, Object entity, ConflictAlgorithm conflictAlgorithm) {
        List<Property> values = new ArrayList<>();
        for (Property p : table.properties) {
            // 自增主键还没有值（0 或 null）时由数据库生成
            if (p == table.key && table.keyAssign == AssignType.AUTO_INCREMENT && !p.hasAssignedKey(entity)) {
                continue;
            }
            values.add(p);
        }
        StringBuilder sql = new StringBuilder("INSERT").append(conflictAlgorithm.getAlgorithm())
                .append("INTO \"").append(table.name).append('"');
        if (values.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder marks = new StringBuilder();
            sql.append(" (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "" : ",").append('"').append(values.get(i).column).append('"');
                marks.append(i == 0 ? "?" : ",?");
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        long rowId;
        try {
            for (int i = 0; i < values.size(); i++) {
                bind(statement, i + 1, values.get(i).toColumnValue(entity));
            }
            rowId = statement.executeInsert();
        } finally {
            statement.close();
        }
        if (rowId != -1 && table.key != null && table.keyAssign == AssignType.AUTO_INCREMENT) {
            table.key.setKey(entity, rowId);
        }
        return rowId;
    }

    /**
     * 第一次用到某个表时建表；表已存在则补上实体新增的列
     */
    private SQLiteDatabase openTable(EntityTable table) {
        SQLiteDatabase db = helper.getWritableDatabase();
        synchronized (checkedTables) {
            if (!checkedTables.contains(table.name)) {
                Set<String> existing = new HashSet<>();
                Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table.name + "\")", null);
                try {
                    int nameIndex = cursor.getColumnIndex("name");
                    while (cursor.moveToNext()) {
                        existing.add(cursor.getString(nameIndex));
                    }
                } finally {
                    cursor.close();
                }
                if (existing.isEmpty()) {
                    String sql = table.createTableSql();
                    log(sql);
                    db.execSQL(sql);
                } else {
                    for (Property p : table.properties) {
                        if (!existing.contains(p.column)) {
                            String sql = "ALTER TABLE \"" + table.name + "\" ADD COLUMN \"" + p.column + "\" " + p.sqlType;
                            log(sql);
                            db.execSQL(sql);
                        }
                    }
                }
                checkedTables.add(table.name);
            }
        }
        return db;
    }

    private void log(CharSequence sql) {
        if (config.debugged) {
            Log.d(TAG, sql.toString());
        }
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Long) {
            statement.bindLong(index, (Long) value);
        } else if (value instanceof Double) {
            statement.bindDouble(index, (Double) value);
        } else if (value instanceof byte[]) {
            statement.bindBlob(index, (byte[]) value);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    /**
     * 一个实体类与它的表：表名、存库的字段、主键
     */
    private static final class EntityTable {

        private static final Map<Class<?>, EntityTable> CACHE = new ConcurrentHashMap<>();

        final Class<?> claxx;
        final String name;
        final List<Property> properties = new ArrayList<>();
        Property key;
        AssignType keyAssign;

        static EntityTable of(Class<?> claxx) {
            EntityTable table = CACHE.get(claxx);
            if (table == null) {
                table = new EntityTable(claxx);
                CACHE.put(claxx, table);
            }
            return table;
        }

        private EntityTable(Class<?> claxx) {
            this.claxx = claxx;
            Table annotation = claxx.getAnnotation(Table.class);
            name = annotation != null ? annotation.value() : claxx.getName().replace('.', '_');
            // 父类的字段在前；子类里同名的列不重复加入
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            Set<String> columns = new HashSet<>();
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    Column column = field.getAnnotation(Column.class);
                    PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
                    // Only fields with @Column or @PrimaryKey become columns in this stub, unlike
                    // LiteOrm, which maps every non-static, non-final field and skips only fields
                    // marked @Ignore.
                    if (column == null && primaryKey == null) {
                        continue;
                    }
                    Property property = new Property(field, column != null ? column.value() : field.getName(),
                            field.isAnnotationPresent(Unique.class));
                    if (!columns.add(property.column)) {
                        continue;
                    }
                    properties.add(property);
                    if (primaryKey != null && key == null) {
                        key = property;
                        keyAssign = primaryKey.value();
                    }
                }
            }
        }

        String createTableSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
            for (int i = 0; i < properties.size(); i++) {
                Property p = properties.get(i);
                sql.append(i == 0 ? "" : ", ").append('"').append(p.column).append("\" ");
                if (p == key && keyAssign == AssignType.AUTO_INCREMENT) {
                    sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    sql.append(p.sqlType);
                    if (p == key) {
                        sql.append(" PRIMARY KEY");
                    } else if (p.unique) {
                        sql.append(" UNIQUE");
                    }
                }
            }
            return sql.append(')').toString();
        }

        /**
         * 读出当前行。表里没有的列保持构造器给的值。
         */
        Object read(Cursor cursor) {
            Object entity = newInstance(claxx);
            for (Property p : properties) {
                int index = cursor.getColumnIndex(p.column);
                if (index != -1) {
                    p.fromCursor(entity, cursor, index);
                }
            }
            return entity;
        }

        /**
         * 优先用无参构造器；没有时用第一个构造器，参数全给默认值（0、false、null）
         */
        private static Object newInstance(Class<?> claxx) {
            try {
                Constructor<?>[] constructors = claxx.getDeclaredConstructors();
                Constructor<?> chosen = constructors[0];
                for (Constructor<?> constructor : constructors) {
                    if (constructor.getParameterTypes().length == 0) {
                        chosen = constructor;
                        break;
                    }
                }
                Class<?>[] types = chosen.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = defaultValue(types[i]);
                }
                chosen.setAccessible(true);
                return chosen.newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException("cannot create " + claxx.getName(), e);
            }
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            } else if (type == char.class) {
                return '\0';
            } else if (type == byte.class) {
                return (byte) 0;
            } else if (type == short.class) {
                return (short) 0;
            } else if (type == int.class) {
                return 0;
            } else if (type == long.class) {
                return 0L;
            } else if (type == float.class) {
                return 0f;
            } else if (type == double.class) {
                return 0d;
            }
            return null;
        }
    }

    /**
     * 一个存库的字段与它的列
     */
    private static final class Property {

        final Field field;
        final String column;
        final boolean unique;
        final String sqlType;

        Property(Field field, String column, boolean unique) {
            this.field = field;
            this.column = column;
            this.unique = unique;
            field.setAccessible(true);
            Class<?> type = field.getType();
            // Booleans are kept as the text "true" / "false" (the app's own SQL compares them with 'true').
            if (type == String.class || type == char.class || type == Character.class || type == boolean.class || type == Boolean.class) {
                sqlType = "TEXT";
            } else if (isIntegral(type) || type == Date.class) {
                sqlType = "INTEGER";
            } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                sqlType = "REAL";
            } else if (type == byte[].class) {
                sqlType = "BLOB";
            } else {
                sqlType = "TEXT";
            }
        }

        private static boolean isIntegral(Class<?> type) {
            return type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class;
        }

        private Object get(Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private void set(Object entity, Object value) {
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * 字段值转成绑定用的值：Long、Double、String、byte[] 或 null
         */
        Object toColumnValue(Object entity) {
            Object value = get(entity);
            if (value == null) {
                return null;
            } else if (value instanceof String) {
                return value;
            } else if (value instanceof Boolean) {
                return value.toString();
            } else if (value instanceof Float || value instanceof Double) {
                return ((Number) value).doubleValue();
            } else if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof Character) {
                return value.toString();
            } else if (value instanceof byte[]) {
                return value;
            } else if (value instanceof Date) {
                return ((Date) value).getTime();
            }
            return GSON.toJson(value, field.getGenericType());
        }

        /**
         * 自增主键是否已有值（非 null 且非 0）
         */
        boolean hasAssignedKey(Object entity) {
            Object value = get(entity);
            return value instanceof Number && ((Number) value).longValue() != 0;
        }

        void setKey(Object entity, long rowId) {
            Class<?> type = field.getType();
            if (type == int.class || type == Integer.class) {
                set(entity, (int) rowId);
            } else if (type == long.class || type == Long.class) {
                set(entity, rowId);
            } else if (type == short.class || type == Short.class) {
                set(entity, (short) rowId);
            }
        }

        void fromCursor(Object entity, Cursor cursor, int index) {
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    set(entity, null);
                }
                return;
            }
            Object value;
            if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == byte.class || type == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = "true".equals(cursor.getString(index));
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == char.class || type == Character.class) {
                String s = cursor.getString(index);
                if (s.isEmpty()) {
                    return;
                }
                value = s.charAt(0);
            } else if (type == byte[].class) {
                value = cursor.getBlob(index);
            } else if (type == Date.class) {
                value = new Date(cursor.getLong(index));
            } else {
                value = GSON.fromJson(cursor.getString(index), field.getGenericType());
            }
            set(entity, value);
        }
    }
}
