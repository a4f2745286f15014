/*
 * Carries one boolean, isUnbound, taken from the constructor argument.
 */
package com.garvefen.hp.event;

public class UnBoundWatchStatusEvent
{
	public boolean isUnbound;
	
	public UnBoundWatchStatusEvent(boolean flag)
	{
		isUnbound = flag;
	}
}
