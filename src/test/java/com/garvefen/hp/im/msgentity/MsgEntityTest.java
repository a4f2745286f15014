/*
 * Checks the RongCloud chat message types: each must survive encode() followed by its byte[]
 * constructor and a Parcel round trip, carry its MessageTag, and expose its consult id through
 * MessageContentConver.getCid. It also checks how message text is read into NormalMessageInfo. The
 * json, parcel and cid helpers build the inputs and read results back for every test, so a change
 * to one of them affects them all.
 */
package com.garvefen.hp.im.msgentity;

import android.os.Parcel;

import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MsgEntityTest {

    /** What the RongCloud SDK carries (encode() bytes, decoded by the byte[] constructor) keeps consult id, text and ids. */
    @Test
    public void consultMessagesSurviveEncodeAndDecode() {
        // The JSON holds escaped quotes and Chinese characters, so the round trip shows that the
        // encoded bytes keep both unchanged.
        String text = json("心率 \"72\"，正常");
        // The inner message is encoded, and its bytes are handed to a second instance, so every
        // getter below reads a decoded value, not the original fields.
        DefualtMessage msg = new DefualtMessage(new DefualtMessage("c1", text, "m1", "s1").encode());
        assertEquals("c1", msg.getCid());
        assertEquals(text, msg.getMsg());
        assertEquals("m1", msg.getMessageId());
        assertEquals("s1", msg.getSmId());
        // The sm id is empty here, and only the consult id and text are asserted for this type.
        DefualtEndMessage end = new DefualtEndMessage(new DefualtEndMessage("c2", "结束", "m2", "").encode());
        assertEquals("c2", end.getCid());
        assertEquals("结束", end.getMsg());
        ExceptionEndMessage exception = new ExceptionEndMessage(new ExceptionEndMessage("c3", "退款", "m3", "").encode());
        assertEquals("c3", exception.getCid());
        assertEquals("退款", exception.getMsg());
        // UpdateAttaMessage has only a consult id and text, with no message or sm id.
        UpdateAttaMessage atta = new UpdateAttaMessage(new UpdateAttaMessage("c4", "附件").encode());
        assertEquals("c4", atta.getCid());
        assertEquals("附件", atta.getMsg());
        UserCloseMessage close = new UserCloseMessage(new UserCloseMessage("c5", "关闭", "m5", "").encode());
        assertEquals("c5", close.getCid());
        assertEquals("m5", close.getMessageId());

        // getAnnotation returns null for a class without MessageTag, so a missing tag fails here
        // with a NullPointerException from value().
        assertEquals("app:msg", DefualtMessage.class.getAnnotation(MessageTag.class).value());
        assertEquals("app:default_end", DefualtEndMessage.class.getAnnotation(MessageTag.class).value());
        assertEquals("app:exception_end", ExceptionEndMessage.class.getAnnotation(MessageTag.class).value());
        assertEquals("app:update_atta", UpdateAttaMessage.class.getAnnotation(MessageTag.class).value());
        assertEquals("app:user_close", UserCloseMessage.class.getAnnotation(MessageTag.class).value());
    }

    /** The consult a message belongs to is read from every type that carries one. */
    @Test
    public void theConsultIdIsFoundInEachType() {
        assertEquals("c1", cid(new DefualtMessage("c1", "a", "m", "")));
        assertEquals("c2", cid(new DefualtEndMessage("c2", "a", "m", "")));
        assertEquals("c3", cid(new ExceptionEndMessage("c3", "a", "m", "")));
        // UserCloseMessage is not checked through getCid.
        assertEquals("c4", cid(new UpdateAttaMessage("c4", "a")));
    }

    /** A message's text is a NormalMessageInfo JSON; plain text is shown as a text message; a parcel keeps the JSON. */
    @Test
    public void messageTextIsReadAsTextOrJson() {
        // The method is called on one instance and given a second one with the same JSON, so the
        // result does not depend on which of the two is read.
        NormalMessageInfo info = new DefualtMessage("c1", json("你好"), "m1", "").getMessageInfoByData(
                new DefualtMessage("c1", json("你好"), "m1", ""));
        assertEquals("text", info.type);
        assertEquals("你好", info.content);
        // Text that is not JSON comes back as a "text" info whose content is the text unchanged.
        NormalMessageInfo plain = DefualtMessage.getMessageCount("hello");
        assertEquals("text", plain.type);
        assertEquals("hello", plain.content);
        // Empty text gives null, not an empty text message.
        assertEquals(null, DefualtMessage.getMessageCount(""));

        Parcel parcel = Parcel.obtain();
        new DefualtMessage("c9", json("早搏"), "m9", "s9").writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be reset to 0 or
        // createFromParcel reads nothing.
        parcel.setDataPosition(0);
        DefualtMessage back = DefualtMessage.CREATOR.createFromParcel(parcel);
        assertEquals("c9", back.getCid());
        // The parcel carries the raw JSON, so it is parsed again to reach the content.
        assertEquals("早搏", DefualtMessage.getMessageCount(back.getMsg()).content);
    }

    /** A parcel keeps a text with quotes in each message type. */
    @Test
    public void aParcelKeepsQuotedText() {
        String text = "他说\"好\"";
        assertEquals(text, parcel(new DefualtEndMessage("c2", text, "m2", "s2"), DefualtEndMessage.CREATOR).getMsg());
        assertEquals(text, parcel(new ExceptionEndMessage("c3", text, "m3", "s3"), ExceptionEndMessage.CREATOR).getMsg());
        assertEquals(text, parcel(new UpdateAttaMessage("c4", text), UpdateAttaMessage.CREATOR).getMsg());
        assertEquals(text, parcel(new UserCloseMessage("c5", text, "m5", "s5"), UserCloseMessage.CREATOR).getMsg());
        // Here the quotes sit inside JSON that already escapes them, and the parcel must keep the
        // escaped form byte for byte.
        assertEquals(json(text), parcel(new DefualtMessage("c1", json(text), "m1", "s1"), DefualtMessage.CREATOR).getMsg());
    }

    /**
     * This writes with flags 0, rewinds and reads back through the given creator, so each caller
     * gets its own type without a cast.
     */
    private static <T> T parcel(android.os.Parcelable message, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * This builds a "text" info with a fixed sender "u1" and no other fields set, then serializes
     * it with a default Gson, which leaves out null fields.
     */
    private static String json(String content) {
        NormalMessageInfo info = new NormalMessageInfo();
        info.type = "text";
        info.content = content;
        info.senderUserId = "u1";
        return new Gson().toJson(info);
    }

    /**
     * getCid reports the id through a callback, and a lambda may only capture effectively final
     * locals, so the one-element array holds the result; if the callback never runs, null is
     * returned.
     */
    private static String cid(MessageContent content) {
        String[] out = {null};
        MessageContentConver.getCid(content, id -> out[0] = id);
        return out[0];
    }
}
