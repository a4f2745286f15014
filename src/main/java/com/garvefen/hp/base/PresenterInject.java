/*
 * Dispatches results to annotated view methods by reflection. The constructor indexes each public
 * view method that is marked with PresenterData and takes at most one parameter, keyed by that
 * parameter's class. distribute then looks up the exact runtime class of the result, keeps the
 * methods whose filter equals the code, and invokes each one on the thread its annotation asks
 * for. The view is held weakly, so dispatch stops once it is collected.
 */
package com.garvefen.hp.base;

import android.os.Handler;
import android.os.Looper;

import com.garvefen.hp.utils.ThreadPoolUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenterInject {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WeakReference<BaseView> baseViewWeakReference;
    private final Map<Class<?>, List<PresenterCaller>> typeMethods = new HashMap<>();

    public PresenterInject(BaseView view) {
        baseViewWeakReference = new WeakReference<>(view);
        Class<?> viewClass = view.getClass();
        // getMethods covers public methods only, inherited ones included, so annotated non-public
        // methods are never registered.
        Method[] methods = viewClass.getMethods();
        for (Method method : methods) {
            PresenterData data = method.getAnnotation(PresenterData.class);
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (data != null && parameterTypes.length <= 1) {
                Class<?> type;
                if (parameterTypes.length == 1) {
                    type = parameterTypes[0];
                } else {
                    // No-argument methods are keyed under Void.class, and callers trigger them by
                    // passing Void.class itself as the result.
                    type = Void.class;
                }
                List<PresenterCaller> callers = typeMethods.get(type);
                if (callers == null) {
                    callers = new ArrayList<>();
                    typeMethods.put(type, callers);
                }
                callers.add(new PresenterCaller(data.filter(), data.thread(), method));
            }
        }
    }

    public void distribute(int code, Object ret) {
        BaseView view = baseViewWeakReference.get();
        if (view != null && ret != null) {
            // Matching is by exact class: an Integer result reaches only methods taking Integer,
            // not those taking int, Number or Object.
            Class<?> type = ret == Void.class ? Void.class : ret.getClass();
            List<PresenterCaller> list = typeMethods.get(type);
            if (list != null) {
                for (final PresenterCaller caller : list) {
                    if (code == caller.filter) {
                        Runnable runnable = () -> {
                            try {
                                if (ret == Void.class) {
                                    caller.method.invoke(view);
                                } else {
                                    caller.method.invoke(view, ret);
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                // Reflection failures and exceptions thrown by the target method
                                // are printed and swallowed, so they never reach the code that
                                // called distribute.
                                e.printStackTrace();
                            }
                        };
                        if (caller.thread == PresenterData.ThreadMode.MAIN) {
                            // Runs inline when already on the main looper, which keeps ordering;
                            // otherwise the call is posted to the main-thread handler.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                runnable.run();
                            } else {
                                handler.post(runnable);
                            }
                        } else if (caller.thread == PresenterData.ThreadMode.IO) {
                            ThreadPoolUtils.execute(runnable);
                        } else {
                            // 线程模式为相同
                            runnable.run();
                        }
                    }
                }
            }
        }
    }

    private static class PresenterCaller {
        private final int filter;
        private final int thread;
        private final Method method;

        private PresenterCaller(int filter, int thread, Method method) {
            this.filter = filter;
            this.thread = thread;
            this.method = method;
        }
    }
}
