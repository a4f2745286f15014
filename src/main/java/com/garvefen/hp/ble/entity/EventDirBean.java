/*
 * Holds one decoded directory packet of device events. It stores the packet serial numbers, the
 * event times listed in the packet, the total and per-packet event counts, a sync code in string
 * and byte form, and whether this is the last packet. It is also a LiteOrm table, keyed by the
 * eventTime array, which the caller assigns.
 */
package com.garvefen.hp.ble.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Arrays;

/**
 * 目录头事件
 * 
 *         头16个字节为包类型和包序号，不计算；其余14*N个字节为条目，每个条目采用如下规则：
1.	00,00,02,01,CC,DD613-673
2.	00:代表年份在2000-2063年；
3.	00,00:代表月、日，可根据实际年代设定
4.	02,01:代表时、分
5.	CC:秒，十进制，00-60，若标示为61-63，则依次为预留位置，标示事件类型
6.	61:整体稳定事件；62：老化事件；63：上电事件
	DD：DD是000-255，用于标示同一时间记录的序号，用于同一时刻多事件的区分，同一张表内不会有相同事件
 */
@Table("txj_event_dir")
public class EventDirBean extends BaseBean {

	/**
	 * 包大流水
	 */
	private String packetBigNum;
	/**
	 * 包小流水
	 */
	private String packetSmallNum;
	/**
	 * 事件时间
	 */
	@PrimaryKey(AssignType.BY_MYSELF)
	@Column("eventtime")
	private String[] eventTime;
	/**
	 * 手表事件总数
	 */
	private String handEventTotal;
	/**
	 * 是否是最后一包
	 */
	private boolean isLast = false;
	/**
	 * 该包内的事件数
	 */
	private String lastHandEventNum;
	/**
	 * 同步位
	 */
	private String syncCode;
	/**
	 * Byte form of the sync code, kept alongside the string syncCode. The two setters are
	 * independent, so callers must keep the two values consistent.
	 */
	private byte syncCodeByte;

	public byte getSyncCodeByte() {
		return syncCodeByte;
	}

	public void setSyncCodeByte(byte syncCodeByte) {
		this.syncCodeByte = syncCodeByte;
	}

	public String getPacketBigNum() {
		return packetBigNum;
	}

	public void setPacketBigNum(String packetBigNum) {
		this.packetBigNum = packetBigNum;
	}

	public String getPacketSmallNum() {
		return packetSmallNum;
	}

	public void setPacketSmallNum(String packetSmallNum) {
		this.packetSmallNum = packetSmallNum;
	}

	/**
	 * Returns the stored array itself, so any change the caller makes to it shows in this bean.
	 */
	public String[] getEventTime() {
		return eventTime;
	}

	public void setEventTime(String[] eventTime) {
		this.eventTime = eventTime;
	}

	public String getHandEventTotal() {
		return handEventTotal;
	}

	public void setHandEventTotal(String handEventTotal) {
		this.handEventTotal = handEventTotal;
	}

	public String getLastHandEventNum() {
		return lastHandEventNum;
	}

	public void setLastHandEventNum(String lastHandEventNum) {
		this.lastHandEventNum = lastHandEventNum;
	}

	public String getSyncCode() {
		return syncCode;
	}

	public void setSyncCode(String syncCode) {
		this.syncCode = syncCode;
	}

	/**
	 * isLast is not part of this text.
	 */
	@Override
	public String toString() {
		return "EventDirBean [packetBigNum=" + packetBigNum
				+ ", packetSmallNum=" + packetSmallNum + ", eventTime="
				+ Arrays.toString(eventTime) + ", handEventTotal="
				+ handEventTotal + ", lastHandEventNum=" + lastHandEventNum
				+ ", syncCode=" + syncCode + ", syncCodeByte=" + syncCodeByte
				+ "]";
	}

	/**
	 * Returns false until setLast(true) is called, because the field starts false.
	 */
	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

}
