package com.garvefen.hp.event;

/**
 * push 获取唯一ID成功事件
 */
public class RegistrationIDGetOver {
}
