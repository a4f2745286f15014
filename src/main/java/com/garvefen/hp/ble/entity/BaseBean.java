/*
 * Empty Serializable base type shared by the record, ECG, device-info and event-directory beans.
 */
package com.garvefen.hp.ble.entity;

import java.io.Serializable;

/**
 * 心电,测量记录,上传体检记录,基类
 */
public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1038347075495382248L;

}
