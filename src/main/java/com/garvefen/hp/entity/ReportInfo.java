package com.garvefen.hp.entity;

/**
 * One report (举报) the user filed. type: 1 spam, 2 harassment, 3 cyber violence; state: 1 under
 * review, 2 succeeded, 3 failed. createTime is in milliseconds.
 */
public class ReportInfo {
    private String id;
    private int type;
    private int state;
    private long createTime;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public long getCreateTime() {
        return createTime;
    }
}
