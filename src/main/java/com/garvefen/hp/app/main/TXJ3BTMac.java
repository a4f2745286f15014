package com.garvefen.hp.app.main;

/**
 * The type TXJ3BT mac
 */
public class TXJ3BTMac {
    /**
     * Instantiates a new TXJ3BT mac.
     *
     * @param mac the mac
     */
    public TXJ3BTMac(String mac) {
        this.mac = mac;
    }

    /**
     * Public and mutable; the constructor stores the given string as is, null included.
     */
    public String mac;
}
