package com.garvefen.hp.app.common.selectpic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Carries a folder's pictures to the photo grid in a Bundle.
 */
public class PhotoSerializable implements Serializable {
    private List<PhotoInfo> list;

    public List<PhotoInfo> getList() {
        return list;
    }

    public void setList(List<PhotoInfo> list) {
        this.list = list;
    }
}
