/*
 * Lets a sectioned list hold either header rows, built from a flag and header text, or ECGInfo
 * rows; both constructors only pass their arguments on.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.baseutils.androidtools.uadapter.SectionEntity;

public class MySession extends SectionEntity<ECGInfo> {

    public MySession(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public MySession(ECGInfo ecgInfo) {
        super(ecgInfo);
    }


}
