/*
 * Carries an md5 string, a byte type and an int code as JSON. parse decodes with the platform
 * default charset and copies the fields from a temporary instance; read encodes this object as
 * UTF-8 JSON.
 */
package com.garvefen.hp.bt.packet.wifi;

import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

/**
 * 打开wifi
 */
public class OpenWifiPacket extends BasePacket {
    public String md5;
    public byte type;
    public int code;

    public OpenWifiPacket(){
        // default constructor
    }

    public OpenWifiPacket(byte[] data) {
        parse(data);
    }

    public OpenWifiPacket(String md5, byte type, int code){
        this.md5 = md5;
        this.type = type;
        this.code = code;
    }
    @Override
    public void parse(byte[] data) {
        String json = new String(data);
        // A fresh instance is parsed and its three fields copied in; a new field needs its own
        // copy line here.
        OpenWifiPacket openWifiPacket = JsonUtils.fromJson(json, OpenWifiPacket.class);
        this.md5 = openWifiPacket.md5;
        this.type = openWifiPacket.type;
        this.code = openWifiPacket.code;
    }

    @Override
    public byte[] read() {
        
        return JsonUtils.toJson(this).getBytes(Charset.forName("utf-8"));
    }


    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * This override returns packet type 16, not the type field, which has a setter but no getter
     * of its own.
     */
    @Override
    public byte getType() {
        return 16;
    }
}
