/*
 * Records a live sensor stream into .fc and an .fci index, keeping both output streams open
 * between calls. init truncates or creates the files, write appends each packet and its index
 * records, saveHistoryHead writes .head, fillEnd pads the index with empty records up to a final
 * packet index, and close releases the streams. Packet indices are stored relative to startIdx and
 * wrap at 65536.
 */
package com.garvefen.hp.sensor.cache;

import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.logger.XJKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SensorFileWriter extends Writer {

    private OutputStream mCacheOut;
    private OutputStream mRecordOut;
    /**
     * Byte offset in .fc where the next packet begins.
     */
    private int mCachePos;
    /**
     * Last relative index written; -1 makes the first record slot 0.
     */
    private int mLastIndex = -1;
    private int startIdx;

    public SensorFileWriter(long startTime){
        super(startTime);
    }

    public boolean init(int startIdx){
        XJKLog.i(TAG, "startIdx=" + startIdx);
        this.startIdx = startIdx;
        try {
            File file = new File(cachePath + ".fc");
            if(file.exists() || file.createNewFile()){
                // Opened without append, so an existing file is truncated; if a file neither
                // exists nor can be created, its stream stays null and write ignores every call.
                mCacheOut = new FileOutputStream(file);
            }
            file = new File(cachePath + ".fci");
            if(file.exists() || file.createNewFile()){
                mRecordOut = new FileOutputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void write(int idx, byte[] data){
        if(mCacheOut == null){
            return;
        }
        if(mRecordOut == null){
            return;
        }
        // For example, startIdx 65530 and idx 3 give -65527 + 65536 = 9.
        int index = idx - startIdx;
        if(index < 0){
            index += 65536;
        }
        try {
            mCacheOut.write(data);
            // Every slot from mLastIndex + 1 to index gets a record for this packet, so skipped
            // indices point at it too: last 2 and index 5 write slots 3, 4 and 5 with the same pos
            // and length. An index at or below mLastIndex writes no record but still appends the
            // data and moves mLastIndex back.
            int pos = mLastIndex + 1;
            for(; pos <= index; pos++){
                mRecordOut.write(FileRecord.create(pos, mCachePos, data.length).toByte());
            }
            mCachePos += data.length;
            mLastIndex = index;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveHistoryHead(FileHeadPacket fileHeadPacket){
        // 标志位
        fileHeadPacket.fileType = 1;

        // The caller's packet keeps fileType 1 after this call.
        File fileHead = new File(cachePath + ".head");
        OutputStream headOut = null;
        try {
            fileHead.createNewFile();
            headOut = new FileOutputStream(fileHead);
            headOut.write(fileHeadPacket.read());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(headOut != null){
                try {
                    headOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 同步结束时，将fci索引补全到结束索引
     */
    public void fillEnd(int idx){
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(cachePath + ".fci", "rw");
            long pos = file.length();
            // An index shorter than one record is left untouched.
            if(pos >= FileRecord.SIZE){
                byte[] bytes = new byte[FileRecord.SIZE];
                // Reads the last record to learn its index, then seeks back to the end so the new
                // records are appended.
                file.seek(pos - FileRecord.SIZE);
                file.read(bytes);
                file.seek(pos);
                FileRecord record = FileRecord.create(bytes);
                int index = idx - startIdx;
                if(index < 0){
                    index += 65536;
                }
                int recordIdx = record.index;
                // Starts after the last stored index: last record 7 and relative end 10 append
                // empty slots 8, 9 and 10.
                for(++recordIdx; recordIdx <= index; recordIdx++) {
                    XJKLog.i(TAG, "fill idx=" + recordIdx);
                    file.write(FileRecord.create(recordIdx).toByte());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(file != null){
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close(){
        closeStream(mCacheOut);
        closeStream(mRecordOut);
    }

}
