/*
 * LiteOrm entity for table_ad_info that Gson can also fill; each field uses the same name for its
 * JSON key and its column. advertId is the primary key and must be set by the caller, because the
 * key is assigned BY_MYSELF. The USER_GUIDE_FILE_TYPE constants are plain int codes that nothing
 * in this class reads. Apart from getNewsTypeStr, the methods are plain accessors with no checks.
 */
package com.garvefen.hp.entity;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Date;

/**
 * 广告实体类
 */

@Table(value = "table_ad_info")
public class AdInfo {
    /**
     * Eight consecutive codes, 4 through 11. The values must stay distinct wherever they are
     * compared.
     */
    public static final int USER_GUIDE_FILE_TYPE_BIND=4;
    public static final int USER_GUIDE_FILE_TYPE_WEAR=5;
    public static final int USER_GUIDE_FILE_TYPE_WEAR_CHECK=6;
    public static final int USER_GUIDE_FILE_TYPE_START=7;
    public static final int USER_GUIDE_FILE_TYPE_JKWEAR_MEASURE=8;
    public static final int USER_GUIDE_FILE_TYPE_JKWEAR_START=9;
    public static final int USER_GUIDE_FILE_TYPE_JKWEAR_BIND=10;
    public static final int USER_GUIDE_FILE_TYPE_JKWEAR_CHARGE=11;

    //主键id
    @PrimaryKey(AssignType.BY_MYSELF)
    @SerializedName("advertId")
    @Column("advertId")
    private String advertId;

    //广告图片链接地址
    @SerializedName("advertUrl")
    @Column("advertUrl")
    private String advertUrl;

    //广告描述信息
    @SerializedName("advertDesc")
    @Column("advertDesc")
    private String advertDesc;

    //（广告）海报图片地址
    @SerializedName("posterUrl")
    @Column("posterUrl")
    private String posterUrl;

    //创建时间
    @SerializedName("createTime")
    @Column("createTime")
    private Date createTime;

    //修改时间
    @SerializedName("modifyTime")
    @Column("modifyTime")
    private Date modifyTime;

    //本地图片
    @SerializedName("localImg")
    @Column("localImg")
    private int localImg;

    //广告位置
    @SerializedName("advertLocationType")
    @Column("advertLocationType")
    private int advertLocationType;

    //新闻类型
    @SerializedName("newsType")
    @Column("newsType")
    private int newsType;

    /**
     * Stored as an int both in JSON and in the column, unlike the String URL fields.
     */
    @SerializedName("jumpAddress")
    @Column("jumpAddress")
    private int jumpAddress;

    /**
     * Each getter and setter from here on reads or writes the field of the same name, with no
     * validation or defaulting.
     */
    public String getAdvertId() {
        return advertId;
    }

    public void setAdvertId(String advertId) {
        this.advertId = advertId;
    }

    public String getAdvertUrl() {
        return advertUrl;
    }

    public void setAdvertUrl(String advertUrl) {
        this.advertUrl = advertUrl;
    }

    public String getAdvertDesc() {
        return advertDesc;
    }

    public void setAdvertDesc(String advertDesc) {
        this.advertDesc = advertDesc;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    /**
     * createTime and modifyTime are java.util.Date values; they stay null until set or filled from
     * JSON.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getLocalImg() {
        return localImg;
    }

    public void setLocalImg(int localImg) {
        this.localImg = localImg;
    }

    public int getAdvertLocationType() {
        return advertLocationType;
    }

    public void setAdvertLocationType(int advertLocationType) {
        this.advertLocationType = advertLocationType;
    }

    public int getNewsType() {
        return newsType;
    }

    public void setNewsType(int newsType) {
        this.newsType = newsType;
    }

    public int getJumpAddress() {
        return jumpAddress;
    }

    public void setJumpAddress(int jumpAddress) {
        this.jumpAddress = jumpAddress;
    }

    /**
     * 新闻类型名称：1 普通新闻，2 健康新闻，3 养生新闻，其他为空串
     */
    public String getNewsTypeStr(int newsType){
        // The method uses its parameter, not the newsType field, so to describe this ad a caller
        // passes getNewsType(). An unset field is 0, which returns an empty string.
        String newsStr = "" ;
        switch (newsType){
            case 1:
                newsStr = "普通新闻" ;
                break;
            case 2:
                newsStr =  "健康新闻" ;
                break;
            case 3:
                newsStr =  "养生新闻" ;
                break;
        }
        return newsStr ;

    }
}
