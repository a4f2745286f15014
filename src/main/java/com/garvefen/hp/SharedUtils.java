/*
 * Stores app settings as strings in one private SharedPreferences file, reached through the
 * application instance, under the string keys declared below. Each typed setter turns its value
 * into text and goes through putString. Each typed getter reads through getString and parses the
 * text back, so a key must be read with the same type it was written with. Booleans are kept as
 * "1" or "0". The guide flags live under KEY_IS_NEW_GUIDE as an eleven-character string of such
 * digits, one per position, which the guide helpers at the end read and change.
 */
package com.garvefen.hp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Android 提供了3种读写数据的方法：
 * 1. SharedPreferences
 * 2. 文件存储
 * 3. SQLite存储
 * 这里我们封装的是SharedPreferences
 */
public class SharedUtils {

    private static final String NAME = "mobile_settings";
    /**
     * MODE_PRIVATE lets only this app's own user ID read or write the file.
     */
    private static final int MODE = Context.MODE_PRIVATE;
    public static final String KEY_FIRST_RUN = "key_first_run";
    public final static String KEY_USER_ID = "key_user_id";
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    public final static String KEY_DEVICE_CHECK_CONTROL_NUMBER = "key_device_check_control_number";
    public final static String KEY_RELATED_USER_ID = "related_user";
    public final static String KEY_GUIDE = "key_guide";
    public final static String KEY_SYNC_TIME_OF_PHONE = "key_sync_time_of_phone";
    public final static String KEY_ACCESS_TOKEN = "key_access_token";
    public final static String KEY_USER_SEX = "key_user_sex";
    public final static String KEY_VIP_TYPE = "key_vip_type";
    public final static String KEY_PHONE = "key_phone";
    public final static String KEY_REGISTRATION_ID = "key_registration_id";
    public final static String KEY_SECRET = "key_secret";
    public final static String KEY_MOBILE = "lastMobile";
    public final static String KEY_LIGHT_SCREEN = "key_light_screen";
    public final static String KEY_WATCH_ID = "key_watch_id";
    public final static String KEY_WATCH_TODO = "lastMobile";
    public final static String KEY_PEDOMETER = "key_pedometer";
    public final static String KEY_WATCH_UPDATED = "key_watch_updated";
    public final static String KEY_WATCH_UPDATE_METHOD = "key_watch_update_method"; // 1：默认， 2：wifi
    public final static int UPDATE_DEFUALT = 1;
    public final static int UPDATE_BLUETOOTH = 1;
    public final static int UPDATE_WIFI = 2;
    public final static String KEY_FRESH_ACCESS_TOKEN = "key_fresh_access_token";
    public final static String KEY_IS_NEW_GUIDE = "is_new_guide";
    public final static String IM_TOKEN = "pwd256";
    public static final String KEY_IS_GET_NET_WATCH = "netWatch";//是否开始拉取联网手表信息
    public static final String MAIN_PAGE_LAUNCH_MODE = "main_page_launch_mode"; //主页的activity启动模式

