/*
 * Single-method callback; Server gives IO an implementation whose stoped() is empty.
 */
package com.garvefen.hp.wifi.MyInterface;

public interface OnStateCallback {
    void stoped();
}
