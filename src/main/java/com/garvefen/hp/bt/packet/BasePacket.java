/*
 * Base for packet types: subclasses supply a type byte and a payload, and wrapPacket passes them
 * with the caller's sequence number to Utils.wrapPacket.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.bt.Utils;

public abstract class BasePacket {

    public abstract byte getType();//获取数据包类型

    public abstract void parse(byte[] data);//解析数据包内容

    public abstract byte[] read();//读取数据包内容

    public byte[] wrapPacket(short idx) {
        byte type = getType();
        byte[] data = read();
        return Utils.wrapPacket(type, idx, data);
    }
}
