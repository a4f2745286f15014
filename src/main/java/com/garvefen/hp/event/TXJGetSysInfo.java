/*
 * Empty marker class; an instance carries no data beyond its type.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：TXJ设备查询设备信息命令事件
 */
public class TXJGetSysInfo
{
	public TXJGetSysInfo()
	{
	}
}
