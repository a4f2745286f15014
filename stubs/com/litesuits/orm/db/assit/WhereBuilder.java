// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * WHERE 子句与它的参数。条件按调用顺序拼接，值一律作为 ? 参数绑定，不拼进 SQL。
 */
public class WhereBuilder {

    private final Class<?> tableClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArgs = new ArrayList<>();

    public WhereBuilder(Class<?> tableClass) {
        this.tableClass = tableClass;
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    /**
     * 追加一段带 ? 的条件，整段加括号，所以后面再接 AND/OR 时不改变这段内部的含义。
     */
    WhereBuilder where(String whereString, Object... args) {
        where.append('(').append(whereString).append(')');
        if (args != null) {
            for (Object arg : args) {
                whereArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * column = ?，值为 null 时是 column IS NULL
     */
    WhereBuilder equals(String column, Object value) {
        // A null value gives IS NULL here; LiteOrm's equals writes column=? and binds the null.
        if (value == null) {
            where.append(quote(column)).append(" IS NULL");
        } else {
            where.append(quote(column)).append("=?");
            whereArgs.add(value);
        }
        return this;
    }

    /**
     * column != ?，值为 null 时是 column IS NOT NULL
     */
    WhereBuilder noEquals(String column, Object value) {
        if (value == null) {
            where.append(quote(column)).append(" IS NOT NULL");
        } else {
            where.append(quote(column)).append("!=?");
            whereArgs.add(value);
        }
        return this;
    }

    WhereBuilder in(String column, Object... values) {
        where.append(quote(column)).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            whereArgs.add(values[i]);
        }
        where.append(')');
        return this;
    }

    WhereBuilder and() {
        where.append(" AND ");
        return this;
    }

    WhereBuilder or() {
        where.append(" OR ");
        return this;
    }

    /**
     * 列名加双引号，列名是 SQL 关键字（如 index、desc、end）时也能用
     */
    static String quote(String column) {
        return '"' + column + '"';
    }

    /**
     * 没有条件时返回空串，否则返回 " WHERE ..."
     */
    public String createWhereString() {
        return where.length() == 0 ? "" : " WHERE " + where;
    }

    /**
     * 参数转成字符串绑定：布尔值按库里存的 "true"/"false"，日期按毫秒数。
     * 数值列和字符串参数比较时 SQLite 会按列的类型亲和性转换。
     */
    public String[] transToStringArray() {
        // No arguments give an empty array here; LiteOrm returns null.
        String[] args = new String[whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = argToString(whereArgs.get(i));
        }
        return args;
    }

    private static String argToString(Object arg) {
        if (arg instanceof Boolean) {
            return arg.toString();
        } else if (arg instanceof Date) {
            // Only this stub binds dates as milliseconds; LiteOrm uses String.valueOf for every
            // argument.
            return String.valueOf(((Date) arg).getTime());
        }
        return String.valueOf(arg);
    }
}
