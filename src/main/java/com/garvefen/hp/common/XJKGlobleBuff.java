/*
 * Lazily creates one process-wide ByteArrayOutputStream and hands it out through getBuff, which
 * resets it first, so every caller shares the same buffer and clears what earlier callers wrote.
 */
package com.garvefen.hp.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XJKGlobleBuff {

    static XJKGlobleBuff mInstance;

    ByteArrayOutputStream byteArrayOutputStream;

    private XJKGlobleBuff() {
        byteArrayOutputStream = new ByteArrayOutputStream();
    }

    public static XJKGlobleBuff getInstance(){
        if (mInstance == null){
            mInstance = new XJKGlobleBuff();
        }
        return mInstance;
    }


    /**
     * 不要使用了！
     */
    @Deprecated
    public ByteArrayOutputStream getBuff() {
        byteArrayOutputStream.reset();
        return byteArrayOutputStream;
    }

    /**
     * Closing a ByteArrayOutputStream does not discard it, so getBuff can still reset and return
     * it afterwards.
     */
    public void releaseBuff(){
        try {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
