package com.garvefen.hp.http.bean.response;

/**
 * Reply of the VIP payment confirmation (confirmPayVipSuccess). Only the envelope's code is
 * checked; no field of it is read.
 */
public class PaySuccessOrderInfo {
}
