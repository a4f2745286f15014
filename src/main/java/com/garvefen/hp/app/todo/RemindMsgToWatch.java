package com.garvefen.hp.app.todo;

import java.util.ArrayList;

/**
 * @ClassName: RemindMsgToWatch
 * @Description: 发送给手表的提醒消息实体类.
 */
public class RemindMsgToWatch{
	public String title;
	public String desc;
	/**
	 * One entry per RemindAlarm; an empty list keeps the message from being sent.
	 */
	public ArrayList<TimeEntity> timeEntity;
	public int id;
	public int shake;//是否开启提醒
	public int type;//0一次性 1每天 2每周
	public long endtime;
	public int msgType;
}
