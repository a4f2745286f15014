// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.common;

import android.os.Parcel;

/**
 * 消息内容写入/读出 Parcel：先写一个 int 标记是否为 null，再写字符串。
 */
public class ParcelUtils {

    public static void writeToParcel(Parcel out, String value) {
        if (value != null) {
            out.writeInt(1);
            out.writeString(value);
        } else {
            out.writeInt(0);
        }
    }

    public static String readFromParcel(Parcel in) {
        return in.readInt() == 1 ? in.readString() : null;
    }
}
