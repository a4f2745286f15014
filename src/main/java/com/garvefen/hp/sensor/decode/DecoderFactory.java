/*
 * Chooses an ECG decoder from a type bitmask derived from either a data type code or a file name.
 */
package com.garvefen.hp.sensor.decode;

import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.txj.decode.TXJECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.watch.decode.ECGDecoder;

public class DecoderFactory {

	public static Decoder byDataType(int dataType) {
		return getDecoder(FileInfo.getTypeByFileType(dataType));
	}

	public static Decoder byFileName(String fileName) {
		return getDecoder(FileInfo.getTypeByName(fileName));
	}

	/**
	 * Bit 4 is checked first, so 12 gives Txj3ECGDecoder. With neither bit set, ECGDecoder is
	 * returned.
	 */
	private static Decoder getDecoder(int typeByName) {
		if ((typeByName & 4) != 0) {
			return new Txj3ECGDecoder();
		}
		if ((typeByName & 8) != 0) {
			return new TXJECGDecoder();
		} else {
			return new ECGDecoder();
		}
	}
}
