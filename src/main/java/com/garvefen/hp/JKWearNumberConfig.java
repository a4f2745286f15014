/*
 * Translates a watch's device number into the number to show, from a fixed in-memory table. The
 * static block fills mNumberExchangeMap once, when the class loads, with four groups of pairs,
 * each even group reversing the group before it. getDisplayNumber then does a single lookup and
 * falls back to its input. Because later puts replace earlier ones, six keys of the first group
 * end up pointing at their third-group values.
 */
package com.garvefen.hp;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类是为了设备编号和显示编号转换的临时专用配置文件
 */
public class JKWearNumberConfig {
    /**
     * 设备编号和显示编号直接转换，当无法修改手表上的设备编号的时候使用
     */
    public static Map<String, String> mNumberExchangeMap = new HashMap<>();
    public static Map<String, String> mNumberExchangeOnBindMap = new HashMap<>();

    static {
        // First group: eight number pairs. Six of these keys are put again in the third group, and
        // HashMap keeps only the last value for a key.
        mNumberExchangeMap.put("JK30025911805", "JKW0001711712");//1
        mNumberExchangeMap.put("JK30050311805", "JKW0002211801");//2
        mNumberExchangeMap.put("JK30050811805", "JKW0002711801");//3
        mNumberExchangeMap.put("JK30055411805", "JKW0003511801");//4
        mNumberExchangeMap.put("JK30075711805", "JKW0004511801");//5
        mNumberExchangeMap.put("JK30100011805", "JKW0004611801");//6
        mNumberExchangeMap.put("JK30100611805", "JKW0005311801");//7
        mNumberExchangeMap.put("JKW0000411802", "JKW0005811801");//8

        // Second group maps each first-group value back to its key, so looking up the right-hand
        // number returns the left-hand one; for example, JKW0001711712 gives JK30025911805.
        mNumberExchangeMap.put("JKW0001711712", "JK30025911805");
        mNumberExchangeMap.put("JKW0002211801", "JK30050311805");
        mNumberExchangeMap.put("JKW0002711801", "JK30050811805");
        mNumberExchangeMap.put("JKW0003511801", "JK30055411805");
        mNumberExchangeMap.put("JKW0004511801", "JK30075711805");
        mNumberExchangeMap.put("JKW0004611801", "JK30100011805");
        mNumberExchangeMap.put("JKW0005311801", "JK30100611805");
        mNumberExchangeMap.put("JKW0005811801", "JKW0000411802");


        // Third group pairs numbers that are equal except for their last five characters, 11805 on
        // the left and 11907 on the right. Its put for JK30025911805 replaces the first-group
        // value, so that key now maps to JK30025911907.
        mNumberExchangeMap.put("JK30055111805", "JK30055111907");
        mNumberExchangeMap.put("JK30025911805", "JK30025911907");
        mNumberExchangeMap.put("JK30025311805", "JK30025311907");
        mNumberExchangeMap.put("JK30050011805", "JK30050011907");
        mNumberExchangeMap.put("JK30100911805", "JK30100911907");
        mNumberExchangeMap.put("JK30025211805", "JK30025211907");
        mNumberExchangeMap.put("JK30050811805", "JK30050811907");
        mNumberExchangeMap.put("JK30030411805", "JK30030411907");
        mNumberExchangeMap.put("JK30031011805", "JK30031011907");
        mNumberExchangeMap.put("JK30056011805", "JK30056011907");
        mNumberExchangeMap.put("JK30030911805", "JK30030911907");
        mNumberExchangeMap.put("JK30030511805", "JK30030511907");
        mNumberExchangeMap.put("JK30075011805", "JK30075011907");
        mNumberExchangeMap.put("JK30050211805", "JK30050211907");
        mNumberExchangeMap.put("JK30100411805", "JK30100411907");
        mNumberExchangeMap.put("JK30075711805", "JK30075711907");
        mNumberExchangeMap.put("JK30100511805", "JK30100511907");
        mNumberExchangeMap.put("JK30005511805", "JK30005511907");
        mNumberExchangeMap.put("JK30050411805", "JK30050411907");
        mNumberExchangeMap.put("JK30080111805", "JK30080111907");
        mNumberExchangeMap.put("JK30025411805", "JK30025411907");
        mNumberExchangeMap.put("JK30075611805", "JK30075611907");
        mNumberExchangeMap.put("JK30100811805", "JK30100811907");
        mNumberExchangeMap.put("JK30050611805", "JK30050611907");
        mNumberExchangeMap.put("JK30100611805", "JK30100611907");
        mNumberExchangeMap.put("JK30055411805", "JK30055411907");
        mNumberExchangeMap.put("JK30080411805", "JK30080411907");
        mNumberExchangeMap.put("JK30075811805", "JK30075811907");
        mNumberExchangeMap.put("JK30030011805", "JK30030011907");
        mNumberExchangeMap.put("JK30100011805", "JK30100011907");
        mNumberExchangeMap.put("JK30005011805", "JK30005011907");
        mNumberExchangeMap.put("JK30075511805", "JK30075511907");
        mNumberExchangeMap.put("JK30100711805", "JK30100711907");
        mNumberExchangeMap.put("JK30100311805", "JK30100311907");
        mNumberExchangeMap.put("JK30037111805", "JK30037111907");
        mNumberExchangeMap.put("JK30100111805", "JK30100111907");
        mNumberExchangeMap.put("JK30049711805", "JK30049711907");
        mNumberExchangeMap.put("JK30060611805", "JK30060611907");
        mNumberExchangeMap.put("JK30086211805", "JK30086211907");
        mNumberExchangeMap.put("JK30030611805", "JK30030611907");
        mNumberExchangeMap.put("JK30075911805", "JK30075911907");




        // Fourth group reverses the third, giving round trips such as JK30025911907 to
        // JK30025911805 and back. The first-group pairs overwritten above no longer round-trip:
        // JKW0001711712 maps to JK30025911805, which maps on to JK30025911907.
        mNumberExchangeMap.put("JK30055111907", "JK30055111805");
        mNumberExchangeMap.put("JK30025911907", "JK30025911805");
        mNumberExchangeMap.put("JK30025311907", "JK30025311805");
        mNumberExchangeMap.put("JK30050011907", "JK30050011805");
        mNumberExchangeMap.put("JK30100911907", "JK30100911805");
        mNumberExchangeMap.put("JK30025211907", "JK30025211805");
        mNumberExchangeMap.put("JK30050811907", "JK30050811805");
        mNumberExchangeMap.put("JK30030411907", "JK30030411805");
        mNumberExchangeMap.put("JK30031011907", "JK30031011805");
        mNumberExchangeMap.put("JK30056011907", "JK30056011805");
        mNumberExchangeMap.put("JK30030911907", "JK30030911805");
        mNumberExchangeMap.put("JK30030511907", "JK30030511805");
        mNumberExchangeMap.put("JK30075011907", "JK30075011805");
        mNumberExchangeMap.put("JK30050211907", "JK30050211805");
        mNumberExchangeMap.put("JK30100411907", "JK30100411805");
        mNumberExchangeMap.put("JK30075711907", "JK30075711805");
        mNumberExchangeMap.put("JK30100511907", "JK30100511805");
        mNumberExchangeMap.put("JK30005511907", "JK30005511805");
        mNumberExchangeMap.put("JK30050411907", "JK30050411805");
        mNumberExchangeMap.put("JK30080111907", "JK30080111805");
        mNumberExchangeMap.put("JK30025411907", "JK30025411805");
        mNumberExchangeMap.put("JK30075611907", "JK30075611805");
        mNumberExchangeMap.put("JK30100811907", "JK30100811805");
        mNumberExchangeMap.put("JK30050611907", "JK30050611805");
        mNumberExchangeMap.put("JK30100611907", "JK30100611805");
        mNumberExchangeMap.put("JK30055411907", "JK30055411805");
        mNumberExchangeMap.put("JK30080411907", "JK30080411805");
        mNumberExchangeMap.put("JK30075811907", "JK30075811805");
        mNumberExchangeMap.put("JK30030011907", "JK30030011805");
        mNumberExchangeMap.put("JK30100011907", "JK30100011805");
        mNumberExchangeMap.put("JK30005011907", "JK30005011805");
        mNumberExchangeMap.put("JK30075511907", "JK30075511805");
        mNumberExchangeMap.put("JK30100711907", "JK30100711805");
        mNumberExchangeMap.put("JK30100311907", "JK30100311805");
        mNumberExchangeMap.put("JK30037111907", "JK30037111805");
        mNumberExchangeMap.put("JK30100111907", "JK30100111805");
        mNumberExchangeMap.put("JK30049711907", "JK30049711805");
        mNumberExchangeMap.put("JK30060611907", "JK30060611805");
        mNumberExchangeMap.put("JK30086211907", "JK30086211805");
        mNumberExchangeMap.put("JK30030611907", "JK30030611805");
        mNumberExchangeMap.put("JK30075911907", "JK30075911805");



    }


    /**
     * 通过设备编号，获得用来在展示时的编号；没有对应的转换时返回原编号
     *
     * @param number
     * @return
     */
    public static String getDisplayNumber(String number) {
        // After the static block the map holds 92 distinct keys: 8 + 8 + 41 + 41 puts, less the 6
        // repeated keys. The lookup is done once and not repeated, so a chain such as
        // JKW0001711712 to JK30025911805 to JK30025911907 stops after the first step.
        String s = mNumberExchangeMap.get(number);
        // A missing key gives null, and TextUtils.isEmpty treats null as empty, so the input comes
        // back unchanged; HashMap accepts a null key, so a null input finds no entry and returns
        // null.
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        return number;
    }
}
