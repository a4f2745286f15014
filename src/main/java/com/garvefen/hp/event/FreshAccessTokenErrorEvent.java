/*
 * Has no constructor, so code and freshAccessToken are set directly on the fields.
 */
package com.garvefen.hp.event;

public class FreshAccessTokenErrorEvent {

    public int code;

    public String freshAccessToken;
}
