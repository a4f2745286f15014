/*
 * Extends Throwable directly, so it is checked yet neither an Exception nor an Error.
 */
package com.garvefen.hp.exception;

public class ReadFileIndexOutOfFileTotalLenException extends Throwable
{
	public ReadFileIndexOutOfFileTotalLenException()
	{
	}
	
	public ReadFileIndexOutOfFileTotalLenException(String msg)
	{
		super(msg);
	}
}
