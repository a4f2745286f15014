/*
 * Runs multi-channel ECG sample arrays through native display-filter slots, one slot per channel,
 * and keeps the result as voltage values for display. filter(String) decodes a file and feeds
 * filter(BaseDecodeInfo, int[][]), which sizes the slot pool to the channel count and then calls
 * filterAll. filterAll runs filterItem on each channel, may write the raw filtered values to a
 * 32-bit output file, and then converts them to voltage. filterItem feeds the native filter in
 * fixed blocks held in FilterData. In real-time mode the short tail of each call is cached and put
 * in front of the next call, and flush filters those tails; stop sets a volatile flag the block
 * loop polls and returns the slots.
 */
package com.garvefen.hp.txj3.decode;

import android.util.Log;

import com.garvefen.hp.Config;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.filter.ECGDataFilterAble;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.multiecgdisplayfilter.EcgDisplayFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 滤波工具
 */
public class Txj3ECGECGDataFilter implements ECGDataFilterAble {

    private static final String TAG = "";

    /**
     * Per-channel filter state: the native slot id, the block buffer fed to the filter and the
     * real-time tail cache. cacheDataLen is the sample rate, so the first block is four seconds
     * long and later blocks are three seconds; at 256 Hz that is 1024 samples, then 768.
     */
    class FilterData {
        int[] m3sBuffer;
        int[] dataToFilter;
        boolean firstFilter;
        int filterId;
        private int index;
        int[] lastCache;

        FilterData(int cacheDataLen) {
            this.index = 0;
            m3sBuffer = new int[cacheDataLen * 3];
            int i = cacheDataLen * 4 + 0;
            dataToFilter = new int[i];
            firstFilter = true;
        }

        /**
         * Puts the tail cached by the previous real-time call in front of the new samples and
         * drops the cache, so each tail is used once; outside real-time mode the input is returned
         * unchanged.
         */
        int[] preData(int[] datas) {
            if (isReal && lastCache != null) {
                datas = ArrayUtils.append(lastCache, datas);
                lastCache = null;
                if (!Config.isRelease()) {
                    XJKLog.d(TAG, "");
                }
            }
            return datas;
        }

        /**
         * Counts samples fed while the first block is in use; once the count reaches that block's
         * length, dataToFilter switches to the shorter m3sBuffer and stays there. filterItem feeds
         * whole blocks here, so the switch happens after the first block.
         */
        public void increase(int num) {
            if (firstFilter) {
                index += num;
                if (index >= dataToFilter.length) {
                    dataToFilter = m3sBuffer;
                    firstFilter = false;
                }
            }
        }
    }

    private BaseDecodeInfo baseInfo;
    private float[][] filterResultShow;
    private volatile boolean stopped;
    private boolean isReal;
    private boolean recycleOld = true;
    private File outPut;
    private ECGFileHeadV3 headV3;
    private int fEcgSample = 256;


    public void setReal(boolean real) {
        isReal = real;
    }

    public void setRecycleOld(boolean recycleOld) {
        this.recycleOld = recycleOld;
    }

    public void setHeadV3(ECGFileHeadV3 headV3) {
        this.headV3 = headV3;
    }

    @Override
    public void setOutPut(String out) {
        outPut = new File(out);
    }

    /**
     * Maps a 0-based channel index to its filter state; filterAll and flush look channels up by
     * index, so the keys run from 0 to size - 1.
     */
    private final Map<Integer, FilterData> filterIds = new HashMap<>();

    /**
     * 初始化控制信息
     *
     * @param filtNum
     * @return TRUE，表示成功
     */
    private boolean initFilter(int filtNum, int fEcgSample) {
        if (!Config.isRelease()) {
            XJKLog.d(TAG, "");
        }
        // Each slot is stored in filterIds before its native init, so a failed init is still freed
        // by releaseFilter together with every slot taken earlier.
        for (int i = 0; i < filtNum; i++) {
            int filterId = FilterResource.getInstance().getFreeObj(true, false);
            if (filterId == -1) {
                XJKLog.e(TAG, "0，无法继续处理！");
                releaseFilter();
                return false;
            }
            FilterData data = new FilterData(fEcgSample);
            data.filterId = filterId;
            filterIds.put(i, data);
            if (!EcgDisplayFilter.initEcgOptimization(1, filterId)) {
                XJKLog.e(TAG, "" + filterId);
                releaseFilter();
                return false;
            }

        }
        return true;
    }

