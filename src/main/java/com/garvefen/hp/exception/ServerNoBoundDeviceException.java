/*
 * Unchecked runtime exception with an optional message, so callers need not declare it.
 */
package com.garvefen.hp.exception;

/**
 * 
 * @类描述：服务器无绑定设备异常
 */
public class ServerNoBoundDeviceException extends RuntimeException
{
	public ServerNoBoundDeviceException()
	{
	}
	
	public ServerNoBoundDeviceException(String msg)
	{
		super(msg);
	}
}
