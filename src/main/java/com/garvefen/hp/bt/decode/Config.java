/*
 * Framing constants used by Decoder: the starting reassembly cache size and the two-byte header
 * and trailer markers.
 */
package com.garvefen.hp.bt.decode;

public class Config {
    static final int CACHE_LEN = 65536;
    public static final byte HEAD_H = 0x7E;
    public static final byte HEAD_L = 0x7F;
    public static final byte END_H = -128;
    public static final byte END_L = -127;

}
