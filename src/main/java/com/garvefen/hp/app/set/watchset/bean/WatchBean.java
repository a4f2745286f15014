/*
 * Plain data holder for one watch face: type is TYPE_POINT or TYPE_DIGITAL, which decides its tab,
 * and beanId is the id sent to the device and saved as the choice.
 */
package com.garvefen.hp.app.set.watchset.bean;

/**
 * 表示各个手表的bean
 */
public class WatchBean {
    public static final int TYPE_POINT = 0;
    public static final int TYPE_DIGITAL = 1;
    public int type;
    public int resId;
    public String name;
    public int beanId;

    public WatchBean(int type, int resId, String name, int beanId) {
        this.type = type;
        this.resId = resId;
        this.name = name;
        this.beanId = beanId;
    }
}
