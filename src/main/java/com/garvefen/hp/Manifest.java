/*
 * Exposes one custom permission name as a constant, Manifest.permission.JPUSH_MESSAGE.
 */
package com.garvefen.hp;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.garvefen.hp.permission.JPUSH_MESSAGE";
    }
}
