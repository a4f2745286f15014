/*
 * Carries a file-header message as UTF-8 JSON whose fields use the one-letter keys in the
 * SerializedName annotations. The byte constructor calls parse. parse deserializes into a
 * temporary instance through JsonUtils, copies each field across, Base64-decodes the head string
 * into headData and records fileVersion in Cache. read serializes the current fields back to UTF-8
 * JSON with the same keys.
 */
package com.garvefen.hp.bt.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.Cache;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class FileHeadPacket extends BasePacket {
    public static final int FILE_TYPE_REAL = 0;
    public static final int FILE_TYPE_HISTORY = 1;

    /**
     * 0-实时;1-历史
     */
    @SerializedName("a")
    public int fileType = FILE_TYPE_REAL;
    /**
     * 开始时间
     */
    @SerializedName("b")
    public long startTime = 0;
    /**
     * 结束时间
     */
    @SerializedName("n")
    public long endTime = 0;
    /**
     * 时间长度
     */
    @SerializedName("c")
    public int time = 0;
    /**
     * 长度
     */
    @SerializedName("d")
    public int length = 0;
    /**
     * 文件MD5值
     */
    @SerializedName("e")
    public String md5;
    /**
     * 名称
     */
    @SerializedName("f")
    public String name;
    /**
     * 文件编号
     */
    @SerializedName("h")
    public int[] fileIds;
    @SerializedName("i")
    public int fileVersion;
    @SerializedName("k")
    public int startIndex = 0;
    @SerializedName("l")
    public int endIndex = 0;
    /**
     * Base64 编码的文件头数据
     */
    @SerializedName("j")
    private String head;
    /**
     * head 解码后的数据
     */
    public transient byte[] headData;
    @SerializedName("m")
    public int status = 0;

    public FileHeadPacket(byte[] data) {
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_FILE_HEAD;
    }

    @Override
    public void parse(byte[] data) {
        FileHeadPacket packet = JsonUtils.fromJson(new String(data, Charset.forName("UTF-8")), FileHeadPacket.class);
        // If JsonUtils returns null, every field keeps its initial value and nothing is cached.
        if (packet != null) {
            this.endIndex = packet.endIndex;
            this.endTime = packet.endTime;
            this.fileIds = packet.fileIds;
            this.fileType = packet.fileType;
            this.fileVersion = packet.fileVersion;
            this.length = packet.length;
            this.md5 = packet.md5;
            this.name = packet.name;
            this.startIndex = packet.startIndex;
            this.startTime = packet.startTime;
            this.status = packet.status;
            this.time = packet.time;
            this.head = packet.head;

            if (!TextUtils.isEmpty(packet.head)) {
                this.headData = Base64.decode(packet.head, Base64.DEFAULT);
            }

            // Written on every successful parse, so the last header received sets the cached
            // "ecg_hard_version".
            Cache.put("ecg_hard_version", packet.fileVersion);
        }

    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("UTF-8"));
    }
}
