/*
 * Decodes a JSON file header into type, length, md5, name and fileStatus. JsonUtils builds a
 * second PPGPacket from the text and its fields are copied into this one. read returns no bytes,
 * so this class is used only for receiving.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

public class PPGPacket extends BasePacket {
    public int type;
    public long length;
    public String md5;
    public String name;
    public int fileStatus;

    public PPGPacket(byte[] source) {
        parse(source);
    }

    @Override
    public void parse(byte[] source) {
        // No charset is given, so the String constructor decodes with the platform default
        // charset.
        String json = new String(source);
        PPGPacket fileHead = JsonUtils.fromJson(json, PPGPacket.class);
        this.type = fileHead.type;
        this.length = fileHead.length;
        this.md5 = fileHead.md5;
        this.name = fileHead.name;
        this.fileStatus = fileHead.fileStatus;

    }

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "PPGPacket{" + "type=" + type + ", length=" + length + ", md5='" + md5 + '\'' + ", fileStatus=" + fileStatus + ", name='" + name + '\'' + '}';
    }

    @Override
    public byte getType() {
        return PacketType.FILE_HEAD;
    }
}
