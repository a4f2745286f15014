/*
 * Holds the on-disk cache for one PPG file received in indexed packets, using a three-file layout:
 * .head with the FileHeadPacket, .fci with an 8-byte FileRecord per slot, and .fc with the raw
 * packet bytes. The constructor points cachePath at the sensor cache directory and path at the PPG
 * directory for the start time. createHistoryRecord builds the set, checkCache validates it, write
 * fills slots, and the missing-index list is cached and trimmed through removeIdxCache. save
 * depends on getFileHeadPacket having loaded the head first.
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
 * 用于同步时的数据保存
 *
 */
public class PPGFileWriter extends Writer {

    private FileHeadPacket mFileHeadPacket;

    /**
     * 丢失记录
     */
    private ArrayList<Integer> mFileRecords;

    public PPGFileWriter(long startTime) {
        super(startTime);
        // Both paths are assigned after super(startTime) and share one buildFilename name;
        // cachePath is the base for .fc, .fci and .head.
        String name = buildFilename(startTime);
        cachePath = FileUtils.getSensorCachePath() + File.separator + name;
        path = FileUtils.getPPGPath(startTime) + File.separator + name;
    }

    boolean checkCache(){
        File fcFile = new File(cachePath + ".fc");
        File fciFile = new File(cachePath + ".fci");
        File fileHeadFile = new File(cachePath + ".head");
        // Any missing file, or an empty .fci or .head, removes the whole set and reports false; an
        // empty .fc still passes.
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
            // Captured before the append, so it is the offset where this packet's bytes begin.
            int pos = (int) fcFile.length();
            fcOut.write(data);
            // Slot idx sits at idx * 8 (slot 5 at byte 40) and is overwritten in place, so the
            // slot order matches the packet indices, not the arrival order.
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
        // The first call loads the list; later calls return the same instance, which
        // removeIdxCache edits.
        if(mFileRecords == null){
            mFileRecords = super.getMissRecord();
        }
        return mFileRecords;
    }

    public void removeIdxCache(int idx){
        if(mFileRecords == null || mFileRecords.size() == 0){
            return;
        }
        // Boxing makes this remove(Object), so the value idx is removed rather than the entry at
        // position idx.
        mFileRecords.remove((Integer)idx);
    }

    /**
     * 获取所需文件信息
     */
    FileHeadPacket getFileHeadPacket(){
        if(mFileHeadPacket == null) {
            File fileHeadFile = new File(cachePath + ".head");
            // try-with-resources closes the stream even when the read or the parse throws; after a
            // failure the field stays null and the next call retries.
            try (InputStream in = new FileInputStream(fileHeadFile)) {
                byte[] fileHeads = new byte[(int) fileHeadFile.length()];
                in.read(fileHeads);
                mFileHeadPacket = new FileHeadPacket(fileHeads);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mFileHeadPacket;
    }

    public void createHistoryRecord(FileHeadPacket fileHeadPacket){
        // Wraps like the packet indices. For start 65530 and end 5, diff is 11, and 12 slots
        // (0..11) are created.
        int diff = (fileHeadPacket.endIndex - fileHeadPacket.startIndex);
        if(diff < 0){
            diff += 65536;
        }
        // If any of the three files cannot be created, the set is deleted and no slots are
        // written.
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
            // .head is always rewritten, but slots are rebuilt only when .fci is empty or its
            // length is not a multiple of 8; for start 10 and end 13, four empty slots (0..3) are
            // written.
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
            try (InputStream in = new FileInputStream(fileHead)) {
                // Files above 262144 bytes are skipped with a logged exception instead of being
                // read into memory.
                if(fileHead.length() > 256 * 1024){
                    throw new IOException(XJKApplication.getInstance().getString(R.string.file_too_long_content, fileHead.getPath()));
                }
                byte[] bytes = new byte[(int) fileHead.length()];
                in.read(bytes);
                FileHeadPacket fileHeadPacket = new FileHeadPacket(bytes);
                list.add(fileHeadPacket.startTime);
            } catch (IOException e) {
                e.printStackTrace();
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
            // Strips ".fc" to get the shared base; a set missing .fci or .head is deleted as a
            // whole, and file sizes are not checked.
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
