package com.garvefen.hp.event;

/**
 * 退出登录事件处理
 */
public class LoginOutEvent {

}
