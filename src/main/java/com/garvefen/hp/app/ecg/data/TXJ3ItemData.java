/*
 * Holds the display settings for one ECG channel: whether it is shown, a color name, a gain, a
 * channel index, a lead byte with its looked-up name, and a filter flag. Color and gain are
 * changed by stepping through fixed lists. colorLeft and colorRight wrap around the COLORS keys,
 * while gainChange stops at either end of ECGConfig.SUPPORT_GAINS. getColorResource turns the
 * stored color name into a color int through COLORS, so the name must be one of its keys.
 */
package com.garvefen.hp.app.ecg.data;

import android.support.v4.content.ContextCompat;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.ECGConfig;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.FinalMap;

/**
 * 单通道配置实体类
 */
public class TXJ3ItemData {
    /**
     * Maps each user-visible color name to a resolved color int. It is filled once, when the class
     * initializes, using the application instance as context.
     */
    public static final FinalMap<String, Integer> COLORS = new FinalMap<>(map -> {
        map.put("黄", ContextCompat.getColor(XJKApplication.getInstance(), R.color.yellow));
        map.put("红", ContextCompat.getColor(XJKApplication.getInstance(), R.color.cff4f5e));
        map.put("靛", ContextCompat.getColor(XJKApplication.getInstance(), R.color.c55ffff));
        map.put("黑", ContextCompat.getColor(XJKApplication.getInstance(), R.color.black));
        map.put("紫", ContextCompat.getColor(XJKApplication.getInstance(), R.color.cf832ff));
        map.put("绿", ContextCompat.getColor(XJKApplication.getInstance(), R.color.c2df185));
        map.put("蓝", ContextCompat.getColor(XJKApplication.getInstance(), R.color.c368ce1));
    });

    private final float[] gains = ECGConfig.SUPPORT_GAINS;
    /**
     * A snapshot of the COLORS keys whose array order sets the stepping order for colorLeft and
     * colorRight.
     */
    private final String[] colorNames = COLORS.keySet().toArray(new String[0]);

    private boolean isOn = true;
    private String color = "黑";
    private float gain;//增益，单位：mm/mv
    private int channelIndex;
    private byte leeds;
    private String leedsName;

    private boolean filter = true;

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getColorResource() {
        return COLORS.get(color);
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        // Only values found in gains are accepted; any other value is ignored and the previous
        // gain stays, which is 0 until a valid value is set.
        if (ArrayUtils.search(gains, gain) != -1) {
            this.gain = gain;
        }
    }

    public void colorLeft() {
        int length = colorNames.length;
        // Adding length before subtracting 1 keeps the index from going negative; with 7 names,
        // index 0 gives (0 + 7 - 1) % 7 = 6, which wraps to the last name.
        color = colorNames[(ArrayUtils.search(colorNames, color) + length - 1) % length];
    }

    public void colorRight() {
        color = colorNames[(ArrayUtils.search(colorNames, color) + 1) % colorNames.length];
    }

    public void gainChange(int distance) {
        int index = ArrayUtils.search(gains, gain) + distance;
        // Clamps instead of wrapping: at the last index, +1 gives gains.length, which min pulls
        // back to gains.length - 1; at index 0, -1 gives -1, which max pulls up to 0.
        gain = gains[distance < 0 ? Math.max(index, 0) : Math.min(gains.length - 1, index)];
    }

    public void gainMinus() {
        gainChange(-1);
    }

    public void gainAdd() {
        gainChange(1);
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public byte getLeeds() {
        return leeds;
    }

    /**
     * 设置导联
     */
    public void setLeeds(byte leeds) {
        this.leeds = leeds;
        // leedsName is set only here, so it stays null until setLeeds is called.
        this.leedsName = ECGConfig.LEEDS_INFO.get(leeds);
    }

    public String getLeedsName() {
        return leedsName;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isFilter() {
        return filter;
    }
}
