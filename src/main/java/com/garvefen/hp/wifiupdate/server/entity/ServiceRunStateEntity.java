package com.garvefen.hp.wifiupdate.server.entity;

/**
 * EventBus event of the update file server: state 2 started, 4 stopped, 8 failed to start.
 */
public class ServiceRunStateEntity {
    public int state;

    public ServiceRunStateEntity(int state) {
        this.state = state;
    }
}
