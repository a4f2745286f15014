/*
 * Buffers the ECG packets received during a data-marking session in a temporary file, then turns
 * them into a finished file with a rebuilt header, the packet data and a table of packet offsets,
 * and builds a database record for it. prepare must run first: it parses the register message,
 * opens the temp file, reserves the header area and may insert a record. push decodes each packet
 * and appends a packet head, the samples and fall-off bytes, and it records where the packet
 * starts. finish closes the temp file, optionally saves it and deletes it. All three queue their
 * work on one pool created with size 1, and those tasks read and write the same fields.
 */
package com.garvefen.hp.txj3.mark;

import android.util.Log;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.txj3.ble.Txj3Data;
import com.garvefen.hp.txj3.ble.bean.Txj3LeedsBean;
import com.garvefen.hp.txj3.decode.Txj3RealECGDecoder;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.websocket.WebSocketMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//数据注记中蓝牙命令数据保存到文件存储
public class BluetoothMarkSave {
    private final String TAG = "BluetoothMarkSave";
    /**
     * Pool created with size 1 and a zero delay, which the constructor sets; prepare, push and
     * finish queue their work here instead of running on the caller's thread.
     */
    private final ThreadPool threadPool = new ThreadPool(1);
    /**
     * Open handle on tempFile; it is null before prepare succeeds and after finish, and push drops
     * data while it is null.
     */
    private RandomAccessFile randomAccessFile;
    private final Txj3LeedsBean txj3LeedsBean;
    private long startTime;
    /**
     * Running timestamp of the next packet, advanced by createPacketHead; after the last packet it
     * is written as the file's end time.
     */
    private long periodTime;
    /**
     * Static, so every instance shares it; stringTxt reassigns it on each call.
     */
    private static FileWriter fileWriter;
    private File tempFile;
    private OnSaveFinishListener onSaveFinishListener;

    /**
     * Byte offset in tempFile where the next packet head will start; it begins right after the
     * reserved header.
     */
    private int packetIndex;
    /**
     * Start offset of each written packet, in write order; saveFile appends them after the packet
     * data.
     */
    private final List<Integer> packetIndexes = new ArrayList<>();

    public long getStartTime() {
        return startTime;
    }

    private RTMessageProtoOuterClass.RegisterInfo registerInfo;

    public BluetoothMarkSave() {
        threadPool.setDelay(0);
        // The lead info is taken once, at construction; if it is null, push discards every packet.
        txj3LeedsBean = Txj3Data.getCurrentLeedsInfo();
    }

    public void prepare(final byte[] data) {
        Log.i(TAG, "设置导联信息");
        threadPool.excute(() -> {
            registerInfo = WebSocketMessage.parseRegisterMessage(data);
            // The temp file is named after the current time in milliseconds; if it cannot be
            // opened, tempFile is cleared and randomAccessFile stays null, so later pushes drop
            // their data.
            tempFile = new File(FileDirUtils.getDirFilePath(null) + System.currentTimeMillis() + ".tx3");
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            try {
                randomAccessFile = new RandomAccessFile(tempFile, "rw");
            } catch (FileNotFoundException e) {
                Log.e(TAG, "e:", e);
                tempFile = null;
                return;
            }
            try {
                // Reserves the header area with fixed leading bytes and zeros; saveFile later
                // writes a full header in its place, rebuilt through ECGFileHeadV3.
                byte[] bytes = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                bytes[0] = 6;
                bytes[1] = 88;
                bytes[2] = 74;
                bytes[3] = 75;
                bytes[4] = 68;
                bytes[5] = 65;
                bytes[6] = 84;
                bytes[7] = 65;
                randomAccessFile.write(bytes);
                packetIndex = ECGFileHeadV3.V3_FILE_HEAD_LEN;

                startTime = registerInfo.getStartTime();
                // A start time of zero means the register message carried none; push then takes it
                // from the first decoded packet, and no record is created here.
                if (startTime != 0) {
                    createEcgRecord();
                }
            } catch (Exception e) {
                Log.e(TAG, "e:", e);
            }
        });
    }

