/*
 * Holds a list of PPG records in a public dataList field.
 */
package com.garvefen.hp.app.ppg;

import com.garvefen.hp.http.bean.response.PPGListItem;

import java.util.List;

public class PPGListResult {

    public List<PPGListItem> dataList;
}
