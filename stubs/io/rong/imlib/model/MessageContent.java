// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.imlib.model;

import android.os.Parcelable;

import java.util.List;

/**
 * 消息内容基类。子类带 @MessageTag，encode() 给出传输用的字节，
 * 并有一个 byte[] 构造器从这些字节还原（接收方用它解出内容）。
 */
public abstract class MessageContent implements Parcelable {

    public abstract byte[] encode();

    /**
     * 供搜索用的文字
     */
    public abstract List<String> getSearchableWord();
}
