/*
 * Stateless marker; instances have no fields and an empty constructor.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：自动连接超时重置状态
 */
public class TimeoutResetStateEvent
{
	public TimeoutResetStateEvent()
	{
	}
}
