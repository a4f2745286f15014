/*
 * Checked exception with an optional message passed to the Exception constructor.
 */
package com.garvefen.hp.exception;

/**
 * 
 * @类描述：重新加载页面异常
 */
public class NeedReLoadingException extends Exception
{
	public NeedReLoadingException()
	{
	}
	
	public NeedReLoadingException(String msg)
	{
		super(msg);
	}
}
