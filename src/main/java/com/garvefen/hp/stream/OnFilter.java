/*
 * Single-method callback that tests one value and returns a boolean.
 */
package com.garvefen.hp.stream;

public interface OnFilter<T> {
    boolean onFilter(T t);
}
