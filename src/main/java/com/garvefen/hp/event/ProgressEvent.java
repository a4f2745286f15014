/*
 * Reports progress for the operation named by tag, as a byte count so far out of a total, with an
 * optional send time.
 */
package com.garvefen.hp.event;

public class ProgressEvent {

    /**
     * 进度条的tag
     */
    public String tag;
    /**
     * 下载的文件大小
     */
    public long progress;
    /**
     * 文件的总大小
     */
    public long total;

    /**
     * Stays 0 when the three-argument constructor is used.
     */
    public long sendTime;

    public ProgressEvent(String tag, long progress, long total) {
        this.tag = tag;
        this.progress = progress;
        this.total = total;
    }

    public ProgressEvent(String tag, long progress, long total, long sendTime) {
        this.tag = tag;
        this.progress = progress;
        this.total = total;
        this.sendTime = sendTime;
    }
}
