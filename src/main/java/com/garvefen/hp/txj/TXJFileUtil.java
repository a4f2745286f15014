/*
 * Writes one ECG recording to a data file and links that file to an event row in the database.
 * Each public method works out a start and end time and builds a file path from a timestamp. It
 * then creates or empties the file and assembles, in memory, the file head from createTxjFileHead,
 * a packet head from createTxjPacketHead and the raw sample bytes, before passing the whole buffer
 * to DataEncrypt to write. Next it looks up the current user's newest event that has no file yet,
 * stores the path and MD5 on it and returns it. The file head reads shared state: the stored user
 * id, the connected device name and the global encryption switch.
 */
package com.garvefen.hp.txj;

import android.text.TextUtils;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.ble.entity.MrecordBean;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 产生数据，自动保存到文件，保存到数据库
 */
public class TXJFileUtil {
    static String TAG = "TXJFileUtil";
    /**
     * The data-type byte 0x22 picks the file extension through FileInfo and is also written into
     * the head's data-type field, so the extension and the stored type always agree.
     */
    private final static int FILT_TYPE_TXJALL = 0x22;//数据类型

    /**
     * 将历史数据保存为心电文件
     *
     * @param timeMillis 事件时间，数据从其前30秒开始
     */
    public static TXJEvent saveHisEcgToFile(MrecordBean mrecordBean, long timeMillis, String mEventTime) {

        String filePath = "";
        long startTime;
        long endTime;
        long duration = 60000;//1分钟 单位毫秒

        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

        File file = null;

        RandomAccessFile randomAccessFile = null;
        // The window is one minute centred on the event. For example, timeMillis 100000 gives
        // startTime 70000 and endTime 130000.
        startTime = timeMillis - 30 * 1000;//30秒
        endTime = startTime + duration;

        TXJEvent txjEvent = null;
        try {
            // The path comes from timeMillis alone, so two calls with the same event time resolve
            // to the same file, and the later call empties and rewrites it.
            String highFileDir = FileUtils.getSensorPath(timeMillis);
            String chTime = DateUtils.getTimeString(timeMillis, 6);
            filePath = highFileDir + File.separator + chTime + FileInfo.getExtendNameByDataType((byte) FILT_TYPE_TXJALL);
            file = new File(filePath);
            // "rw" creates the file if it is absent; an existing one is truncated.
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.setLength(0);

            //组装需要加密的数据
            //A.头文件信息
            byte[] arr = createTxjFileHead(startTime, endTime, FILT_TYPE_TXJALL, 0);
            mByteArrayOutputStream.write(arr);

            // A null rawData throws at the next line inside the try, which leaves the
            // just-truncated file empty and returns null.
            byte[] mpacketData = mrecordBean.rawData;

            //B.包头信息 mrecordBean.rawData.length
            byte[] arrPkHead = createTxjPacketHead(startTime, mpacketData.length);
            mByteArrayOutputStream.write(arrPkHead);

            //C.包数据
            mByteArrayOutputStream.write(mpacketData);

            //D.加密数据开始
            if (XJKApplication.enableEncypt) {
                // The buffer is the head followed by the packet head and the data, so its first
                // V3_FILE_HEAD_LEN bytes are exactly the head built above. Both branches make the
                // same call; the switch only changes the flag bytes inside the head.
                List<Integer> listLen = new ArrayList<>();
                listLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);//不加密文件头
                ArrayList<Integer> integers = new ArrayList<>();
                DataEncrypt.bigPacketEncryptFromBytes(randomAccessFile, mByteArrayOutputStream.toByteArray(), listLen, integers);
            } else {
                List<Integer> listLen = new ArrayList<>();
                listLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);//不加密文件头
                ArrayList<Integer> integers = new ArrayList<>();
                DataEncrypt.bigPacketEncryptFromBytes(randomAccessFile, mByteArrayOutputStream.toByteArray(), listLen, integers);
            }

