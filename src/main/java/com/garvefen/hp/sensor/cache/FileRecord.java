/*
 * Encodes one entry of the .fci packet index as 8 big-endian bytes: a 2-byte packet index, a
 * 4-byte offset into the .fc data file and a 2-byte length. Entries are built empty or filled by
 * the create factories, written with toByte and parsed back with create(byte[]).
 */
package com.garvefen.hp.sensor.cache;

/**
 * 文件记录格式
 * 2字节    同步包索引
 * 4字节    在文件中起始位置
 * 2字节    起始位置到结束位置长度
 *
 */
public class FileRecord {

    /**
     * Byte length of one serialized record, so .fci slot n starts at byte n * SIZE.
     */
    public static final int SIZE = 8;

    /**
     *  同步包索引
     */
    public int index;

    /**
     *  在文件中起始位置
     */
    public int pos;

    /**
     * 起始位置到结束位置的长度
     */
    public int size;

    /**
     * 添加一条空的记录
     */
    public static FileRecord create(int idx){
        FileRecord record = new FileRecord();
        record.index = idx;
        // pos -1 marks a slot whose packet has not been stored yet; size stays 0.
        record.pos = -1;
        return record;
    }

    /**
     * 添加一条记录
     */
    public static FileRecord create(int idx, int pos, int size){
        FileRecord record = new FileRecord();
        record.index = idx;
        record.pos = pos;
        record.size = size;
        return record;
    }

    public byte[] toByte(){
        byte[] bytes = new byte[8];
        // Only the low 16 bits of index and size are kept; index 258 becomes the bytes 0x01, 0x02.
        bytes[0] = (byte) (index >> 8);
        bytes[1] = (byte) index;

        bytes[2] = (byte) (pos >> 24);
        bytes[3] = (byte) (pos >> 16);
        bytes[4] = (byte) (pos >> 8);
        bytes[5] = (byte) (pos);

        bytes[6] = (byte) (size >> 8);
        bytes[7] = (byte) (size);

        return bytes;
    }

    /**
     * 根据读取到的信息生成
     */
    public static FileRecord create(byte[] bytes){
        FileRecord record = new FileRecord();

        int idx = 0;
        record.index = 0;
        // Each byte is masked with 0xFF so that a negative byte value is not sign-extended into
        // the higher bits.
        record.index |= ((bytes[idx++] & 0xFF) << 8);
        record.index |= (bytes[idx++] & 0xFF);

        record.pos = 0;
        record.pos |= ((bytes[idx++] & 0xFF) << 24);
        record.pos |= ((bytes[idx++] & 0xFF) << 16);
        record.pos |= ((bytes[idx++] & 0xFF) << 8);
        record.pos |= (bytes[idx++] & 0xFF);

        record.size = 0;
        record.size |= ((bytes[idx++] & 0xFF) << 8);
        record.size |= (bytes[idx++] & 0xFF);

        return record;
    }

}
