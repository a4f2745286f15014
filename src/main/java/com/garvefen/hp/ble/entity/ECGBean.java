/*
 * Holds one ECG reading: the data length, rate and bigP value as strings, decoded samples as
 * floats, and the raw bytes.
 */
package com.garvefen.hp.ble.entity;

public class ECGBean extends BaseBean {

	public String dataLen;
	public String rate;
	public String bigP;
	public float[] ecgData;
	public byte[] rawData;
	/**
	 * Package-private with no accessor, so only code in this package can read or set it.
	 */
	byte checkSum;

	public ECGBean() {
	}

	public ECGBean(float[] fs) {
	}

	public float[] getEcgData() {
		return ecgData;
	}

	public void setEcgData(float[] ecgData) {
		this.ecgData = ecgData;
	}

	public String getBigP() {
		return bigP;
	}

	public void setBigP(String bigP) {
		this.bigP = bigP;
	}

	public String getDataLen() {
		return dataLen;
	}

	public void setDataLen(String dataLen) {
		this.dataLen = dataLen;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}
}
