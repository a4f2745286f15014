/*
 * Wraps the ECGInfo of an uploaded file in one public field.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.ECGInfo;

/**
 * 
 * @类描述：上传完成事件对象
 */
public class SensorFileUploadEvent
{
	/**
	 * 上传成功的文件对象
	 */
	public ECGInfo mEcgInfo;
	
	public SensorFileUploadEvent(ECGInfo info)
	{
		mEcgInfo = info;
	}
}
