/*
 * Wraps one boolean flag, fixed by the constructor, in a public field.
 */
package com.garvefen.hp.event;

/**
 * 
 * @类描述：获取实时心电状态时，TXJ设备进行文件上传不作处理
 */
public class TXJFileTransimit
{
	public boolean value;
	
	public TXJFileTransimit(boolean value)
	{
		this.value = value;
	}
}
