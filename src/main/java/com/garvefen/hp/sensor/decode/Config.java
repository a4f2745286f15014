/*
 * Shared decoding constants: a 2048-byte cache length plus two-byte head and end markers.
 */
package com.garvefen.hp.sensor.decode;

public class Config {

	public static final int CACHE_LEN = 1024 * 2;

	public static final byte HEAD_L = (byte) 0xDF;
	public static final byte HEAD_H = (byte) 0x1B;

	public static final byte END_L = (byte) 0xDF;
	public static final byte END_H = (byte) 0x9B;
}
