package com.garvefen.hp.entity;

/**
 * The JSON carried in the ext of a follow-up push; address holds the follow-up id.
 */
public class PushFollowData {
    private String address;

    public String getAddress() {
        return address;
    }
}
