package com.garvefen.hp.wifiupdate.server.callback;

import java.util.Map;

/**
 * Description: 设置文件下载回调、进度回调.<br>
 */

public interface FileChooseCallback {

    /**
     * 当下载请求已到达，决定返回的文件路径，不返回null即可
     *
     * @param host   请求路径的最后一段（请求的文件名）
     * @param params 下载请求参数
     * @return 文件路径
     */
    String getPath(String host, Map<String, String> params);

    /**
     * 已下载的进度
     *
     * @param total  文件长度
     * @param loaded 下载长度
     */
    void progress(long total, long loaded);

}
