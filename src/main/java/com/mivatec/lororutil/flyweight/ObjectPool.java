package com.mivatec.lororutil.flyweight;

import android.os.Handler;
import android.os.Looper;

/**
 * 共享对象池：全局共用的对象只创建一次
 */
public class ObjectPool {

    private static final ObjectPool INSTANCE = new ObjectPool();

    public static ObjectPool getInstance() {
        return INSTANCE;
    }

    private Handler handler;

    private ObjectPool() {
    }

    /**
     * @return 共用的主线程Handler
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
