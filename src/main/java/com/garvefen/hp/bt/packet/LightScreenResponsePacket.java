/*
 * Decodes the watch's reply to a screen-light request as JSON holding canLight. It shares the
 * LIGHT_SCREEN type code with LightScreenPacket, so the type code alone doesn't tell the two
 * apart.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class LightScreenResponsePacket extends BasePacket {

    public boolean canLight;

    public LightScreenResponsePacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.LIGHT_SCREEN;
    }

    @Override
    public void parse(byte[] data) {
        // Decodes with the platform default charset, while read encodes as UTF-8.
        String json = new String(data);
        LightScreenResponsePacket responsePacket = JsonUtils.fromJson(json,LightScreenResponsePacket.class);
        canLight = responsePacket.canLight;
    }

    @Override
    public byte[] read() {
        String json = JsonUtils.toJson(this);
        return (json).getBytes(Charset.forName("utf-8"));
    }
}
