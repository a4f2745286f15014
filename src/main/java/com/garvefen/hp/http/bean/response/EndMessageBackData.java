/*
 * Holds plain public fields with no serialization annotations, so any mapping relies on the names
 * as written.
 */
package com.garvefen.hp.http.bean.response;

public class EndMessageBackData {

    public String cid;
    public String uid;
    public String did;
    public int type;
    public boolean isReplay;
    public int status;
    public int num;
    public int cType;
    public String content;
    public String tag;

}
