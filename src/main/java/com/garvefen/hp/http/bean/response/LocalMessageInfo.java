/*
 * Stores a message's text and sending state in table_local_message_info and passes it between
 * Android components as a Parcelable. messageId is the primary key, and the caller assigns it.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order:
 * messageId, five flags, sendTime, then six strings. isCloseSuccess and isEvaluationSuccess are
 * not in that sequence, so a copy rebuilt from a Parcel has them false.
 */
package com.garvefen.hp.http.bean.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("table_local_message_info")
public class LocalMessageInfo implements Parcelable {


    public static final String MESSAGE_ID = "messageId";

    public static final String CONSULT_ID = "consultId";
    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the given size.
     */
    public static final Creator<LocalMessageInfo> CREATOR = new Creator<LocalMessageInfo>() {
        @Override
        public LocalMessageInfo createFromParcel(Parcel in) {
            return new LocalMessageInfo(in);
        }

        @Override
        public LocalMessageInfo[] newArray(int size) {
            return new LocalMessageInfo[size];
        }
    };
    /**
     * Set by the caller before saving, since with AssignType.BY_MYSELF LiteOrm does not generate
     * it.
     */
    @SerializedName("messageId")
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(value = MESSAGE_ID)
    public String messageId;
    @SerializedName("consultId")
    @Column(value = CONSULT_ID)
    public String consultId;


    //用户关闭问诊是否成功
    @SerializedName("isCloseSuccess")
    @Column(value = "isCloseSuccess")
    public boolean isCloseSuccess;
    //用户评价是否成功
    @SerializedName("isEvaluationSuccess")
    @Column(value = "isEvaluationSuccess")
    public boolean isEvaluationSuccess;

    //发送到融云时是否成功  默认false
    @SerializedName("isSendRYSuccess")
    @Column(value = "isSendRYSuccess")
    public boolean isSendRYSuccess;
    //发送到服务器是否成功  默认false
    @SerializedName("isSyncServerSuccess")
    @Column(value = "isSyncServerSuccess")
    public boolean isSyncServerSuccess;
    @SerializedName("isUploadSuccess")
    @Column(value = "isUploadSuccess")
    public boolean isUploadSuccess;
    @SerializedName("isNeedSend")
    @Column(value = "isNeedSend")
    public boolean isNeedSend;
    @SerializedName("isSending")
    @Column(value = "isSending")
    public boolean isSending;
    @SerializedName("sendTime")
    @Column(value = "sendTime")
    public long sendTime;
    //图片本地地址
    @SerializedName("localPath")
    @Column(value = "localPath")
    public String localPath;
    //正常的消息内容
    @SerializedName("normalMessageInfo")
    @Column(value = "normalMessageInfo")
    public String normalMessageInfo;
    @SerializedName("message")
    @Column(value = "message")
    public String message;
    @SerializedName("type")
    @Column(value = "type")
    public String type;
    @SerializedName("endMessageBackDataStr")
    @Column(value = "endMessageBackDataStr")
    public String endMessageBackDataStr;

    /**
     * Leaves every flag false, sendTime 0 and every string null.
     */
    public LocalMessageInfo() {

    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them; reading one out of
     * place shifts every later value.
     */
    public LocalMessageInfo(Parcel in) {
        messageId = in.readString();
        // Each flag arrives as one byte, and any nonzero byte reads as true.
        isSendRYSuccess = in.readByte() != 0;
        isSyncServerSuccess = in.readByte() != 0;
        isUploadSuccess = in.readByte() != 0;
        isNeedSend = in.readByte() != 0;
        isSending = in.readByte() != 0;
        sendTime = in.readLong();
        localPath = in.readString();
        consultId = in.readString();
        normalMessageInfo = in.readString();
        message = in.readString();
        type = in.readString();
        endMessageBackDataStr = in.readString();
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        // Flags go out as 1 or 0, one byte each, to match the reads in the Parcel constructor.
        dest.writeByte((byte) (isSendRYSuccess ? 1 : 0));
        dest.writeByte((byte) (isSyncServerSuccess ? 1 : 0));
        dest.writeByte((byte) (isUploadSuccess ? 1 : 0));
        dest.writeByte((byte) (isNeedSend ? 1 : 0));
        dest.writeByte((byte) (isSending ? 1 : 0));
        dest.writeLong(sendTime);
        dest.writeString(localPath);
        dest.writeString(consultId);
        dest.writeString(normalMessageInfo);
        dest.writeString(message);
        dest.writeString(type);
        // This is the last value written, so any new field added after it must also be read last
        // in the Parcel constructor.
        dest.writeString(endMessageBackDataStr);
    }
}
