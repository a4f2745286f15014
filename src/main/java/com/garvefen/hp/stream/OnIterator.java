/*
 * Single-method callback that receives one value at a time.
 */
package com.garvefen.hp.stream;

public interface OnIterator<T> {
    void onIterator(T t);
}
