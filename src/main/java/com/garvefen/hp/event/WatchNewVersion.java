/*
 * Carries one boolean; the constructor argument always replaces the default of true.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：设备新版本事件
 */
public class WatchNewVersion
{
	public boolean hasNew = true;
	
	public WatchNewVersion(boolean flag)
	{
		hasNew = flag;
	}
}
