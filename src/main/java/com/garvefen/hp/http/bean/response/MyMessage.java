package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.im.Constant;
import com.garvefen.hp.im.msgentity.DefualtEndMessage;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.im.msgentity.ExceptionEndMessage;
import com.garvefen.hp.im.msgentity.UpdateAttaMessage;
import com.garvefen.hp.im.msgentity.UserCloseMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * A Message as kept in LocalMessageInfo.message, i.e. new Gson().toJson(message). Gson cannot
 * build the abstract content, so the JSON is held as it is and getMessage rebuilds the Message:
 * everything but the content through Gson, the content from its JSON by objectName.
 */
@JsonAdapter(MyMessage.Adapter.class)
public class MyMessage {
    private static final String KEY_CONTENT = "content";

    private final JsonObject json;

    private MyMessage(JsonObject json) {
        this.json = json;
    }

    /**
     * Returns null for null; a content of an unknown objectName stays null.
     */
    public static Message getMessage(MyMessage myMessage) {
        if (myMessage == null) {
            return null;
        }
        JsonObject fields = myMessage.json.deepCopy();
        JsonElement content = fields.remove(KEY_CONTENT);
        Message message = new Gson().fromJson(fields, Message.class);
        if (content != null && content.isJsonObject()) {
            message.setContent(decodeContent(message.getObjectName(), content.toString()));
        }
        return message;
    }

    /**
     * The content types' own byte[] constructors read the same keys the content fields are
     * serialized under (cid, msg, messageId, smId).
     */
    private static MessageContent decodeContent(String objectName, String contentJson) {
        byte[] data = contentJson.getBytes(StandardCharsets.UTF_8);
        if (Constant.SUPPORT_MSG_TXT.equals(objectName)) {
            return new DefualtMessage(data);
        } else if (Constant.SUPPORT_DEFUALT_END_TXT.equals(objectName)) {
            return new DefualtEndMessage(data);
        } else if (Constant.SUPPORT_EXCEPTION_END_TXT.equals(objectName)) {
            return new ExceptionEndMessage(data);
        } else if (Constant.SUPPORT_UPDATE_ATTA_TXT.equals(objectName)) {
            return new UpdateAttaMessage(data);
        } else if (Constant.SUPPORT_USER_CLOSE.equals(objectName)) {
            return new UserCloseMessage(data);
        }
        return null;
    }

    /**
     * Reads any JSON object into a MyMessage; a JSON null gives null.
     */
    static class Adapter extends TypeAdapter<MyMessage> {
        @Override
        public void write(JsonWriter out, MyMessage value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                new Gson().toJson(value.json, out);
            }
        }

        @Override
        public MyMessage read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            return element.isJsonObject() ? new MyMessage(element.getAsJsonObject()) : null;
        }
    }
}
