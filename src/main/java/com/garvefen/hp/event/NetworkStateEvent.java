/*
 * Empty class; its type is its only content.
 */
package com.garvefen.hp.event;

public class NetworkStateEvent {

}
