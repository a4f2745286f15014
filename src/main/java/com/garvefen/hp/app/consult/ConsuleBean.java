package com.garvefen.hp.app.consult;

/**
  *@func 问诊相关数据
 */

public class ConsuleBean {
}