    /**
     * These two switch values run opposite to the boolean encoding: ENABLE is 0 and DISABLE is 1,
     * while putBoolean writes "1" for true.
     */
    public static final int ENABLE = 0;
    public static final int DISABLE = 1;
    public static final String SWITCH_WATCH_DEBUG = "switch_watch_debug";
    public static final String SWITCH_PHONE_DEBUG = "switch_phone_debug";
    public static final String SWITCH_PACEMAKER = "switch_pacemaker"; //!< 表示起搏
    public static final String SWITCH_AUTO_SREENOFF = "switch_auto_sreenoff"; //!< 是否支持锁频
    public static final String SWITCH_MEASURE_ECG_SCREENOFF = "switch_measure_ecg_screenoff";
    public static final String SWITCH_PACEMAKER_FOR_REGISTER = "switch_pacemaker_for_register"; //!< 表示注册过程中支不支持起搏
    public static final String SWITCH_ECG_OFFLINE = "switch_ecg_offline";  //!< 0：支持心电离线,1:不支持心电离线
    public static final String SWITCH_TXJ_ECG_TIMES = "switch_txj_ecg_times";
    public final static String KEY_DEVICE_CONNECT_STATUS = "device_connect_status";
    public final static String KEY_DEVICE_TYPE_BIND = "device_type";
    public final static String KEY_LOGIN_USER_TYPE = "key_login_user_type";
    public final static String SHOWN_LOGOUT = "shown_kickout";
    public final static String KEY_LAST_UNBIND_DEVICE_NAME = "last_unbind_device";
    public final static String KEY_LAST_BIND_DEVICE_NAME = "last_bind_device";
    public final static String KEY_PERSONAL_PROPOSE = "key_personal_propose";
    public static final String SWITCH_PHONE_UNBIND_OLD_DEVICE = "switch_phone_unbind_old_device";
    public static final String SWITCH_PHONE_SHOW_AD = "switch_phone_show_ad";
    public static final String APP_HAS_NEW_VERSION = "app_has_new_version";
    public static final String WATCH_OTA_USER_CHOOSE = "watch_ota_user_choose";
    public static final String CONSULE_UNREAD_MESSAGE = "consule_unread_message";
    public static final String CONSULE_UNREAD_CLOSE_MESSAGE = "consule_unread_close_message";
    public static final String CONSULE_UNREAD_NORMAL_MESSAGE = "consule_unread_normal_message";
    public static final String WATCH_HAS_NEW_VERSION = "watch_has_new_version";
    public static final String TXJ_HAS_NEW_VERSION = "txj_has_new_version";

    public static final String KEY_L1_CONTROL_ANALYSIS_RESULT_FLAG = "key_l1_show_analysis_result_flag";
    public static final String KEY_L2_DISABLE_ANALYSIS_RESULT = "key_is_show_analysis_result";
    public static final String KEY_MARK_SHOW_TIME = "key_mark_show_time";
    public static final String KEY_MARK_CHANEL = "key_mark_chanel";
    public static final String KEY_MARK_BLE_CLOSE = "key_mark_ble_close";
    public static final String KEY_MARK_FILTER = "key_mark_filter";
    public static final String KEY_DEVICE_PACEMAKER_SET = "key_device_pacemaker_set";
    public static final String KEY_NOTIFYWATCHUPGRADE_TIME = "notifywatchupgrade_time";
    public static final String KEY_DISEASE_DETECT_CONFIG_CACHE = "key_disease_detect_config_cache";
    public static final String KEY_IS_NEW_MAIN_GUIDE = "is_new_main_guide";
    public static final String KEY_IS_NEW_FOLLOW_GUIDE = "is_new_follow_guide";
    public static final String KEY_IS_NEW_RECORD_GUIDE = "is_new_record_guide";
    public static final String KEY_IS_NEW_VIP_CENTER_GUIDE = "is_new_vip_center_guide";
    public static final String KEY_IS_NEW_EXPERT_READ_GUIDE = "is_new_expert_read_guide";
    public static final String KEY_IS_NEW_MINE_GUIDE = "is_new_mine_guide";
    public static final String KEY_IS_NEW_BP_RECORD_GUIDE = "is_new_bp_record_guide";
    public static final String KEY_IS_NEW_CONSULT_GUIDE = "is_new_consult_guide";
    public static final String KEY_IS_NEW_REMIND_GUIDE = "is_new_remind_guide";
    public static final String KEY_IS_NEW_DEVICE_SET_GUIDE = "is_new_device_set_guide";
    public static final String KEY_NIGHT_DONT_DISRUPT_START = "key_dont_disrupt_start";
    public static final String KEY_NIGHT_DONT_DISRUPT_END = "key_dont_disrupt_end";
    public static final String KEY_NIGHT_CLOSE_LIGHT_SCREEN = "key_night_close_light_screen";
    public static final String KEY_BT_LINK_BATCH = "KEY_BT_LINK_BATCH";
    public static final String KEY_DEL_OVERDUE_FILE_TIME = "key_del_overdue_file_time";
    public static final String KEY_UNREAD_EXPERT_NEWEST_MESSAGE = "key_unread_expert_newest_message";
    public static final String KEY_REMIND_TITLE_LIST = "key_remind_title_list";
    public static final String KEY_ECG_GAIN = "ecg_gain";
    public static final String KEY_ECG_WALK_SPEED = "ecg_walk_speed";
    public static final String KEY_ADORN_DRY = "key_adorn_dry";
    public static final String KEY_SHARE_PAGES = "key_share_pages";
    public static final String DEL_IGNORE_REMIND_TIME = "del_ignore_remind_time";
    public static final String KEY_HEARTRATE_HIGH = "key_heartrate_high";
    public static final String KEY_HEARTRATE_HIGH_SPORT = "key_heartrate_high_sport";
    public static final String KEY_HEARTRATE_LOW = "key_heartrate_low";
    public static final String KEY_HEART_RATE_LOW_SPORT = "key_heart_rate_low_sport";

