/*
 * Holds one cid string, set once in the constructor.
 */
package com.garvefen.hp.entity;

public class DownloadHistoryMessageOverInfo {
    public String cid;

    public DownloadHistoryMessageOverInfo(String cid){
        this.cid = cid;
    }
}
