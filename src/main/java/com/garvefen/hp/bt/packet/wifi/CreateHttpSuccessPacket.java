/*
 * Holds a url, an integer type, a count and an md5 string, exchanged as JSON. parse decodes the
 * bytes with the platform default charset and fills this object from a temporary instance built by
 * JsonUtils. read serializes this object to UTF-8 JSON; on Android the default charset is UTF-8,
 * so the two directions agree.
 */
package com.garvefen.hp.bt.packet.wifi;

import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

/**
 * 创建本地服务器成功，返回本地服务器的url
 */
public class CreateHttpSuccessPacket extends BasePacket {
    public String url;
    public int type;
    public int count;
    public String md5;


    /**
     * Leaves url and md5 null and both ints 0.
     */
    public CreateHttpSuccessPacket() {
    }

    public CreateHttpSuccessPacket(byte[] data) {
        parse(data);
    }


    /**
     * count stays 0 and md5 stays null.
     */
    public CreateHttpSuccessPacket(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public CreateHttpSuccessPacket(String url, int type, int count, String md5) {
        this.url = url;
        this.type = type;
        this.count = count;
        this.md5 = md5;
    }


    /**
     * url, type, count and md5 are copied from the JSON.
     */
    @Override
    public void parse(byte[] data) {
        String json = new String(data);
        // JsonUtils builds a separate instance, so a field added to this class needs its own copy
        // line below or parse drops it.
        CreateHttpSuccessPacket wifiItemPacket = JsonUtils.fromJson(json, CreateHttpSuccessPacket.class);
        this.url = wifiItemPacket.url;
        this.type = wifiItemPacket.type;
        this.count = wifiItemPacket.count;
        this.md5 = wifiItemPacket.md5;
    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("utf-8"));
    }

    @Override
    public String toString() {
        return "CreateHttpSuccessPacket{" +
                "url='" + url + '\'' +
                ", type=" + type +
                ", count=" + count +
                ", md5='" + md5 + '\'' +
                '}';
    }

    @Override
    public byte getType() {
        // Type code 18, distinct from the 16, 17 and 19 returned by the sibling wifi packets.
        return 18;
    }
}
