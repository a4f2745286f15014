/*
 * Turns a recorded ECG file into a filtered copy and, when requested, derives heart-rate
 * statistics from the same samples. filter(int) checks the file header and sample rate. The
 * private filter(...) then either decrypts the whole data section at once or reads it chunk by
 * chunk, and hands each decoded chunk to onDecoded together with a BlockFilter that carries the
 * buffer position and first-block state between calls. onDecoded unpacks the samples into ints and
 * gathers them into fixed-size blocks. Each full block goes through the native display filter and
 * out via saveBlock, and the same raw block feeds the heart-rate calculator; on the last packet
 * the partial block is padded and flushed, and the collected rates go to getHrResult, which stores
 * a summary and posts an event. init must run before filter or testFilter, and isNeedHr before
 * filter if rates are wanted.
 */
package com.garvefen.hp.sensor.filter;

import android.os.Environment;
import android.text.TextUtils;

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
import com.garvefen.hp.watch.decode.ECGDecoder;
import com.garvefen.hp.txj.decode.TXJECGDecoder;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * ECG（心电信号）数据过滤器如何处理每个“心电数据包”
 * 从原始的心电数据流中，利用解密模块，提取出可用的心电采样信号值。
 * 通过本地库对信号进行滤波处理。
 * 从这些信号中按数据块计算心率值（HR）。
 * 最终，将处理后的信号保存为文件，将计算出的心率列表分析后存入数据库，并通过事件总线（EventBus）通知其他模块。
 */
public class ECGDataFilter implements DataFilter {
    private static final String TAG = "ECGDataFilter";
    /**
     * Static, so it is shared by every instance; only stringTxt uses it, opening a new writer in
     * append mode on each call.
     */
    private static FileWriter fw;
    /**
     * Set from the parsed header inside the private filter, after the header's start time has been
     * moved forward by 2000 ms; getHrResult uses the span to endTime only for logging and a zero
     * check.
     */
    private long startTime;//文件开始时间
    private long endTime;//文件结束时间
    /**
     * Receives every rate other than 999 from onDecoded, each tagged with a sample offset;
     * getHrResult reads the whole list once, on the last packet.
     */
    private List<ECGHrTimeInfo> mHrList;//心率临时缓冲存储,最后处理之后放到  result中
    /**
     * Running count of unpacked samples across all onDecoded calls; the last-packet branch
     * subtracts the final partial length from it to tag the trailing rates.
     */
    private int mEcgCurrentIndex;//ecg数据index
    /**
     * Grows by a whole block length each time a block fills, so subtracting that block length
     * gives the block's first sample offset; e.g. at 256 Hz a first block of 1329 then a 768 block
     * gives 2097, and the second block starts at 1329.
     */
    private int mHrAllPutDataLength = 0; // 已送入心率计算的数据总长度
    private int byGant;
    /**
     * Samples per second; it sizes every block buffer, so filter(int) must set it before the
     * private filter runs.
     */
    private int mSampleRatio;
    /**
     * Both are set only by init; filter and testFilter dereference them directly.
     */
    private File inFile;
    private File outFile;
    //心率变量
    private boolean isNeedHr;//是否需要计算心率
    /**
     * Space-separated text of the kept rates, printed only in debug builds.
     */
    private String hrResultStr = "";//心率结果拼接，调试时打印
    private String ecgId;//用来搜索数据库,确定唯一一条数据
    /**
     * Copy of the most recent full raw block, taken after that block was filtered;
     * fillBufferToFilter pads the final partial block from its tail. It stays null until the first
     * block completes.
     */
    int[] mRaw3sBufferForLastBlock;
    /**
     * Volatile so a stop() from another thread is seen by the read loops, which check it once per
     * chunk and abort with an IOException.
     */
    private volatile boolean mIsPause;//停止过滤

    public ECGDataFilter() {
        mHrList = new ArrayList<>();
    }


    @Override
    public void stop() {
        // Only raises the flag. The running loop notices it at its next chunk; the encrypted path
        // decrypts in one call and has no check.
        mIsPause = true;
    }

    @Override
    public void init(String inPath, String outPath) {
        inFile = new File(inPath);
        outFile = new File(outPath);
    }

    /**
     * onDecoded reads isNeedHr on every full block and on the last packet, and ecgId selects the
     * database row, so this must be called before filter for rates to be computed and stored.
     */
    public void isNeedHr(boolean isNeed, String ecgId, long startTime, long endTime) {
        isNeedHr = isNeed;
        this.ecgId = ecgId;
    }

    /**
     * 分块滤波并写入输出文件，不包含信号质量回调
     */
    @Override
    public boolean filter(final int filterId) {
        // Clears any earlier stop request so this run is not aborted on its first chunk.
        mIsPause = false;
        RandomAccessFile inRaf = null;//输入文件
        OutputStream out = null;//输出文件
        try {
            // A missing output file is created first, and FileOutputStream below truncates it
            // anyway. This early false return and the bad-header return leave the output file in
            // place, because only the path after a caught IOException deletes it.
            if (!inFile.exists() || (!outFile.exists() && !outFile.createNewFile())) {
                return false;
            }
            inRaf = new RandomAccessFile(inFile, "rw");
            out = new FileOutputStream(outFile);
            // The header is read here only to get the sample rate and gain; the private filter
            // seeks back to 0 and parses it again.
            byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            inRaf.read(head);
            final byte[] bytes = FileHead.parseHead(head);
            ECGFileHeadV3 header = new ECGFileHeadV3();
            header.parse(bytes);
            if (header.fileVersion < 3) {
                XJKLog.e(TAG, "文件头不正确");
                return false;
            }
            // The float rate is truncated to int, e.g. 256.0 becomes 256. A zero would give
            // zero-length block buffers, so the configured rate is used instead.
            mSampleRatio = (int) header.fEcgSample;
            byGant = header.byGain;
            if (mSampleRatio == 0) {
                mSampleRatio = (int) Config.getSampleRatio();
                XJKLog.e("波形异常", "当前采样率2：" + mSampleRatio);
            }
            long startTime = System.currentTimeMillis();
            // Any IOException thrown inside, including the pause interruption, is caught below,
            // and the output file is then deleted.
            filter(inRaf, out, filterId);
            XJKLog.i(TAG, "分块解密时间：" + (System.currentTimeMillis() - startTime));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(inRaf);
            closeStream(out);
        }
        // Reached only after a caught IOException, so a partly written output does not remain.
        if (!outFile.delete()) {
            XJKLog.i(TAG, "滤波错误，滤波文件删除异常");
        }
        return false;
    }

