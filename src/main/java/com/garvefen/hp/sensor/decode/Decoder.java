/*
 * Declares decoding of a file by path, or of bytes, into bytes.
 */
package com.garvefen.hp.sensor.decode;

import java.io.IOException;

public interface Decoder {
	byte[] decode(String file) throws IOException;

	byte[] decode(byte[] data);
}
