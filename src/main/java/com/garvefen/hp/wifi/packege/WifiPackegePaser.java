/*
 * Sends an incoming packet to a parser chosen by its first byte. The static table maps type codes
 * to parser classes. paser() creates a new parser by reflection for each call and hands it the
 * whole array, including the type byte.
 */
package com.garvefen.hp.wifi.packege;

import com.garvefen.hp.wifi.packege.parsers.BaseParser;
import com.garvefen.hp.wifi.packege.parsers.FileHeadParser;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class WifiPackegePaser {

    public static final byte TYPE_FILE_HEAD = 0x01; //文件head
    public static final byte TYPE_FILE_BODY = 0x02; //文件内容
    public static final byte TYPE_FILE_SEND_STATE = 0x03; //文件发送状态、进度
    public static final byte TYPE_ERROR_RESEND = 0x04; //文件错误重发
    public static final byte TYPE_FILE_GET_STATE = 0x05; //获取文件发送进度状态

    private int count = 0;

    private static WifiPackegePaser parser;

    /**
     * Only TYPE_FILE_HEAD has an entry, so only packets whose first byte is 0x01 reach a parser.
     */
    private static final Map<Byte, Class<?>> parsers;
    static {
        parsers = new HashMap<>();
        parsers.put(TYPE_FILE_HEAD, FileHeadParser.class);
    }

    private WifiPackegePaser(){}

    public static synchronized WifiPackegePaser getInstance(){
        if(parser == null){
            parser = new WifiPackegePaser();
        }
        return parser;
    }

    public void paser(byte[] data){
        try {
            // The three reflection exceptions are printed and swallowed. If the type byte is not
            // in the table, the lookup returns null and a NullPointerException escapes. An empty
            // array gives an ArrayIndexOutOfBoundsException.
            BaseParser parser = (BaseParser)Class.forName(parsers.get(data[0]).getName()).newInstance();
            parser.parse(data);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }
}
