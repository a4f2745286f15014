/*
 * EventBus message holding one WifiManager STATE_ constant posted by Server.
 */
package com.garvefen.hp.wifi.event;

public class ServerStateEvent {
    public int state;
    public ServerStateEvent(int state){
        this.state = state;
    }
}
