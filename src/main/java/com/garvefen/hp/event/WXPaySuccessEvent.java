/*
 * Marker class with no fields and an empty constructor.
 */
package com.garvefen.hp.event;

public class WXPaySuccessEvent
{
	public WXPaySuccessEvent()
	{
	}
}
