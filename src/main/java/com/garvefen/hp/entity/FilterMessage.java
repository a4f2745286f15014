/*
 * Decides which incoming message prefixes are filtered out. Filtering is on by default, and
 * setFilter can switch it off.
 */
package com.garvefen.hp.entity;

public class FilterMessage {

    /**
     * Returns true for every deviceType and msgType; the msgType 1 branch gives the same result.
     */
    public static boolean canSendMsg(int deviceType,int msgType){

        if (msgType == 1){
            return true;
        }

        return true;
    }
    boolean isFilter = true;

    public void setFilter(boolean filter) {
        isFilter = filter;
    }

    /**
     * Applies exactly the same prefix rules as filterRecvJkwear.
     */
    public   boolean filterRecvJkcare(byte prefix){
       return filterRecvJkwear(prefix);
    }

    // Returns true when filtering is on and the prefix is not one of the pass-through message types
    public   boolean filterRecvJkwear(byte prefix){

        // 0xf0 to 0xf2 are cast to byte because byte is signed; an uncast 0xf0 is 240 and could
        // never equal a byte. Example: with filtering on, prefix 0x05 returns true and 0x7d
        // returns false.
        if ( isFilter
                &&prefix != -2
                && prefix != 0X07
                && prefix != 0X11
                && prefix != 0X13
                &&prefix != 0x17
                &&prefix != 0x1b
                &&prefix != 0x02
                &&prefix != 0x03
                &&prefix != (byte) 0xf0
                &&prefix != (byte) 0xf1
                &&prefix != (byte) 0xf2
                &&prefix != 0x7d
                &&prefix != 0x7e
                &&prefix != 0x7f
                &&prefix != 0x79
                &&prefix != 0x7a
                &&prefix != 0x7b
                &&prefix != 0x7c
        ){
            return true;
        }
        return false;
    }
}
