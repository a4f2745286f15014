/*
 * Pairs a file path with a FilePacket in two public fields assigned by the constructor.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.bt.packet.FilePacket;

/**
 * 
 * @类描述：文件头通知事件对象
 */
public class SensorFileEventEX
{
	/**
	 * 文件路径
	 */
	public String path;
	
	/**
	 * 文件头包
	 */
	public FilePacket packet;
	
	public SensorFileEventEX(String path, FilePacket packet)
	{
		this.path = path;
		this.packet = packet;
	}
}
