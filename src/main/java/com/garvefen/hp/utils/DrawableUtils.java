/*
 * Maps boolean flags to image resources. Gender picks the man or woman icon, and the disabled flag
 * picks the disabled or enabled ECG collect icon. The result is a Drawable resolved through
 * ContextCompat or, for gender, the raw resource id.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.garvefen.hp.R;

public class DrawableUtils {

    public static Drawable getDefaultGender(Context context, boolean isMale) {
        return ContextCompat.getDrawable(context, isMale ? R.mipmap.ic_man : R.mipmap.ic_woman);

    }

    public static Drawable getCollectDrawable(Context context, boolean isDisable) {
        return ContextCompat.getDrawable(context, isDisable ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
    }

    public static int getDefaultGenderRes(boolean isMale) {
        return isMale ? R.mipmap.ic_man : R.mipmap.ic_woman;
    }
}
