// Stand-in for the LiteOrm library: only the members this app calls, written from its callers.
package com.litesuits.orm.db.model;

/**
 * 插入、更新遇到主键或唯一约束冲突时的处理方式。
 */
public enum ConflictAlgorithm {
    /**
     * 删除冲突的旧行，再写入新行
     */
    Replace(" OR REPLACE ");

    private final String algorithm;

    ConflictAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * 插入到 INSERT / UPDATE 后面的 SQL 片段
     */
    public String getAlgorithm() {
        return algorithm;
    }
}
