/*
 * Callback with separate methods for a result of type T and an error of type E.
 */
package com.garvefen.hp.commonbean;

public interface SingleCallBack1<T, E> {
    void onCallBack(T t);

    void onCallError(E e);
}
