/*
 * Builds and parses the protobuf messages exchanged with the realtime server. Each outgoing
 * message is a MessageRequest envelope holding a numeric type code and a byte payload. The
 * register message nests a serialized RegisterInfo as that payload. The parse helpers turn
 * received bytes back into objects, and some return null instead of throwing.
 */
package com.garvefen.hp.websocket;

import android.support.annotation.Nullable;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WebSocketMessage {
    private static final String TAG = "WebSocketMessage";
    /**
     * Type codes written into the envelope's messageType. The builders below use only
     * REGISTER_CODE, PING_CODE, FILE_END_CODE and MIDDLE_FILE_END_CODE.
     */
    public static final int SUCCESS = 1000;
    public static final int REGISTER_CODE = 1001;
    public static final int PING_CODE = 1002;
    public static final int MESS_CODE = 1003;
    public static final int FILE_END_CODE = 1004;
    public static final int LEAD_RESPONSE_CODE = 1005;
    public static final int MIDDLE_FILE_END_CODE = 1006;
    public static final int LEAD_RESPONSE_WITHIN_CODE = 1007;
    public static final int ANDROID_HISTORY_FILE = 1009;
    public static final int ANDROID_HISTORY_FILE_END = 1010;

    public WebSocketMessage() {

    }

    /**
     * Returns null when data is not a valid MessageRequest; parseWithError lets the caller see the
     * failure instead.
     */
    public static RTMessageProtoOuterClass.MessageRequest parse(byte[] data) {
        try {
            return parseWithError(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RTMessageProtoOuterClass.MessageRequest parseWithError(byte[] data) throws InvalidProtocolBufferException {
        return RTMessageProtoOuterClass.MessageRequest.parseFrom(data);
    }

    /**
     * Wraps the payload in an envelope of the given type; a null payload becomes ByteString.EMPTY,
     * and non-null bytes are copied. Returns null if serialization throws.
     */
    private static byte[] message(int type, @Nullable byte[] message) {
        RTMessageProtoOuterClass.MessageRequest messageRequest = RTMessageProtoOuterClass.MessageRequest.newBuilder()
                .setMessageType(type)
                .setMessageData(message == null ? ByteString.EMPTY : ByteString.copyFrom(message))
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            messageRequest.writeTo(out);
            byte[] data = out.toByteArray();
            out.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encodes the user and device ids with client type 2 into a RegisterInfo, then wraps those
     * bytes in a REGISTER_CODE envelope.
     */
    public static byte[] parseRegisterMessage(String userid, String deviceId) {
        RTMessageProtoOuterClass.RegisterInfo registerInfo = RTMessageProtoOuterClass.RegisterInfo.newBuilder()
                .setUserId(userid)
                .setDeviceNumber(deviceId)
                .setClientType(2)
                .build();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            registerInfo.writeTo(out);
            byte[] data = out.toByteArray();
            out.close();
            return message(REGISTER_CODE, data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes a bare RegisterInfo, meaning the envelope's payload rather than the full output of
     * the builder above; returns null on invalid data.
     */
    public static RTMessageProtoOuterClass.RegisterInfo parseRegisterMessage(byte[] data) {
        try {
            return RTMessageProtoOuterClass.RegisterInfo.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This and the next two are control messages with empty payloads that differ only in type
     * code.
     */
    public static byte[] stopMessage() {
        return message(MIDDLE_FILE_END_CODE, new byte[0]);
    }

    public static byte[] stopAndSaveMessage() {
        return message(FILE_END_CODE, new byte[0]);
    }

    public static byte[] heartMessage() {
        return message(PING_CODE, new byte[0]);
    }

}
