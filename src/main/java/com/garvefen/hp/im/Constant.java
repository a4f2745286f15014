/*
 * Defines the message type tags, each "app:" plus a suffix, and two maps that pair each tag with
 * an int code from 0 to 4 and back. The msg and default_end tags are the same strings as the
 * MessageTag values of DefualtMessage and DefualtEndMessage.
 */
package com.garvefen.hp.im;

import java.util.HashMap;
import java.util.Map;


public class Constant {

    private static final String SUPPORT_MSG_BASE = "app:";

    public static final String SUPPORT_MSG_TXT = SUPPORT_MSG_BASE + "msg";

    public static final String SUPPORT_DEFUALT_END_TXT = SUPPORT_MSG_BASE + "default_end";

    public static final String SUPPORT_EXCEPTION_END_TXT = SUPPORT_MSG_BASE + "exception_end";

    public static final String SUPPORT_UPDATE_ATTA_TXT = SUPPORT_MSG_BASE + "update_atta";

    public static final String SUPPORT_USER_CLOSE = SUPPORT_MSG_BASE + "user_close";

    public static final Map<String, Integer> TYPE_STR_2_INT = new HashMap<>();

    public static final Map<Integer, String> TYPE_INT_2_STR;

    static {
        // Each code must appear once in both maps with the same tag. For example, update_atta maps
        // to 3, and 3 maps back to update_atta. Both maps are plain HashMaps filled here when the
        // class loads.
        TYPE_STR_2_INT.put(Constant.SUPPORT_MSG_TXT, 0);
        TYPE_STR_2_INT.put(Constant.SUPPORT_DEFUALT_END_TXT, 1);
        TYPE_STR_2_INT.put(Constant.SUPPORT_EXCEPTION_END_TXT, 2);
        TYPE_STR_2_INT.put(Constant.SUPPORT_UPDATE_ATTA_TXT, 3);
        TYPE_STR_2_INT.put(Constant.SUPPORT_USER_CLOSE, 4);
        TYPE_INT_2_STR = new HashMap<>();
        TYPE_INT_2_STR.put(0, Constant.SUPPORT_MSG_TXT);
        TYPE_INT_2_STR.put(1, Constant.SUPPORT_DEFUALT_END_TXT);
        TYPE_INT_2_STR.put(2, Constant.SUPPORT_EXCEPTION_END_TXT);
        TYPE_INT_2_STR.put(3, Constant.SUPPORT_UPDATE_ATTA_TXT);
        TYPE_INT_2_STR.put(4, Constant.SUPPORT_USER_CLOSE);
    }
}
