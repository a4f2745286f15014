/*
 * Marker object with no fields; only its type carries meaning.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：同步手表信息服务器成功
 */
public class SyncDeviceInfoSuccess
{
	public SyncDeviceInfoSuccess()
	{
	}
}
