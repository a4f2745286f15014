/*
 * Carries the consultation id whose session list should be refreshed.
 */
package com.garvefen.hp.event;

//刷新咨询会话列表
public class RefreshConsultDataEvent {

    public RefreshConsultDataEvent(String consultId) {
        this.consultId = consultId;
    }

    public String consultId;
}
