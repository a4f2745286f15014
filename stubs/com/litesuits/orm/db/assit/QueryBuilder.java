// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm.db.assit;

/**
 * 单表查询语句：条件、分组、排序、分页。由 LiteOrm.query 执行。
 */
public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private final WhereBuilder whereBuilder;
    private String group;
    private final StringBuilder order = new StringBuilder();
    private String limit;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
        this.whereBuilder = new WhereBuilder(queryClass);
    }

    public static <T> QueryBuilder<T> create(Class<T> queryClass) {
        return new QueryBuilder<>(queryClass);
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public WhereBuilder getwhereBuilder() {
        return whereBuilder;
    }

    public QueryBuilder<T> where(String where, Object... whereArgs) {
        // Each call adds to the conditions already built in this stub; in LiteOrm, where()
        // replaces the earlier condition and its arguments.
        whereBuilder.where(where, whereArgs);
        return this;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        whereBuilder.equals(column, value);
        return this;
    }

    public QueryBuilder<T> whereNoEquals(String column, Object value) {
        whereBuilder.noEquals(column, value);
        return this;
    }

    public QueryBuilder<T> whereIn(String column, Object... values) {
        whereBuilder.in(column, values);
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        whereBuilder.and();
        return this;
    }

    public QueryBuilder<T> whereAppendOr() {
        whereBuilder.or();
        return this;
    }

    public QueryBuilder<T> groupBy(String column) {
        group = column;
        return this;
    }

    public QueryBuilder<T> appendOrderAscBy(String column) {
        appendOrder(column, " ASC");
        return this;
    }

    public QueryBuilder<T> appendOrderDescBy(String column) {
        appendOrder(column, " DESC");
        return this;
    }

    private void appendOrder(String column, String direction) {
        if (order.length() > 0) {
            order.append(", ");
        }
        // This stub puts the column in double quotes; LiteOrm appends the name as given.
        order.append(WhereBuilder.quote(column)).append(direction);
    }

    /**
     * 从第 start 行起最多取 length 行
     */
    public QueryBuilder<T> limit(int start, int length) {
        limit = start + "," + length;
        return this;
    }

    /**
     * 完整的 SELECT 语句，参数由 getwhereBuilder().transToStringArray() 给出
     */
    public String createSql(String tableName) {
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(tableName).append('"');
        sql.append(whereBuilder.createWhereString());
        if (group != null) {
            sql.append(" GROUP BY ").append(WhereBuilder.quote(group));
        }
        if (order.length() > 0) {
            sql.append(" ORDER BY ").append(order);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
