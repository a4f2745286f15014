/*
 * A section entry that holds either a header title or one RecordInfo, for a sectioned record list.
 */
package com.garvefen.hp.app.medical;

import com.garvefen.baseutils.androidtools.uadapter.SectionEntity;
import com.garvefen.hp.http.bean.response.RecordInfo;

public class MyRecordSession extends SectionEntity<RecordInfo> {

    public MyRecordSession(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public MyRecordSession(RecordInfo t) {
        super(t);
    }
}
