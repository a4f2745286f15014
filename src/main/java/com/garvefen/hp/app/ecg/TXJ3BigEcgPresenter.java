/*
 * Builds one combined ECG recording from a list of segments and reads display data back out of it.
 * downLoadAndFliterAllFile handles one segment per background thread, downloading any that are
 * missing, and then hands off to filterAllFile. filterAllFile filters each segment in turn and
 * ends by calling makeUpAllFile, which concatenates the sample data into a single file at
 * allFilePath. getPDFPoints reads windows of that file, and convertMulti and convertToMultiVoltage
 * turn the bytes into per-channel values and voltages, sharing the gain and leedsPoles fields that
 * getPDFPoints or the setters fill. Progress, results and errors go to the attached view, often
 * from worker threads.
 */
package com.garvefen.hp.app.ecg;

import android.text.TextUtils;
import android.util.Log;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.stream.StrongReference;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3ECGECGDataFilter;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.watch.decode.ECGECGDataFilter;

import io.reactivex.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TXJ3BigEcgPresenter extends BasePresenter<TXJ3BigFileView> {
    /**
     * Opened lazily by getPDFPoints on allFilePath and then kept, so every later call seeks in the
     * same handle.
     */
    private RandomAccessFile inputStream = null;
    private int defultReadLength;
    /**
     * Divided by 1000 in convertToMultiVoltage; filled from the header by getPDFPoints or through
     * setGain.
     */
    private int gain;
    /**
     * Lead codes matched by convertMulti; when its length equals the channel count, convertMulti
     * appends three codes to this field itself.
     */
    private byte[] leedsPoles;
    /**
     * Built by downLoadAndFliterAllFile and written by makeUpAllFile; getPDFPoints returns null
     * while it is empty or the file is absent.
     */
    private String allFilePath = "";

    /**
     * Filter instances are reused for every segment; mTxj3Filter is released after each V3 run.
     */
    private final ECGECGDataFilter mFilter = new ECGECGDataFilter();
    private final Txj3ECGECGDataFilter mTxj3Filter = new Txj3ECGECGDataFilter();
    /**
     * Chooses whether makeUpAllFile reads each segment's filterPath or its raw path, and picks the
     * filter or noFilter suffix of the combined name.
     */
    private boolean isFilter = false;
    /**
     * Offset of the first sample byte in a combined file, since makeUpAllFile writes the file head
     * and then one packet head before any samples.
     */
    private int mStartIndex = ECGFileHeadV3.V3_FILE_HEAD_LEN + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN;

    public TXJ3BigEcgPresenter(TXJ3BigFileView contextView) {
        attach(contextView);
    }

    /**
     * currentIndex is 1-based, so a call with 1 handles element 0; after that segment the worker
     * thread calls this method again with the next index, and after the last one it starts
     * filterAllFile at 1.
     */
    public void downLoadAndFliterAllFile(List<ECGInfo> ecgInfoList, int currentIndex, boolean isFilter) {
        this.isFilter = isFilter;
        allFilePath = FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(ecgInfoList.get(0).startTime).getTime())
                + File.separator + DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(ecgInfoList.get(0).startTime).getTime(), 6) + "_"
                + DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(ecgInfoList.get(ecgInfoList.size() - 1).endTime).getTime(), 6)
                + "_" + (isFilter ? "filter" : "noFilter") + ".tx3ecg";

        // The combined path is rebuilt on every call from the first start and last end times, so
        // an existing combined file skips all download and filtering; makeUpAllFile deletes
        // partial output, so an existing file is a finished one.
        if (new File(allFilePath).exists()) {
            view().onMakeUpAllFileSuccess(allFilePath);
            return;
        }

        int fileSize = ecgInfoList.size();
        // get(currentIndex - 1) throws for 0 or for an index above the list size.
        final ECGInfo info = ecgInfoList.get(currentIndex - 1);
        view().downLoadProgress("文件下载中", ecgInfoList.size(), currentIndex);
        view().showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A segment counts as present when either its raw or its filtered file exists.
                if (!new File(info.path).exists() && !new File(info.filterPath).exists()) {
                    Log.i(tag, "开始下载-------------" + "thread：" + Thread.currentThread().getId());

                    // -1 means pending, 1 success (set by onNext or onComplete) and 0 error; the
                    // worker thread polls this holder.
                    final StrongReference<Integer> status = new StrongReference<>(-1);
                    SampleObserver<String> downloadSubscriber = new SampleObserver<String>() {
                        @Override
                        public void onNext(@NonNull String filePath) {
                            Log.i(tag, "下载完成-------------");
                            status.set(1);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            status.set(0);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                            status.set(1);
                        }
                    };

                    Date date = DateUtils.parse_yyyyMMddHHmmss(info.startTime);

                    String timeString = DateUtils.getTimeString(date.getTime(), 6);
                    String filePath = FileUtils.getSensorPath(date.getTime()) + File.separator + timeString;
                    // The millisecond remainder modulo 10000 is appended to the temp name, e.g.
                    // 4821 gives a name ending "4821.temp"; it is renamed to info.path only after
                    // success.
                    String tempPath = filePath + (System.currentTimeMillis() % 10000) + ".temp";

                    // When bit value 2 is set in the type derived from the url, the file is loaded
                    // by id instead of by url.
                    if ((FileInfo.getTypeByName(info.url) & 2) != 0) {
                        LoadModel.loadFile(info.id, tempPath).subscribe(downloadSubscriber);
                    } else {
                        LoadModel.loadFile(info.url, tempPath).subscribe(downloadSubscriber);
                    }

                    try {
                        // Blocks this worker thread, polling every 10 ms, until the observer
                        // leaves -1; an interrupt is only printed and the wait goes on.
                        while (status.get() == -1) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (status.get() == 0) {
                            throw new IOException(XJKApplication.getInstance().getString(R.string.download_failed));
                        }
                        File temp = new File(tempPath);
                        File destFile = new File(info.path);
                        // If info.path already exists, the temp file is not renamed and the
                        // existing file is kept.
                        if (!destFile.exists()) {
                            boolean bRet = temp.renameTo(destFile);
                            if (!bRet) {
                                throw new IOException("保存文件失败");
                            }
                        }

                        if (currentIndex + 1 > fileSize) {
                            filterAllFile(ecgInfoList, 1);
                            return;
                        } else {
                            downLoadAndFliterAllFile(ecgInfoList, currentIndex + 1, isFilter);
                        }

                    } catch (Exception e) {
                        // A failed download or save ends the chain with a failure toast.
                        XJKLog.d(tag, "下载失败");
                        view().dismissLoading();
                        view().toast(R.string.file_download_failed);
                    }
                    Log.i(tag, "返回下载结果-------------");
                } else {
                    // Same hand-off as after a download: the next segment, or filtering once the
                    // index passes the end.
                    if (currentIndex + 1 > fileSize) {
                        filterAllFile(ecgInfoList, 1);
                    } else {
                        downLoadAndFliterAllFile(ecgInfoList, currentIndex + 1, isFilter);
                    }
                }
            }
        }).start();
    }

    /**
     * Every file is filtered as V3 whatever isFilter is, and an IOException ends the chain with a
     * failure toast. The chain is sequential, so the shared filters are never used by two threads
     * at once.
     */
    public void filterAllFile(List<ECGInfo> ecgInfoList, int currentIndex) {
        view().downLoadProgress("文件滤波中", ecgInfoList.size(), currentIndex);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ECGInfo info = ecgInfoList.get(currentIndex - 1);
                // A segment whose filterPath is set and exists skips filtering; filterDataFile
                // sets filterPath on success, so reruns only redo what failed.
                if (TextUtils.isEmpty(info.filterPath) || !new File(info.filterPath).exists()) {
                    try {
                        // true selects the V3 branch of filterDataFile.
                        filterDataFile(info, true);
                        if (currentIndex + 1 > ecgInfoList.size()) {
                            // makeUpAllFile runs on this worker thread, so the success callback
                            // arrives on it too.
                            makeUpAllFile(ecgInfoList);
                        } else {
                            filterAllFile(ecgInfoList, currentIndex + 1);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        view().dismissLoading();
                        view().toast(R.string.file_analysis_failed);
                    }
                } else {
                    if (currentIndex + 1 > ecgInfoList.size()) {
                        try {
                            makeUpAllFile(ecgInfoList);
                        } catch (IOException e) {
                            e.printStackTrace();
                            view().dismissLoading();
                            view().toast(R.string.file_analysis_failed);
                        }
                    } else {
                        filterAllFile(ecgInfoList, currentIndex + 1);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the filtered copy to the path FileInfo.getEcgPathByFileHead derives from
     * ecgInfo.path, and sets ecgInfo.filterPath only when the filter reports success; a false
     * result becomes an IOException.
     */
    public void filterDataFile(ECGInfo ecgInfo, boolean isV3) throws IOException {
        String filePath = FileInfo.getEcgPathByFileHead(ecgInfo.path);

        Log.i(tag, "开始滤波：" + ecgInfo.path + "," + ecgInfo.id);
        if (isV3) {
            mTxj3Filter.setOutPut(filePath);
            Txj3ECGDecoder decoder = new Txj3ECGDecoder();
            decoder.decode(ecgInfo.path);
            int[][] data = decoder.convertMulti(decoder.getData());
            mTxj3Filter.setHeadV3(decoder.getHeadV3());
            try {
                if (!mTxj3Filter.filter(decoder, data)) {
                    File file = new File(filePath);
                    // An empty output is deleted only when the segment has a url or an id.
                    if (file.length() == 0 && (!TextUtils.isEmpty(ecgInfo.url) || !TextUtils.isEmpty(ecgInfo.id))) {
                        file.delete();
                    }
                    throw new IOException(XJKApplication.getInstance().getString(R.string.original_file_filter_failed));
                }
                ecgInfo.filterPath = filePath;
            } finally {
                // Runs on success and on failure, including after the throw above.
                mTxj3Filter.releaseFilter();
            }
        } else {
            mFilter.setOutPut(filePath);
            if (!mFilter.filter(ecgInfo.path)) {
                File file = new File(filePath);
                if (file.length() == 0 && (!TextUtils.isEmpty(ecgInfo.url) || !TextUtils.isEmpty(ecgInfo.id))) {
                    file.delete();
                }
                throw new IOException(XJKApplication.getInstance().getString(R.string.original_file_filter_failed));
            }
            ecgInfo.filterPath = filePath;
        }
    }

    /**
     * Writes the first segment's header and a blank packet head, then appends each segment's
     * sample bytes while collecting its 2-byte per-second size fields in tails. After the loop it
     * writes tails and a 4-byte trailer, then rewrites header and packet head with totals; acc
     * counts seconds across all segments.
     */
    private void makeUpAllFile(List<ECGInfo> ecgInfoList) throws IOException {
        FileUtils.createFileIfNotExsits(allFilePath);
        // Grows by 2 bytes per second of data and is held in memory until all samples are written.
        byte[] tails = new byte[]{};
        RandomAccessFile fileRandomAccessFile = new RandomAccessFile(allFilePath, "rw");
        boolean completed = false;
        try {
        ECGFileHeadV3 headV3 = null;
        ECGFileHeadV3 fileHeadV3 = null;
        int acc = 0;
        byte channels = 0;
        int bytePer = 0;

        for (int i = 0; i < ecgInfoList.size(); i++) {
            try {
                Txj3ECGDecoder decoder = new Txj3ECGDecoder();
                // This decoder is used here only to obtain the segment header.
                decoder.setLeedsPoles(ECGConfig.DEFAULT_LEEDS);
                if (isFilter) {
                    decoder.decode(ecgInfoList.get(i).filterPath);
                } else {
                    decoder.decode(ecgInfoList.get(i).path);
                }
                fileHeadV3 = decoder.getHeadV3();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            if (i == 0) {
                // Only the first segment's header is written and later patched, so the combined
                // start time and format come from it.
                fileRandomAccessFile.write(fileHeadV3.wrap());
                // Zero placeholder for the packet head, overwritten after the loop once the totals
                // are known.
                fileRandomAccessFile.write(new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN]);
                headV3 = fileHeadV3;
            }

            bytePer = fileHeadV3.byChannelBits / 8;
            channels = fileHeadV3.byChannels;
            int tailBegin = fileHeadV3.byTailBeginPos;
            // Masked to 0..255 so a negative key byte still counts as nonzero.
            final int phoneKey = (0xff & fileHeadV3.byPhoneEncrypt);
            final int serverKey = (0xff & fileHeadV3.byServerEncrypt);
            File file = null;
            if (isFilter) {
                file = new File(ecgInfoList.get(i).filterPath);
            } else {
                file = new File(ecgInfoList.get(i).path);
            }
            if (!file.exists()) {
                throw new IOException("文件不存在：" + file.getPath());
            }
            List<Integer> lists = DataEncrypt.getPacketList(fileHeadV3, file);
            if (lists == null) {
                throw new IOException("没有包头信息：" + file.getPath());
            }
            // Bytes for one second of interleaved samples plus the 2 size bytes; e.g. 250 Hz,
            // 2-byte samples and 3 channels give 1500 + 2 = 1502.
            int packetSize = (int) ((fileHeadV3.fEcgSample * bytePer * channels)) + 2;
            FileInputStream inputStream = new FileInputStream(file);
            // Reads are sequential, so packets are taken back to back from the end of the file
            // head.
            inputStream.skip(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[][] data = new byte[lists.size()][];

            // Decryption is used only when enabled globally, the mode is 1 or 2 and at least one
            // key is nonzero.
            if (XJKApplication.enableEncypt && (fileHeadV3.byEncryptMode == 1
                    || fileHeadV3.byEncryptMode == 2
            ) && (phoneKey != 0x00 || serverKey != 0x00)) {
                inputStream.close();
                data = DataEncrypt.decryptTx3BlockFile(fileHeadV3, file);
                if (data == null) { // 数据有排异，导致解密失败
                    throw new IOException("解密失败：" + file.getPath());
                }
            } else {
                for (int j = 0; j < lists.size(); j++) {
                    byte[] dataTemp = null;
                    // A packet runs to the next offset; the last one ends at tailBegin, or at the
                    // file end when tailBegin is 0.
                    if (j < lists.size() - 1) {
                        dataTemp = new byte[lists.get(j + 1) - lists.get(j)];
                    } else {
                        dataTemp = new byte[(tailBegin != 0 ? tailBegin : (int) file.length()) - lists.get(j)];
                    }
                    inputStream.read(dataTemp);
                    // Drops the packet head so data[j] holds payload only.
                    data[j] = Arrays.copyOfRange(dataTemp, ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN, dataTemp.length);
                }
                inputStream.close();
            }
            int[] packetLen = new int[data.length];
            int time = 0;
            for (int j = 0; j < data.length; j++) {
                // Each payload holds whole seconds: e.g. 15020 bytes / 1502 = 10 seconds, and the
                // remainder is only logged.
                byte[] oneData = data[j];
                // 每个时间点2个字节的长度之后
                packetLen[j] = oneData.length / packetSize;
                Log.i(tag, "time:" + oneData.length / packetSize + "=>" + oneData.length % packetSize);
                time += packetLen[j];
            }

            acc += time;
            byte[] allData = new byte[(int) ((fileHeadV3.fEcgSample * bytePer * channels)) * time];
            byte[] sizeData = new byte[2 * time];

            int indexLen = 0;
            int indexSize = 0;
            for (int j = 0; j < data.length; j++) {
                byte[] dataTemp = data[j];

                // A payload stores all sample bytes first and then 2 bytes per second; 10 seconds
                // copies 15000 sample bytes, then 20 size bytes from offset 15000.
                int allLen = (int) ((fileHeadV3.fEcgSample * bytePer * channels)) * packetLen[j];
                System.arraycopy(dataTemp, 0, allData, indexLen, allLen);
                indexLen += allLen;
                int sizeLen = 2 * packetLen[j];
                System.arraycopy(dataTemp, allLen, sizeData, indexSize, sizeLen);
                indexSize += sizeLen;
            }

            // Appends this segment's size bytes to tails so all sizes land together after all
            // samples.
            byte[] tailData = new byte[tails.length + sizeData.length];
            System.arraycopy(tails, 0, tailData, 0, tails.length);
            System.arraycopy(sizeData, 0, tailData, tails.length, sizeData.length);
            tails = tailData;
            // Samples follow the previous segment's directly, so the sample region stays
            // contiguous.
            fileRandomAccessFile.write(allData);
        }
        fileRandomAccessFile.write(tails);
        // Trailer holding the file-head length as 4 bytes; getPDFPoints subtracts these 4 bytes.
        fileRandomAccessFile.write(CommonUtils.valueToBytes(ECGFileHeadV3.V3_FILE_HEAD_LEN, 4, true));
        if (headV3 != null) {
            // Points past the samples and size bytes: with 250 Hz, 3 channels, 2 bytes and acc 10,
            // this is both heads + 15000 + 20, landing on the trailer.
            headV3.setByTailBeginPos(ECGFileHeadV3.V3_FILE_HEAD_LEN + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN + ((int) headV3.fEcgSample) * acc * channels * bytePer + acc * 2);
            // Each second adds 1000 to the end time, so getPDFPoints divides the difference by
            // 1000 to get acc back.
            headV3.setEndTime(headV3.startTime + acc * 1000);
            fileRandomAccessFile.seek(0);
            fileRandomAccessFile.write(headV3.wrap());


            // Start time takes 8 bytes at 0, the duration acc*1000 takes 4 at 8, and the sample
            // byte count is written at both 12 and 16; the rest stays zero.
            byte[] packetHeadData = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            System.arraycopy(CommonUtils.valueToBytes(headV3.startTime, 8, true), 0, packetHeadData, 0, 8);
            System.arraycopy(CommonUtils.valueToBytes(acc * 1000L, 4, true), 0, packetHeadData, 8, 4);
            System.arraycopy(CommonUtils.valueToBytes(((int) headV3.fEcgSample) * acc * channels * bytePer, 4, true), 0, packetHeadData, 12, 4);
            System.arraycopy(CommonUtils.valueToBytes(((int) headV3.fEcgSample) * acc * channels * bytePer, 4, true), 0, packetHeadData, 16, 4);
            fileRandomAccessFile.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            fileRandomAccessFile.write(packetHeadData);
        }

        fileRandomAccessFile.close();
        // Set only after everything is written, so any earlier exception leaves it false and the
        // partial file is deleted.
        completed = true;
        view().onMakeUpAllFileSuccess(allFilePath);
        } finally {
            // The second close is harmless because closing an already closed RandomAccessFile has
            // no effect.
            fileRandomAccessFile.close();
            if (!completed) {
                new File(allFilePath).delete();
            }
        }
    }

    /**
     * Runs on the caller's thread; an IOException is printed and the result is built from whatever
     * the decoder holds. Voltages come from the decoder's own converter, not from this class's
     * gain.
     */
    public void decodeData(String filePath) {
        Txj3ECGDecoder decoder = new Txj3ECGDecoder();
        decoder.setLeedsPoles(ECGConfig.DEFAULT_LEEDS);
        try {
            decoder.decode(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BaseECGPresenter.DecodedData decodedData = new BaseECGPresenter.DecodedData();
        decodedData.headV3 = decoder.getHeadV3();
        decodedData.totalTime = decoder.getTotalTime();
        final int[][] ecgData = decoder.convertMulti(decoder.getData(0));
        decodedData.leedsPoles = decoder.getLeedsPoles();
        decodedData.data = decoder.convertToMultiVoltage(ecgData);

        view().onDecode(decodedData);
    }

    /**
     * time is a per-channel sample index and defaultReadLength a number of seconds; returns null
     * when no combined file exists or the window starts past the samples. Also stores gain and
     * leedsPoles for the converters.
     */
    public float[][] getPDFPoints(int time, ECGFileHeadV3 headV3, byte[] leedsPoles, int defaultReadLength) {
        float[][] data = null;
        if (TextUtils.isEmpty(allFilePath) || !new File(allFilePath).exists()) {
            return data;
        }
        if (inputStream == null) {
            try {
                inputStream = new RandomAccessFile(new File(allFilePath), "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (inputStream == null) {
            return data;
        }
        try {
            this.defultReadLength = defaultReadLength;
            byte channel = headV3.byChannels;
            int byte_size = headV3.byChannelBits / 8;
            int hz = (int) headV3.fEcgSample;
            this.gain = headV3.byGain;

            this.leedsPoles = leedsPoles;

            // Size of the sample region: file length minus the 4-byte trailer, both heads and 2
            // size bytes per second, e.g. 15000 for the 10-second file above.
            long len = inputStream.length() - 4 - mStartIndex - (headV3.endTime - headV3.startTime) / 1000 * 2;
            long max = (headV3.endTime - headV3.startTime) / 1000;

            float ecgSample = headV3.fEcgSample;


            // e.g. 10 seconds * 3 channels * 2 bytes * 250 Hz = 15000 bytes.
            float readSize = defaultReadLength * channel * byte_size * hz;
            // time 2500 with 3 channels of 2 bytes gives 15000, i.e. 10 seconds in.
            int readPostion = time * channel * byte_size;
            if (readPostion > len) {
                return data;
            }
            // A window running past the sample region is cut to what remains.
            if (readPostion + readSize > len) {
                readSize = len - readPostion;
            }

            byte[] readData = new byte[(int) readSize];
            long seek = time * (long) channel * byte_size;
            if (seek < 0) {
                seek = 0;
            } else if (seek + readSize > len) {
                seek = (long) (len - readSize);
            }

            // Offsets are relative to the sample region, so the heads are skipped here.
            inputStream.seek(seek + mStartIndex);
            inputStream.read(readData);

            // 15 caps how many channel rows are decoded.
            data = convertToMultiVoltage(convertMulti(readData, headV3, 15));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * De-interleaves frames of channel values, one byteSize block per channel, into one row per
     * channel, then may append derived rows.
     */
    public int[][] convertMulti(byte[] data, ECGFileHeadV3 header, int point) {

        float ecgSample = header.fEcgSample;
        byte channel = header.byChannels;
        int byteSize = header.byChannelBits / 8;

        int groupSize = data.length / (int) (byteSize * ecgSample * channel);

        Log.e("ECG", "信息：" + channel + "," + ecgSample + "," + byteSize + "," + data.length);
        // e.g. 12 channels with point 15 give 12 rows; 16 channels give 15.
        int row = channel > point ? point : channel;
        // Frame count; a trailing partial frame is dropped.
        int column = data.length / byteSize / channel;

        int[][] ecgArray = new int[row][column];
        for (int i = 0; i < ecgArray.length; i++) {
            int channelStart = i * byteSize;
            for (int j = 0; j < ecgArray[i].length; j++) {
                int index = j * channel * byteSize + channelStart;
                // Values are big-endian: 1 byte minus 127, 2 bytes minus 32768 (0x80 0x10 gives
                // 16), 3 bytes minus 0x7fffff, and any other size is read as a 4-byte signed int.
                if (byteSize == 1) {
                    ecgArray[i][j] = (data[index] & 0x000000ff) - 127;
                } else if (byteSize == 2) {
                    ecgArray[i][j] = (((data[index] & 0x000000ff) << 8)
                            | (data[++index] & 0x000000ff)) - 32768;
                } else if (byteSize != 3) {
                    ecgArray[i][j] = (data[index] & 0x000000ff) << 24
                            | (data[++index] & 0x000000ff) << 16
                            | (data[++index] & 0x000000ff) << 8
                            | (data[++index] & 0x000000ff);

                } else {
                    ecgArray[i][j] = ((data[index] & 0x000000ff) << 16
                            | (data[++index] & 0x000000ff) << 8
                            | (data[++index] & 0x000000ff)) - 0x7fffff;
                }
            }
        }

        // Derived rows need lead codes for every channel; otherwise the raw rows are returned.
        if (leedsPoles == null || channel > leedsPoles.length) {
            return ecgArray;
        }

        int findI = ArrayUtils.search(leedsPoles, (byte) 18);
        int findII = ArrayUtils.search(leedsPoles, (byte) 50);
        int findIII = ArrayUtils.search(leedsPoles, (byte) 49);

        // 没有的这两个导联，不计算出aVR，aVL，aVF导联
        if (point < findI || point < findII) {
            return ecgArray;
        }
        // A code for III beyond point counts as absent, so III is derived below.
        if (findIII != -1 && point < findIII) {
            findIII = -1;
        }
        // The field itself is extended once; later calls find it longer than the channel count and
        // reuse those slots.
        if (leedsPoles.length == channel) {
            leedsPoles = ArrayUtils.append(leedsPoles, new byte[]{-86, -85, -84});
        }

        if (findI != -1 && findII != -1) {
            int[] I = ecgArray[findI];
            int[] II = ecgArray[findII];
            int[] III = null;
            if (findIII != -1) {
                III = ecgArray[findIII];
            }

            // III = II - I, e.g. I 100 and II 300 give 200.
            if (III == null) {
                III = new int[I.length];
                for (int i = 0; i < III.length; i++) {
                    III[i] = II[i] - I[i];
                }
            }

            // 增加 aVR
            leedsPoles[channel] = -86;
            // Halves truncate toward zero: with those values aVR = -200, aVL = -50 and aVF = 250.
            int[] aVR = new int[I.length];
            for (int i = 0; i < aVR.length; i++) {
                aVR[i] = -(I[i] + II[i]) / 2;
            }
            // Derived rows follow the raw rows, matching codes -86, -85 and -84 stored at channel,
            // channel + 1 and channel + 2.
            ecgArray = ArrayUtils.append(ecgArray, aVR);

            // 增加 aVL
            leedsPoles[channel + 1] = -85;
            int[] aVL = new int[I.length];
            for (int i = 0; i < aVL.length; i++) {
                aVL[i] = (I[i] - III[i]) / 2;
            }
            ecgArray = ArrayUtils.append(ecgArray, aVL);

            // 增加 aVF
            leedsPoles[channel + 2] = -84;
            int[] aVF = new int[II.length];
            for (int i = 0; i < aVF.length; i++) {
                aVF[i] = (II[i] + III[i]) / 2;
            }
            ecgArray = ArrayUtils.append(ecgArray, aVF);
        }
        return ecgArray;
    }


    /**
     * Read by convertToMultiVoltage; getPDFPoints overwrites it from the header.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * convertMulti may later extend this array.
     */
    public void setLeedPoles(byte[] leedsPoles) {
        this.leedsPoles = leedsPoles;
    }

    /**
     * 将二维数转换为多通道电压
     */
    public float[][] convertToMultiVoltage(int[][] multiChannelEcgData) {

        // One voltage row per input row, with the same length.
        float[][] multiChannelVoltageData = new float[multiChannelEcgData.length][];
        // e.g. gain 10 gives 0.01, applied to every sample after getShowEcg.
        float kValue = gain / 1000f;
        for (int i = 0; i < multiChannelEcgData.length; i++) {
            int[] channelEcgData = multiChannelEcgData[i];
            /** 原始数据对应的电压值 */
            float[] channelVoltageData = new float[channelEcgData.length];
            for (int j = 0; j < multiChannelEcgData[i].length; j++) {
                channelVoltageData[j] = Utils.toEcgVoltageWithFileTypeExJka(Utils.getShowEcg(channelEcgData[j]), kValue);
            }
            multiChannelVoltageData[i] = channelVoltageData;
        }

        return multiChannelVoltageData;
    }
}
