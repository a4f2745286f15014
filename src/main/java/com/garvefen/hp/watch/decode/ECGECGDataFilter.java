/*
 * Runs a stored ECG recording through a pooled native display filter, can derive heart rate from
 * the same samples, and writes the filtered samples into a new file. filter(path) reserves a
 * filter slot and reads the V3 header. The private overload then decodes the whole file and hands
 * the samples to onDecoded, which cuts them into blocks (a longer first block, then 3-second
 * blocks), filters each block and pads the last one. The joined output becomes getFilterData's
 * result, and writeFile saves it after dropping one second of samples, encrypting again when the
 * header and app settings ask for it. With setNeedHr on, the blocks also feed the native
 * heart-rate calculator, and getHrResult stores and posts a summary; call setOutPut, and setEcgId
 * or setNeedHr if wanted, before filter.
 */
package com.garvefen.hp.watch.decode;

import android.text.TextUtils;
import android.util.Log;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.event.ECGHRSuccessEvent;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.decode.ConvertAble;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.decode.DecoderFactory;
import com.garvefen.hp.sensor.filter.ECGDataFilterAble;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ECGECGDataFilter implements ECGDataFilterAble {

    private static final String TAG = "ECGECGDataFilter";
    /**
     * Set by stop() and cleared at the start of filter() and testFilter(); only the chunk loop in
     * testFilterBlock reads it, and that loop then throws an IOException. Being transient keeps it
     * out of Java serialization.
     */
    private transient boolean mIsPause;
    /**
     * Copied from the header in the private filter overload, together with startTime below, which
     * already carries the +2000 shift; getHrResult uses the pair only to check and log the
     * recording length.
     */
    private long endTime;
    private long startTime;
    /**
     * Destination of writeFile and testFilter; writeFile writes nothing when it is null or the
     * file already exists, and filter() deletes it after an IOException.
     */
    private File outFile;
    /**
     * Pool slot from FilterResource, held from initFilter until the finally block in filter()
     * returns it.
     */
    private int filterId;
    /**
     * Turns on heart-rate calculation in onDecoded and the getHrResult summary; the per-block
     * calculation also needs a free heart-rate slot.
     */
    private boolean isNeedHr;
    /**
     * Stored in the heart-rate summary; a null or empty id skips the database insert, but the
     * EventBus event is still posted.
     */
    private String ecgId;
    /**
     * All filtered blocks joined in order, including the one-second lead-in that writeFile leaves
     * out of the file; null until a run gets past filtering.
     */
    private float[] result;
    /**
     * Samples per second from the header, or Config.getSampleRatio() when the header holds 0; it
     * sizes every block and the discard count.
     */
    private int mSampleRatio;
    /**
     * Running total of samples placed in full blocks, used as the end offset of the current block
     * when heart-rate positions are computed.
     */
    private int mHrAllPutDataLength = 0;
    /**
     * Heart-rate values with their absolute sample offsets, appended by onDecoded for full and
     * tail blocks and summarised by getHrResult.
     */
    private List<ECGHrTimeInfo> mHrList = new ArrayList<>();
    /**
     * Count of decoded samples seen by onDecoded, added before blocking; the tail block uses it to
     * find where its own samples start.
     */
    private int mEcgCurrentIndex;//用于计算心率

    public ECGECGDataFilter() {

    }

    public void setNeedHr(boolean needHr) {
        this.isNeedHr = needHr;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }

    /**
     * Only sets the pause flag; testFilterBlock's chunk loop checks it before decoding each chunk
     * and aborts with an IOException.
     */
    @Override
    public void stop() {
        mIsPause = true;
    }

    /**
     * Only stores the path; writeFile and testFilter create the file later.
     */
    @Override
    public void setOutPut(String filePath) {
        outFile = new File(filePath);
    }

    /**
     * Returns the last run's full output, still including the lead-in samples that the written
     * file skips.
     */
    @Override
    public float[] getFilterData() {
        return result;
    }

    /**
     * Reserves a native filter slot and initializes it for this recording; false when the pool has
     * no free slot (-1) or native init fails. Sample type 4 replaces the hardware version with 5
     * before init, and the private filter overload repeats this so the heart-rate init gets the
     * same value.
     */
    private boolean initFilter(String sourcePath) {
        filterId = FilterResource.getInstance().getFreeObj(false);
        if(filterId == -1){
            XJKLog.e(TAG, "滤波资源不足，无法继续处理！");
            return false;
        }
        int hardwareVer = FilterResource.getHardVerFromFile(sourcePath);
        int sampleType = FilterResource.getFiltTypeByHistoryFilename(sourcePath);
        if (sampleType == 4) {
            hardwareVer = 5;
        }
        XJKLog.e(TAG, "滤波参数3：sampleType "+sampleType+", hardVer:"+hardwareVer);
        return EcgDisplayFilter.initEcgOptimization(sampleType, filterId, false, hardwareVer);
    }


    /**
     * Returns true only after the whole file was decoded, filtered and handed to writeFile; false
     * when slot reservation or native init fails, the source is missing, its header version is
     * below 3, or an IOException occurs, in which case the output file is removed too.
     */
    @Override
    public boolean filter(String mAbsolutePath) {
        final File file = new File(mAbsolutePath);
        if (!initFilter(mAbsolutePath)) {
            XJKLog.e(TAG, "滤波初始化失败,实例ID:" + filterId);
            //开辟的滤波资源没有使用就要释放
            FilterResource.getInstance().setFree(filterId);
            return false;
        }
        // Cleared at the start of each run, so a stop() issued before this point has no effect on
        // it.
        mIsPause = false;
        try {
            if (!file.exists()) {
                return false;
            }
            final ECGFileHeadV3 head = ECGFileHeadV3.fromFile(mAbsolutePath);
            if (head.fileVersion < 3) {
                XJKLog.e(TAG, "文件头不正确");
                return false;
            }
            // A header rate of 0 falls back to the configured rate; the int cast truncates any
            // fraction toward zero.
            if ((mSampleRatio = (int) head.fEcgSample) == 0){
                mSampleRatio = (int) Config.getSampleRatio();
                XJKLog.e("波形异常", "当前采样率2："+mSampleRatio);
            }
            filter(mAbsolutePath, head, filterId);
        } catch (IOException e) {
            e.printStackTrace();
            // Removing the partial output matters because writeFile skips a destination that
            // already exists.
            if (outFile != null && !outFile.delete()) {
                XJKLog.i(TAG, "滤波错误，滤波文件删除异常");
            }
            return false;
        }finally {
            // Runs on every path after a successful init, including the early returns above, so
            // the slot goes back to the pool.
            FilterResource.getInstance().setFree(filterId);
        }
        return true;
    }


    /**
     * Copy of the most recent full block, needed because the block array itself is reused in
     * place; fillBufferToFilter takes tail padding from it. It stays null until a first block
     * completes.
     */
    int[] mRaw3sBufferForLastBlock;


    /**
     * Decodes the whole file in one call, filters it block by block through onDecoded, then joins
     * the block outputs and writes them. The heart-rate slot is taken here and released in the
     * finally block whether decoding succeeds or not.
     */
    private void filter(String mAbsolutePath, ECGFileHeadV3 head, int filterId) throws IOException {
        if (XJKApplication.debug) {
            //添加测试记录
            FilterResource.initTestRecord(filterId, mAbsolutePath);
        }

        EcgDisplayFilter filter = FilterResource.getInstance().getNativeFilter();
        // Shifts the start time on the same header object that writeFile later wraps, so the
        // output header and the startTime field both carry the shifted value.
        head.startTime = head.startTime + 2000;
        // One second of samples, e.g. 256 at 256 Hz, is dropped from the front of the written
        // file; result still keeps them.
        int mDiscardCount = Math.round(mSampleRatio * 1);
        // The returned decoder must also implement ConvertAble, because onDecoded casts it to turn
        // bytes into samples.
        final Decoder decoder = DecoderFactory.byDataType(head.byDataType);
        CalcElectrodeHeartRate mCalId = ECGHrUtils.getInstance().getNativeEcgHr();

        // -1 means no heart-rate slot was free; processing continues, and only the heart-rate init
        // and per-block calculation are skipped.
        int ecgHrId = ECGHrUtils.getInstance().getFreeObj(false);
        if(XJKApplication.debug){
            XJKLog.d(TAG,"*********************************** result = freeId "+ecgHrId);
        }
        if(ecgHrId == -1){
            XJKLog.e(TAG,"心率计算资源不足，无法继续处理！");
        }
        startTime = head.startTime;
        endTime = head.endTime;
        // Same sample-type and hardware-version rule as initFilter, repeated so the heart-rate
        // init uses the version the display filter got.
        int sampleType = FilterResource.getFiltTypeByHistoryFilename(mAbsolutePath);
        int hardwareVer = FilterResource.getHardVerFromFile(mAbsolutePath);
        if (sampleType == 4) {
            hardwareVer = 5;
        }
        if(XJKApplication.debug) {
            XJKLog.d(TAG, "hardWareVersion == " + hardwareVer);
            XJKLog.d(TAG, "*********************************** result  INIT = freeId = " + ecgHrId + "PROGRESS ID = " + Thread.currentThread().getId() + "thread name = " + Thread.currentThread().getName());
            XJKLog.d(TAG, "hardWareVersion == " + hardwareVer + "mSampleRatio = " + mSampleRatio);
        }
        //如果申请到了资源要初始化，如果没有申请到资源就不走这个流程
        if(ecgHrId != -1){
            CalcElectrodeHeartRate.initOpNative(ecgHrId, mSampleRatio, hardwareVer);
        }

        // Shared by every block after the first, so each later block is filled in place; at 256 Hz
        // it holds 768 samples.
        int[] mRaw3sBuffer = new int[mSampleRatio * 3];//后续每次滤波使用的3s数据块
        // Carries the per-run block state into onDecoded and receives its final values back.
        BlockFilter filterStrategy = new BlockFilter(filterId, filter, mRaw3sBuffer, mDiscardCount, ecgHrId);
        List<float[]> resultList = new ArrayList<>();
        try {
            // decode reads the whole source path, so the full recording is in memory before
            // blocking starts.
            byte[] decode = decoder.decode(mAbsolutePath);
            onDecoded(filterStrategy, resultList, decode, mCalId, head, decoder);
        } finally {
            if(ecgHrId != -1){
                ECGHrUtils.getInstance().setFree(ecgHrId);
            }
        }
        // Sums the block lengths first so result is allocated once; tail blocks can be shorter
        // because onDecoded trims them.
        int totalSize = 0;
        for (float[] item : resultList) {
            totalSize += item.length;
        }
        result = new float[totalSize];
        int pos = 0;
        for (float[] item : resultList) {
            System.arraycopy(item, 0, result, pos, item.length);
            pos += item.length;
        }
        //跳过开头需丢弃的数据后写入文件
        writeFile(mAbsolutePath, head, result, mDiscardCount);
    }

    /**
     * Cuts the decoded samples into blocks and filters each one. The first block is four seconds
     * plus a rate-dependent extra (305 at 256 Hz, 609 at 512 Hz, none otherwise); later blocks are
     * three seconds. After the loop, the partly filled last block is completed from the previous
     * full block and filtered; the do-while repeats with a fully refilled block while leftover
     * plus extra still exceeds a block. Local copies of the strategy state are written back at the
     * end.
     */
    private void onDecoded(BlockFilter strategy, List<float[]> resultList, byte[] ecg, CalcElectrodeHeartRate mCalId, ECGFileHeadV3 head, Decoder decoder) throws IOException {
        final byte dataType = head.byDataType;
        int currentIndex = strategy.currentIndex;
        int discardCount = strategy.discardCount;
        boolean mFirstTimeFilter = strategy.mFirstTimeFilter;
        int[] mTempDataToFilter = strategy.dataToFilter;
        int[] ecgData = strategy.ecgData;
        int filterId = strategy.filterId;
        EcgDisplayFilter nativeFiter = strategy.filterStrategy;
        int[] mRaw3sBuffer = strategy.m3sBuffer;
        int ecgHrId = strategy.ecgHrId;
        ConvertAble converts = (ConvertAble) decoder;
        int[] raw = converts.convert(ecg);
        // Counted before blocking, so from here on it is the index just past the last decoded
        // sample; the tail heart-rate offsets depend on that.
        mEcgCurrentIndex += raw.length;
        int length3 = raw.length;
        // Stays 0 unless a first-block array is created below; it later lengthens the tail output
        // by the same number of samples.
        int paddingCount = 0;
        if (mFirstTimeFilter) {
            // Allocates only when the strategy has no block array yet; at 256 Hz the first block
            // holds 256 * 4 + 305 = 1329 samples, and ecgData, the array sent to heart-rate
            // calculation, gets the same length.
            if (mTempDataToFilter == null) {
                if (mSampleRatio == 256) {
                    mTempDataToFilter = new int[mSampleRatio * 4 + 305];//第一滤波器需要加305个数据
                    paddingCount = 305;
                    ecgData = new int[mTempDataToFilter.length];
                } else if (mSampleRatio == 512){
                    mTempDataToFilter = new int[mSampleRatio * 4 + 609];//第二滤波器需要加609个数据
                    paddingCount = 609;
                    ecgData = new int[mTempDataToFilter.length];
                }else {
                    mTempDataToFilter = new int[mSampleRatio * 4];
                    ecgData = new int[mTempDataToFilter.length];
                }
            }
        } else {
            // For a strategy whose first block is already done, an empty index restarts on the
            // shared 3-second buffer.
            if (currentIndex == 0) {
                ecgData = new int[mRaw3sBuffer.length];
                mTempDataToFilter = mRaw3sBuffer;
            }
        }
        for (int j = 0; j < length3; j++) {
            if (currentIndex < mTempDataToFilter.length) {
                mTempDataToFilter[currentIndex] = raw[j];//数据用于滤波用
                if (mFirstTimeFilter) {
                    ecgData[currentIndex] = raw[j];
                } else {
                    ecgData[currentIndex] = raw[j];
                }
                currentIndex++;
                //滤波
                if (currentIndex == mTempDataToFilter.length) {
                    mHrAllPutDataLength += ecgData.length;

                    // A null result leaves this block out of the output rather than failing the
                    // run.
                    float[] result1 = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, nativeFiter, filterId);
                    if (result1 != null) {
                        resultList.add(result1);
                    }
                    //心率计算
                    if (isNeedHr && ecgHrId != -1) {
                        if(XJKApplication.debug) {
                            XJKLog.d(TAG, "*********************************** result  INIT = freeId = " + ecgHrId + "PROGRESS ID = " + Thread.currentThread().getId() + "thread name = " + Thread.currentThread().getName() + " mCalId = " + mCalId);
                        }
                        // Works on ecgData, which holds the same samples as the filter block in a
                        // separate array; entries equal to 999 are skipped, and each other entry z
                        // is stored with the block's start offset plus z.
                        int[] mHrDataResult = ECGHrUtils.calculateEcgHr(ecgData, TAG, mCalId, ecgHrId);
                        for (int z = 0; z < mHrDataResult.length; z++) {
                            if (mHrDataResult[z] != 999) {
                                // Heart-rate positions are absolute sample offsets.
                                // mHrAllPutDataLength already includes this block, so subtracting
                                // ecgData.length gives the block's first sample. At 256 Hz the second
                                // block starts at 1329.
                                mHrList.add(new ECGHrTimeInfo(mHrDataResult[z], mHrAllPutDataLength - ecgData.length + z));
                            }
                        }
                    }
                    // Copies the block before the shared buffer is overwritten by the next one;
                    // tail padding is later taken from this copy.
                    saveBuffer(mTempDataToFilter);
                    // Every later block reuses mRaw3sBuffer and gets a fresh ecgData of the same
                    // length.
                    ecgData = new int[mRaw3sBuffer.length];
                    mTempDataToFilter = mRaw3sBuffer;
                    currentIndex = 0;
                    mFirstTimeFilter = false;
                }
            } else {
                XJKLog.e(TAG, "块处理数据索引异常:"+currentIndex+" mFirstTimeFilter:"+mFirstTimeFilter);
            }
        }
        int setTimes = 1;
        XJKLog.d(TAG, "-------------------------- lastPacket = " + setTimes);
        // Tail length to produce: leftover samples plus the first-block extra. At 256 Hz with 500
        // samples left after a full block, remaining is 305 + 500 = 805; the first pass pads
        // positions 500 to 767 from the saved block and keeps all 768 outputs, leaving 37, and the
        // second pass refills the whole buffer from that saved block and keeps 37 outputs.
        int remaining = paddingCount + currentIndex;
        do {
            int leng = 0;
            if (remaining > ecgData.length) {
                leng = ecgData.length;
                remaining -= ecgData.length;
            } else {
                leng = remaining;
                remaining -= remaining;
            }
            // Only the currentIndex real samples are copied out, so entry z lies at
            // mEcgCurrentIndex minus that count plus z; with 2597 decoded samples and 500 left,
            // offsets start at 2097.
            if (isNeedHr && ecgHrId != -1) {
                for (int i = currentIndex; i < ecgData.length; i++) {
                    ecgData[i] = 0;
                }
                int[] mTempDataToHr = new int[currentIndex];
                System.arraycopy(ecgData, 0, mTempDataToHr, 0, mTempDataToHr.length);
                int[] mHrDataResult1 = ECGHrUtils.calculateEcgHr(mTempDataToHr, TAG, mCalId, ecgHrId);
                if (mHrDataResult1 != null) {
                    for (int z = 0; z < mHrDataResult1.length; z++) {
                        if (mHrDataResult1[z] != 999) {
                            mHrList.add(new ECGHrTimeInfo(mHrDataResult1[z], mEcgCurrentIndex - mTempDataToHr.length + z));
                        }
                    }
                }
            }
            // Pads from currentIndex to the block end with the end of the saved previous block;
            // with no saved block those positions keep what they held, which is zeros in a fresh
            // first-block array.
            fillBufferToFilter(currentIndex, mTempDataToFilter);
            float[] result1 = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, nativeFiter, filterId);
            if (result1 != null) {
                //计算滤波结果截取长度
                if (currentIndex != mTempDataToFilter.length) {//目前认为currentIndex是一直大于0的但是这边没有判断currentIndex的情况
                    // A full block keeps its whole output; otherwise the output is cut to leng
                    // values, the share of remaining assigned to this pass.
                    result1 = Arrays.copyOfRange(result1, 0, leng);
                }
                resultList.add(result1);
            }
            // Later passes start from an empty block, so fillBufferToFilter refills it entirely
            // from the saved block.
            currentIndex = 0;
        } while (remaining > 0);
        // Runs whenever heart rate is requested, also when no heart-rate slot was free; the
        // summary is then built from mHrList as it stands.
        if(isNeedHr){
            getHrResult(mHrList,"",ecgId);
        }
        // Only these four values go back to the strategy; the discard count reaches writeFile
        // directly from the caller.
        strategy.currentIndex = currentIndex;
        strategy.mFirstTimeFilter = mFirstTimeFilter;
        strategy.dataToFilter = mTempDataToFilter;
        strategy.ecgData = ecgData;
    }


    /**
     * Writes the filtered samples as two big-endian bytes each, after a rebuilt header and the
     * source's packet header, skipping the first discardCount samples. It writes only when outFile
     * is set and does not exist yet; otherwise, or when the header cannot be wrapped, it returns
     * without writing. Plain output gets a header with cleared encryption fields and a trailing
     * 4-byte value; otherwise the assembled bytes go to DataEncrypt.
     */
    private void writeFile(String mAbsolutePath, ECGFileHeadV3 head, float[] result, int discardCount) throws IOException {
        File file = new File(mAbsolutePath);
        final byte encrypt = head.byEncryptMode;
        final byte byPhoneEncrypt = head.byPhoneEncrypt;
        final byte byServerEncrypt = head.byServerEncrypt;
        //文件头封装
        byte[] wrapHead = head.wrap();
        if (wrapHead == null) {
            XJKLog.e(TAG, "文件头不正确 wrapHead == null");
            return;
        }
        if (outFile != null && !outFile.exists()) {
            FileUtils.createFileIfNotExsits(outFile);
        } else {
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] valueToBytes = new byte[2];
        int i;
        short value;
        final byte dataType = head.byDataType;
        for (float aResult : result) {
            // At 256 Hz the first 256 filtered values are skipped, so the file starts one second
            // into the output.
            if (discardCount > 0) {
                discardCount--;
                continue;
            }
            i = (int) aResult;
            // (32 & 255) | 2 is 34; for that data type the value is not clamped, so only its low
            // 16 bits are written, e.g. 40000 becomes bytes 0x9C 0x40.
            if (dataType == (byte) ((32 & 255) | 2)) {
                valueToBytes[0] = (byte) (i >> 8);
                valueToBytes[1] = (byte) (i & 255);
                outputStream.write(valueToBytes);
                continue;
            } else {
                // Other types clamp to the signed 16-bit range first, e.g. 40000 becomes 32767
                // (0x7F 0xFF) and -40000 becomes -32768 (0x80 0x00).
                if (i > 32767) {
                    value = (short) 32767;
                } else if (i < -32768) {
                    value = (short) -32768;
                } else {
                    value = (short) i;
                }
            }
            valueToBytes[0] = (byte) (value >> 8);
            valueToBytes[1] = (byte) (value & 255);
            outputStream.write(valueToBytes);
        }
        // Opened before the encryption decision; the finally below closes it on both branches.
        OutputStream output = new FileOutputStream(outFile);
        try {
        // Encryption is kept only when the app enables it, the header mode is 1 or 2, and the
        // phone or server flag is non-zero; any other combination writes plain data.
        boolean needEncrypt = (XJKApplication.enableEncypt &&
                (encrypt == (byte) 1 || encrypt == (byte) 2) &&
                (byPhoneEncrypt != (byte) 0
                        || byServerEncrypt != (byte) 0));
        if (!needEncrypt) {
            byte[] decryptContent = outputStream.toByteArray();
            // The header is cloned so the in-memory head keeps its encryption fields while the
            // written copy has them set to 0.
            ECGFileHeadV3 plainHead = head.clone();
            plainHead.setEncrypt((byte) 0, (byte) 0, (byte) 0);
            byte[] head2 = plainHead.wrap();
            // The packet header is copied from the source file, right after its file header, and
            // then patched with the new content length.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] temp = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            raf.read(temp);
            raf.close();
            //包内容长度
            System.arraycopy(CommonUtils.valueToBytes(decryptContent.length,4,true),0,temp,12,4);
            // Both 4-byte fields, at offsets 12 and 16, get the new content length; the encrypted
            // branch patches the same two fields.
            System.arraycopy(CommonUtils.valueToBytes(decryptContent.length,4,true),0,temp,16,4);
            output.write(head2);//文件头
            output.write(temp);
            output.write(decryptContent);
            // After the content comes a 4-byte copy of the file header length, converted with the
            // same valueToBytes flag as the length fields.
            output.write(CommonUtils.valueToBytes(ECGFileHeadV3.V3_FILE_HEAD_LEN, 4, true));
        } else {
            // Reads the same packet header as the plain branch, but pairs it with the original
            // wrapped head, whose encryption fields are left as they are.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] packetHeadBytes = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            raf.read(packetHeadBytes);
            raf.close();
            byte[] decryptContent = outputStream.toByteArray();
            //包内容长度
            byte[] contentLengthByte = CommonUtils.valueToBytes(decryptContent.length,4,true);
            System.arraycopy(contentLengthByte,0,packetHeadBytes,12,4);
            System.arraycopy(contentLengthByte,0,packetHeadBytes,16,4);
            byte[] result1;
            if (head.byDataType == (byte) ((32 & 255) | 2)) {
                result1 = new byte[wrapHead.length + packetHeadBytes.length + decryptContent.length ];
            }else {
                result1 = new byte[wrapHead.length + packetHeadBytes.length + decryptContent.length];
            }
            System.arraycopy(wrapHead, 0, result1, 0, wrapHead.length);
            System.arraycopy(packetHeadBytes, 0, result1, wrapHead.length, packetHeadBytes.length);
            System.arraycopy(decryptContent, 0, result1, wrapHead.length + packetHeadBytes.length, decryptContent.length);
            // The list holds one offset, the file header length, passed to
            // bigPacketEncryptFromBytes along with the assembled header, packet header and
            // content.
            List<Integer> integers = new ArrayList<>();
            integers.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            DataEncrypt.bigPacketEncryptFromBytes(output, result1, integers,new ArrayList<>());
        }
        } finally {
            output.close();
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Summarises heart-rate values: maximum and minimum with their sample offsets, and a harmonic
     * mean over values in (0, 300]. The summary is inserted into the database when mEcgId is not
     * empty and then posted as an ECGHRSuccessEvent, with msg as its path.
     */
    private void getHrResult(List<ECGHrTimeInfo> mHrList, String msg, String mEcgId) {
        int mMaxHr = 0;//最大心率
        int mMinHr = 300;//最小心率
        double denominator = 0;//用于计算平均心率
        int numerator = 0;//用于计算平均心率
        int j = 0;//统计有效值总长度
        int maxTime = 0;
        int minTime = 0;
        if (mHrList != null && mHrList.size() > 0) {
            j = mHrList.size();
            for (int i = 0; i < mHrList.size(); i++) {
                // Strict comparisons keep the first offset reached when the same maximum or
                // minimum appears again.
                if (mHrList.get(i).ecgHr > mMaxHr && mHrList.get(i).ecgHr < 301) {
                    mMaxHr = mHrList.get(i).ecgHr;
                    maxTime = mHrList.get(i).index;
                }
                // With the start value 300 a minimum is found only for values below 300; otherwise
                // it stays 300 and is reported as 0.
                if (mHrList.get(i).ecgHr < mMinHr && mHrList.get(i).ecgHr > 0) {
                    mMinHr = mHrList.get(i).ecgHr;
                    minTime = mHrList.get(i).index;
                }
                // The average is numerator / sum(1 / hr): values 60 and 120 give 2 / (1/60 +
                // 1/120) = 2 / 0.025 = 80.
                if (mHrList.get(i).ecgHr > 0 && mHrList.get(i).ecgHr <= 300) {
                    denominator += (1d / ((double) mHrList.get(i).ecgHr));
                    numerator++;
                } else {
                    j--;
                }
            }
        }
        //计算时间
        double time = (float) (endTime - startTime) / 1000.0 + 1;
        int averageHr = 0;
        // time is the header span in seconds plus one; it only gates this branch and the log, and
        // the average does not depend on it.
        if (time != 0) {
            // With no valid value both sums are 0, 0 / 0.0 gives NaN, and Math.round of a NaN
            // float returns 0, so averageHr is 0.
            averageHr = Math.round((float) (numerator / denominator));
            XJKLog.d("**************************************", "time = " + ((float) time / 60));
            XJKLog.d("**************************************", "StartTime = " + startTime + " endTime = " + endTime);
            XJKLog.d(TAG, "心率值不一致mHrList.size:" + mHrList.size() + " effectiveValueLength = " + numerator + "  endTime = " + endTime + " startTime = " + startTime + "   time = " + time);
        } else {
            XJKLog.d(TAG, "平均心率计算发生异常，时长为0");
        }
        XJKLog.d(TAG, "------------------- MAXhR = " + mMaxHr + "  minHr = " + mMinHr + " avgHR = " + averageHr + "   path = " + msg + "  ecgId" + mEcgId);
        ECGHrInfo mHrResultInfo = new ECGHrInfo();
        mHrResultInfo.AVGHr = averageHr;
        mHrResultInfo.maxHr = mMaxHr;
        mHrResultInfo.minHr = mMinHr == 300 ? 0 : mMinHr;
        mHrResultInfo.path = msg;
        mHrResultInfo.ecgId = mEcgId;
        mHrResultInfo.maxTime = maxTime;
        mHrResultInfo.minTime = minTime;
        // The list is copied, so later additions to mHrList do not change the posted summary.
        mHrResultInfo.resultList = new ArrayList<>();
        mHrResultInfo.resultList.add(new ArrayList<>(mHrList));
        //插入数据库
        if (!TextUtils.isEmpty(mEcgId)) {
            DataBaseHelper.getInstance().insert(mHrResultInfo);
        }
        EventBus.getDefault().post(new ECGHRSuccessEvent(mHrResultInfo));
    }

    void saveBuffer(int[] dataToFilter) {
        // Arrays.copyOf makes an independent array of the same length, which survives the next
        // in-place fill of the shared buffer.
        mRaw3sBufferForLastBlock = Arrays.copyOf(dataToFilter, dataToFilter.length);
    }

    /**
     * Fills positions currentIndex to the block end with the last needData values of the saved
     * block, keeping their positions; e.g. currentIndex 500 in a 768 block copies saved positions
     * 500 to 767 into positions 500 to 767.
     */
    private void fillBufferToFilter(int currentIndex, int[] dataToFilter) {
        int needData = dataToFilter.length - currentIndex;
        // When no block has completed yet, nothing is copied.
        if (mRaw3sBufferForLastBlock != null) {
            System.arraycopy(mRaw3sBufferForLastBlock, mRaw3sBufferForLastBlock.length - needData, dataToFilter, currentIndex, needData);
        }
    }

    /**
     * Deprecated path that filters sourcePath with an already reserved filterId, writing the
     * binary result to outFile and the values as text to outFile plus ".filter". outFile must be
     * set first. It returns false when the source is missing or outFile cannot be created, deletes
     * outFile on IOException, and closes the three streams in the finally block.
     */
    @Deprecated
    public boolean testFilter(int filterId, String sourcePath) {
        File file = new File(sourcePath);
        int mSamplechange = (int) Config.getSampleRatio();
        mIsPause = false;
        File filterFile = new File(outFile.getAbsolutePath() + ".filter");
        RandomAccessFile raf = null;
        OutputStream output = null;
        OutputStream tempFile = null;
        try {
            // && binds tighter than ||: false if the source is missing, or if outFile is missing
            // and cannot be created.
            if (!file.exists() || !outFile.exists() && !outFile.createNewFile()) {
                return false;
            } else {
                raf = new RandomAccessFile(file, "rw");
                output = new FileOutputStream(outFile);
                tempFile = new FileOutputStream(filterFile);
                testFilterBlock(sourcePath, raf, output, filterId, tempFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!outFile.delete()) {
                XJKLog.i(TAG, "滤波错误，滤波文件删除异常");
            }
            return false;
        } finally {
            closeStream(raf);
            closeStream(output);
            closeStream(tempFile);
        }
        return true;
    }

    /**
     * Mutable per-run state shared between the private filter overload and onDecoded: slot ids,
     * the native filter, the shared 3-second buffer, the current block arrays and fill index, and
     * the first-block flag.
     */
    private static class BlockFilter {

        public BlockFilter(int filterId, EcgDisplayFilter filter, int[] m3sBuffer, int discardCount,int ecgId) {
            this.filterId = filterId;
            this.filterStrategy = filter;
            this.discardCount = discardCount;
            this.m3sBuffer = m3sBuffer;
            this.ecgHrId = ecgId;
        }

        int filterId;
        EcgDisplayFilter filterStrategy;
        int[] m3sBuffer;
        /**
         * Null until onDecoded allocates the first block.
         */
        int[] dataToFilter;
        int[] ecgData;
        int currentIndex = 0;
        /**
         * True until the longer first block has been filtered.
         */
        boolean mFirstTimeFilter = true;
        /**
         * Set from the one-second discard count; saveBlock can count it down across blocks.
         */
        int discardCount;
        int ecgHrId;
    }

    /**
     * Deprecated chunked variant: parses the header, copies it and 20 source bytes into a buffer,
     * decodes and filters samples block by block (4 seconds first, 3 seconds after), and writes
     * each block's output both into the buffer and as comma-separated text. Plain sources are read
     * 1024 bytes at a time and can be stopped; encrypted sources are decrypted in one piece. The
     * buffer is then encrypted or written with a patched header.
     */
    @Deprecated
    private void testFilterBlock(String path, final RandomAccessFile raf, final OutputStream out, int filterId, OutputStream tempFile) throws IOException {
        EcgDisplayFilter filter = FilterResource.getInstance().getNativeFilter();
        raf.seek(0);
        byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        raf.read(head);
        byte[] parseHead = FileHead.parseHead(head);
        ECGFileHeadV3 fileHead = new ECGFileHeadV3();
        fileHead.parse(parseHead);

        if (fileHead.fileVersion < 3) {
            XJKLog.e(TAG, "文件头不正确");
            return;
        }
        mSampleRatio = (int) fileHead.fEcgSample;
        // Same 2000 shift as the main path; the wrap below includes it.
        fileHead.startTime = fileHead.startTime + 2000;
        final byte encrypt = fileHead.byEncryptMode;
        final byte byPhoneEncrypt = fileHead.byPhoneEncrypt;
        final byte byServerEncrypt = fileHead.byServerEncrypt;
        //文件头封装
        byte[] wrapHead = fileHead.wrap();
        if (wrapHead == null) {
            XJKLog.e(TAG, "文件头不正确 wrapHead == null");
            return;
        }
        int[] result;

        ECGDecoder decoder = new ECGDecoder();
        long fileSize = raf.length();
        int[] mTempDataToFilter = null;
        int currentIndex = 0;
        int[] mRaw3sBuffer = new int[mSampleRatio * 3];
        boolean mFirstTimeFilter = true;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(wrapHead);
        // Reads from source offset 151 into the header array, but only its first 20 bytes follow
        // the wrapped head in the buffer.
        raf.seek(151);
        raf.read(head);
        outputStream.write(head, 0, 20);
        boolean needEncrypt = XJKApplication.enableEncypt && (encrypt == (byte) 1 || encrypt == (byte) 2) && (byPhoneEncrypt != (byte) 0
                || byServerEncrypt != (byte) 0);
        byte[] sourceBytes;
        if (!needEncrypt) {
            byte[] temp = new byte[1024];
            raf.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            // Starts at the header length so that after each read readCount equals the file
            // position and reaches fileSize on the last chunk.
            int readCount = ECGFileHeadV3.V3_FILE_HEAD_LEN;
            int readLength;
            while ((readLength = raf.read(temp)) != -1) {
                readCount += readLength;
                // Checked once per 1024-byte chunk, so in this branch stop() aborts within one
                // chunk, and the IOException makes testFilter delete outFile.
                if (mIsPause) {
                    throw new IOException(XJKApplication.getInstance().getString(R.string.pause_interrupt));
                }
                // Each chunk is decoded on its own, trimmed to the bytes actually read.
                sourceBytes = Arrays.copyOf(temp, readLength);
                byte[] decode = decoder.decode(sourceBytes);
                if (decode == null || decode.length == 0) {
                    continue;
                }
                // Data type 34 packs two 12-bit samples into three bytes, each offset by 2048;
                // bytes 0x80 0x08 0x00 give a = 0x800 and b = 0x800, both 0 after the offset.
                if (fileHead.byDataType == (byte) ((32 & 255) | 2)) {
                    int mPackets = decode.length / 3;
                    result = new int[mPackets * 2];
                    int a;
                    int b;
                    for (int i = 0; i < mPackets; i++) {
                        // >> binds tighter than &, so the middle byte's high nibble is shifted
                        // down and masked, which also removes sign extension.
                        a = (((decode[i * 3] & 255) << 4) | (decode[3 * i + 1] >> 4 & 15));
                        b = (((decode[3 * i + 1] & 255) << 8) & 3840 | (decode[3 * i + 2] & 255));
                        result[i * 2] = a - 2048;
                        result[i * 2 + 1] = b - 2048;
                    }
                } else {
                    // Other types read big-endian unsigned 16-bit pairs minus 32767: 0x7F 0xFF
                    // gives 0 and 0x00 0x00 gives -32767.
                    result = new int[decode.length / 2];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = ((decode[i * 2] & 255) << 8 | (decode[i * 2 + 1] & 255)) - 32767;
                    }
                }
                //结果排列在result中，数量为result的长度
                int length2 = result.length;
                // The first block is a fresh four-second array with no padding; after that the
                // shared three-second buffer is refilled.
                if (mFirstTimeFilter) {
                    if (mTempDataToFilter == null) {
                        mTempDataToFilter = new int[mSampleRatio * 4];
                    }
                } else {
                    mTempDataToFilter = mRaw3sBuffer;
                }
                for (int i = 0; i < length2; i++) {
                    if (currentIndex < mTempDataToFilter.length) {
                        mTempDataToFilter[currentIndex] = result[i];
                        currentIndex++;
                        if (currentIndex == mTempDataToFilter.length) {
                            float[] resultTemp = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, filter, filterId);
                            if (resultTemp != null) {
                                saveBlock(outputStream, resultTemp, null, fileHead.byDataType);
                                tempFile.write(("," + Arrays.toString(resultTemp).replace("[", "").replace("]", "")).getBytes());
                            }
                            mTempDataToFilter = mRaw3sBuffer;
                            currentIndex = 0;
                            mFirstTimeFilter = false;
                        }
                    } else {
                        XJKLog.e(TAG, "块处理数据索引异常:"+currentIndex+" mFirstTimeFilter:"+mFirstTimeFilter);
                    }
                }
                // After the last chunk, the unfilled rest of the partial block repeats its last
                // real sample, e.g. ending on 12 fills every later position with 12, and only
                // currentIndex outputs are kept.
                if (readCount == fileSize && currentIndex > 0) {
                    int value = mTempDataToFilter[currentIndex - 1];
                    for (int i = currentIndex; i < mTempDataToFilter.length; i++) {
                        mTempDataToFilter[i] = value;
                    }
                    float[] filterResult = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, filter, filterId);
                    if (filterResult != null) {
                        if (currentIndex != mTempDataToFilter.length) {
                            filterResult = Arrays.copyOfRange(filterResult, 0, currentIndex);
                        }
                        saveBlock(outputStream, filterResult, null, fileHead.byDataType);
                        tempFile.write(("," + Arrays.toString(filterResult).replace("[", "").replace("]", "")).getBytes());
                    }
                    mFirstTimeFilter = false;
                    currentIndex = 0;
                }
            }
        } else {
            // Length rounded up to a multiple of 16 before decryption: 1000 bytes give 62 full
            // groups plus a remainder, so 63 * 16 = 1008.
            int size = (int) fileSize;
            int mCount = size / 16;
            if (size % 16 != 0) {
                mCount = mCount + 1;
            }
            byte[] resultBytes = DataEncrypt.decryptFile(path, "", mCount * 16, 1);
            if (resultBytes != null) {
                // The whole decrypted content is decoded at once, so the tail is padded only once,
                // after the loop.
                byte[] decode = decoder.decode(resultBytes);
                if (decode != null && decode.length > 0) {
                    if (fileHead.byDataType == (byte) ((32 & 255) | 2)) {
                        int mPackets = decode.length / 3;
                        result = new int[mPackets * 2];
                        int a;
                        int b;
                        for (int i = 0; i < mPackets; i++) {
                            a = (((decode[i * 3] & 255) << 4) | (decode[3 * i + 1] >> 4 & 15));
                            b = (((decode[3 * i + 1] & 255) << 8) & 3840 | (decode[3 * i + 2] & 255));
                            result[i * 2] = a - 2048;
                            result[i * 2 + 1] = b - 2048;
                        }
                    } else {
                        result = new int[decode.length / 2];
                        for (int i = 0; i < result.length; i++) {
                            result[i] = ((decode[i * 2] & 255) << 8 | (decode[i * 2 + 1] & 255)) - 32767;
                        }
                    }
                    //结果排列在result中，数量为result的长度
                    int length2 = result.length;
                    mTempDataToFilter = new int[mSampleRatio * 4];
                    for (int i = 0; i < length2; i++) {
                        if (currentIndex < mTempDataToFilter.length) {
                            mTempDataToFilter[currentIndex] = result[i];
                            currentIndex++;
                            if (currentIndex == mTempDataToFilter.length) {
                                float[] resultTemp = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, filter, filterId);
                                if (resultTemp != null) {
                                    saveBlock(outputStream, resultTemp, null, fileHead.byDataType);
                                    tempFile.write(("," + Arrays.toString(resultTemp).replace("[", "").replace("]", "")).getBytes());
                                }
                                mTempDataToFilter = mRaw3sBuffer;
                                currentIndex = 0;
                                mFirstTimeFilter = false;
                            }
                        } else {
                            XJKLog.e(TAG, "块处理数据索引异常:"+currentIndex+" mFirstTimeFilter:"+mFirstTimeFilter);
                        }
                    }
                    // Unlike the plain branch, no file-position check is needed here, since all
                    // samples are already present.
                    if (currentIndex > 0) {
                        int value = mTempDataToFilter[currentIndex - 1];
                        for (int i = currentIndex; i < mTempDataToFilter.length; i++) {
                            mTempDataToFilter[i] = value;
                        }
                        float[] filterResult = FilterResource.handleBlockFilter(mTempDataToFilter, TAG, filter, filterId);
                        if (filterResult != null) {
                            if (currentIndex != mTempDataToFilter.length) {
                                filterResult = Arrays.copyOfRange(filterResult, 0, currentIndex);
                            }
                            saveBlock(outputStream, filterResult, null, fileHead.byDataType);
                            tempFile.write(("," + Arrays.toString(filterResult).replace("[", "").replace("]", "")).getBytes());
                        }
                    }
                }
            } else {
                XJKLog.i(TAG, "文件解密失败" + path);
            }
        }
        try {
            // With encryption enabled the whole buffer goes to bigPacketEncrypt with one offset
            // entry, the file header length; otherwise the header is patched and written plainly.
            if (XJKApplication.enableEncypt) {
                List<Integer> integers = new ArrayList<>();
                integers.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
                DataEncrypt.bigPacketEncrypt(out, outputStream, integers,new ArrayList<>());
            } else {
                byte[] allContent = outputStream.toByteArray();
                // The buffer is split into its first 151 bytes, the next 20, and the rest; three
                // bytes of the first part are zeroed before writing.
                byte[] copyA = Arrays.copyOf(allContent, 151);
                byte[] copyB = Arrays.copyOfRange(allContent, 151, 171);
                copyA[107] = 0;
                copyA[108] = 0;
                copyA[109] = 0;
                // The rest's length goes big-endian into the last four bytes of the 20-byte part;
                // 2000 bytes after position 171 give 0x00 0x00 0x07 0xD0.
                long lengthNum = allContent.length - 171;
                byte lengthByte0 = (byte) (int) ((lengthNum >> 24) & 0xFF);
                byte lengthByte1 = (byte) (int) ((lengthNum >> 16) & 0xFF);
                byte lengthByte2 = (byte) (int) ((lengthNum >> 8) & 0xFF);
                byte lengthByte3 = (byte) (int) (lengthNum & 0xFF);
                copyB[16] = lengthByte0;
                copyB[17] = lengthByte1;
                copyB[18] = lengthByte2;
                copyB[19] = lengthByte3;
                out.write(copyA);
                out.write(copyB);
                out.write(allContent, 171, allContent.length - 171);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including runtime ones from the encryptor, is rethrown as IOException,
            // so testFilter returns false.
            throw new IOException(e);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes a possibly null stream and logs an IOException instead of throwing, so one failed
     * close does not stop the others in testFilter's finally.
     */
    @Deprecated
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes filtered values as two big-endian bytes each, like writeFile, skipping the filter's
     * pending discard count and storing what is left of it back, so discarding can span several
     * blocks; with a null filter nothing is skipped.
     */
    @Deprecated
    private void saveBlock(final OutputStream out, float[] result, BlockFilter filter, int type) throws IOException {
        int discardCount = filter != null ? filter.discardCount : 0;
        int value;
        short i;
        byte[] valueToBytes = new byte[2];
        for (float aResult : result) {
            if (discardCount > 0) {
                discardCount--;
                continue;
            }
            value = (int) aResult;
            if (type == (byte) ((32 & 255) | 2)) {
                valueToBytes[0] = (byte) (value >> 8);
                valueToBytes[1] = (byte) (value & 255);
                Log.e("====================", value+","+(((valueToBytes[0]) << 8) | (valueToBytes[1])));
                out.write(valueToBytes);
                continue;
            } else {
                if (value > 32767) {
                    i = (short) 32767;
                } else if (value < -32768) {
                    i = (short) -32768;
                } else {
                    i = (short) value;
                }
            }
            valueToBytes[0] = (byte) (i >> 8);
            valueToBytes[1] = (byte) (i & 255);
            out.write(valueToBytes);
        }
        if (filter != null) {
            filter.discardCount = discardCount;
        }
    }

}
