/*
 * Carries the result of a file send: a type code and whether it succeeded.
 */
package com.garvefen.hp.entity;

public class SendFileResult {
    public int type;

    public boolean success;

    public SendFileResult(int type, boolean success) {
        this.type = type;
        this.success = success;
    }
}
