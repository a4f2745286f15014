/*
 * Received PPG file list, kept as one string decoded from the payload with the default charset;
 * read returns an empty array.
 */
package com.garvefen.hp.bt.packet;

public class PpgFileListMsg extends BasePacket {

    private String ppgFileList = "";

    public PpgFileListMsg(byte[] data) {
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        // Null data throws here, because the String constructor needs an array.
        ppgFileList = new String(data);
    }


    public String getPpgFileList() {
        return ppgFileList;
    }

    public void setPpgFileList(String list) {
        ppgFileList = list;
    }


    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public byte getType() {
        return PacketType.PPG_FILE_LIST;
    }
}
