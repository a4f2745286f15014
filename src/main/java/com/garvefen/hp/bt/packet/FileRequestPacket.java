/*
 * Builds the binary file-request message the phone sends, naming a file and listing the numbers of
 * missing packets. read sizes the buffer from missNum and fileType, then writes the fields in
 * order with the CommonUtils byte helpers. parse does nothing, so instances come only from the
 * constructors.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.Config;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileRequestPacket extends BasePacket {
    /**
     * 状态
     */
    public byte status;
    /**
     * 上报类型 0-实时数据；1-历史数据
     */
    public byte fileType;
    /**
     * 文件编号
     */
    public Long fileName;
    /**
     * 缺失包个数,丢包个数
     */
    public short missNum;
    /**
     * 缺失包编号
     */
    public List<Integer> missNoList = new ArrayList<>();

    /**
     * 开始时间
     */
    public Long startTime;
    /**
     * 结束时间
     */
    public Long endTime;

    /**
     * Shown only in toString; read never writes it.
     */
    public String num;

    /**
     * Sets only the status and leaves every other field at its default; LogFileRequestPacket
     * builds on this constructor.
     */
    public FileRequestPacket(byte status){
        this.status = status;
    }

    @Override
    public byte getType() {
        return PacketType.FILE_REQUEST_MSG;
    }

    @Override
    public void parse(byte[] data) {

    }

    public FileRequestPacket(byte status, byte fileType, Long fileName, int missNum,
                             List<Integer> missNoList,Long startTime,Long endTime){
        this.status = status;
        this.fileType = fileType;
        this.fileName = fileName;
        // Narrowed to short; read uses it both for the count field and for the byte length of the
        // list.
        this.missNum = (short)missNum;
        this.missNoList = missNoList;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public byte[] read() {
        // The fixed part is 12 bytes (status 1, fileType 1, file name 8, count 2), plus 4 per
        // missing packet, plus 16 for the two times when fileType is 0. Example: three missing
        // packets with fileType 0 give 12 + 12 + 16 = 40 bytes.
        int len = 12+missNum*4;
        if(fileType == 0){
            len += 16;
        }
        byte[] p = new byte[len];
        int pos = 0;
        p[pos] = status;
        pos += 1;
        p[pos] = fileType;
        pos += 1;
        System.arraycopy(CommonUtils.longToBytesNet(fileName), 0, p, pos, 8);
        pos += 8;
        System.arraycopy(CommonUtils.shortToBytesNet(missNum),0,p,pos,2);
        pos += 2;
        // Copies exactly missNum*4 bytes from the listToBytes result, so the count field, not the
        // list size, decides how many bytes are sent.
        if(missNum != 0 ) {
            System.arraycopy(CommonUtils.listToBytes(missNoList), 0, p, pos, missNum * 4);
            pos += missNum * 4;
        }
        // The two times follow the missing-packet list and are written only for fileType 0.
        if(fileType == 0) {
            System.arraycopy(CommonUtils.longToBytesNet(startTime),0,p,pos,8);
            pos+=8;
            System.arraycopy(CommonUtils.longToBytesNet(endTime),0,p,pos,8);
        }

        if (!Config.isRelease()) {
            XJKLog.i("FileRequestPacket", "手机发送 文件请求消息：filename(" +
                    fileName + ")," + Arrays.toString(p));
        }
        return p;
    }

    @Override
    public String toString() {
        return "FileRequestPacket{" +
                "status=" + status +
                ", fileType=" + fileType +
                ", fileName=" + fileName +
                ", missNum=" + missNum +
                ", missNoList=" + missNoList +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", num='" + num + '\'' +
                '}';
    }
}