    /**
     * 释放所有滤波对象
     */
    public synchronized void releaseFilter() {
        // Returns each slot to the shared FilterResource pool. Because this is synchronized like
        // filter, a call from stop during a running pass waits until that pass has left filter.
        if (filterIds.size() > 0) {
            if (!Config.isRelease()) {
                XJKLog.d(TAG, "释放所有滤波");
            }
            for (FilterData data : filterIds.values()) {
                Log.d(TAG, data.filterId + "");
                FilterResource.getInstance().setFree(true, data.filterId);
            }
            filterIds.clear();
        }
    }

    @Override
    public boolean filter(String srcFile) {
        // An output path that already exists is dropped, so this pass writes no filtered file over
        // it.
        if (outPut != null && outPut.exists()) {
            outPut = null;
        }
        Txj3ECGDecoder converter = new Txj3ECGDecoder();
        try {
            converter.decode(srcFile);
            headV3 = converter.getHeadV3();
            return filter(converter);
        } catch (IOException e) {
            e.printStackTrace();
            // A decode failure also frees the filter slots.
            stop();
            return false;
        }
    }

    @Override
    public void stop() {
        if (!Config.isRelease()) {
            XJKLog.d(TAG, "");
        }
        // filterItem polls this volatile flag and returns null when it is set, which ends the
        // pass; the synchronized releaseFilter then runs once filter has returned.
        stopped = true;
        releaseFilter();
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e(TAG, "");
        // Slots that were never released explicitly go back to the pool when the object is
        // collected.
        releaseFilter();
        super.finalize();
    }

    public boolean filter(Txj3ConvertAble decoder) {
        if (decoder == null) {
            // A null decoder does no work and only reports whether an earlier pass left a result.
            return filterResultShow != null;
        }
        return filter(decoder, decoder.convertMulti(decoder.getData()));
    }

    public synchronized boolean filter(BaseDecodeInfo baseInfo, int[][] datas) {
        if (baseInfo == null) {
            return filterResultShow != null;
        }
        if (!Config.isRelease()) {
            XJKLog.d(TAG, "");
        }
        // Clears any earlier stop so this pass can run.
        stopped = false;
        float fEcgSample = baseInfo.getfEcgSample();
        byte channel = (byte) datas.length;
        this.fEcgSample = (int) fEcgSample;
        // The slot pool is rebuilt only when the channel count changes; otherwise the existing
        // slots and their FilterData, including real-time tail caches, are reused.
        if (channel != filterIds.size()) {
            releaseFilter();
            if (!initFilter(channel, this.fEcgSample)) {
                XJKLog.e(TAG, "");
                return false;
            }
        }
        return filterAll(baseInfo, datas);
    }

    private synchronized boolean filterAll(BaseDecodeInfo baseInfo, int[][] srcDatas) {

        // The copy is kept so flush can later refilter cached tails with the same sample rate and
        // gain.
        this.baseInfo = baseInfo.copy();
        List<float[]> fRetList = new ArrayList<>();
        for (int i = 0; i < srcDatas.length; i++) {
            float[] fRet = filterItem(srcDatas[i], filterIds.get(i));
            if (recycleOld) {
                // With recycleOld set, each source channel is replaced by an empty array as soon
                // as it is filtered, so the caller's array loses its samples.
                srcDatas[i] = new int[]{};
            }//释放空间
            if (fRet == null) {
                // A stopped or failed channel aborts the whole pass and leaves filterResultShow at
                // its previous value.
                return false;
            }
            fRetList.add(fRet);
        }

        System.gc();
        float[][] resultFilter = fRetList.toArray(new float[][]{});
        // gain / 1000 is the scale for the voltage conversion, for example gain 1000 gives 1.0.
        // The output file below gets the filtered values before this conversion.
        float gainScale = baseInfo.getGain() / 1000f;
        //写出滤波后数据文件
        writeOutFilterFile(resultFilter);
        for (int i = 0; i < resultFilter.length; i++) {
            for (int j = 0; j < resultFilter[i].length; j++) {
                resultFilter[i][j] = Utils.toEcgVoltageWithFileTypeExJka(resultFilter[i][j], gainScale);
            }
        }
        filterResultShow = resultFilter;
        return true;
    }

