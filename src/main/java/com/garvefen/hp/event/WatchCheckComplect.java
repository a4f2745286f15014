/*
 * Field-less marker whose empty constructor stores nothing at all.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：设备自检完毕事件
 */
public class WatchCheckComplect
{
	public WatchCheckComplect()
	{
	}
}
