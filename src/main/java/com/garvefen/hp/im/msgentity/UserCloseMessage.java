/*
 * Carries a consultation id, text, message id and smId as chat message content, converted to JSON
 * bytes for the messaging library and to a Parcel for Android. The String constructor fills the
 * fields and caches their JSON in data. The byte and Parcel constructors set data first and then
 * parse the four fields from it. encode is built from the live fields, but writeToParcel sends
 * only data, so edits made through setters appear in encode output alone.
 */
package com.garvefen.hp.im.msgentity;

import android.os.Parcel;
import android.os.Parcelable;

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

@MessageTag(value = "app:user_close", flag = 3)
public class UserCloseMessage extends MessageContent implements Parcelable {
    private final static String TAG="UserCloseMessage";
    /**
     * Updated only by the constructors and setData; changing cid, msg, messageId or smId leaves it
     * unchanged.
     */
    protected String data;//整个json消息
    private String cid;
    protected String msg;
    protected String messageId;
    protected String smId;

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

    /**
     *
     * @param cid 咨询id
     * @param msg 消息内容
     */
    public UserCloseMessage(String cid, String msg, String messageId, String smId) {
        this.cid = cid;
        this.msg = msg;
        this.messageId=messageId;
        this.smId=smId;

        // Keys whose value is null are dropped by JSONObject.put, so JSON built from a null
        // argument later makes getString fail when that JSON is parsed.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("cid",cid);
            jsonObject.put("msg",msg);
            jsonObject.put("messageId",messageId);
            jsonObject.put("smId",smId);
            this.data=jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserCloseMessage(byte[] bytes){
        try {
            this.data = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        try {
            // Fields are read in the order msg, cid, messageId, smId, and the first missing key
            // stops the rest; {"msg":"m","cid":"c","messageId":"9"} leaves only smId null.
            JSONObject jsonObject = new JSONObject(data);
            this.msg = jsonObject.getString("msg");
            this.cid = jsonObject.getString("cid");
            this.messageId = jsonObject.getString("messageId");
            this.smId = jsonObject.getString("smId");
        }catch (JSONException e){
            XJKLog.e("JSONException",e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        // Example: cid "c2", msg "bye", messageId "m1" and smId "s1" produce
        // {"cid":"c2","msg":"bye","messageId":"m1","smId":"s1"} as UTF-8 bytes.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("cid",cid);
            jsonObject.put("msg",msg);
            jsonObject.put("messageId",messageId);
            jsonObject.put("smId",smId);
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
    public void writeToParcel(Parcel parcel, int i) {
        // Only the data string is written; the Parcel constructor depends on reparsing it to
        // restore the fields.
        ParcelUtils.writeToParcel(parcel,data);
    }

    public static final Parcelable.Creator<UserCloseMessage> CREATOR=new Creator<UserCloseMessage>() {
        @Override
        public UserCloseMessage createFromParcel(Parcel parcel) {
            return new UserCloseMessage(parcel);
        }

        @Override
        public UserCloseMessage[] newArray(int i) {
            return new UserCloseMessage[i];
        }
    };
    public UserCloseMessage(Parcel parcel){
        //反序列化消息体对象
        this.data=ParcelUtils.readFromParcel(parcel);
        // Catches every exception silently, so a malformed or null data leaves the remaining
        // fields null.
        try {
            JSONObject jsonObject=new JSONObject(data);
            this.msg = jsonObject.getString("msg");
            this.cid = jsonObject.getString("cid");
            this.messageId = jsonObject.getString("messageId");
            this.smId=jsonObject.getString("smId");
        } catch (Exception e) {
        }
    }
    @Override
    public List<String> getSearchableWord() {
        XJKLog.i(TAG,this.toString());
        // Unlike the field list in encode, this also includes data as the first of five words;
        // null fields are added as null entries.
        List<String> wordList=new ArrayList<String>();
        wordList.add(this.data);
        wordList.add(this.cid);
        wordList.add(this.msg);
        wordList.add(this.messageId);
        wordList.add(this.smId);
        return wordList;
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
}
