/*
 * Carries a file path together with its file-head packet; both public fields are set by the
 * constructor.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.bt.packet.FileHeadPacket;

/**
 * 
 * @类描述：文件头事件对象
 */
public class SensorFileEvent
{
	/**
	 * 文件路径
	 */
	public String path;
	
	/**
	 * 文件头包
	 */
	public FileHeadPacket packet;
	
	public SensorFileEvent(String path, FileHeadPacket packet)
	{
		this.path = path;
		this.packet = packet;
	}
}
