/*
 * Signals that ECG recording started (true) or ended (false), with the storage path and optional
 * start and end times.
 */
package com.garvefen.hp.event;

public class ECGStateEvent {

    /** 开始或者结束 */
    public boolean startEcg;

    /** 存储路径 */
    public String ecgPath;

    public long startTime;
    public long endTime;

    /**
     * This form leaves startTime and endTime at 0.
     */
    public ECGStateEvent(boolean startEGC,String ecgPath){
        startEcg = startEGC;
        this.ecgPath = ecgPath;
    }

    public ECGStateEvent(boolean startEGC,String ecgPath,long startTime,long endTime){
        startEcg = startEGC;
        this.ecgPath = ecgPath;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
