/*
 * Notepad entry parsed by Gson: its id, the owning user id, the text and the creation time, all
 * kept as strings.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class NoteInfo {

    @SerializedName("notepadId")
    public String notepadId;
    @SerializedName("userId")
    public String userId;
    @SerializedName("content")
    public String content;
    @SerializedName("createTime")
    public String createTime;
}
