/*
 * Empty event; each FollowUpDetailActivity receiving it reloads its data.
 */
package com.garvefen.hp.app.followup;

public class FollowDetailFreshEvent {

}
