/*
 * Formats a count of seconds as zero-padded minutes and seconds with Chinese unit labels; for
 * example, 125 becomes 02分05秒.
 */
package com.garvefen.baseutils.javatools.udate;

public class ConverDateFormat {

    public static String sec2mmss(int sec) {
        int min = (int) Math.floor(sec / 60.0f);
        return String.format("%02d分%02d秒", min, (sec - min * 60));
    }

    public static String mill2mmss(int mill) {

        return "";
    }

}
