/*
 * Declares a checked throwable, extending Throwable directly, with an optional detail message.
 */
package com.garvefen.hp.exception;

public class ReadFileIndexOutOfFileTotalLen extends Throwable {
    public ReadFileIndexOutOfFileTotalLen() {
    }

    public ReadFileIndexOutOfFileTotalLen(String message) {
        super(message);
    }
}
