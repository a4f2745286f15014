/*
 * Holds the id, tokens and secret returned at login, each read from the JSON key of the same name.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class LoginResult {

    @SerializedName("id")
    public String id;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("freshAccessToken")
    public String freshAccessToken;
    @SerializedName("secret")
    public String secret;
    @SerializedName("rongyunToken")
    public String rongyunToken;
}
