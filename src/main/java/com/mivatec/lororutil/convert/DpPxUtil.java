package com.mivatec.lororutil.convert;

import android.content.Context;

/**
 * dp与px换算
 */
public class DpPxUtil {

    /**
     * @return dp对应的像素数（四舍五入）
     */
    public static int dp2Px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
