/*
 * Field-less marker object; only its type carries the signal.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：连接中事件
 */
public class SetConnectingEvent
{
	public SetConnectingEvent()
	{
	}
}
