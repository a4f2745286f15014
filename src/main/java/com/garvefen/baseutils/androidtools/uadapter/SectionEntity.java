/*
 * Holds one row of a sectioned list, either a header row with a title or a plain row wrapping one
 * data item t, and each constructor leaves the unused field null.
 */
package com.garvefen.baseutils.androidtools.uadapter;

/**
 * 分组列表的数据项：要么是带标题的组头，要么是包着一条数据 t 的普通行。
 */
public abstract class SectionEntity<T> {
    public boolean isHeader;
    public T t;
    public String header;

    /**
     * 组头行，t 为 null。
     */
    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    /**
     * 普通行，header 为 null。
     */
    public SectionEntity(T t) {
        this.isHeader = false;
        this.header = null;
        this.t = t;
    }
}
