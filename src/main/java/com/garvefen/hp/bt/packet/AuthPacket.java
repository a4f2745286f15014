/*
 * Bind and unbind message whose payload is one type byte, one status byte and then the UTF-8 user
 * id. read and parse use the same layout, so a packet written by read parses back to the same
 * values.
 */
package com.garvefen.hp.bt.packet;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 绑定和解绑操作
 */
public class AuthPacket extends BasePacket {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_BIND = 1;//绑定
    public static final int TYPE_UNBIND = 2;//解绑
    public static final int TYPE_SYN_FAILED = 3;//同步失败
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_CANCEL = 2;
    public static final int STATE_ERROR = 3;

    /* *************解绑状态值*************** */
    public static final int STATE_UNBIND_DEFAULT = 0;//默认值
    public static final int STATE_UNBIND_CLEAR = 1;//清除数据
    /**
     * 具有绑定过的标志位;
     * 0:未绑定过;
     * 1:已经绑定过;
     */
    public static final int FLAG_BOUND = 1;
    public String userId;
    /**
     * 	绑定/采集:	1;
     * 解绑:		2;
     */
    public int msgType;
    /**
     * 	0:成功
     * 1:等待
     * 2:取消操作
     * 3:未知错误
     */
    public int msgStatus;

    /**
     * msgStatus stays 0 here, which is the same value as STATE_SUCCESS.
     */
    public AuthPacket(String userId, int msgType) {
        this.userId = userId;
        this.msgType = msgType;
    }

    public AuthPacket(String userId, int msgType, int msgStatus) {
        this.userId = userId;
        this.msgType = msgType;
        this.msgStatus = msgStatus;
    }

    public AuthPacket(byte[] data) {
        super();
        parse(data);
    }

    @Override
    public byte[] read() {
        // A null userId is sent as an empty id, giving a two-byte payload.
        String dataStr = userId == null ? "" : userId;
        byte[] idBytes = dataStr.getBytes(Charset.forName("UTF-8"));
        byte[] data = new byte[idBytes.length + 2];
        // Only the low byte of type and status is kept. Example: userId "ab", type 1, status 0
        // gives {1, 0, 'a', 'b'}.
        byte typeByte = (byte) (msgType & 0xFF);
        data[0] = typeByte;
        data[1] = (byte) (msgStatus & 0xFF);
        System.arraycopy(idBytes, 0, data, 2, idBytes.length);
        return data;
    }

    @Override
    public byte getType() {
        return PacketType.AUTHENTICATION;
    }

    @Override
    public void parse(byte[] data) {
        // Bytes are read signed, so codes above 127 come back negative; a payload shorter than two
        // bytes throws an index exception.
        msgType = data[0];
        msgStatus = data[1];
        userId = new String(Arrays.copyOfRange(data, 2, data.length), Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "AuthPacket{" +
                "userId='" + userId + '\'' +
                ", msgType=" + msgType +
                ", msgStatus=" + msgStatus +
                '}';
    }
}
