// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm.db.enums;

/**
 * 主键赋值方式。
 */
public enum AssignType {
    /**
     * 由应用自己赋值
     */
    BY_MYSELF,
    /**
     * 由数据库自增生成，插入后写回字段
     */
    AUTO_INCREMENT
}
