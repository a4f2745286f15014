/*
 * Base class for a notifier that keeps two listener sets, one strongly held and one weakly held,
 * and hands each event to every live listener through the subclass's onNotice. Delivery goes
 * through runOnUiThread, which runs the callback at once when already on the main looper and
 * otherwise posts it to the pooled handler. Registration, removal and notification are
 * synchronized on the instance. Weak entries whose listener has been collected are pruned while
 * notifying or adding.
 */
package com.garvefen.hp.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivatec.lororutil.flyweight.ObjectPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用于解决方便，低耦合的委托回调
 */
public abstract class ListenAble<T, V> {
    private static final String TAG = "ListenAble";
    protected Handler handler = ObjectPool.getInstance().getHandler();
    private final List<WeakReference<T>> weakListeners = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();

    protected void runOnUiThread(Runnable run) {
        if (run == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        }
        else {
            handler.post(run);
        }
    }

    public synchronized void noticeAllListener(V api) {
        // Iterates a copy so that a listener adding or removing strong listeners from inside an
        // inline onNotice does not disturb the loop.
        for (final T item : new ArrayList<>(listeners)) {
            runOnUiThread(() -> onNotice(item, api));
        }
        Iterator<WeakReference<T>> iterator = weakListeners.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next().get();
            if (item != null) {
                runOnUiThread(() -> onNotice(item, api));
            } else {
                iterator.remove();
            }
        }
    }

    public synchronized void addWeakListener(T listener) {
        if (listener != null) {
            if (ReflectUtils.isInnerClass(listener)) {
                Log.w(TAG, "添加内部类监听到弱引用极不稳定");
            }
            Iterator<WeakReference<T>> iterator = weakListeners.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next().get();
                if (item != null) {
                    // Duplicates are detected with equals, so a listener equal to one already held
                    // weakly is not added twice.
                    if (item.equals(listener)) {
                        return;
                    }
                } else {
                    iterator.remove();
                }
            }
            weakListeners.add(new WeakReference<>(listener));
        }
    }

    public synchronized void addListener(T listener) {
        if (listener != null) {
            if (ReflectUtils.isInnerClass(listener)) {
                Log.w(TAG, "添加内部类监听可能引起解绑困难，请确定已重写其equals方法便于移除");
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Counts strongly held listeners only; weak ones are not included.
     */
    public int size() {
        return listeners.size();
    }

    public synchronized void removeListener(T listener) {
        if (listener != null) {
            // Only the strong list is searched; a listener added with addWeakListener stays until
            // it is collected or clearListener runs.
            listeners.remove(listener);
        }
    }

    public synchronized void clearListener() {
        listeners.clear();
        weakListeners.clear();
    }

    protected abstract void onNotice(T item, V api);
}
