/*
 * Holds a single success flag taken from the constructor argument.
 */
package com.garvefen.hp.event;

public class UploadWatchInfoToServerEvent
{
	public boolean isSuccess;
	
	public UploadWatchInfoToServerEvent(boolean flag)
	{
		isSuccess = flag;
	}
}
