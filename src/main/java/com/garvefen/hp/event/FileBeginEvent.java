/*
 * Carries the type code of a file that is beginning.
 */
package com.garvefen.hp.event;

public class FileBeginEvent {
    public int type;

    public FileBeginEvent(int type) {
        this.type = type;
    }
}
