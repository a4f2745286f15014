/*
 * Plain holder for the outcome of a file transfer. status takes one of the three STATUS constants,
 * and name and file are optional. It is not a packet and has no wire format.
 */
package com.garvefen.hp.bt.packet;

import java.io.File;

public class FileTransferMsg {
    public static final int STATUS_UNDEFINE = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 2;

    public int status = 0;
    public int finishSize = 1;
    public String name;
    public File file;

    public FileTransferMsg(int status, int finishSize){
        this.status = status;
        this.finishSize = finishSize;
    }

    @Override
    public String toString() {
        return "FileTransferMsg{" +
                "status=" + status +
                ", finishSize=" + finishSize +
                ", name='" + name + '\'' +
                ", file=" + file +
                '}';
    }
}
