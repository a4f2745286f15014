package com.garvefen.hp.app.common.selectpic.bean;

import java.io.Serializable;

/**
 * One picture on the device: its absolute path and whether it is chosen in the picker.
 */
public class PhotoInfo implements Serializable {
    private String pathAbsolute;
    private boolean choose;

    public String getPathAbsolute() {
        return pathAbsolute;
    }

    public void setPathAbsolute(String pathAbsolute) {
        this.pathAbsolute = pathAbsolute;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
