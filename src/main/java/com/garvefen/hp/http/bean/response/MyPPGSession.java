/*
 * Lets a sectioned list hold either header rows, built from a flag and header text, or PPGListItem
 * rows; both constructors only pass their arguments on.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.baseutils.androidtools.uadapter.SectionEntity;

public class MyPPGSession extends SectionEntity<PPGListItem> {
    public MyPPGSession(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public MyPPGSession(PPGListItem t) {
        super(t);
    }

}