    /**
     * 测试滤波：输出滤波文件，并将滤波结果以文本写入 .filter 文件
     *
     * @param filterId 滤波方案
     */
    public boolean testFilter(final int filterId) {
        // The text dump sits next to the output with ".filter" appended, e.g. "rec.ecg" gives
        // "rec.ecg.filter".
        File testFilterFile = new File(outFile.getAbsolutePath() + ".filter");
        final int sampleRatio = (int) Config.getSampleRatio();
        mIsPause = false;
        RandomAccessFile inRaf = null;//输入文件
        OutputStream out = null;//输出文件
        FileOutputStream testFilterOut = null;
        try {
            if (!inFile.exists() || (!outFile.exists() && !outFile.createNewFile())) {
                return false;
            }
            inRaf = new RandomAccessFile(inFile, "rw");
            out = new FileOutputStream(outFile);
            testFilterOut = new FileOutputStream(testFilterFile);
            // Unlike filter(int), this path takes the sample rate from the header with no Config
            // fallback and computes no heart rate.
            testFilterBlock(inRaf, out, filterId, testFilterOut);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(inRaf);
            closeStream(out);
            closeStream(testFilterOut);
        }
        if (!outFile.delete()) {
            XJKLog.i(TAG, "滤波错误，滤波文件删除异常");
        }
        return false;
    }

