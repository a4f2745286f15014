/*
 * Buffers live ECG wave segments, raw and filtered, where each segment is a float[channel][sample]
 * array. It merges them into one array per channel on demand and caches the result. Segments must
 * be added before the first toArray or toFilterArray call, because that call clears the buffer and
 * later calls return the cached array. A running heart-rate estimate with its minimum and maximum
 * is kept beside the waves. release drops the buffers and caches but keeps the times and
 * heart-rate values.
 */
package com.garvefen.hp.entity;

import com.garvefen.hp.app.ecg.data.TXJ3ItemData;

import java.util.ArrayList;
import java.util.List;

public class Txj3ECGRealDataCacheEntity {

    private String ecgId;
    private long startTime;
    private long endTime;
    public byte[] leedsPoles;
    public List<TXJ3ItemData> itemDataList;
    /**
     * Raw segments in arrival order; each one is indexed [channel][sample].
     */
    private final List<float[][]> data = new ArrayList<>();
    private final List<float[][]> filterData = new ArrayList<>();
    /** 心率 */
    private int heartRate;
    private int maxHeartRate;
    private int minHeartRate;
    private boolean filter;

    /**
     * Merged raw result. Once it is set, toArray returns it without looking at the buffer again.
     */
    private float[][] points;
    private float[][] filterPoints;

    /**
     * Only wave data and the id are dropped. The times, heart-rate fields, filter flag and
     * itemDataList keep their values.
     */
    public void release() {
        ecgId = null;
        leedsPoles = null;
        data.clear();
        filterData.clear();
        filterPoints = points = null;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }
    public String getEcgId() {
        return ecgId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public long getEndTime() { return endTime;}

    public void setHeartRate(int heartRate) {
        // A minimum of 0 counts as unset. For readings 70, 60, 80 the minimum ends at 60 and the
        // maximum at 80.
        if (this.minHeartRate == 0 || heartRate < this.minHeartRate) this.minHeartRate = heartRate;
        if (heartRate > this.maxHeartRate) this.maxHeartRate = heartRate;
        // Each new reading is averaged with the previous estimate, not with all readings. For 70,
        // 80, 90 the estimate goes 70, 75, then 82 by integer division.
        if (this.heartRate == 0) this.heartRate = heartRate;
        else this.heartRate = (this.heartRate + heartRate)/2;
    }
    public int getHeartRate() {
        return heartRate;
    }
    public int getMaxHeartRate() {
        return maxHeartRate;
    }
    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
    public boolean isFilter() { return filter;}

    public void add(float[][] wave) {
        // Null segments, segments with no channels, and segments whose first channel is empty are
        // silently ignored.
        if (wave == null || wave.length == 0 || wave[0].length == 0) return;
        data.add(wave);
    }
    public float[][] last() {
        // Returns the newest raw segment, or null when none is buffered, which includes after
        // toArray has cleared the buffer.
        return data.size() > 0 ? data.get(data.size()-1) : null;
    }

    public void addFilter(float[][] wave) {
        if (wave == null || wave.length == 0 || wave[0].length == 0) return;
        filterData.add(wave);
    }

    /** 获取原始波形 */
    public float[][] toArray() { return toArray(0);}
    /** 获取滤波波形 */
    public float[][] toFilterArray() { return toArray(1);}
    /**
     * 合并缓存的波形片段，结果会被缓存
     * @param type 0原始，1滤波后
     */
    private float[][] toArray(int type) {
        List<float[][]> _data;
        if (type == 1) {
            _data = filterData;
            // A cached result is returned even if segments were added after it was built; those
            // segments stay in the list unmerged.
            if (filterPoints != null) return filterPoints;
        } else {
            _data = data;
            if (points != null) return points;
        }

        // An empty buffer yields a 0x0 array that is not cached, so a later call still merges any
        // segments added afterwards.
        if (_data.size() == 0) return new float[0][0];
        // The channel count comes from the first segment, so every later segment needs at least
        // that many channels.
        int len = _data.get(0).length;
        float[][] wave = new float[len][];
        int size = 0;
        // The total length per channel is summed from channel 0 of each segment.
        for (float[][] tmp : _data) {
            size += tmp[0].length;
        }
        for (int i=0;i<wave.length;i++) {
            wave[i] = new float[size];
        }
        int index = 0;
        for (float[][] tmp : _data) {
            int wIndex = 0;
            for (int j=0;j<len;j++) {
                float[] w = tmp[j];
                // Each channel is copied at the same running offset. For two segments of 3 and 4
                // samples, size is 7 and the second segment lands at offset 3.
                System.arraycopy(w, 0, wave[j], index, w.length);
                if (j==0) wIndex = w.length;

            }
            index += wIndex;
        }
        // The buffer is emptied once the merge is done, so the cached array becomes the only copy
        // of the wave.
        _data.clear();
        if (type == 1) {
            filterPoints = wave;
        } else {
            this.points = wave;
        }

        return wave;
    }
}
