/*
 * Provides one native getKey method from library EncodeKey, loaded when the class initializes.
 */
package com.garvefen.hp.app.account;

public class Key {

    native static String getKey();

    static {
        System.loadLibrary("EncodeKey");
    }
}