    /**
     * Looks up the current user's row whose start time string matches, reuses it or makes a new
     * ECGInfo, fills it in and inserts it. The string is startTime plus 2000 ms, so a startTime of
     * 1000 is formatted from 3000.
     */
    private void createEcgRecord() {
        Log.i(TAG, "创建ecg信息:" + registerInfo.getStartTime());
        String startTimeString;
        startTimeString = DateUtils.format_yyyyMMddHHmmss(startTime + 2000);
        ECGInfo ecgInfo;
        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                .whereEquals("userId", SharedUtils.getString("key_user_id"))
                .whereAppendAnd()
                .whereEquals("startTime", startTimeString);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
        if (ecgInfos != null && ecgInfos.size() > 0) {
            ecgInfo = ecgInfos.get(0);
        } else {
            ecgInfo = new ECGInfo();
        }
        ecgInfo.deviceTypeVer = "jka";
        // The id is regenerated from the current time even when an existing row is reused.
        ecgInfo.id = "txm" + System.currentTimeMillis();
        ecgInfo.startTime = startTimeString;
        ecgInfo.jkaStartTimeInDevice = startTime;
        ecgInfo.userId = SharedUtils.getString("key_user_id");
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime));
        ecgInfo.year = c.get(Calendar.YEAR);
        // Month and day are packed as decimal numbers: month 3 of year Y gives Y*100+3, and day 7
        // of that month gives (Y*100+3)*100+7.
        ecgInfo.month = ecgInfo.year * 100 + c.get(Calendar.MONTH) + 1;
        ecgInfo.day = ecgInfo.month * 100 + c.get(Calendar.DAY_OF_MONTH);
        ecgInfo.isShow = true;
        ecgInfo.saveFilePayType = 1;
        DataBaseHelper.getInstance().insert(ecgInfo);
    }

    public void push(final byte[] data) {
        Log.i(TAG, "添加数据");
        threadPool.excute(() -> {
            if (registerInfo == null || txj3LeedsBean == null) {
                return;
            }
            if (randomAccessFile == null) {
                Log.e(TAG, "已写出缓存，数据丢弃");
                return;
            }
            // A new decoder is configured for every packet from the register info and the lead
            // info.
            Txj3RealECGDecoder txj3RealECGDecoder = new Txj3RealECGDecoder();
            txj3RealECGDecoder.setChannel((byte) registerInfo.getByChannels());
            txj3RealECGDecoder.setChannelBits((byte) registerInfo.getByChannelBits());
            txj3RealECGDecoder.setHardVer(registerInfo.getByHardVer());
            txj3RealECGDecoder.setLeedsPoles(txj3LeedsBean.getLeeds());
            txj3RealECGDecoder.setCenterPoles((byte) txj3LeedsBean.getCenterPoles());
            // 32-bit samples use 250 Hz and gain 6; any other width uses 256 Hz and gain 300.
            if (registerInfo.getByChannelBits() == 32) {
                txj3RealECGDecoder.setfEcgSample(250);
                txj3RealECGDecoder.setGain(6);
            } else {
                txj3RealECGDecoder.setfEcgSample(256f);
                txj3RealECGDecoder.setGain(300);
            }
            txj3RealECGDecoder.decode(data);
            // This must run before createPacketHead, which seeds periodTime from startTime on the
            // first packet.
            if (startTime == 0) {
                startTime = txj3RealECGDecoder.getStartTime();
            }
            byte[] datas = txj3RealECGDecoder.getData();
            try {
                // The offset is recorded before writing, so it points at this packet's head.
                packetIndexes.add(packetIndex);
                byte[] datapackethead = createPacketHead(datas.length);
                byte[] endData = txj3RealECGDecoder.getFallOff();
                randomAccessFile.write(datapackethead);
                randomAccessFile.write(datas);
                randomAccessFile.write(endData);
                // For example, with packetIndex 1000, a 20-byte head, 1536 data bytes and 4
                // fall-off bytes, the next packet starts at 2560.
                packetIndex = packetIndex + datapackethead.length + datas.length + endData.length;
                XJKLog.d(TAG, "packetIndex = " + packetIndex + " dataLength = " + data.length + "saveDataLength = " + (datapackethead.length + datas.length + endData.length) + " packetIndexes size = " + packetIndexes.size());
                // Also appends a hex dump of the decoded samples, followed by a blank line, to
                // ecgSave_test.txt.
                stringTxt(BLE_Utils_.bytesToHexString(datas) + "\n" + "\n", "ecgSave_test");
            } catch (Exception e) {
                XJKLog.e(TAG, "e:", e);
            }
        });
    }

    /**
     * Opens the file in append mode on every call, writes the text and closes it; any exception is
     * printed and swallowed.
     */
    public static void stringTxt(String result, String fileName) {
        try {
            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
            String filePaths = FileDirUtils.getDirFilePath("txt") + fileName + ".txt";
            fileWriter = new FileWriter(filePaths, true);
            fileWriter.flush();
            fileWriter.write(result);
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because it is queued on the same pool, this runs after the push tasks queued before it.
     */
    public void finish(final boolean isSave) {
        Log.i(TAG, "开始保存:" + isSave);
        threadPool.excute(() -> {
            if (randomAccessFile != null) {
                try {
                    // The temp file is closed before saveFile reopens it for reading, and is
                    // deleted afterwards whether or not it was saved.
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                randomAccessFile = null;
            }
            if (isSave) {
                saveFile();
            }
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
        });
    }

    /**
     * Writes a rebuilt header, the temp file's packet data and the offset table to a .tx3mrk file
     * whose path is derived from startTime. Success is reported through createEcgInfo; failure
     * closes both streams and calls the listener with nulls.
     */
    private void saveFile() {
        Date startDate = new Date(startTime);
        String fileTime = DateUtils.getTimeString(startDate.getTime(), 6);
        String savePath = FileUtils.getSensorPath(startDate.getTime()) + File.separator + fileTime
                + ".tx3mrk";
        File saveFile = new File(savePath);
        RandomAccessFile readFile = null;
        RandomAccessFile writeFile = null;
        try {
            readFile = new RandomAccessFile(tempFile, "r");
            writeFile = new RandomAccessFile(saveFile, "rw");
            ECGFileHeadV3 ecgFileHead = ECGFileHeadV3.fromFile(tempFile.getAbsolutePath());
            // Starts from the header read back out of the temp file, then overwrites its fields
            // with the register info, the sample rates and the start and end times.
            ecgFileHead.reSetByHeadLen();
            ecgFileHead.setStartTime(startTime);
            ecgFileHead.setEndTime(periodTime);
            ecgFileHead.setByChannels((byte) registerInfo.getByChannels());
            ecgFileHead.setByChannelBits((byte) registerInfo.getByChannelBits());
            ecgFileHead.setByWellsonChannelIndex((byte) registerInfo.getByWellsonChannelIndex());
            ecgFileHead.setByElectrodeIndex(registerInfo.getByElectrodeIndex().toByteArray());
            ecgFileHead.setfEcgSample(256);
            ecgFileHead.setfAccSample(32);
            ecgFileHead.setDataType((byte) 41);
            // The tail start position is the temp file's length, taken after finish closed it.
            ecgFileHead.setTailBeginPos((int) tempFile.length());
            ecgFileHead.setByUserId(SharedUtils.getString("key_user_id"));
            DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
            if (lastDeviceInfo != null) {
                ecgFileHead.setByWatchId(lastDeviceInfo.deviceId);
            }
            writeFile.write(ecgFileHead.read());
            // Skips the temp file's reserved header and copies the rest in 4096-byte chunks.
            readFile.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] datas = new byte[4096];
            int length = 0;
            while ((length = readFile.read(datas)) != -1) {
                writeFile.write(datas, 0, length);
            }
            readFile.close();
            XJKLog.d(TAG, "dataLength " + "  file Length after write file end = " + saveFile.length());
            for (Integer integer : packetIndexes) {
                // Each offset is written as a 4-byte value using the flag passed to valueToBytes.
                byte[] bytes = CommonUtils.valueToBytes(integer, 4, true);
                writeFile.write(bytes);
            }
            XJKLog.d(TAG, "dataLength " + "  file Length end write file end = " + saveFile.length());
            writeFile.close();
            createEcgInfo(saveFile);
        } catch (Exception e) {
            XJKLog.e(TAG, "保存出错:", e);
            FileUtils.closeStream(readFile);
            FileUtils.closeStream(writeFile);
            if (onSaveFinishListener != null) {
                onSaveFinishListener.onSaveFinish(null, null);
            }
        }
    }

    private void createEcgInfo(File file) {
        Log.i(TAG, "创建ecg信息:" + file);
        // Uses the same startTime plus 2000 ms string as createEcgRecord, so ecgInfo can find the
        // row inserted there; the record built here is handed to the listener but not inserted.
        String startTimeString = DateUtils.format_yyyyMMddHHmmss(startTime + 2000);
        String endTimeString = DateUtils.format_yyyyMMddHHmmss(periodTime);
        ECGInfo ecgInfo = ecgInfo(file, startTimeString, endTimeString);
        if (onSaveFinishListener != null) {
            onSaveFinishListener.onSaveFinish(ecgInfo.id, ecgInfo);
        }
    }

    /**
     * The record of a saved file: the user's row with that start time, or a new ECGInfo, filled in
     * from the file. BluetoothHistorySave builds its records with it too.
     */
    static ECGInfo ecgInfo(File file, String startTimeString, String endTimeString) {
        ECGInfo ecgInfo;
        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                .whereEquals("userId", SharedUtils.getString("key_user_id"))
                .whereAppendAnd()
                .whereEquals("startTime", startTimeString);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
        if (ecgInfos != null && ecgInfos.size() > 0) {
            ecgInfo = ecgInfos.get(0);
        } else {
            ecgInfo = new ECGInfo();
        }
        // A fresh id is assigned, replacing the id of any reused row.
        ecgInfo.id = "txm" + System.currentTimeMillis();
        ecgInfo.path = file.getAbsolutePath();
        ecgInfo.filterPath = file.getPath();
        ecgInfo.size = file.length();
        ecgInfo.deviceNumber = FileInfo.getDeviceNumberFromFile(file.getAbsolutePath());
        // Size and md5 are read from the finished file.
        ecgInfo.md5 = SecurityUtils.md5(file);
        ecgInfo.startTime = startTimeString;
        ecgInfo.endTime = endTimeString;
        ecgInfo.userId = SharedUtils.getString("key_user_id");
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime));
        ecgInfo.year = c.get(Calendar.YEAR);
        ecgInfo.month = ecgInfo.year * 100 + c.get(Calendar.MONTH) + 1;
        ecgInfo.day = ecgInfo.month * 100 + c.get(Calendar.DAY_OF_MONTH);
        ecgInfo.isShow = true;
        ecgInfo.saveFilePayType = 1;
        return ecgInfo;
    }

    /**
     * Builds the packet head: bytes 0–7 hold periodTime, 8–11 hold the duration in ms, and 12–15
     * and 16–19 both hold dataLength. The duration is dataLength / 256 / channels / bytesPerSample
     * * 1000 in integer steps: 1536 bytes with 2 channels of 24 bits gives 6, 3, 1 and then 1000
     * ms. A packet shorter than 256 samples per channel gives 0.
     */
    private byte[] createPacketHead(long dataLength) {
        int bytePerSample = registerInfo.getByChannelBits() / 8;
        long nTime = 0;
        long temp = (dataLength / 256 / registerInfo.getByChannels() / bytePerSample * 1000);
        nTime = temp;
        // The first packet starts at startTime.
        if (periodTime == 0) {
            periodTime = startTime;
        }
        byte[] bytes = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
        System.arraycopy(CommonUtils.valueToBytes(periodTime, 8, true), 0, bytes, 0, 8);
        System.arraycopy(CommonUtils.valueToBytes(temp, 4, true), 0, bytes, 8, 4);
        System.arraycopy(CommonUtils.valueToBytes(dataLength, 4, true), 0, bytes, 12, 4);
        System.arraycopy(CommonUtils.valueToBytes(dataLength, 4, true), 0, bytes, 16, 4);
        // Advances the clock, so the next packet's head is stamped with the time this packet ends.
        periodTime = periodTime + nTime;
        return bytes;
    }

    /**
     * ecgId and ecgInfo are both null when saving failed.
     */
    public interface OnSaveFinishListener {
        void onSaveFinish(String ecgId, ECGInfo ecgInfo);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    /**
     * Must be set before finish runs, or the save result goes unreported.
     */
    public void setOnSaveFinishListener(OnSaveFinishListener onSaveFinishListener) {
        this.onSaveFinishListener = onSaveFinishListener;
    }
}
