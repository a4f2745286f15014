/*
 * Deprecated BaseParser subtype whose parse override has an empty body.
 */
package com.garvefen.hp.wifi.packege.parsers;

@Deprecated
public class FileHeadParser extends BaseParser{
    @Override
    public void parse(byte[] original_data) {
    }
}
