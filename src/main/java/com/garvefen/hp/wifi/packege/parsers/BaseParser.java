/*
 * Deprecated abstract base for parsers that take a raw byte array.
 */
package com.garvefen.hp.wifi.packege.parsers;

@Deprecated
public abstract class BaseParser{
    public abstract void parse(byte[] original_data);
}
