package com.garvefen.hp.wifi.packege;

@Deprecated
public class WifiPackHead {
    public int pHead = 0; //包头
    public int pCount = 0; //包id
    public int pType = 0;   //包类型
    public int pLen = 0;        //包长
    public int pCrc = 0;         //包crc
    public int pEnd = 0;         //包尾
    public byte[] data;  //数据
}
