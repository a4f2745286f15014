/*
 * Holds only the application context of whatever context it is given, so keeping a loader does not
 * keep an Activity alive.
 */
package com.garvefen.hp.utils;

import android.content.Context;

/**
 * 聊天列表的图片加载器，持有应用级 Context
 */
public class AsyncImageLoader {

    private final Context mContext;

    public AsyncImageLoader(Context context) {
        mContext = context.getApplicationContext();
    }
}
