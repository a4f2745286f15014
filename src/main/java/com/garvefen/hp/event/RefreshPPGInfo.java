/*
 * Carries one PPGListItem, stored in the field named ecgInfo.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.PPGListItem;

public class RefreshPPGInfo {

    public PPGListItem ecgInfo;

    public RefreshPPGInfo(PPGListItem ecgInfo) {
        this.ecgInfo = ecgInfo;
    }

}
