/*
 * Generic holder for one page: paging info plus that page's items.
 */
package com.garvefen.hp.http.bean;

import com.garvefen.hp.http.bean.response.PageInfo;

import java.util.ArrayList;

public class Page<T> {
    public PageInfo pageInfo;
    public ArrayList<T> dataList;
}
