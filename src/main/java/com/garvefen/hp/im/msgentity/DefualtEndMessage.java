/*
 * RongIM message content tagged app:default_end carrying four strings, cid, msg, messageId and
 * smId, as one JSON object. The field constructor sets the fields and the JSON text in data.
 * encode rebuilds JSON from the fields as UTF-8 bytes, and the byte[] constructor parses them
 * back. Across a Parcel only data travels, and the Parcel constructor re-parses it.
 * getSearchableWord returns data and the four fields.
 */
package com.garvefen.hp.im.msgentity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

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
 * The tag value equals Constant.SUPPORT_DEFUALT_END_TXT, which Constant maps to code 1, so the two
 * must change together.
 */
@MessageTag(value = "app:default_end", flag = 3)
public class DefualtEndMessage extends MessageContent implements Parcelable {

    private static final String TAG = DefualtEndMessage.class.getSimpleName();

    private String cid;

    protected String msg;

    /**
     * data is the only value written to a Parcel and is set only by the constructors and setData.
     * A field changed through its setter therefore reaches encode but not a parcelled copy.
     */
    protected String data;

    protected String messageId;

    protected String smId;

    public static final Creator<DefualtEndMessage> CREATOR = new Creator<DefualtEndMessage>() {
        @Override
        public DefualtEndMessage createFromParcel(Parcel in) {
            return new DefualtEndMessage(in);
        }

        @Override
        public DefualtEndMessage[] newArray(int size) {
            return new DefualtEndMessage[size];
        }
    };

    /**
     * Parses data as it is, so a nested object sent as a string, e.g. {"msg":"{\"t\":1}"}, leaves
     * msg holding the JSON text {"t":1}. Keys are read in order msg, cid,
     * messageId, smId, so a missing key leaves it and every later field null.
     */
    public DefualtEndMessage(Parcel in) {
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

    public DefualtEndMessage(String cid, String msg, String msgId, String smId) {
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
     * Counterpart of encode. As on the parcel path, data is parsed as it is. A missing key logs and
     * leaves that field and every later one null.
     */
    public DefualtEndMessage(byte[] data) {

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
     * Builds from the fields, not from data. org.json drops a key whose value is null, so a
     * message with messageId null encodes without that key. Decoding those bytes reads msg and
     * cid, then fails on messageId, leaving messageId and smId null.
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

    /**
     * Also logs the whole message on each call; list entries can be null for fields that were
     * never set.
     */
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
        return "DefualtEndMessage{" +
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

    /**
     * Replaces only the raw text and leaves the four fields as they are, so writeToParcel sends
     * the new text while encode still sends the old fields.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getCid() {
        if (TextUtils.isEmpty(cid)) {
            TextUtils.isEmpty(msg);
        }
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
}
