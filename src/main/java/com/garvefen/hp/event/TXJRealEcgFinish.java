/*
 * Data-free marker type whose instances hold no state at all.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：TXJ设备实时心电定时结束事件
 */
public class TXJRealEcgFinish
{
	public TXJRealEcgFinish()
	{
	}
}
