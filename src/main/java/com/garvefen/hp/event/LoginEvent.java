package com.garvefen.hp.event;

/**
 * 登录事件处理
 */

public class LoginEvent {

}
