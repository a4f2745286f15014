/*
 * Event carrying the id of a follow-up whose detail reports deletion.
 */
package com.garvefen.hp.app.followup;

public class FollowBeDeleteEvent {
    public String followId;

    public FollowBeDeleteEvent(String followId) {
        this.followId = followId;
    }
}
