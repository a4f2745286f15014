/*
 * Copies a string to the system clipboard as a single plain-text item labeled "text", replacing
 * the current primary clip.
 */
package com.garvefen.baseutils.debuger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipUtil {

    public static void copyToClip(Context context, String copyText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
        ClipData clipData = ClipData.newPlainText("text", copyText);
        //把数据集设置（复制）到剪贴板
        clipboard.setPrimaryClip(clipData);
    }

}