    private void filter(RandomAccessFile in, OutputStream out, int filterId) throws IOException {
        if (XJKApplication.debug) {
            FilterResource.initTestRecord(filterId, inFile.getAbsolutePath());
        }
        // Native display filter obtained from FilterResource; every block in this run is passed
        // through it with the same filterId.
        final EcgDisplayFilter filterStrategy = FilterResource.getInstance().getNativeFilter();
        in.seek(0);
        byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        in.read(head);
        final byte[] bytes = FileHead.parseHead(head);
        ECGFileHeadV3 header = new ECGFileHeadV3();
        header.parse(bytes);
        if (header.fileVersion < 3) {
            XJKLog.e(TAG, "文件头不正确");
            return;
        }
        //过滤之后起始时间加了2s
        header.startTime += 2000;
        // These three header flags, together with the global switch, decide below whether the data
        // section is decrypted whole or decoded per chunk.
        int byEncryptMode = header.byEncryptMode;
        int byPhoneEncrypt = header.byPhoneEncrypt;
        int byServerEncrypt = header.byServerEncrypt;
        // The header is serialised after the start-time shift, so the output carries the shifted
        // time. A null result throws, which makes filter(int) delete the output.
        final byte[] wrapHead = header.wrap();
        if (wrapHead == null) {
            XJKLog.e(TAG, "文件头不正确 wrapHead == null");
            throw new IOException("文件头不正确 wrapHead == null");
        }
        // One second of samples, e.g. 256 at 256 Hz. It becomes BlockFilter.discardCount, so
        // saveBlock drops that many filtered values from the start of the output.
        int sampleCount = Math.round(mSampleRatio * (float) 1);//滤波方案对应采样时间1s
        ECGDecoder decoder;
        // Data type 34 uses TXJECGDecoder and the 3-bytes-per-2-samples unpacking in onDecoded;
        // every other type uses ECGDecoder and 16-bit samples.
        if (header.byDataType == 34) {
            decoder = new TXJECGDecoder();
        } else {
            decoder = new ECGDecoder();
        }
        final long length = in.length();
        CalcElectrodeHeartRate mCalId = ECGHrUtils.getInstance().getNativeEcgHr();
        // 获取可用空间ID
        int freeId = ECGHrUtils.getInstance().getFreeObj(false);
        if(XJKApplication.debug)                                   {
            XJKLog.d(TAG,"*********************************** result = freeId "+freeId);
        }
        // 资源不足时不计算心率
        if (freeId == -1) {
            XJKLog.e(TAG, "心率计算资源不足，无法继续处理！");
        }
        startTime = header.startTime;// 开始时间[长整型，单位：ms]
        endTime = header.endTime;// 结束时间[长整型，单位：ms]
        // A file-name type of 4 overrides the hardware version with 5 before it is handed to the
        // rate calculator.
        int filepathType = FilterResource.getFiltTypeByHistoryFilename(inFile.getPath());
        int hardWareVersion = FilterResource.getHardVerFromFile(inFile.getPath());
        if (filepathType == 4) {
            hardWareVersion = 5;
        }
        if(XJKApplication.debug)                                   {
            XJKLog.d(TAG,"hardWareVersion == "+hardWareVersion);
            XJKLog.d(TAG,"*********************************** result  INIT = freeId = "+freeId
                    +"PROGRESS ID = "+Thread.currentThread().getId() +"thread name = "+Thread.currentThread().getName());
            XJKLog.d(TAG,"hardWareVersion == "+hardWareVersion+"mSampleRatio = "+mSampleRatio);
        }
        // 资源足够，初始化
        if (freeId != -1) {
            // The slot must be initialised with rate and hardware version before any
            // calculateEcgHr call uses this id.
            CalcElectrodeHeartRate.initOpNative(freeId,mSampleRatio, hardWareVersion);
        }
        // Three seconds of samples; after the first block, every block is built in this one array,
        // e.g. 768 samples at 256 Hz.
        final int[] raw3sBuffer = new int[3 * mSampleRatio];
        final BlockFilter blockFilter = new BlockFilter(filterId, filterStrategy, raw3sBuffer, sampleCount,freeId);

        //全部解密 (文件数据部分处理)
        if (XJKApplication.enableEncypt && (byEncryptMode == 1 || byEncryptMode == 2)
                && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
            // The input's packet header is kept so its length fields can be rewritten for the
            // filtered body.
            in.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] perPacketHeadData = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            in.read(perPacketHeadData);
            long allTime = System.currentTimeMillis();
            //将文件所有数据块通过ecg解密器处理
            byte[] data = DataEncrypt.decryptOneBlockFile(header, inFile, decoder);
            XJKLog.i(TAG, "分块解密时间：" + (System.currentTimeMillis() - allTime) + "ms 解密长度：" + inFile.length());
            //解密完毕也是采取了通用处理
            ByteArrayOutputStream onFinish = new ByteArrayOutputStream();
            onDecoded(blockFilter, onFinish, data, 1, mCalId, header.byDataType);
            //  关闭资源
            if (freeId != -1) {
                // The slot is released right after the only onDecoded call that used it.
                ECGHrUtils.getInstance().setFree(freeId);
            }
            byte[] finishBytes = onFinish.toByteArray();

            //设置数据块的长度
            int length1 = finishBytes.length;
            //补偿包头包体,重要
            perPacketHeadData[12] = (byte) ((length1 >> 24) & 0xff);
            perPacketHeadData[13] = (byte) ((length1 >> 16) & 0xff);
            perPacketHeadData[14] = (byte) ((length1 >> 8) & 0xff);
            perPacketHeadData[15] = (byte) ((length1) & 0xff);
            perPacketHeadData[16] = perPacketHeadData[12];
            perPacketHeadData[17] = perPacketHeadData[13];
            perPacketHeadData[18] = perPacketHeadData[14];
            perPacketHeadData[19] = perPacketHeadData[15];
            // The plain image is wrapped header, packet header, then filtered samples; it is
            // encrypted as a whole below.
            byte[] allData = new byte[wrapHead.length + perPacketHeadData.length + length1];
            if (header.byDataType == 34) {
                // 获取总数据长度为包头加所有块长度
                allData = new byte[wrapHead.length + perPacketHeadData.length + length1];
            }
            // 拷贝 head、包头、所有块数据
            System.arraycopy(wrapHead, 0, allData, 0, wrapHead.length);
            System.arraycopy(perPacketHeadData, 0, allData, wrapHead.length, perPacketHeadData.length);
            System.arraycopy(finishBytes, 0, allData, wrapHead.length + perPacketHeadData.length, finishBytes.length);
            length1 = finishBytes.length;
            onFinish.close();

            //拷贝之后加密头
            List<Integer> values = new ArrayList<>();
            // The header length is the only entry handed to the encryptor in values; vB goes in
            // empty.
            values.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            List<Integer> vB = new ArrayList<>();
            DataEncrypt.bigPacketEncryptFromBytes(out, allData, values, vB);
        } else {
            //未加密数据，逐块解码处理
            ByteArrayOutputStream buffAll = new ByteArrayOutputStream((int) inFile.length());
            buffAll.write(wrapHead);
            //写入数据包头
            in.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            // The head array is reused for this read, but only the packet-header length of it is
            // copied out.
            in.read(head);
            buffAll.write(head, 0, ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN);
            // Bytes read per pass; each chunk is decoded on its own.
            byte[] buff = new byte[314672];
            in.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN);
            // After each read, j equals the file position and is compared with the file length to
            // flag the last chunk.
            int j = ECGFileHeadV3.V3_FILE_HEAD_LEN + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN;
            int lastPacket = 0;
            int read;
            while ((read = in.read(buff)) != -1) {
                j += read;
                // The slot is released before throwing so an interrupted run does not keep it.
                if (mIsPause) {
                    if (freeId != -1) {
                        ECGHrUtils.getInstance().setFree(freeId);
                    }
                    throw new IOException(XJKApplication.getInstance().getString(R.string.pause_interrupt));
                }
                // copyOf trims the buffer to the bytes actually read, so a short final read does
                // not carry stale bytes from the previous pass.
                byte[] data = decoder.decode(Arrays.copyOf(buff, read));
                // A chunk that decodes to nothing is skipped before the last-chunk test, so it
                // never triggers the final flush.
                if (data == null || data.length == 0) {
                    continue;
                }
                // On the last chunk, onDecoded pads and flushes the partial block, computes the
                // trailing rates and stores the summary; the loop then ends.
                if (j >= length) {
                    lastPacket = 1;
                }
                try {
                    onDecoded(blockFilter, buffAll, data, lastPacket, mCalId, header.byDataType);
                } catch (IOException e) {
                    // The slot is released before the error is rethrown, matching the pause path.
                    if (freeId != -1) {
                        ECGHrUtils.getInstance().setFree(freeId);
                    }
                    throw e;
                }
                if (lastPacket == 1) {
                    break;
                }
            }

            if (freeId != -1) {
                ECGHrUtils.getInstance().setFree(freeId);
            }

