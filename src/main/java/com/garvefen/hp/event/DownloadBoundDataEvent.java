/*
 * Reports the download state of binding data as IN (1) or OVER (2).
 */
package com.garvefen.hp.event;

//下载绑定信息的状态事件
public class DownloadBoundDataEvent {

    public static final int IN = 1;//下载中
    public static final int OVER = 2;//下载完成

    /** 状态码 */
    public int state = OVER;

    /**
     * The only constructor overwrites the OVER default, so the field always holds the value passed
     * in.
     */
    public DownloadBoundDataEvent(int state) {
        this.state = state;
    }
}
