/*
 * File-header request sent to the watch as UTF-8 JSON of status and num. parse reverses this by
 * deserializing into a temporary instance and copying both fields.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

/**
 * 请求文件头
 */
public class PPGRequestPacket extends BasePacket {

    public int status;
    public String num;//指定上传的文件格式如"1+2+3+4"，全量上传填"all"

    public PPGRequestPacket(int status) {
        // This form leaves num null.
        this.status = status;
    }

    public PPGRequestPacket(int status,String num) {
        this.status = status;
        this.num=num;
    }

    @Override
    public void parse(byte[] source) {
        String json = new String(source);
        // The result is a separate object; only status and num are taken from it.
        PPGRequestPacket ppgRequestPacket = JsonUtils.fromJson(json, PPGRequestPacket.class);
        status = ppgRequestPacket.status;
        num = ppgRequestPacket.num;
    }

    @Override
    public byte[] read() {
        String error = JsonUtils.toJson(this);
        return error.getBytes(Charset.forName("utf-8"));
    }

    @Override
    public byte getType() {
        return PacketType.FILE_REQUEST_MSG;
    }
}
