/*
 * Holds fixed watch-face option lists for two device types in one lazily created instance and
 * returns the list for a given device type. The first getInstance call runs the private
 * constructor, which fills both static lists. getWatchBeanConfig then returns one of those lists,
 * or null for any other type.
 */
package com.garvefen.hp.app.set.watchset;

import com.garvefen.hp.R;
import com.garvefen.hp.app.set.watchset.bean.WatchBean;
import com.garvefen.hp.controller.XJKDevice;

import java.util.ArrayList;
import java.util.List;

public class WatchBeanConfig {

    private static WatchBeanConfig mInstance;
    /**
     * Static lists filled only by the private constructor. getInstance builds it once, so each
     * entry is added once.
     */
    private static List<WatchBean>  WatchBeanConfigJKwear = new ArrayList<>();

    private static List<WatchBean> WatchBeanConfigJKCare = new ArrayList<>();

    private WatchBeanConfig() {

        // In this list the last argument matches the number in the drawable name, for example
        // select37 with 37. Callers receive the entries in the order added here.
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select37, "大字体指针", 37));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select38, "默认(大字体)", 38));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select0, "指针", 0));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select1, "数字", 1));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select2, "夕阳星空", 2));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select3, "经典(黄色)", 3));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select5, "蓝色星云", 5));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select7, "原始", 7));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select9, "流行(绿色)", 9));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select12, "大数字", 12));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select16, "花朵", 16));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select17, "地球", 17));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select18, "浩瀚星空", 18));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select22, "梦幻蓝色", 22));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select23, "希望", 23));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select25, "明月", 25));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select27, "流行(光斑)", 27));
        WatchBeanConfigJKwear.add(new WatchBean(1, R.drawable.select29, "热气球", 29));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select30, "时尚指针", 30));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select31, "时钟", 31));
        WatchBeanConfigJKwear.add(new WatchBean(0, R.drawable.select33, "罗马(简约)", 33));

        WatchBeanConfigJKCare.add(new WatchBean(0, R.drawable.jkc_select01, "默认(指针)", 0));
        WatchBeanConfigJKCare.add(new WatchBean(1, R.drawable.jkc_select02, "默认(数字)", 1));
    }

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every later
     * caller. Any type other than the two handled yields null.
     */
    public List<WatchBean> getWatchBeanConfig(int devicetypeId) {
        if (devicetypeId == XJKDevice.XJK_DEVICE_JKWEAR) {
            return WatchBeanConfigJKwear;
        } else if (devicetypeId == XJKDevice.XJK_DEVICE_JKCARE) {
            return WatchBeanConfigJKCare;
        }
        return null;
    }

    public static WatchBeanConfig getInstance() {
        // Created on first use; later calls return the same instance.
        if (mInstance == null) {
            mInstance = new WatchBeanConfig();
        }
        return mInstance;
    }

}
