/*
 * Keeps the on-disk cache for one history file that is fetched packet by packet: .head holds the
 * serialized FileHeadPacket, .fci holds one FileRecord slot per packet index, and .fc holds the
 * appended packet bytes. createHistoryRecord lays out the set with empty slots, checkCache
 * confirms it before reuse, and write stores each packet and fills its slot. The missing-index
 * list is loaded once and shrunk through removeIdxCache. save passes the head packet held by
 * getFileHeadPacket, so getFileHeadPacket must have run first or null is passed. The static
 * helpers scan the sensor cache directory to list start times and to delete incomplete sets.
 */
package com.garvefen.hp.sensor.cache;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 用于记录历史文件同步
 *
 */
public class HistoryFileWriter extends Writer {

    private FileHeadPacket mFileHeadPacket;

    /**
     * 丢失记录
     */
    private ArrayList<Integer> mFileRecords;

    public HistoryFileWriter(long startTime) {
        super(startTime);
    }

    /**
     * Returns false and deletes all three files when .fc, .fci or .head is missing, or when .fci
     * or .head is empty; an empty .fc is accepted.
     */
    boolean checkCache(){
        File fcFile = new File(cachePath + ".fc");
        File fciFile = new File(cachePath + ".fci");
        File fileHeadFile = new File(cachePath + ".head");
        if(!fcFile.exists() || !fciFile.exists() || fciFile.length() <= 0 || !fileHeadFile.exists() || fileHeadFile.length() <= 0){
            delete(fcFile, fciFile, fileHeadFile);
            return false;
        }
        return true;
    }

    public void write(int idx, byte[] data){
        File fcFile = new File(cachePath + ".fc");
        File fciFile = new File(cachePath + ".fci");

        FileOutputStream fcOut = null;
        RandomAccessFile fciOut = null;

        try {
            fcOut = new FileOutputStream(fcFile, true);
            fciOut = new RandomAccessFile(fciFile, "rw");
            // Read before appending, so the record points at the first byte of the new data; with
            // a 100-byte .fc the packet starts at 100.
            int pos = (int) fcFile.length();
            fcOut.write(data);
            // Overwrites slot idx in place (idx 3 lands at byte 24), so a resent packet replaces
            // the earlier record while its old bytes stay in .fc.
            fciOut.seek(idx * FileRecord.SIZE);
            fciOut.write(FileRecord.create(idx, pos, data.length).toByte());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(fcOut);
            closeStream(fciOut);
        }
    }

    public boolean save(){
        return save(mFileHeadPacket);
    }

    @Override
    public ArrayList<Integer> getMissRecord() {
        // Loaded once; later calls return the same list, which only removeIdxCache shrinks.
        if(mFileRecords == null){
            mFileRecords = super.getMissRecord();
        }
        return mFileRecords;
    }

    public void removeIdxCache(int idx){
        if(mFileRecords == null || mFileRecords.size() == 0){
            return;
        }
        // The Integer cast selects remove(Object), which deletes the value idx rather than the
        // element at position idx.
        mFileRecords.remove((Integer)idx);
    }

    /**
     * 获取所需文件信息
     */
    FileHeadPacket getFileHeadPacket(){
        // Read lazily from .head; on IOException the field stays null, so null is returned and the
        // next call tries again.
        if(mFileHeadPacket == null) {
            InputStream in = null;
            try {
                File fileHeadFile = new File(cachePath + ".head");
                in = new FileInputStream(fileHeadFile);
                byte[] fileHeads = new byte[(int) fileHeadFile.length()];
                in.read(fileHeads);
                mFileHeadPacket = new FileHeadPacket(fileHeads);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeStream(in);
            }
        }
        return mFileHeadPacket;
    }

    public void createHistoryRecord(FileHeadPacket fileHeadPacket){
        // Indices wrap. For start 65530 and end 5, diff is -65525 + 65536 = 11. The loop then
        // creates diff + 1 slots, 0..11.
        int diff = (fileHeadPacket.endIndex - fileHeadPacket.startIndex);
        if(diff < 0){
            diff += 65536;
        }
        // All three files must exist before anything is written; if one cannot be created, the
        // whole set is removed.
        if(!createFile(cachePath + ".fc")
                || !createFile(cachePath + ".fci")
                || !createFile(cachePath + ".head")){
            deleteCacheFile();
            return;
        }

        FileOutputStream fcOut = null;
        OutputStream headOut = null;

        try {
            headOut = new FileOutputStream(cachePath + ".head");
            headOut.write(fileHeadPacket.read());
            File fciFile = new File(cachePath + ".fci");
            // Slots are laid out only when .fci is empty or is not a whole number of records, so a
            // valid index from an earlier run keeps its filled slots, while .head is rewritten
            // every time.
            if(fciFile.length() == 0 || fciFile.length() % FileRecord.SIZE != 0){
                fcOut = new FileOutputStream(cachePath + ".fci");
                for(int i = 0; i <= diff; i++){
                    fcOut.write(FileRecord.create(i).toByte());
                }
            }
        } catch (IOException e) {
            deleteCacheFile();
            e.printStackTrace();
        } finally {
            closeStream(fcOut);
            closeStream(headOut);
        }
    }

    /**
     * 获取所有记录的数据
     */
    public static ArrayList<Long> getRecords(){
        // Returns the startTime of each .head file that parses. A directory that cannot be listed
        // gives an empty list, and a file that fails to read is skipped.
        File path = new File(FileUtils.getSensorCachePath());
        File[] fileHeads = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".head");
            }
        });
        if(fileHeads == null){
            return new ArrayList<>();
        }
        ArrayList<Long> list = new ArrayList<>();
        for(File fileHead : fileHeads){
            InputStream in = null;
            try {
                in = new FileInputStream(fileHead);
                // Heads over 256 KiB (262144 bytes) are rejected before the buffer is allocated.
                if(fileHead.length() > 256 * 1024){
                    throw new IOException(XJKApplication.getInstance().getString(R.string.file_too_long_content, fileHead.getPath()));
                }
                byte[] bytes = new byte[(int) fileHead.length()];
                in.read(bytes);
                FileHeadPacket fileHeadPacket = new FileHeadPacket(bytes);
                list.add(fileHeadPacket.startTime);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeStream(in);
            }
        }
        return list;
    }

    /**
     * 检查不合法的缓存文件，fci或head缺失时删除整组缓存文件
     */
    public static void checkInvalidCacheFile(){
        File path = new File(FileUtils.getSensorCachePath());
        File[] fileHeads = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".fc");
            }
        });
        if(fileHeads == null){
            return;
        }
        for(File file : fileHeads){
            // The base path comes from removing ".fc". The set is deleted when .fci or .head is
            // absent, but unlike checkCache, empty files are kept.
            String temp = file.getPath().replace(".fc", "");
            File outFcCache = new File(temp + ".fci");
            File outHead = new File(temp + ".head");
            if(!outFcCache.exists() || !outHead.exists()){
                file.delete();
                outFcCache.delete();
                outHead.delete();
            }
        }
    }

}
