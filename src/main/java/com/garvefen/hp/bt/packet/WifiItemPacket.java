/*
 * Packet whose parse keeps nothing, whose read yields an empty array and whose type code is 0.
 */
package com.garvefen.hp.bt.packet;

public class WifiItemPacket extends BasePacket {

	public WifiItemPacket(byte[] data) {
		parse(data);
	}
	@Override
	public void parse(byte[] data) {

	}

	@Override
	public byte[] read() {
		return new byte[0];
	}

	@Override
	public byte getType() {
		return 0;
	}
}
