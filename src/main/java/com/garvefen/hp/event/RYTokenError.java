package com.garvefen.hp.event;

//融云token无效
public class RYTokenError {
}
