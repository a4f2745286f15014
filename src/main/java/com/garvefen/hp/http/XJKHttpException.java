/*
 * Unchecked exception that carries only a message, with two string error codes beside it.
 */
package com.garvefen.hp.http;

public class XJKHttpException extends RuntimeException {

    public static final String NETWORK = "-2";
    public static final String DATA_NULL = "-3";

    public XJKHttpException(String msg) {
        super(msg);
    }
}