    /**
     * 写出滤波后的数据文件
     *
     * @param datas
     */
    private void writeOutFilterFile(float[][] datas) {
        // A file is written only for non-real-time passes that have an output path and a source
        // header, and never over an existing file.
        if (isReal || outPut == null || headV3 == null) {
            return;
        }
        if (outPut.exists()) {
            return;
        }
        if (datas == null || datas.length == 0) {
            return;
        }
        FileUtils.createFileIfNotExsits(outPut);
        try {
            // Each sample is written as 4 bytes.
            int byChannelBytes = 32 / 8;
            byte channel = headV3.byChannels;
            int eventSize = datas[0].length * datas.length;//获取数据总量
            // Whole seconds per channel, truncated; it sizes the zero block written after the
            // data. Example: 2 channels of 2560 samples at 256 Hz give eventSize 5120, dataPos
            // 20480 bytes and eventTime 10, so 20 zero bytes follow the data.
            int eventTime = datas[0].length / fEcgSample;//事件时间
            FileOutputStream fos = new FileOutputStream(outPut);
            ECGFileHeadV3 outHeadV3 = headV3.clone();
            outHeadV3.setEncrypt((byte) 0, (byte) 0, (byte) 0);
            outHeadV3.setDataType((byte) 46);//设置为滤波文件
            //计算分包头下数据域偏移
            int dataPos = eventSize * byChannelBytes;

            //计算尾数据偏移
            int tailPos = ECGFileHeadV3.V3_FILE_HEAD_LEN + dataPos + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN + eventTime * 2;
            // The tail offset adds up the main header, the packet header, the data and the zero
            // block, in the same order they are written below.
            outHeadV3.setTailBeginPos(tailPos);
            //无论原始数据多少通道数，输出滤波后数据均为32位
            outHeadV3.setByChannelBits((byte) 32);
            fos.write(outHeadV3.wrap());//写主头
            byte[] packet = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            System.arraycopy(CommonUtils.valueToBytes(outHeadV3.startTime, 8, true), 0, packet, 0, 8);
            // Packet duration in milliseconds, using the header's sample rate and channel count:
            // 5120 values / 256 Hz / 2 channels = 10 s, stored as 10000.
            System.arraycopy(CommonUtils.valueToBytes((long) (eventSize / outHeadV3.fEcgSample / channel) * 1000L, 4, true), 0, packet, 8, 4);
            // The data length in bytes is written into both remaining fields.
            System.arraycopy(CommonUtils.valueToBytes((long) dataPos, 4, true), 0, packet, 12, 4);
            System.arraycopy(CommonUtils.valueToBytes((long) dataPos, 4, true), 0, packet, 16, 4);
            fos.write(packet);//写分包头
            //封装模式,写入数据域 NumFileCh 个通道源数据
            for (int i = 0; i < datas[0].length; i++) {
                // Samples are interleaved: for each sample index, one value per channel in channel
                // order.
                for (float[] data : datas) {
                    if (byChannelBytes == 1) {
                        fos.write(((byte) (((int) data[i]) + 127)) & 0xFF);
                    } else if (byChannelBytes == 2) {
                        int temp = ((int) data[i]) + 32768;
                        fos.write(CommonUtils.valueToBytes(temp, byChannelBytes, true));
                    } else if (byChannelBytes == 3) {
                        int temp = ((int) data[i]) + 8388607;
                        fos.write(CommonUtils.valueToBytes(temp, byChannelBytes, true));
                    } else if (byChannelBytes == 4) {
                        int temp = ((int) data[i]);
                        fos.write(CommonUtils.valueToBytes(temp, byChannelBytes, true));
                    } else {
                        fos.write(CommonUtils.valueToBytes(((int) data[i]), byChannelBytes, true));
                    }
                }
            }
            // Zero-filled block of two bytes per second, which tailPos already counts.
            fos.write(new byte[eventTime * 2]);
            //写尾头
            fos.write(CommonUtils.valueToBytes(ECGFileHeadV3.V3_FILE_HEAD_LEN, 4, true));
            fos.close();
            if (!Config.isRelease()) {
                XJKLog.i(TAG, "写出滤波文件完成");
            }
        } catch (Exception e) {
            // A partly written file is deleted on any failure.
            FileUtils.deleteSingleFile(outPut);
            e.printStackTrace();
            XJKLog.e(TAG, "写出滤波文件失败:", e);
        }

    }

