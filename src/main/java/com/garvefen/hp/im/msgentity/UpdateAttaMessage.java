/*
 * Carries only a consultation id and a text as chat message content, converted to JSON bytes for
 * the messaging library and to a Parcel for Android. The String constructor sets both fields and
 * caches their JSON in data. The byte and Parcel constructors store data first and parse cid and
 * msg back out of it. encode serialises the current fields, whereas writeToParcel sends the cached
 * data, so setter changes reach only encode.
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

@MessageTag(value = "app:update_atta", flag = 3)
public class UpdateAttaMessage extends MessageContent implements Parcelable {
    private final static String TAG="UpdateAttaMessage";
    protected String data;//整个json消息
    private String cid;
    protected String msg;

    /**
     *
     * @param cid 咨询id
     * @param msg 消息内容
     */
    public UpdateAttaMessage(String cid, String msg) {
        this.cid = cid;
        this.msg = msg;

        // A null cid or msg is left out of the JSON, because JSONObject.put removes the key when
        // the value is null.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("cid",cid);
            jsonObject.put("msg",msg);
            this.data=jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UpdateAttaMessage(byte[] bytes){
        try {
            this.data = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        try {
            // msg is read before cid, so JSON holding only msg fills msg, logs the exception, and
            // leaves cid null.
            JSONObject jsonObject = new JSONObject(data);
            this.msg = jsonObject.getString("msg");
            this.cid = jsonObject.getString("cid");
        }catch (JSONException e){
            XJKLog.e("JSONException",e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        // Example: cid "c7" and msg "ok" give {"cid":"c7","msg":"ok"} encoded as UTF-8 bytes.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("cid",cid);
            jsonObject.put("msg",msg);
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
        ParcelUtils.writeToParcel(parcel,data);
    }

    public static final Parcelable.Creator<UpdateAttaMessage> CREATOR=new Creator<UpdateAttaMessage>() {
        @Override
        public UpdateAttaMessage createFromParcel(Parcel parcel) {
            return new UpdateAttaMessage(parcel);
        }

        @Override
        public UpdateAttaMessage[] newArray(int i) {
            return new UpdateAttaMessage[i];
        }
    };
    public UpdateAttaMessage(Parcel parcel){
        //反序列化消息体对象
        this.data=ParcelUtils.readFromParcel(parcel);
        // All exceptions are discarded here, so data that cannot be parsed leaves cid and msg null
        // with nothing logged.
        try {
            JSONObject jsonObject=new JSONObject(data);
            this.msg = jsonObject.getString("msg");
            this.cid = jsonObject.getString("cid");
        } catch (Exception e) {
        }
    }
    @Override
    public List<String> getSearchableWord() {
        XJKLog.i(TAG,this.toString());
        // Returns data, cid and msg, with null entries for any field never set.
        List<String> wordList=new ArrayList<String>();
        wordList.add(this.data);
        wordList.add(this.cid);
        wordList.add(this.msg);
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
    @Override
    public String toString() {
        return "DefualtMessage{" +
                "data='" + data + '\'' +
                ", cid=" + cid +
                ", msg='" + msg + '\'' +
                '}';
    }
}
