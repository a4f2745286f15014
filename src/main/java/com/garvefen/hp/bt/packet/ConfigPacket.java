/*
 * Device configuration record that is stored as a row of table_config through the LiteOrm
 * annotations and exchanged as UTF-8 JSON. Its fields carry Gson keys a to g. parse decodes the
 * JSON into a temporary instance and copies six settings from it. read serializes the whole
 * object.
 */
package com.garvefen.hp.bt.packet;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

@Table("table_config")
public class ConfigPacket extends BasePacket {
    /**
     * Auto-increment primary key; it has no SerializedName key, and parse never copies it.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column(value = "uuid")
    public int uuid;
    @SerializedName("a")
    @Column(value = "dialId")
    public int dialId;
    @SerializedName("b")
    @Column(value = "sportHhr")
    public int sportHhr;
    @SerializedName("c")
    @Column(value = "sportLhr")
    public int sportLhr;
    @SerializedName("d")
    @Column(value = "hHr")
    public int hHr;
    @SerializedName("e")
    @Column(value = "lHr")
    public int lHr;
    @SerializedName("f")
    @Column(value = "pacemakerStatus")
    public int pacemakerStatus;
    /**
     * Mapped to JSON key g but not copied by parse, so it is set only through setId or direct
     * assignment.
     */
    @SerializedName("g")
    @Column(value = "id")
    public String id;

    public void setId(String id) {
        this.id = id;
    }

    public ConfigPacket() {

    }

    public ConfigPacket(byte[] data) {
        super();
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        // Decoding through a second instance lets parse update this object in place without
        // touching uuid or id.
        String dataStr = new String(data, Charset.forName("UTF-8"));
        ConfigPacket configEntity = JsonUtils.fromJson(dataStr, ConfigPacket.class);
        this.dialId = configEntity.dialId;//表盘
        this.sportHhr = configEntity.sportHhr;//运动最大最小心率
        this.sportLhr = configEntity.sportLhr;//运动最大最小心率
        this.hHr = configEntity.hHr;//静心最大最小心率
        this.lHr = configEntity.lHr;//静心最大最小心率
        this.pacemakerStatus = configEntity.pacemakerStatus;
    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public byte getType() {
        return PacketType.CONFIG;
    }

    @Override
    public String toString() {
        return "ConfigPacket{" +
                "uuid=" + uuid +
                ", dialId=" + dialId +
                ", sportHhr=" + sportHhr +
                ", sportLhr=" + sportLhr +
                ", hHr=" + hHr +
                ", lHr=" + lHr +
                ", pacemakerStatus=" + pacemakerStatus +
                ", id='" + id + '\'' +
                '}';
    }
}
