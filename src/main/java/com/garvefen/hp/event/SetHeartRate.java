/*
 * Carries a single integer index, set at construction, in a public field.
 */
package com.garvefen.hp.event;

public class SetHeartRate
{
	public int index;
	
	public SetHeartRate(int index)
	{
		this.index = index;
	}
}
