package com.garvefen.hp.http.bean.response;

/**
 * 手表系统升级包 (checkWatchSystemUpdate). An empty url means there is no newer system; forceUpdate
 * 1 is a forced upgrade. size is the package length in bytes and md5 its checksum.
 */
public class DeviceSystemUpdateInfo {
    public String url;
    private String version;
    private String md5;
    private long size;
    private int forceUpdate;
    private String remark;

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String toString() {
        return "DeviceSystemUpdateInfo{" +
                "url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", forceUpdate=" + forceUpdate +
                ", remark='" + remark + '\'' +
                '}';
    }
}
