/*
 * Describes a user profile that is both parsed from JSON, through the @SerializedName keys, and
 * stored in the local table_user_info table, through the @Column names. userId is the key, and the
 * app sets it. Beside the data, it offers cloneId for a key-only copy, isMan for the sex code and
 * a static getAge that counts full years from a birthday string.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;
import com.garvefen.hp.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

@Table("table_user_info")
public class UserInfo extends BaseBean {

    /**
     * Equals the column name on userId, so queries by user can refer to it instead of repeating
     * the literal.
     */
    public static final String COLUMN_USER_ID = "user_id";

    @SerializedName("birthday")
    @Column("birthday")
    public String birthday;
    @SerializedName("card")
    @Column("certify_num")
    public String card;                            //身份证
    @SerializedName("cardType")
    @Column("certify_type")
    public int cardType;
    @SerializedName("content")
    @Column("content")
    public String content;
    @SerializedName("disease")
    @Column("disease")
    public String disease;                             //个人病历
    @SerializedName("name")
    @Column("name")
    public String name;                            //用户姓名
    @SerializedName("phone")
    @Column("phone")
    public String phone;                           //用户手机号
    @SerializedName("photo")
    @Column("avatar_url")
    public String photo;                               //用户头像
    @SerializedName("profession")
    @Column("profession")
    public String profession;                          //用户职业
    /**
     * Starts at -1 so an unset value differs from 0, the only code isMan counts as male. Height
     * and weight use -1 the same way. Gson builds the object through its no-arg constructor, so a
     * missing JSON key keeps the -1.
     */
    @SerializedName("sex")
    @Column("sex")
    public int sex = -1;                                  //用户性别     0：男
    @SerializedName("height")
    @Column("height")
    public double height = -1;                            //身高
    @SerializedName("weight")
    @Column("weight")
    public double weight = -1;
    /**
     * Assigned by the app, not generated, so a record needs userId set before it is saved.
     */
    @SerializedName("userId")
    @Column("user_id")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String userId;
    @SerializedName("userConfigurationItems")
    public UserConfigItem userConfigurationItems;

    /**
     * Returns a new UserInfo carrying only userId. Every other field keeps its initial value,
     * including -1 for sex, height and weight, so only the key travels with the copy.
     */
    public UserInfo cloneId() {
        UserInfo us = new UserInfo();
        us.userId = userId;
        return us;
    }

    public boolean isMan() {
        return sex == 0;
    }

    /**
     * Counts full years, taking month and day into account. Born in December of year Y and
     * asked in January of Y+24, it returns 23.
     */
    public static int getAge(String birthday) {
        Date date = DateUtils.parse_yyyyMMdd(birthday);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        // Drops a year when this year's birthday is still ahead. Born on 15 March and asked on 10
        // March, the months match and 10 < 15, so age goes down by one. On 15 March itself it does
        // not.
        if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Leaves out userConfigurationItems.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", phone='" + phone + '\'' +
                ", photo='" + photo + '\'' +
                ", name='" + name + '\'' +
                ", card='" + card + '\'' +
                ", cardType=" + cardType +
                ", sex=" + sex +
                ", birthday='" + birthday + '\'' +
                ", height=" + height +
                ", weight=" + weight +
                ", profession='" + profession + '\'' +
                ", disease='" + disease + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
