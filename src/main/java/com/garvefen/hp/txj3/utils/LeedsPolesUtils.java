/*
 * Maps ECG lead codes to names through ECGConfig.LEEDS_INFO and chooses which leads to show,
 * keeping the order of a fixed display list.
 */
package com.garvefen.hp.txj3.utils;

import com.garvefen.hp.app.ecg.ECGConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeedsPolesUtils {

    private static Map<String, Byte> reverseLeedsInfo;

    /**
     * 获取导联名称集合
     *
     * @param leeds 导联集合
     * @return 返回导联
     */
    public static String[] getLeedsNames(byte[] leeds) {
        // One name per input byte in input order, so the result has leeds.length entries; a null
        // array throws here.
        String[] names = new String[leeds.length];
        for (int index = 0; index < names.length; index++) {
            byte leed = leeds[index];
            names[index] = getLeedsName(leed);
        }
        return names;
    }

    /**
     * 获取导联名称
     *
     * @param leed 导联编号
     * @return 返回导联
     */
    public static String getLeedsName(byte leed) {
        return ECGConfig.LEEDS_INFO.get(leed);
    }


    //展示导联
    public static byte[] getShowLeeds(byte[] leeds) {
        // Default display list, returned whole when the input is null, empty or shares no code
        // with it.
        byte[] showLeeds = new byte[]{
                18,
                50,
                49,
                -86,
                -85,
                -84,
                80,
                96,
                112,
                -128,
                -112
        };
        //如果需要展示的导联集合不为空，并有数据
        if (leeds != null && leeds.length > 0) {
            List<Byte> showLeedsList = new ArrayList<>();
            //按照临时定义的展示导联进行循环查找已有的集合导联，如果存在的话，那么添加进入集合
            for (byte b : showLeeds) {
                for (byte leed : leeds) {
                    if (leed == b) {
                        showLeedsList.add(b);
                        break;
                    }
                }
            }
            //如果通过集合取出来的数据大于0，就用新的集合代替展示
            if (showLeedsList.size() > 0) {
                byte[] newShowLeeds = new byte[showLeedsList.size()];
                for (int index = 0; index < newShowLeeds.length; index++) {
                    newShowLeeds[index] = showLeedsList.get(index);
                }
                showLeeds = newShowLeeds;
            }
        }
        return showLeeds;
    }


}
