/*
 * RongIM message content tagged app:msg with the same four-string JSON layout, encode, byte[] and
 * Parcel paths as DefualtEndMessage, plus decoding of its payload. The msg field holds the payload
 * text. getMessageCount turns that text into a NormalMessageInfo with Gson, retrying on a stripped
 * copy and falling back to a plain text info. getMessageInfoByData takes the text from the msg
 * field, or from the msg key inside data, and hands it to getMessageCount.
 */
package com.garvefen.hp.im.msgentity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.logger.XJKLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Same string as Constant.SUPPORT_MSG_TXT, which gives it code 0 in Constant's maps.
 */
@MessageTag(value = "app:msg", flag = 3)
public class DefualtMessage extends MessageContent implements Parcelable {

    public static final int ECG_DEFULT_SMALL_HEIGH = 97;

    public static final int ECG_DEFULT_SMALL_WIDTH = 280;

    /**
     * These are type strings for a NormalMessageInfo; getMessageCount and getMessageInfoByData set
     * MSG_TYPE_TEXT on their plain text fallback.
     */
    public static final String MSG_TYPE_IMG = "img";

    public static final String MSG_TYPE_ECG = "ecg";

    public static final String MSG_TYPE_TEXT = "text";

    private static final String TAG = DefualtMessage.class.getSimpleName();

    private String cid;

    protected String msg;

    /**
     * Only data crosses a Parcel; setters other than setData change the fields used by encode but
     * not data.
     */
    protected String data;

    protected String messageId;

    protected String smId;

    public static final Creator<DefualtMessage> CREATOR = new Creator<DefualtMessage>() {
        @Override
        public DefualtMessage createFromParcel(Parcel in) {
            return new DefualtMessage(in);
        }

        @Override
        public DefualtMessage[] newArray(int size) {
            return new DefualtMessage[size];
        }
    };

    /**
     * Parses data as it is, as DefualtEndMessage does. Any failure leaves data set and the unread
     * fields null.
     */
    public DefualtMessage(Parcel in) {
        data = ParcelUtils.readFromParcel(in);

        try {
            JSONObject jsonObject = new JSONObject(data);

            msg = jsonObject.getString("msg");
            cid = jsonObject.getString("cid");
            messageId = jsonObject.getString("messageId");
            smId = jsonObject.getString("smId");

        } catch (Exception e) {

        }
    }

    public DefualtMessage(String cid, String msg, String msgId, String smId) {
        this.cid = cid;
        this.msg = msg;
        this.messageId = msgId;
        this.smId = smId;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", cid);
            jsonObject.put("msg", msg);
            jsonObject.put("messageId", msgId);
            jsonObject.put("smId", smId);

            data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of encode: the bytes are read as UTF-8 and the keys in order msg, cid,
     * messageId, smId. A missing key is logged and stops parsing. For example, bytes without cid
     * leave msg set and cid, messageId and smId null.
     */
    public DefualtMessage(byte[] data) {

        try {
            this.data = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        try {
            JSONObject jsonObject = new JSONObject(this.data);

            msg = jsonObject.getString("msg");
            cid = jsonObject.getString("cid");
            messageId = jsonObject.getString("messageId");
            this.smId = jsonObject.getString("smId");

        } catch (JSONException e) {
            XJKLog.e("JSONException", e.getMessage());
        }
    }

    /**
     * Rebuilds the JSON from the fields rather than sending data; a null field drops its key,
     * which the byte[] constructor then reports as missing.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", cid);
            jsonObject.put("msg", msg);
            jsonObject.put("messageId", messageId);
            jsonObject.put("smId", smId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, data);
    }

    @Override
    public List<String> getSearchableWord() {
        XJKLog.i(TAG, toString());
        List<String> wordList = new ArrayList<>();
        wordList.add(data);
        wordList.add(cid);
        wordList.add(msg);
        wordList.add(messageId);
        wordList.add(smId);
        return wordList;
    }


    @Override
    public String toString() {
        return "DefualtMessage{" +
                "data='" + data + '\'' +
                ", cid=" + cid +
                ", msg='" + msg + '\'' +
                ", messageId='" + messageId + '\'' +
                ", smId='" + smId + '\'' +
                '}';
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSmId() {
        return smId;
    }

    public void setSmId(String smId) {
        this.smId = smId;
    }

    /**
     * Reads the argument, not this instance. A non-empty msg is used directly. Otherwise data is
     * parsed and its msg key read with optString, so data {"cid":"c1"} yields "" and
     * getMessageCount returns null. Null is also returned for a null argument or when both msg and
     * data are empty. In the catch, msg is this instance's field, since the local msg exists only
     * inside the try.
     */
    public NormalMessageInfo getMessageInfoByData(DefualtMessage message) {
        if (message != null && message.getMsg() != null && !TextUtils.isEmpty(message.getMsg())) {
            return getMessageCount(message.getMsg());
        } else if (message != null && !TextUtils.isEmpty(message.getData())) {
            try {
                JSONObject data1 = new JSONObject(message.getData());
                String msg = data1.optString("msg");
                return getMessageCount(msg);
            } catch (JSONException e) {
                NormalMessageInfo normalMessageInfo = new NormalMessageInfo();
                normalMessageInfo.type = MSG_TYPE_TEXT;
                normalMessageInfo.content = msg;
                return normalMessageInfo;
            }
        }
        return null;
    }

    /**
     * Returns null for null or empty input. msg is parsed as it is; only when that fails, quoted
     * arrays are unquoted and all backslashes removed before parsing again, e.g. {"k":"[1]"}
     * becomes {"k":[1]}. Text that is not a JSON object, such as hello, throws JsonSyntaxException
     * and becomes a "text" info holding the original, unstripped string.
     */
    public static NormalMessageInfo getMessageCount(String msg) {
        NormalMessageInfo normalMessageInfo = null;
        if (!TextUtils.isEmpty(msg)) {
            try {
                Gson gson = new Gson();
                try {
                    // Quotes in a text are escaped, and stripping the backslashes would break them.
                    normalMessageInfo = gson.fromJson(msg, NormalMessageInfo.class);
                } catch (JsonSyntaxException e) {
                    // replaceAll takes regular expressions: the first drops a quote before [, the
                    // second a quote after ], and the third every backslash.
                    normalMessageInfo = gson.fromJson(
                            msg.replaceAll("\"\\[", "[").replaceAll("]\"", "]").replaceAll("\\\\", ""),
                            NormalMessageInfo.class);
                }
            } catch (JsonSyntaxException e) {
                // Reached only when the stripped retry also fails to parse.
                normalMessageInfo = new NormalMessageInfo();
                normalMessageInfo.type = MSG_TYPE_TEXT;
                normalMessageInfo.content = msg;
            }
        }
        return normalMessageInfo;
    }
}
