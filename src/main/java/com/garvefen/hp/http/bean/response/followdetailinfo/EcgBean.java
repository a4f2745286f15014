package com.garvefen.hp.http.bean.response.followdetailinfo;

/**
 * An ECG attached to a follow-up inspection item. It carries the ECGInfo fields under the same
 * names; disease is the JSON text of the disease list, startTime and endTime are
 * "yyyy-MM-dd HH:mm:ss".
 */
public class EcgBean {
    public String id;
    public String userId;
    public String md5;
    public String startTime;
    public String endTime;
    public int year;
    public int month;
    public int day;
    public String createDay;
    public String type;
    public long size;
    public int analysis;
    public String disease;
    public String url;
    public String dataUrl;
    public String imgUrl;
    public String updateImg;
    public String dataRemark;
    public int isOwn;
    public int isCollect;
    public String counselId;
    public int counselStatus;
    public String dataName;
    public String imgName;
    public String queryTime;
    public String timelen;

    public String getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }
}