            //保存事件
            QueryBuilder qb = new QueryBuilder(TXJEvent.class);
            // The sentinel "1900-01-01 00:00:00" means no specific event, so any of the user's
            // events still without a file match. The descending createTime order makes
            // events.get(0) the newest one.
            if ("1900-01-01 00:00:00".equals(mEventTime)) {
                qb.where("userId=? and dataFilePath is null", SharedUtils.getString("key_user_id"));
                qb.appendOrderDescBy("createTime");
            } else {
                // Otherwise only a pending event whose eventTime string is exactly equal is
                // updated.
                qb.where("userId=? and dataFilePath is null and eventTime==?", SharedUtils.getString("key_user_id"), mEventTime);
                qb.appendOrderDescBy("createTime");
            }
            List<TXJEvent> events = DataBaseHelper.getInstance().query(qb);
            if (events != null && events.size() > 0) { // 更新事件
                txjEvent = events.get(0);
                txjEvent.setDataFilePath(file.getPath());
                // The MD5 is taken from the file on disk after the write call, so it covers the
                // bytes as stored, whether or not they were encrypted.
                txjEvent.setDataFileMD5(SecurityUtils.md5(file));
                DataBaseHelper.getInstance().save(txjEvent);
                XJKLog.i(TAG, "保存事件数据：" + file.getPath());
            } else {
                // With no matching event, the file stays on disk, nothing references it, and null
                // is returned.
                XJKLog.i(TAG, "没有找到事件信息");
            }

        } catch (Exception e) {
            // Failures are only printed. The caller gets null, or the event found before the
            // failure, with no way to tell that the update was lost.
            e.printStackTrace();
        } finally {
            try {
                // Each close has its own try, so a file that was never opened (still null here)
                // does not stop the byte stream from being closed.
                randomAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mByteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return txjEvent;
    }

    /**
     * 手工创建实时心电数据保存文件，并且保存事件到数据库
     *
     * @param data       心电数据
     * @param timeSample 数据开始时间
     * @param eventTime  事件时间
     */
    public static TXJEvent manufactureSaveRealEcgToFile(byte[] data, long timeSample, String eventTime) {

        long startTime;
        long endTime;
        // The stored multiplier counts 30-second units and defaults to 1. A setting of 2 gives
        // 60000 ms, so endTime = timeSample + 60000.
        long duration = SharedUtils.getInt("switch_txj_ecg_times", 1) * 30 * 1000;//时间长度 单位毫秒

        File file = null;
        new DateUtils();
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        RandomAccessFile output = null;

        // Unlike the history method, the window starts at the sample time itself, and the
        // directory and file name are derived from that start.
        startTime = timeSample;
        endTime = startTime + duration;
        TXJEvent txjEvent = null;
        try {
            String highFileDir = FileUtils.getSensorPath(startTime);
            String chTime = DateUtils.getTimeString(startTime, 6);
            String filePath = highFileDir + File.separator + chTime + FileInfo.getExtendNameByDataType((byte) FILT_TYPE_TXJALL);
            file = new File(filePath);
            output = new RandomAccessFile(file, "rw");
            output.setLength(0);

            //组装需要存储的文件数据
            /* 1.头文件信息 */
            byte[] arr = createTxjFileHead(startTime, endTime, FILT_TYPE_TXJALL, 0);
            mByteArrayOutputStream.write(arr);
            /* 2.包头信息  */
            byte[] arrPkHead = createTxjPacketHead(startTime, data.length);
            mByteArrayOutputStream.write(arrPkHead);
            /* 3.包数据*/
            mByteArrayOutputStream.write(data);
            if (XJKApplication.enableEncypt) {
                /* 4.加密数据开始 */
                List<Integer> listLen = new ArrayList<>();
                listLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);//不加密文件头
                ArrayList<Integer> integers = new ArrayList<>();
                DataEncrypt.bigPacketEncryptFromBytes(output, mByteArrayOutputStream.toByteArray(), listLen, integers);
            } else {
                List<Integer> listLen = new ArrayList<>();
                listLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);//不加密文件头
                ArrayList<Integer> integers = new ArrayList<>();
                DataEncrypt.bigPacketEncryptFromBytes(output, mByteArrayOutputStream.toByteArray(), listLen, integers);
            }

            QueryBuilder qb = new QueryBuilder(TXJEvent.class);
            if ("1900-01-01 00:00:00".equals(eventTime)) {
                qb.where("userId=? and dataFilePath is null", SharedUtils.getString("key_user_id"));
                qb.appendOrderDescBy("createTime");
            } else {
                qb.where("userId=? and dataFilePath is null and eventTime==?", SharedUtils.getString("key_user_id"), eventTime);
                qb.appendOrderDescBy("createTime");
            }
            List<TXJEvent> events = DataBaseHelper.getInstance().query(qb);
            if (events != null && events.size() > 0) { // 更新事件
                txjEvent = events.get(0);
                txjEvent.setDataFilePath(file.getPath());
                txjEvent.setDataFileMD5(SecurityUtils.md5(file));
                DataBaseHelper.getInstance().save(txjEvent);
                XJKLog.i(TAG, "保存事件数据：" + file.getPath());
            } else { // 创建事件
                XJKLog.i(TAG, "没有找到事件信息");
                // When no pending event exists, a new type-1 event is inserted with the given
                // eventTime. On the normal path this method therefore returns an event whenever
                // the file was written.
                txjEvent = new TXJEvent();
                txjEvent.setUserId(SharedUtils.getString("key_user_id"));
                txjEvent.setEventTime(eventTime);
                // createTime is set from the current clock; it is the field both lookups sort by
                // to pick the newest pending event.
                txjEvent.setCreateTime(System.currentTimeMillis());
                txjEvent.setDeleteTime(0);
                txjEvent.setDelete(false);
                txjEvent.setDataFileMD5(null);
                txjEvent.setDataFilePath(null);
                txjEvent.setUploadServer(false);
                txjEvent.setType(1);
                txjEvent.setDataFilePath(file.getPath());
                txjEvent.setDataFileMD5(SecurityUtils.md5(file));
                // The new row is inserted, whereas the update branch calls save on a row that was
                // loaded.
                DataBaseHelper.getInstance().insert(txjEvent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mByteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return txjEvent;
    }

    /**
     * 创建txj格式的文件头
     *
     * @param startTime 心电图数据开始时间
     * @param endTime   心电图数据结束时间
     * @param extra     数据类型
     * @param address   写入文件头的地址，为0时不写入
     */
    private static byte[] createTxjFileHead(long startTime, long endTime, int extra, long address) {

        // Fields are copied into this buffer at a running offset `from`; any region that is
        // skipped stays zero.
        byte[] txjFileHead = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        byte[] userIdByte;
        byte[] watchIdBytes;
        try {

            //用户ID
            String userId = SharedUtils.getString("key_user_id");
            String watchId = BLEController.getController().getCurrentDeviceName();
            // The user id is UTF-8 encoded and cut to 32 bytes, and shorter ids are zero-padded.
            userIdByte = new byte[32];
            try {
                byte[] idBytes = userId.getBytes("utf-8");
                System.arraycopy(idBytes, 0, userIdByte, 0, Math.min(idBytes.length, 32));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            //设备名，最多13个字节
            watchIdBytes = new byte[13];
            // The fallback name is exactly 13 bytes and fills the field. Real names longer than 13
            // bytes are cut at the byte level.
            if (TextUtils.isEmpty(watchId)) {
                String UnKownWatchId = "UnKownWatchId";
                byte[] nameBytes = UnKownWatchId.getBytes("utf-8");
                System.arraycopy(nameBytes, 0, watchIdBytes, 0, nameBytes.length);
            } else {
                byte[] nameBytes = watchId.getBytes("utf-8");
                int MaxWatchLeng = nameBytes.length;
                System.arraycopy(nameBytes, 0, watchIdBytes, 0, MaxWatchLeng > 13 ? 13 : MaxWatchLeng);
            }
            //客户端版本
            byte[] clientVersion = new byte[1];
            clientVersion[0] = 4;
            //文件标志
            byte[] fileTag = "XJKDATA".getBytes("utf-8");
            //手机标志
            byte phoneFlag = 5;
            //绑定的手表地址
            byte[] watchAddressByte = CommonUtils.shortToBytesNet((short) 0);

            //数据开始时间点
            byte[] startTimeDecimal = CommonUtils.longToBytesNet(startTime);
            //数据截止时间点
            byte[] endTimeDecimal = CommonUtils.longToBytesNet(endTime);
            //数据类型
            byte dataType = (byte) extra;

            //当前采样率 占4个字节
            float sampleRateCurrent = 256;
            // The raw IEEE 754 bits of 256.0f (0x43800000) are written, not the integer 256. The
            // two conversion factors below are encoded the same way.
            byte[] sampleRateCurByte = CommonUtils.intToBytesNet(Float.floatToIntBits(sampleRateCurrent));

            //电流转换系数 占4个字节
            float eCurrentMeter = 256;
            byte[] eCurrentMeterByte = CommonUtils.intToBytesNet(Float.floatToIntBits(eCurrentMeter));

            //电压转换系数 占4个字节
            float eVoltageMeter = 256;
            byte[] eVoltageMeterByte = CommonUtils.intToBytesNet(Float.floatToIntBits(eVoltageMeter));

            //最高心率 占1个字节
            int eHeartRateHegh = 256;
            // A cast to byte keeps the low 8 bits, so 256 is stored as 0 in both heart-rate bytes.
            byte bEHeartRateHegh = (byte) eHeartRateHegh;
            //最低心率 占1个字节
            int eHeartRateLw = 256;
            byte bEHeartRateLow = (byte) eHeartRateLw;
            //LeadOff 占1个字节
            int leadOff = 8;
            byte bLeadOff = (byte) leadOff;
            //运动标志
            byte bExerciseFlag = 1;
            //运动步数 占2个字节
            int exerciseSteps = 0;
            byte[] bExerciseSteps = CommonUtils.shortToBytesNet((short) exerciseSteps);
            //mask 占1个字节
            int mask = 16;
            byte mtmask = (byte) mask;

            // An address of 0 leaves these four bytes zero; both callers in this class pass 0.
            byte[] address_byte = new byte[4];
            if (address != 0) {
                address_byte = CommonUtils.intToBytesNet((int) address);
            }

            //复制开始
            int from = 0;

            System.arraycopy(clientVersion, 0, txjFileHead, from, clientVersion.length);
            from += clientVersion.length;
            System.arraycopy(fileTag, 0, txjFileHead, from, fileTag.length);
            from += fileTag.length;
            //文件头长度占2个字节，最后写入
            int headLenFrom = from;
            from += 2;
            // Offsets from here: user id 10–41, device name 42–54, phone flag 55, watch address
            // 56–57, start time 58–65, end time 66–73, data type 74.
            System.arraycopy(userIdByte, 0, txjFileHead, from, userIdByte.length);
            from += userIdByte.length;

            System.arraycopy(watchIdBytes, 0, txjFileHead, from, watchIdBytes.length);
            from += watchIdBytes.length;
            txjFileHead[from] = phoneFlag;
            from += 1;
            System.arraycopy(watchAddressByte, 0, txjFileHead, from, watchAddressByte.length);
            from += watchAddressByte.length;
            System.arraycopy(startTimeDecimal, 0, txjFileHead, from, startTimeDecimal.length);
            from += startTimeDecimal.length;
            System.arraycopy(endTimeDecimal, 0, txjFileHead, from, endTimeDecimal.length);
            from += endTimeDecimal.length;
            txjFileHead[from] = dataType;
            from += 1;
            // Sample rate 75–78, current factor 79–82, voltage factor 83–86, reserved byte 87, two
            // more copies of the sample rate 88–95, heart rates 96–97, then reserved 98–101.
            System.arraycopy(sampleRateCurByte, 0, txjFileHead, from, sampleRateCurByte.length);
            from += sampleRateCurByte.length;
            System.arraycopy(eCurrentMeterByte, 0, txjFileHead, from, eCurrentMeterByte.length);
            from += eCurrentMeterByte.length;
            System.arraycopy(eVoltageMeterByte, 0, txjFileHead, from, eVoltageMeterByte.length);
            from += eVoltageMeterByte.length;
            //预留1个字节
            from += 1;
            //两个4字节参数，取值同采样率
            System.arraycopy(sampleRateCurByte, 0, txjFileHead, from, sampleRateCurByte.length);
            from += sampleRateCurByte.length;
            System.arraycopy(sampleRateCurByte, 0, txjFileHead, from, sampleRateCurByte.length);
            from += sampleRateCurByte.length;
            txjFileHead[from] = bEHeartRateHegh;
            from += 1;
            txjFileHead[from] = bEHeartRateLow;
            from += 1;
            //预留4个字节
            from += 4;
            // Lead-off 102, exercise flag 103, step count 104–105, mask 106.
            txjFileHead[from] = bLeadOff;
            from += 1;
            txjFileHead[from] = bExerciseFlag;
            from += 1;
            System.arraycopy(bExerciseSteps, 0, txjFileHead, from, 2);
            from += 2;
            txjFileHead[from] = mtmask;
            from += 1;
            //加密标志，共3个字节
            if (XJKApplication.enableEncypt) {
                txjFileHead[from] = 0x01;
                from += 2;
                txjFileHead[from] = 0x02;
                from += 1;
            } else {
                from += 3;
            }
            // The address occupies 110–113. The 37 bytes after it, 114–150, are left zero as the
            // check-value area and are not computed here.
            if (address != 0) {
                System.arraycopy(address_byte, 0, txjFileHead, from, 4);
            }
            from += 4;
            //校验值
            from += 37;
            // Header length as counted above: 151 bytes (V3_FILE_HEAD_LEN).
            byte[] allHeadLen = CommonUtils.shortToBytesNet((short) from);

            //写入文件头长度
            System.arraycopy(allHeadLen, 0, txjFileHead, headLenFrom, allHeadLen.length);

            // The head is trimmed to the counted length. Callers pass V3_FILE_HEAD_LEN as the
            // unencrypted prefix length, which relies on the two being equal.
            byte[] fileHeadByteArray = new byte[from];
            System.arraycopy(txjFileHead, 0, fileHeadByteArray, 0, from);
            return fileHeadByteArray;
        } catch (UnsupportedEncodingException e) {
            XJKLog.d(TAG, "创建文件头出错:" + e.toString());
            // On an encoding error, the untrimmed, partly filled buffer is returned instead.
            return txjFileHead;
        }
    }

    /**
     * 创建txj格式的包头信息
     *
     * @param timeSample 包的时间
     * @param packetLen  包长
     */
    private static byte[] createTxjPacketHead(long timeSample, int packetLen) {

        //创建包头
        byte[] packetHead = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];

        // Layout: start time at 0–7, a fixed duration of 60000 at 8–11, then packetLen twice at
        // 12–15 and 16–19. The duration does not follow the caller's window. For example, 15360
        // data bytes put 15360 in both count fields.
        byte[] initTimeByte = CommonUtils.longToBytesNet(timeSample);
        byte[] packetLenByte = CommonUtils.intToBytesNet(60000);//时间长度，固定为60秒
        byte[] sampleCountByte = CommonUtils.intToBytesNet(packetLen);
        byte[] packetCountByte = CommonUtils.intToBytesNet(packetLen);

        //复制包头数据
        System.arraycopy(initTimeByte, 0, packetHead, 0, initTimeByte.length);
        // The first copy uses offset 0 directly, and `from` starts counting only after it, so the
        // offsets come out the same.
        int from = 0;
        //开始时间复制完
        from += initTimeByte.length;
        System.arraycopy(packetLenByte, 0, packetHead, from, packetLenByte.length);
        from += packetLenByte.length;
        //时间长度复制完
        System.arraycopy(sampleCountByte, 0, packetHead, from, sampleCountByte.length);
        from += sampleCountByte.length;
        System.arraycopy(packetCountByte, 0, packetHead, from, packetCountByte.length);
        from += packetCountByte.length;
        return packetHead;
    }
}
