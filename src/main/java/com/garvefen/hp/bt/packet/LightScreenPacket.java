/*
 * Exchanges a single canLight flag as UTF-8 JSON. read serializes the whole object with JsonUtils,
 * and parse reads the same JSON back through a temporary instance.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class LightScreenPacket extends BasePacket {

    public boolean canLight;

    public LightScreenPacket(boolean canLight){
        this.canLight = canLight;
    }

    public LightScreenPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.LIGHT_SCREEN;
    }

    @Override
    public void parse(byte[] data) {
        String json = new String(data, Charset.forName("UTF-8"));
        LightScreenPacket lightScreenPacket= JsonUtils.fromJson(json,LightScreenPacket.class);
        // Only canLight is copied from the temporary instance.
        canLight = lightScreenPacket.canLight;
    }

    @Override
    public byte[] read() {
        String json = JsonUtils.toJson(this);
        return (json).getBytes(Charset.forName("utf-8"));
    }
}
