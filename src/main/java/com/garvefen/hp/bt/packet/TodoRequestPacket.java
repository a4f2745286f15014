/*
 * Health to-do list for the watch, sent as UTF-8 JSON of the msg list. parse decodes it back by
 * deserializing into a temporary instance and taking its list.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.app.todo.RemindMsgToWatch;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class TodoRequestPacket extends BasePacket {

    public ArrayList<RemindMsgToWatch> msg;

    public TodoRequestPacket(ArrayList<RemindMsgToWatch> list){
        // Stores the caller's list itself, so later changes to that list show up in the next read.
        msg = list;
    }

    @Override
    public void parse(byte[] data) {

        String json = new String(data);
        TodoRequestPacket request = JsonUtils.fromJson(json, TodoRequestPacket.class);
        msg = request.msg;
    }

    @Override
    public byte[] read() {
        String error = JsonUtils.toJson(this);
        return error.getBytes(Charset.forName("utf-8"));
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_TODO;
    }
}