    /**
     * Filters the tails left by real-time passes in one non-real-time pass, so they are padded and
     * emitted instead of cached again; isReal is set back afterwards. Returns false outside
     * real-time mode, before any pass, or when a channel has no cache.
     */
    public boolean flush() {
        if (!isReal) {
            return false;
        }
        if (baseInfo == null || filterIds.size() == 0) {//说明从来未进行过滤波
            return false;
        }
        int[][] lastChaches = new int[filterIds.size()][];
        for (int i = 0; i < filterIds.size(); i++) {
            int[] lastCache = filterIds.get(i).lastCache;
            filterIds.get(i).lastCache = null;
            if (lastCache == null) {
                return false;
            }
            lastChaches[i] = lastCache;
        }
        isReal = false;
        filter(baseInfo, lastChaches);
        isReal = true;
        return true;
    }

    private float[] filterItem(int[] srcData, FilterData fd) {
        int filterId = fd.filterId;
        if (!Config.isRelease()) {
            XJKLog.d(TAG, filterId + ",first:" + fd.firstFilter + ",item:" + srcData.length + ",real:" + isReal);
        }
        srcData = fd.preData(srcData);
        int i = 0;
        int j = 0;
        float[] fRet = new float[srcData.length];
        // i counts filtered values written to fRet and j counts source samples consumed; fRet has
        // the size of the source, including any tail put in front of it.
        while (i < srcData.length) {
            //判断是否用户结束
            if (stopped) {
                if (!Config.isRelease()) {
                    XJKLog.e(TAG, "用户停止滤波");
                }
                return null;
            }
            int[] dataToFilter = fd.dataToFilter;
            int leftDataLen = srcData.length - j;
            //源数据与剩余数据比较
            if (leftDataLen >= dataToFilter.length) { //当前源数据可以填充一包
                // A full block is filtered and its whole output appended.
                System.arraycopy(srcData, j, dataToFilter, 0, dataToFilter.length);
                float[] butDatas = EcgDisplayFilter.optimizeEcgSignal(toFloats(dataToFilter), dataToFilter.length, filterId);
                if (butDatas == null) {
                    return null;
                }
                System.arraycopy(butDatas, 0, fRet, i, butDatas.length);
                i = i + butDatas.length;
                j = j + dataToFilter.length;
                fd.increase(dataToFilter.length);
            } else {//剩余数据不够填充一包，加入cache

                // In real-time mode the short tail is kept for the next call and only output from
                // whole blocks is returned; a call shorter than one block returns an empty array.
                if (isReal) {//拼接下次数据
                    fd.lastCache = new int[leftDataLen];
                    System.arraycopy(srcData, j, fd.lastCache, 0, leftDataLen);
                    return i > 0 ? Arrays.copyOfRange(fRet, 0, i) : new float[]{};
                } else {//补充数据后，再获取有效数据
                    // The tail overwrites only the front of the block, so the rest still holds
                    // samples from the previous block.
                    System.arraycopy(srcData, j, dataToFilter, 0, leftDataLen);
                    float[] butDatas = EcgDisplayFilter.optimizeEcgSignal(toFloats(dataToFilter), dataToFilter.length, filterId);
                    if (butDatas == null) {
                        return null;
                    }
                    // Usable output is the tail plus one second of samples, capped at the output
                    // length; at 256 Hz a 100-sample tail gives 356. If fewer free places remain
                    // in fRet, only what fits is copied and the loop ends.
                    int canUseLen = leftDataLen + fEcgSample;
                    canUseLen = Math.min(canUseLen, butDatas.length);
                    if (srcData.length - i < canUseLen) {
                        System.arraycopy(butDatas, 0, fRet, i, Math.min(canUseLen, srcData.length - i));
                        break;
                    }
                    System.arraycopy(butDatas, 0, fRet, i, canUseLen);
                    i = i + canUseLen;
                    j = j + leftDataLen;
                    // When the filter output was shorter than the tail plus one second, the same
                    // block is filtered again and temp more values are copied.
                    int temp = fEcgSample + leftDataLen - butDatas.length;
                    if (temp > 0) {
                        butDatas = EcgDisplayFilter.optimizeEcgSignal(toFloats(dataToFilter), dataToFilter.length, filterId);
                        if (butDatas == null) {
                            return null;
                        }
                        System.arraycopy(butDatas, 0, fRet, i, temp);
                    }
                }
            }
        }
        return fRet;
    }

    @Override
    public float[] getFilterData() {
        // Only channel 0 is returned; before any successful pass the result is an empty array.
        return filterResultShow == null ? new float[0] : filterResultShow[0];
    }

    public float[][] getMultiFilterData() {
        return filterResultShow;
    }

    public float[] toFloats(int[] datas) {
        float[] result = new float[datas.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = datas[i];
        }
        return result;
    }
}