    public static final String KEY_NET_UNBOUND_FAIL_SAVE_ID = "KEY_NET_UNBOUND_FAIL_SAVE_ID";
    public static final String KEY_WATCH_BEAN_ID = "key_watch_position";
    public static final String KEY_MESSAGE_SET_STATUS = "key_message_set_status";
    public static final String RUNNINGBACKGROUND= "run_background";
    public static final String SYNCNOTIFYTIME = "sync_notify_time";
    public static final String SYNCWATCHTIME = "sync_watch_time";
    public static final String SYNCNETTIME = "sync_net_time";
    public static final String MANUFACTURER_MODE_IS_SETTED = "manufacturer_mode_is_setted";
    public static final String KEY_ECG_SINGLE_PAGE_LINES = "key_ecg_single_page_lines";

    public static void putString (String key, String value) {
        // The preferences object is looked up again on each call, so the helpers keep no state of
        // their own but need the application instance to exist.
        SharedPreferences preferences = XJKApplication.getInstance().getSharedPreferences(NAME, MODE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getString sees the new value before the write finishes; write errors are not
        // reported back.
        editor.apply();
    }

    public static String getString(String key) {
        // With a null default, a missing key yields null, and the typed getters below treat that
        // as empty.
        return getString(key, null);
    }

    /**
     * 获取APP保存数据键值
     *
     * @param key 键值
     * @return 对应的值
     */
    public static String getString(String key, String default_value) {
        SharedPreferences preferences = XJKApplication.getInstance().getSharedPreferences(NAME, MODE);
        // Returns default_value only when the key is absent; a stored empty string comes back as
        // it is.
        return preferences.getString(key, default_value);
    }

    public static void putBoolean(String key, boolean value) {
        // Example: putBoolean(KEY_GUIDE, true) stores "1" and false stores "0".
        String strValue = value ? "1" : "0";

        putString(key, strValue);
    }

    public static boolean getBoolean(String key) {
        String strValue = getString(key);

        // Any text other than "1" reads as false, and so does a missing key.
        return "1".equals(strValue);
    }

    /**
     * 获取APP保存数据键值
     *
     */
    public static boolean getBoolean(String key,boolean default_value) {
        String strValue = getString(key);
        // The default applies only when the entry is missing or empty and the default is true;
        // otherwise the result comes from the comparison below. Example: with nothing stored and a
        // default of true the result is true, but with a stored "0" it is false, and with nothing
        // stored and a default of false it is false.
        if(TextUtils.isEmpty(strValue) && default_value) {
            return true;
        } else {
            return "1".equals(strValue) ? true:false;
        }
    }


    public static void putInt(String key, int value) {
        // Example: 42 is stored as "42".
        String strValue = String.valueOf(value);

        putString(key, strValue);
    }

    public static int getInt(String key, int defaultValue) {
        String strValue = getString(key);
        if (TextUtils.isEmpty(strValue))
            return defaultValue;
        // Throws NumberFormatException if the stored text is not an integer, such as "1.5" written
        // by putFloat.
        return Integer.parseInt(strValue);
    }

    public static void putFloat(String key, float value) {
        // String.valueOf writes the float in decimal form, e.g. 2.5f becomes "2.5", which getFloat
        // parses back.
        String strValue = String.valueOf(value);

        putString(key, strValue);
    }

    public static float getFloat(String key, float defaultValue) {
        String strValue = getString(key);
        if (TextUtils.isEmpty(strValue))
            return defaultValue;
        // Integer text also parses, so "42" written by putInt reads as 42.0; text that is not a
        // number throws NumberFormatException.
        return Float.parseFloat(strValue);
    }

    public static void putLong(String key, Long value) {
        // The value is boxed, and String.valueOf(Object) writes the text "null" for a null Long.
        String strValue = String.valueOf(value);

        putString(key, strValue);
    }

    public static Long getLong(String key, Long defaultValue) {
        String strValue = getString(key);
        // A missing or empty entry returns defaultValue unchanged, and that may itself be null.
        if (TextUtils.isEmpty(strValue))
            return defaultValue;
        // The parsed long is boxed into the returned Long.
        return Long.parseLong(strValue);
    }

    public static boolean getDeviceHasNewVersion(int deviceType) {
        // Types 1 and 3 read their own stored flags, which default to false when nothing is
        // stored; type 2 and any other number give false.
        if (deviceType == 1) {
            return getBoolean(WATCH_HAS_NEW_VERSION, false);
        } else if (deviceType == 2) {
            // 目前来说手机没有新版本代码
            return false;
        } else if (deviceType == 3) {
            return getBoolean(TXJ_HAS_NEW_VERSION, false);
        }
        return false;
    }

    public static boolean isNewGuide() {
        // getString returns null here when the key was never written.
        String value = SharedUtils.getString(SharedUtils.KEY_IS_NEW_GUIDE);

        if (value == null) {
            return false;
        }

        // Only eleven "1" digits, as written by resetNewsGuide(true), count as new; any other
        // value gives false, including a shorter or longer string.
        if ("11111111111".equals(value)) {
            return true;
        } else {
            return false;
        }
    }

    public static void setNewGuideStatus(boolean isNew, int pos) {
        String str = SharedUtils.getString(KEY_IS_NEW_GUIDE);

        // A missing or too short value is replaced with eleven zeros before editing, so whatever
        // was stored is dropped.
        if (str == null || str.length() < 11) {
            str = "00000000000";
        }
        StringBuilder guides = new StringBuilder(str);
        // Replaces the digit at pos: for pos 3 on a fresh value, "00000000000" becomes
        // "00010000000". A pos below 0 or above the string length throws
        // StringIndexOutOfBoundsException.
        guides.replace(pos,pos+1, isNew?"1":"0");
        SharedUtils.putString(KEY_IS_NEW_GUIDE, guides.toString());
    }

    public static boolean getNewGuideStatus(int pos) {
        String str = SharedUtils.getString(KEY_IS_NEW_GUIDE);
        // Uses the same fallback as the setter, so an unset flag reads as false; this fallback is
        // not saved.
        if (str == null || str.length() < 11) {
            str = "00000000000";
        }

        StringBuilder guides = new StringBuilder(str);
        // charAt throws StringIndexOutOfBoundsException when pos is negative or not less than the
        // string length.
        return "1".equals(String.valueOf(guides.charAt(pos)));
    }

    public static void resetNewsGuide(boolean isNew) {
        // Overwrites every guide position at once, with all ones or all zeros.
        if (isNew) {
            SharedUtils.putString(KEY_IS_NEW_GUIDE, "11111111111");
        } else {
            SharedUtils.putString(KEY_IS_NEW_GUIDE, "00000000000");
        }
    }
}
