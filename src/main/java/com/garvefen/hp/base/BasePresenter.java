/*
 * Base presenter that keeps a weak link to its view and ties Rx requests to its lifecycle. attach
 * stores the view, and view() returns it, or a substitute once it is gone. onDestroy emits the
 * destroy event through a shared BehaviorSubject, which cuts off streams composed with
 * applyDestroyEvent, and then detaches the view.
 */
package com.garvefen.hp.base;

import android.util.Log;

import com.garvefen.hp.utils.ReflectUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

public class BasePresenter<V extends BaseView> {
    public static final int CODE_FILTER_DEFAULT = 0;

    /**
     * 错误CODE不做处理
     */
    public static final int CODE_FILTER_ERROR = 1;

    public static final int LIFE_DESTROY = 6;

    private WeakReference<V> mView;
    public String tag = this.getClass().getSimpleName();

    /**
     * Carries lifecycle events. lifeEventObservable filters it so each stream stops only on the
     * event it was scoped to.
     */
    private final BehaviorSubject<Integer> mLifeSubject = BehaviorSubject.create();

    protected <T> ObservableTransformer<T, T> applyDestroyEvent() {
        return applyLife(LIFE_DESTROY);
    }

    protected <T> ObservableTransformer<T, T> applyLife(int life) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(@NonNull Observable<T> upstream) {
                // takeUntil ends the stream when the chosen event is emitted. Work is subscribed
                // on the IO scheduler and observed on the Android main thread, so callbacks may
                // touch views.
                return upstream
                        .takeUntil(lifeEventObservable(life))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    protected Observable<Integer> lifeEventObservable(final int event) {
        return mLifeSubject.filter(new Predicate<Integer>() {
            @Override
            public boolean test(@NonNull Integer integer) throws Exception {
                return event == integer;
            }
        });
    }

    /**
     * 获得与本Presenter关联的View
     *
     * @return the view associated with this presenter
     */
    public V view() {
        // With no live view, the view type is read from the subclass's generic superclass, e.g.
        // DeviceView for DevicePresenter. The subclass must extend BasePresenter with a concrete
        // type argument.
        if (mView == null || mView.get() == null) {
            Type type = getClass().getGenericSuperclass();
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            Class<V> vClass = (Class<V>) types[0];
            try {
                return ReflectUtils.newInstance(vClass);
            } catch (Exception e) {
                Log.e(tag, "cannot instance type:" + vClass);
                // For an interface view, a dynamic proxy answers every call with a default value,
                // so late callbacks after detach do nothing instead of failing.
                if (vClass.isInterface()) {
                    return (V) Proxy.newProxyInstance(vClass.getClassLoader(), new Class<?>[]{vClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    return defaultValue(method.getReturnType());
                                }
                            });
                }
            }
        }
        return mView.get();
    }

    private static Object defaultValue(Class<?> type) {
        // Reads element 0 of a fresh one-element primitive array to get the zero value: int gives
        // 0 and boolean gives false, while void and reference types give null.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    public boolean isAttach() {
        return mView != null && mView.get() != null;
    }

    public void attach(V view) {
        mView = new WeakReference<>(view);
    }

    /**
     * Clears the reference to the attached view
     */
    public void onDetach() {
        if (mView != null) {
            mView.clear();
        }
    }

    public void onDestroy() {
        mLifeSubject.onNext(LIFE_DESTROY);
        mLifeSubject.onComplete();
        onDetach();
    }

}
