/*
 * Carries a UserInfo reference in a public field set by the constructor.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.UserInfo;

/**
 * 
 * @类描述：用户注册信息成功事件
 */
public class UserInfoUpdatedEvent
{
	public UserInfo mInfo;
	
	public UserInfoUpdatedEvent(UserInfo info)
	{
		mInfo = info;
	}
}
