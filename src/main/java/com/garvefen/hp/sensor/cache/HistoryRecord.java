/*
 * Fetches cached history files one at a time. push queues start times, next opens a
 * HistoryFileWriter for a time whose cache checks out, nextIndex requests the first missing packet
 * over BTController, and each arriving packet passed to write is stored before the next request.
 * When nothing is missing, the file is saved, the head packet is sent back with status 3, and the
 * next queued time starts.
 */
package com.garvefen.hp.sensor.cache;

import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 处理同步记录的类
 * 将数据包解析并记录
 *
 */
public class HistoryRecord {
    public static final String TAG = "HistoryRecord";

    /**
     * push adds at the head and poll takes from the head, so the most recently pushed time is
     * handled first.
     */
    private LinkedList<Long> queue = new LinkedList<>();

    private HistoryFileWriter mWriter;

    private DateUtils mDateUtils = new DateUtils();

    public HistoryRecord(){

    }

    public void push(Long time){
        if(!queue.contains(time)){
            queue.push(time);
            next();
        }
    }

    private void next(){
        if(mWriter != null){
            return;
        }
        Long time = queue.poll();
        if(time == null){
            return;
        }

        XJKLog.i(TAG, "处理记录文件 " + DateUtils.format_yyyyMMddHHmmss(time));

        HistoryFileWriter writer = new HistoryFileWriter(time);
        // The time has already been polled, so a failed check drops it; the remaining times wait
        // for another push.
        if(!writer.checkCache()){
            XJKLog.i(TAG, "获取记录文件：检查缓存文件失败");
            return;
        }

        mWriter = writer;
        nextIndex();
    }

    private void nextIndex(){
        ArrayList<Integer> indexs = mWriter.getMissRecord();
        FileHeadPacket fileHeadPacket = mWriter.getFileHeadPacket();
        if(indexs.size() > 0){
            // 获取文件不全
            fileHeadPacket.fileIds = new int[]{indexs.get(0)};

            BTController.getInstance().send(fileHeadPacket);
        }else {
            // 获取文件完成
            boolean isSave = mWriter.save();
            if(isSave){
                fileHeadPacket.status = 3;
                BTController.getInstance().send(fileHeadPacket);
            } else {
                XJKLog.i(TAG, "历史文件保存失败");
            }
            // The writer is cleared before next, because next does nothing while a writer is
            // active.
            stop();
            next();
        }
    }

    public void write(int idx, byte[] data){
        if(mWriter != null){
            mWriter.write(idx, data);
            // The index is removed before nextIndex so that the stored packet is not requested
            // again.
            mWriter.removeIdxCache(idx);
            nextIndex();
        }
    }

    public void stop(){
        mWriter = null;
    }

}
