/*
 * Holds a list of AdviceInfo in a private field with no getter.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.AdviceInfo;

import java.util.List;

public class QueryAdviceSuccessEvent {

    /** 建议数据 */
    private List<AdviceInfo> adviceInfos;

    public QueryAdviceSuccessEvent(List<AdviceInfo> adviceInfos) {
        this.adviceInfos = adviceInfos;
    }
}