            byte[] wholeBytes = buffAll.toByteArray();
            // The buffered image is split so three header bytes can be cleared and packet-header
            // bytes 16–19 rewritten with the body length, big-endian; e.g. a 1000-byte body gives
            // 00 00 03 E8.
            byte[] headNew = java.util.Arrays.copyOf(wholeBytes, ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] packetHeadNew = java.util.Arrays.copyOfRange(wholeBytes, ECGFileHeadV3.V3_FILE_HEAD_LEN, 171);
            headNew[107] = 0;
            headNew[108] = 0;
            headNew[109] = 0;
            long boxLength = (wholeBytes.length - 171);
            packetHeadNew[16] = (byte) ((boxLength >> 24) & 0xffL);
            packetHeadNew[17] = (byte) ((boxLength >> 16) & 0xffL);
            packetHeadNew[18] = (byte) ((boxLength >> 8) & 0xffL);
            packetHeadNew[19] = (byte) ((boxLength) & 0xffL);
            out.write(headNew);
            out.write(packetHeadNew);
            out.write(wholeBytes, 171, wholeBytes.length - 171);
            try {
                buffAll.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one run's state between onDecoded calls: write position, first-block flag, current
     * block buffer and its parallel rate copy, filtered values still to drop, filter id and
     * strategy, the shared 3-second array, and the rate slot. onDecoded copies these into locals
     * and writes the changing ones back at its end; saveBlock updates discardCount itself.
     */
    class BlockFilter {
        int currentIndex = 0; // 当前缓冲写入位置
        boolean mFirstTimeFilter = true;// 解决滤波器生成之初，需要丢除一部分包长
        int[] dataToFilter; // 要一起滤波的数据
        int[] ecgData;// 单独计算心率的时候需要
        /**
         * Filtered values still to drop from the start of the output; saveBlock counts it down to
         * 0 across blocks.
         */
        int discardCount;
        int filterId;
        EcgDisplayFilter filterStrategy;
        int[] m3sBuffer;
        int ecgHrId;

        public BlockFilter(int filterId, EcgDisplayFilter filterStrategy, int[] buffer, int discardCount,int hrId) {
            this.filterId = filterId;
            this.filterStrategy = filterStrategy;
            this.discardCount = discardCount;
            m3sBuffer = buffer;
            ecgHrId = hrId;
        }
    }

    /**
     * 过滤+记录+心率计算
     *
     * @param stream 滤波结果输出
     * @param data   解码后的数据
     * @throws IOException
     */
    private void onDecoded(BlockFilter blockFilter,
                           ByteArrayOutputStream stream, byte[] data, int lastPacket,CalcElectrodeHeartRate mCalId,int byDataType)
            throws IOException {
        // An empty chunk returns before the last-packet handling, so an empty final chunk flushes
        // nothing.
        if (data == null || data.length == 0) {
            XJKLog.i(TAG, "异常文件:" + (inFile == null ? "inFile is null" : inFile.getName()));
            return;
        }
        int len;
        // Nonzero only when this call allocates the first block at 256 or 512 Hz; it is added to
        // the length emitted at the last packet.
        int firstBlockExtra = 0;//首块额外长度，最后一包时计入剩余长度
        //获取保存数据
        int currentIndex = blockFilter.currentIndex;
        int discardCount = blockFilter.discardCount;
        boolean mFirstTimeFilter = blockFilter.mFirstTimeFilter;
        int[] mCotBuffer = blockFilter.dataToFilter;
        int[] ecgData = blockFilter.ecgData;
        int filterId = blockFilter.filterId;
        EcgDisplayFilter filterStrategy = blockFilter.filterStrategy;
        int[] raw3sBuffer = blockFilter.m3sBuffer;
        // 心率相关
        int ecgHrId = blockFilter.ecgHrId;
        if (data != null && data.length > 0) {
            int[] filedata;
            // Three bytes carry two 12-bit samples, centred by subtracting 2048. E.g. 12 34 56
            // gives 0x123 = 291 → -1757 and 0x456 = 1110 → -938. Trailing bytes beyond a multiple
            // of three are ignored.
            if (byDataType == 34) {
                filedata = new int[(data.length / 3) * 2];
                for (int i = 0; i < data.length / 3; i++) {
                    int temp1 = (data[i * 3] & 0xff) << 4;
                    temp1 = temp1 | (data[i * 3 + 1] >> 4 & 0x0f);

                    int temp2 = ((data[i * 3 + 1] & 0xff) << 8) & 0x0f00;
                    temp2 = temp2 | (data[i * 3 + 2] & 0xff);
                    filedata[i * 2] = temp1 - 0x0800;//2048
                    filedata[i * 2 + 1] = temp2 - 0x0800;//2048
                }
            } else {
                // Big-endian unsigned 16-bit minus 32767, so 0x8000 → 1, 0x0000 → -32767, 0xFFFF →
                // 32768; an odd trailing byte is ignored.
                filedata = new int[data.length / 2];
                for (int i = 0; i < filedata.length; i++) {
                    int result = (data[i * 2] & 0xff) << 8 | (data[i * 2 + 1] & 0xff);
                    result = result - 0x7fff;
                    filedata[i] = result;
                }
            }
            mEcgCurrentIndex += filedata.length;
            len = filedata.length;
            // The first block is bigger: 305 + 1024 = 1329 at 256 Hz, 609 + 2048 = 2657 at 512 Hz,
            // otherwise four seconds. It is allocated only once, while still null.
            if (mFirstTimeFilter) {
                if (mCotBuffer == null) {
                    if (mSampleRatio == 256) {
                        firstBlockExtra = 305;
                        mCotBuffer = new int[305 + mSampleRatio * 4];
                    } else if (mSampleRatio == 512) {
                        firstBlockExtra = 609;
                        mCotBuffer = new int[609 + mSampleRatio * 4];
                    } else {
                        mCotBuffer = new int[mSampleRatio * 4];
                    }
                    ecgData = new int[mCotBuffer.length];
                }
            } else {
                // After the first block, blocks are built in the shared 3-second array, and a new
                // rate copy is created only when a block starts fresh.
                if (currentIndex == 0) {
                    ecgData = new int[raw3sBuffer.length];
                    mCotBuffer = raw3sBuffer;
                }
            }
            for (int j = 0; j < len; j++) {
                // currentIndex is reset whenever the buffer fills, so it stays below the length;
                // this branch only logs.
                if (currentIndex < mCotBuffer.length) {
                    mCotBuffer[currentIndex] = filedata[j];
                    if (mFirstTimeFilter) {
                        ecgData[currentIndex] = filedata[j];
                    } else {
                        ecgData[currentIndex] = filedata[j];
                    }
                    currentIndex++;
                    //判断单次数据处理满足条件，直接进行滤波处理
                    if (currentIndex == mCotBuffer.length) {
                        // Updated before the rates are tagged, so the tags below subtract the
                        // block length to get the block's start.
                        mHrAllPutDataLength += ecgData.length;
                        // Returns filtered floats or null; null writes nothing for this block, but
                        // its rates are still computed.
                        float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                        if (dataAry != null) {
                            saveBlock(stream, dataAry, blockFilter, byDataType);
                        }

                        if (isNeedHr && ecgHrId!=-1) {
                            if(XJKApplication.debug){
                                XJKLog.d(TAG,"*********************************** result  INIT = freeId = "+ecgHrId
                                        +"PROGRESS ID = "+Thread.currentThread().getId() +"thread name = "+Thread.currentThread().getName()+ " mCalId = "+ mCalId);
                            }
                            // Each result other than 999 is kept, tagged with the block's start
                            // offset plus its position k in the result array.
                            int[] result = ECGHrUtils.getInstance().calculateEcgHr(ecgData, TAG, mCalId, ecgHrId);
                            // 判断最大值和最小值、拼接心率结果字符串
                            for (int k = 0; k < result.length; k++) {
                                if (result[k] != 999) {
                                    mHrList.add(new ECGHrTimeInfo(result[k], mHrAllPutDataLength - ecgData.length + k));
                                    hrResultStr = hrResultStr + " " + result[k];
                                }
                            }
                        }//end 实时计算心率
                        // The raw block is copied before the shared array is refilled by the next
                        // block; the copy later pads the final partial block.
                        saveBuffer(mCotBuffer);
                        // A fresh array per block, so the one just passed to calculateEcgHr is not
                        // overwritten.
                        ecgData = new int[raw3sBuffer.length];
                        mCotBuffer = raw3sBuffer;
                        currentIndex = 0;
                        mFirstTimeFilter = false;
                    }//end if
                } else {
                    XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                }
            }
        }//end if(data != null && data.length > 0){
        int secondHrResultLength = 0;//用于记录最后一次计算状况
        // 处理最后一个数据所需要的东西。
        if (1 == lastPacket) {
            XJKLog.d(TAG, "-------------------------- lastPacket = 1");
            int mRestRaw3sBufferIndex = currentIndex + firstBlockExtra;
            do {
                // A second pass happens only when currentIndex plus the extra exceeds the buffer,
                // i.e. the first block was nearly full; that pass runs with currentIndex 0.
                if (mRestRaw3sBufferIndex > ecgData.length) {
                    secondHrResultLength = ecgData.length;
                    mRestRaw3sBufferIndex = mRestRaw3sBufferIndex - secondHrResultLength;
                } else {
                    secondHrResultLength = mRestRaw3sBufferIndex;
                    mRestRaw3sBufferIndex = 0;
                }
                if (isNeedHr && ecgHrId!=-1) {
                    // The unused tail is zeroed, and only the filled prefix is copied into
                    // realECGData for the calculation.
                    for (int k = currentIndex; k < ecgData.length; k++) {
                        ecgData[k] = 0;
                    }
                    int[] realECGData = new int[currentIndex];
                    System.arraycopy(ecgData, 0, realECGData, 0, currentIndex);
                    int[] result = ECGHrUtils.getInstance().calculateEcgHr(realECGData, TAG, mCalId, ecgHrId);
                    for (int j = 0; j < result.length; j++) {
                        if (result[j] != 999) {
                            mHrList.add(new ECGHrTimeInfo(result[j], mEcgCurrentIndex - realECGData.length + j));
                            hrResultStr = hrResultStr + " " + result[j];
                        }
                    }
                }
                // The unused tail is filled from the previous block so the filter still gets a
                // full-length block; the output is then cut to the emitted length.
                fillBufferToFilter(currentIndex, mCotBuffer);
                float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                if (dataAry != null) {
                    if (currentIndex != mCotBuffer.length) {
                        dataAry = Arrays.copyOfRange(dataAry, 0, secondHrResultLength);
                    }
                    saveBlock(stream, dataAry, blockFilter, byDataType);
                }
                currentIndex = 0;
            } while (mRestRaw3sBufferIndex > 0);
            // Runs once per run, at the last packet, over every rate collected; the path stored is
            // empty.
            if (isNeedHr) {
                if(XJKApplication.debug) {
                    XJKLog.d(TAG,"*********************************** result = "+hrResultStr);
                }
                //数据库插入,结果获取,更新.
                getHrResult(mHrList, "", ecgId);
            }

        }//end if(lastPacket == 1){
        // Only these four change per call; discardCount is already written by saveBlock.
        blockFilter.currentIndex = currentIndex;
        blockFilter.mFirstTimeFilter = mFirstTimeFilter;
        blockFilter.dataToFilter = mCotBuffer;
        blockFilter.ecgData = ecgData;
    }

    /**
     * 平均心率计算(要求最大值,最小值,平均值必须是整数)
     *
     * @param hrResult 心率列表
     * @param filePath 文件路径
     * @param ecgId    数据库记录id
     */
    private void getHrResult(List<ECGHrTimeInfo> hrResult, String filePath, String ecgId) {
        // Average is the harmonic mean of rates in 1..300, i.e. count divided by the sum of
        // reciprocals; e.g. 60 and 120 give 2 / (1/60 + 1/120) = 80. With none valid, 0/0 is NaN
        // and Math.round turns it into 0.
        int maxHr = 0;
        // Starts at 300 and is replaced only by values 1..299; if it stays 300 it is stored as 0.
        int minHr = 300;
        int effectiveValueLength;
        int maxIndex = 0;
        int minIndex = 0;
        double sum = 0;
        if (hrResult != null && hrResult.size() > 0) {
            //平均心率，（有效心率值大于0且不大于300）
            effectiveValueLength = hrResult.size();
            for (int i = 0; i < hrResult.size(); i++) {
                //最大心率，不能大于300
                if (hrResult.get(i).ecgHr > maxHr && hrResult.get(i).ecgHr < 301) {
                    maxHr = hrResult.get(i).ecgHr;
                    maxIndex = hrResult.get(i).index;
                }
                //最小心率，必须大于0
                if (hrResult.get(i).ecgHr < minHr && hrResult.get(i).ecgHr > 0) {
                    minHr = hrResult.get(i).ecgHr;
                    minIndex = hrResult.get(i).index;
                }
                if (hrResult.get(i).ecgHr > 0 && hrResult.get(i).ecgHr <= 300) {
                    sum += 1.0 / hrResult.get(i).ecgHr;//计算心率倒数和
                } else {
                    effectiveValueLength--;  //有效值数量
                }
            }
        } else {
            effectiveValueLength = 0;
        }
        // The duration only feeds the log and the zero check; the average does not depend on it.
        double time = (float) (endTime - startTime);
        time = time / 1000 + 1;//时长（秒），多算一秒
        int result = 0;//平均心率（调和平均）
        if (time != 0) {
            result = Math.round((float) (effectiveValueLength / sum));
            XJKLog.d("**************************************", "time = " + (float) time / 60);
            XJKLog.d("**************************************", "StartTime = " + startTime + " endTime = " + endTime);
            XJKLog.d(TAG, "心率值不一致mHrList.size:" + hrResult.size() + " effectiveValueLength = " + effectiveValueLength + "  endTime = " + endTime + " startTime = " + startTime + "   time = " + time);
        } else {
            XJKLog.d(TAG, "平均心率计算发生异常，时长为0");
        }
        XJKLog.d(TAG, "------------------- MAXhR = " + maxHr + "  minHr = " + minHr + " avgHR = " + result + "   path = " + filePath + "  ecgId" + ecgId);
        //数据库操作
        ECGHrInfo info = new ECGHrInfo();
        info.AVGHr = result;
        info.maxHr = maxHr;
        info.minHr = minHr == 300 ? 0 : minHr;
        info.path = filePath;
        info.ecgId = ecgId;
        info.maxTime = maxIndex;
        info.minTime = minIndex;
        info.resultList = new ArrayList<>();
        // The stored result list holds every entry, including values outside 1..300 that the
        // average ignored, as one list.
        info.resultList.add(new ArrayList<>(hrResult));
        // A database row is written only when an id is present; the event below is posted either
        // way.
        if (!TextUtils.isEmpty(ecgId)) {
            DataBaseHelper.getInstance().insert(info);
        }
        //通知心率计算完成
        EventBus.getDefault().post(new ECGHRSuccessEvent(info));
    }

    /**
     * 保存最近一块原始数据，供最后一块补齐使用
     *
     * @param buff 原始数据块
     */
    void saveBuffer(int[] buff) {
        // A copy, so refilling the shared 3-second array does not change the saved block.
        mRaw3sBufferForLastBlock = Arrays.copyOf(buff, buff.length);
    }

    /***
     * 最后一块不足时，用上一块保存的原始数据尾部补满剩余位置。
     *
     * @param currentIndex 已填入的数据长度
     */
    private void fillBufferToFilter(int currentIndex, int[] mCotBuffer) {
        // Copies the last size values of the saved block into the empty tail; e.g. a 768 buffer
        // with 500 filled takes the saved block's last 268 values. With no saved block the tail
        // keeps its current contents. The saved block must be at least size long, or arraycopy
        // throws.
        int size = mCotBuffer.length - currentIndex;
        if (mRaw3sBufferForLastBlock != null) {
            System.arraycopy(mRaw3sBufferForLastBlock, mRaw3sBufferForLastBlock.length - size, mCotBuffer, currentIndex, size);
        }
    }

    /**
     * 保存截取到的数据块（2 个字节表示心电的一个点）
     * @param dataAry 滤波结果
     */
    private void saveBlock(OutputStream stream, float[] dataAry, BlockFilter blockFilter, int byDataType) throws IOException {
        int temp;
        byte[] cache = new byte[2];
        // The test path passes null, so nothing is discarded there.
        int discardCount = blockFilter == null ? 0 : blockFilter.discardCount;
        for (float data : dataAry) {
            // E.g. with 256 left and a 1329-value block, the first 256 are skipped, 1073 written,
            // and 0 carries to the next block.
            if (discardCount > 0) {
                --discardCount;
                continue;
            }
            temp = (int) data;
            // No clamping for type 34: the float is truncated toward zero and only its low 16 bits
            // are written, e.g. 70000 (0x11170) becomes 11 70.
            if (byDataType == 34) {
                cache[0] = (byte) (temp >> 8);//16bit   [0~15]  [8~15]
                cache[1] = (byte) (temp & 0xFF);
                stream.write(cache);
            } else {
                int value = temp;
                //限制在16位有符号范围内
                if (value > 32767) {
                    value = 32767;
                } else if (value < -32768) {
                    value = -32768;
                }
                cache[0] = (byte) (value >> 8);//16bit   [0~15]  [8~15]
                cache[1] = (byte) (value & 0xFF);
                stream.write(cache);
            }
        }
        if (blockFilter != null) {
            blockFilter.discardCount = discardCount;
        }
    }

    private void save(OutputStream stream, int data) throws IOException {
        byte[] cache = new byte[2];
        cache[0] = (byte) (data >> 8);//16bit   [0~15]  [8~15]
        cache[1] = (byte) (data & 0xFF);
        stream.write(cache);
    }

    /**
     * Close failures are printed only, so one failed close does not skip the others.
     */
    private void closeStream(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same header handling as filter, with differences: no heart rate, a four-second first block
     * with no extra, no discard, and padding that repeats the last sample. Each filtered block is
     * also appended as text to testFilterOut, and the output is encrypted whenever the global
     * switch is on, whatever the input was.
     */
    private void testFilterBlock(RandomAccessFile in, OutputStream out, int filterId, OutputStream testFilterOut) throws IOException {
        final EcgDisplayFilter filterStrategy = FilterResource.getInstance().getNativeFilter();
        in.seek(0);
        byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        in.read(head);
        final byte[] bytes = FileHead.parseHead(head);
        ECGFileHeadV3 header = new ECGFileHeadV3();
        header.parse(bytes);
        if (header.fileVersion < 3) {
            XJKLog.e(TAG, "文件头不正确");
            return;
        }
        mSampleRatio = (int) header.fEcgSample;
        header.startTime += 2000;//起始时间加2s
        int byEncryptMode = header.byEncryptMode;
        int byPhoneEncrypt = header.byPhoneEncrypt;
        int byServerEncrypt = header.byServerEncrypt;
        final byte[] wrapHead = header.wrap();
        if (wrapHead == null) {
            XJKLog.e(TAG, "文件头不正确 wrapHead == null");
            return;
        }
        ECGDecoder decoder = new ECGDecoder();
        int j = ECGFileHeadV3.V3_FILE_HEAD_LEN;
        final long length = in.length();
        Boolean mFirstTimeFilter = true;//用于丢弃前几秒
        int[] raw3sBuffer = new int[3 * mSampleRatio];//3 秒数据缓冲
        int[] mCotBuffer = null;
        String filePath = inFile.getAbsolutePath();
        int currentIndex = 0;
        ByteArrayOutputStream buffAll = new ByteArrayOutputStream();
        buffAll.write(wrapHead);
        //写入数据包头信息
        in.seek(151);
        // The packet header is read from fixed offset 151 as 20 bytes and copied right after the
        // wrapped header.
        byte[] perPacketHeadData = new byte[20];
        in.read(perPacketHeadData);
        buffAll.write(perPacketHeadData, 0, perPacketHeadData.length);

        if (XJKApplication.enableEncypt && (byEncryptMode == 1 || byEncryptMode == 2)
                && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
            //长度向上取整至16的倍数
            int n2 = (int) length / 16;
            int n3 = (int) length % 16;
            if (n3 != 0) {
                n2 = (n2 + 1) * 16;
            } else {
                n2 = n2 * 16;
            }
            //解密全部文件
            byte[] data = DataEncrypt.decryptFile(filePath, "", n2, 1);
            // On failure only the headers end up in the output.
            if (data == null) {
                XJKLog.i(TAG, "文件解密失败" + filePath);
            } else {
                //解码
                byte[] data1 = decoder.decode(data);
                if (data1 != null && data1.length > 0) {
                    int filedata[];
                    if (header.byDataType == 34) {
                        filedata = new int[(data1.length / 3) * 2];
                        for (int i = 0; i < data1.length / 3; i++) {
                            int temp1 = (data1[i * 3] & 0xff) << 4;
                            temp1 = temp1 | (data1[i * 3 + 1] >> 4 & 0x0f);

                            int temp2 = ((data1[i * 3 + 1] & 0xff) << 8) & 0x0f00;
                            temp2 = temp2 | (data1[i * 3 + 2] & 0xff);
                            filedata[i * 2] = temp1 - 0x0800;//2048
                            filedata[i * 2 + 1] = temp2 - 0x0800;//2048
                        }
                    } else {
                        filedata = new int[data1.length / 2];
                        for (int i = 0; i < filedata.length; i++) {
                            int result = (data1[i * 2] & 0xff) << 8 | (data1[i * 2 + 1] & 0xff);
                            result = result - 0x7fff;
                            filedata[i] = result;
                        }
                    }
                    int len = filedata.length;
                    // The decrypted file arrives as one chunk, so the flag is still true and the
                    // first block is four seconds; later blocks use the 3-second array.
                    if (mFirstTimeFilter) {
                        mCotBuffer = new int[3 * mSampleRatio + mSampleRatio];
                    } else {
                        mCotBuffer = raw3sBuffer;
                    }
                    for (int i = 0; i < len; i++) {
                        if (currentIndex < mCotBuffer.length) {
                            mCotBuffer[currentIndex] = filedata[i];
                            currentIndex++;
                            //判断单次数据处理满足条件，直接进行滤波处理
                            if (currentIndex == mCotBuffer.length) {
                                float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                                if (dataAry != null) {
                                    saveBlock(buffAll, dataAry, null, header.byDataType);
                                    // Arrays.toString minus its brackets gives ",1.0, 2.0", so the
                                    // text file starts with a comma and blocks are joined by
                                    // commas.
                                    testFilterOut.write(("," + Arrays.toString(dataAry).replace("[", "").replace("]", "")).getBytes());
                                }
                                mFirstTimeFilter = false;
                                currentIndex = 0;
                                mCotBuffer = raw3sBuffer;
                            }//end if
                        } else {
                            XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                        }
                    }
                    // The leftover block is padded by repeating its last real sample, e.g. a block
                    // ending 5, 7 is filled with 7, and the output is cut back to the real count.
                    if (currentIndex > 0) {
                        int value = mCotBuffer[currentIndex - 1];//获取上一个数值
                        //补满后续数值
                        for (int n = currentIndex; n < mCotBuffer.length; n++) {
                            mCotBuffer[n] = value;//补空数据，方案处理长度一致
                        }
                        float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                        if (dataAry != null) {
                            if (currentIndex != mCotBuffer.length) {
                                dataAry = Arrays.copyOfRange(dataAry, 0, currentIndex);
                            }
                            saveBlock(buffAll, dataAry, null, header.byDataType);
                            testFilterOut.write(("," + Arrays.toString(dataAry).replace("[", "").replace("]", "")).getBytes());
                        }
                    }
                }
            }
        } else {//未加密数据，逐块读取
            // Plain input is read 1024 bytes per pass, after both headers.
            byte[] buff = new byte[1024];
            j += ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN;
            in.seek(j);
            int read;
            while ((read = in.read(buff)) != -1) {
                // j starts at the seek position, so it equals the file position after
                // each read.
                j += read;
                if (mIsPause) {
                    throw new IOException(XJKApplication.getInstance().getString(R.string.pause_interrupt));
                }
                byte[] data = decoder.decode(Arrays.copyOf(buff, read));
                if (data == null || data.length == 0) {
                    continue;
                }
                int filedata[];
                if (header.byDataType == 34) {
                    filedata = new int[(data.length / 3) * 2];
                    for (int i = 0; i < data.length / 3; i++) {
                        int temp1 = (data[i * 3] & 0xff) << 4;
                        temp1 = temp1 | (data[i * 3 + 1] >> 4 & 0x0f);

                        int temp2 = ((data[i * 3 + 1] & 0xff) << 8) & 0x0f00;
                        temp2 = temp2 | (data[i * 3 + 2] & 0xff);
                        filedata[i * 2] = temp1 - 0x0800;
                        filedata[i * 2 + 1] = temp2 - 0x0800;
                    }
                } else {
                    filedata = new int[data.length / 2];
                    for (int i = 0; i < filedata.length; i++) {
                        int result = (data[i * 2] & 0xff) << 8 | (data[i * 2 + 1] & 0xff);
                        result = result - 0x7fff;
                        filedata[i] = result;
                    }
                }
                int len = filedata.length;
                if (mFirstTimeFilter) {
                    if (mCotBuffer == null) {
                        mCotBuffer = new int[3 * mSampleRatio + mSampleRatio];
                    }
                } else {
                    mCotBuffer = raw3sBuffer;
                }
                for (int i = 0; i < len; i++) {
                    if (currentIndex < mCotBuffer.length) {
                        mCotBuffer[currentIndex] = filedata[i];
                        currentIndex++;
                        //判断单次数据处理满足条件，直接进行滤波处理
                        if (currentIndex == mCotBuffer.length) {
                            float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                            if (dataAry != null) {
                                saveBlock(buffAll, dataAry, null, header.byDataType);
                                testFilterOut.write(("," + Arrays.toString(dataAry).replace("[", "").replace("]", "")).getBytes());
                            }
                            mFirstTimeFilter = false;
                            currentIndex = 0;
                            mCotBuffer = raw3sBuffer;
                        }//end if
                    } else {
                        XJKLog.e(TAG, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mFirstTimeFilter);
                    }
                }//end for(int i = 0; i < len; i++){
                //处理最后一个数据
                if (j == length && currentIndex > 0) {
                    //获取上一个数值
                    int value = mCotBuffer[currentIndex - 1];
                    for (int n = currentIndex; n < mCotBuffer.length; n++) {
                        mCotBuffer[n] = value;
                    }
                    float[] dataAry = FilterResource.handleBlockFilter(mCotBuffer, TAG, filterStrategy, filterId);
                    if (dataAry != null) {
                        if (currentIndex != mCotBuffer.length) {
                            dataAry = Arrays.copyOfRange(dataAry, 0, currentIndex);
                        }
                        saveBlock(buffAll, dataAry, null, header.byDataType);
                        testFilterOut.write(("," + Arrays.toString(dataAry).replace("[", "").replace("]", "")).getBytes());
                    }
                    mFirstTimeFilter = false;
                    currentIndex = 0;
                }
            }//end while
        }
        try {
            // Encrypted output depends only on the global switch, not on the input's header flags.
            if (XJKApplication.enableEncypt) {
                //先拷贝后加密
                List<Integer> values = new ArrayList<>();
                values.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
                List<Integer> vB = new ArrayList<>();
                DataEncrypt.bigPacketEncrypt(out, buffAll, values, vB);
            } else {
                byte[] wholeBytes = buffAll.toByteArray();
                // Plain output: 151-byte header with three bytes cleared, then the 20-byte packet
                // header with bytes 16–19 set to the body length big-endian, then the body.
                byte[] headNew = java.util.Arrays.copyOf(wholeBytes, 151);
                byte[] packetHeadNew = java.util.Arrays.copyOfRange(wholeBytes, 151, 151 + 20);
                headNew[107] = 0;
                headNew[108] = 0;
                headNew[109] = 0;
                long boxLength = (wholeBytes.length - 151 - 20);
                packetHeadNew[16] = (byte) ((boxLength >> 24) & 0xffL);
                packetHeadNew[17] = (byte) ((boxLength >> 16) & 0xffL);
                packetHeadNew[18] = (byte) ((boxLength >> 8) & 0xffL);
                packetHeadNew[19] = (byte) ((boxLength) & 0xffL);
                out.write(headNew);
                out.write(packetHeadNew);
                out.write(wholeBytes, 151 + 20, wholeBytes.length - 151 - 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped as IOException so testFilter's catch deletes the output.
            throw new IOException(e);
        } finally {
            try {
                buffAll.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Appends the string to a fixed text file at the external storage root, opening and closing
     * the static writer on each call; on failure the writer is closed through FileUtils.
     */
    public static void stringTxt(String Mystrings, String filepath) {
        try {
            filepath = Environment.getExternalStorageDirectory().getPath() + "/ecgDataFilterHrresult.txt";
            fw = new FileWriter(filepath, true);
            fw.flush();
            fw.write(Mystrings);
            fw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            FileUtils.closeStream(fw);
        }
    }

}
