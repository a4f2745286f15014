/*
 * Generic one-method callback that delivers a single value of type T.
 */
package com.garvefen.hp.commonbean;

public interface SingleCallBack<T> {
    void onCallBack(T t);
}
