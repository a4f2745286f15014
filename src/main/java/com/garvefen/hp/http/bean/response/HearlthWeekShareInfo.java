package com.garvefen.hp.http.bean.response;

/**
 * The page a health weekly report is shared as: shareId, the page url and the title and text shown
 * in the share card.
 */
public class HearlthWeekShareInfo {
    private String shareId;
    private String url;
    private String title;
    private String content;

    public String getShareId() {
        return shareId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
