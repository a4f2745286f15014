/*
 * Carries a low temperature, a high temperature and a weather text, laid out as [low][high][text
 * bytes] in both parse and read.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.ByteParseUtils;

public class WeatherPacket extends BasePacket {
	public int lowTemp;
	public int heighTemp;
	public String weather;
	public WeatherPacket(){
		this(0,0,"");
	}
	public WeatherPacket(int lowTemp, int heighTemp, String weather){
		this.lowTemp = lowTemp;
		this.heighTemp = heighTemp;
		this.weather = weather;
	}
	@Override
	public void parse(byte[] data) {
		// Bytes are signed, so a temperature round-trips only within -128..127; read's cast keeps
		// the low 8 bits, so 200 comes back as -56.
		lowTemp = data[0];
		heighTemp = data[1];
		weather=ByteParseUtils.byteArraytoString(data, 2, data.length-1);
	}
	@Override
	public byte[] read() {
		byte[] w = weather.getBytes();
		byte[] data = new byte[w.length+2];
		data[0] = (byte) lowTemp;
		data[1] = (byte) heighTemp;
		System.arraycopy(w, 0, data, 2, w.length);
		return data;
	}
	@Override
	public byte getType() {
		return PacketType.WATCH_WEATHER_DATA;
	}
}
