/*
 * Paging state returned with a list query. isFinished tells whether the current page is the last
 * one.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class PageInfo {

    @SerializedName("count")
    public int count;
    @SerializedName("pageSize")
    public int pageSize;
    @SerializedName("startPage")
    public int startPage;
    @SerializedName("groupSize")
    public int groupSize;
    @SerializedName("end")
    public int end;
    @SerializedName("endPage")
    public int endPage;
    @SerializedName("queryTime")
    public String queryTime;
    /**
     * The JSON key is neatPage and is mapped to nextPage. Keep the key exactly as the server sends
     * it.
     */
    @SerializedName("neatPage")
    public int nextPage;
    @SerializedName("prePage")
    public int prePage;
    @SerializedName("pages")
    public int pages;
    @SerializedName("start")
    public int start;
    @SerializedName("page")
    public int page;

    /**
     * True once page reaches or passes endPage: page 3 of endPage 3 is finished, page 2 is not. If
     * the JSON had neither key, both are 0 and the result is true.
     */
    public boolean isFinished() {
        return (page >= endPage);
    }
}
