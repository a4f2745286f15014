/*
 * Holds build-time switches and the one piece of mutable global state, the current ECG sample
 * rate. TYPE is a compile-time constant, so each isXxx check compares it with one type name and
 * its answer is fixed for the build. DEBUG is a separate constant. TYPE_INFO lists every type name
 * with its label. The sample rate starts at the watch rate and changes only through setSampleRatio
 * or setSampleByDeviceType. Because the field is volatile, a write on one thread is seen by
 * readers on other threads.
 */
package com.garvefen.hp;

import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.http.HttpConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 构建配置开关：本构建是哪种版本（正式/内测/外测/注册/下厂），以及当前心电采样率。
 * 本构建为普通正式版：只有 isRelease() 为 true。
 */
public class Config {

    /**
     * 构建类型的名称
     */
    private static final String TYPE_RELEASE = "release";
    /**
     * TYPE_INFO has an entry for each name, so a new build type needs both a constant here and an
     * entry in the static block.
     */
    private static final String TYPE_BETA_INNER = "betaInner";
    private static final String TYPE_BETA_EXTERNAL = "betaExternal";
    private static final String TYPE_BETA_EXTERNAL_RE = "betaExternalRe";
    private static final String TYPE_REGISTER = "register";
    private static final String TYPE_MANUFACTURER = "manufacturer";

    /**
     * 本次构建的类型
     */
    private static final String TYPE = TYPE_RELEASE;

    /**
     * 调试版开关（与构建类型无关）
     */
    private static final boolean DEBUG = false;

    /**
     * 所有构建类型：名称 -> 说明（调试悬浮窗的可选项）
     */
    public static final Map<String, String> TYPE_INFO;

    static {
        // LinkedHashMap keeps insertion order, so TYPE_INFO iterates from release first to
        // manufacturer last.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(TYPE_RELEASE, "正式版");
        map.put(TYPE_BETA_INNER, "内测版");
        map.put(TYPE_BETA_EXTERNAL, "外测版");
        map.put(TYPE_BETA_EXTERNAL_RE, "外测复测版");
        map.put(TYPE_REGISTER, "注册版");
        map.put(TYPE_MANUFACTURER, "下厂版");
        // Read-only view: callers can iterate it, but any put or remove throws
        // UnsupportedOperationException.
        TYPE_INFO = Collections.unmodifiableMap(map);
    }

    /**
     * 手表（JKW/JK3）心电采样率
     */
    private static final float SAMPLE_WATCH = 512.71f;
    /**
     * JKCare、TXJ、TXJ3 心电采样率
     */
    private static final float SAMPLE_256 = 256f;

    /**
     * 当前心电采样率，默认手表采样率
     */
    private static volatile float sSampleRatio = SAMPLE_WATCH;

    private Config() {
    }

    public static boolean isManufacturer() {
        // Each check compares the constant TYPE, so its result never changes at run time.
        return TYPE_MANUFACTURER.equals(TYPE);
    }

    public static boolean isRegister() {
        return TYPE_REGISTER.equals(TYPE);
    }

    public static boolean isRelease() {
        return TYPE_RELEASE.equals(TYPE);
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isBetaInner() {
        return TYPE_BETA_INNER.equals(TYPE);
    }

    public static boolean isBetaExternal() {
        return TYPE_BETA_EXTERNAL.equals(TYPE);
    }

    public static boolean isBetaExternalRe() {
        return TYPE_BETA_EXTERNAL_RE.equals(TYPE);
    }

    /**
     * 后台服务器地址，与 HttpConfig.URL 相同
     */
    public static String URL() {
        return HttpConfig.URL;
    }

    public static float getSampleRatio() {
        // Read by sampling-dependent code; it returns the last value written, or 512.71 if nothing
        // has been written yet.
        return sSampleRatio;
    }

    public static void setSampleRatio(float sampleRatio) {
        // No range check: any float, including zero or a negative value, is stored as given.
        sSampleRatio = sampleRatio;
    }

    /**
     * 按设备类型恢复采样率：手表 512.71，JKCare/TXJ/TXJ3 为 256，其它类型不变
     */
    public static void setSampleByDeviceType(int deviceType) {
        // For example, a JKWear device sets 512.71 and a TXJ3 device sets 256. An unlisted device
        // type keeps whatever rate was set before, such as 256 left over from an earlier JKCare.
        switch (deviceType) {
            case XJKDevice.XJK_DEVICE_JKWEAR:
                setSampleRatio(SAMPLE_WATCH);
                break;
            case XJKDevice.XJK_DEVICE_JKCARE:
            case XJKDevice.XJK_DEVICE_TXJ_RXD:
            case XJKDevice.XJK_DEVICE_TXJ3_RXD:
                setSampleRatio(SAMPLE_256);
                break;
            default:
                break;
        }
    }
}
