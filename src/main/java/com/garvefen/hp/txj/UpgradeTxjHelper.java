/*
 * Upgrades a BLE device's firmware through BLEController, sending the file in 16-byte chunks.
 * setUpdate opens the file, registers the single shared instance as the BLE reply listener and
 * starts a worker HandlerThread. startUpgrad then posts the first query. Each reply reaches
 * onDataChange, which decodes the packet type and posts the next step to UpgradTxjHandler: query,
 * switch to boot mode if needed, write a chunk, or switch back to the app. The handler builds each
 * 20-byte command and sends it on the worker thread, while progress, stage and completion go to
 * the UpgradeListener.
 */
package com.garvefen.hp.txj;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.ble.DataChangeLisener;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 升级同心结升级帮助类
 * <p>
 * ##必须先转成boot模式才能升级##
 *
 * </p>
 *
 */

public class UpgradeTxjHelper implements DataChangeLisener {

    /**
     * 版本号信息
     */
    private byte[] version;

    private static String TAG = "UpgradeTxjHelper";

    private BLEController bleHelper;

    /**
     * Holder class: it is initialized once, on the first getUpgradeTxjHelper call, so only one
     * instance is ever built.
     */
    private static class Create {
        private static final UpgradeTxjHelper UPGRADE_TXJ_HELPER =
                new UpgradeTxjHelper();
    }


    /**
     * 获取该帮助类单例对象
     *
     * @return UpgradeTxjHelper单例对象
     */
    public  static UpgradeTxjHelper getUpgradeTxjHelper() {
        return Create.UPGRADE_TXJ_HELPER;
    }

    private final int COMMAND_POWERON_SENSORHUB = 0x64;

    private final int COMMAND_REPOWERON_SENSORHUB = 0xa6;

    /**
     * 复位命令
     */
    private final int COMMAND_RESET_SENSORHUB = 0x64;

    /**
     * 升级固件
     */
    private final int COMMAND_UPGRADE_FIRMWARE = 0x65;

    private final int UPGRADE_FIRMWARE_RESPONSE = 0x65;

    /**
     * 下载固件版本号
     */
    private final int COMMAND_DLOAD_FIRMWARE_VERSION = 0x66;

    private final int DLOAD_FIRMWARE_VERSION_RESPONSE = 0x66;

    /**
     * 查询固件版本
     */
    private final int COMMAND_FIRMWARE_VERSION = 0x67;

    private final int FIRMWARE_VERSION_RESPONES = 0x67;
    /**
     * 升级完成
     */
    private final int COMMAND_UPGRADE_FINISH = 0x68;

    private final int UPGRADE_FINISH_RESPONSE = 0x68;
    /**
     * 每次发送数据的长度
     */
    private final int DATA_LENGTH = 1000;
    /**
     * 重置操作重试次数
     */
    private final int RESET_RETRY_NUM = 3;
    /**
     * 回复错误
     */
    private final int RESPONSE_ERROR = 2;
    /**
     * 回复成功
     */
    private final int RESPONSE_OK = 1;

    /**
     * 除复位操作外默认重试次数
     */
    private final int RETRY_NUM = 3;
    /**
     * 除固件版本号外默认超时时间
     */
    private final int TIMEOUT_DEFAULT = 1200;

    /**
     * 固件版本号超时时间
     */
    private final int TIMEOUT_DOWNLOAD_VERSION = 1111111;
    /**
     * 升级消息模型 超时
     */
    private final int UPGRADE_TIMEOUT = 0x69;

    private boolean isReceive = false;

    /**
     * Set only by 0xA5 replies: true when the second byte is 0x40 and false when it is 0x32.
     * WRITE_DATA sends nothing while this is false.
     */
    private boolean isBootMode = false;

    /**
     * 表示现在在检查版本
     */
    public final static int CHECK_VERSION = 0x1;
    /**
     * 表示现在转boot模式
     */
    public final static int GOTO_BOOT = 0x2;
    /**
     * 现在正在写数据
     */
    public final static int WRITE_DATA = 0x3;
    /**
     * 升级结束 转回APP
     */
    public final static int UPGRADE_FINISH = 0x4;

    /**
     * Query packet with 0xAA at byte 0, 0x05 at byte 1 and 0xC5 at byte 9, other bytes zero, and
     * the TxjSendCommand checksum in the last byte. The device answers with 0xA5, and its second
     * byte gives the mode.
     */
    private byte[] getQueryCommandBytes() {
        byte[] send = new byte[20];
        send[0] = (byte) 0xaa;
        send[1] = 0x05;
        send[9] = (byte) 0xc5;
        send[19] = TxjSendCommand.getCheckSum(send);
        return send;
    }

    /**
     * Same layout as the query packet but with 0x0B at byte 1. It is sent after a query reply says
     * the device is not in boot mode.
     */
    private byte[] getTurnBootBytes() {
        byte[] send = new byte[20];
        send[0] = (byte) 0xAA;
        send[1] = 0x0b;
        send[9] = (byte) 0xc5;
        send[19] = TxjSendCommand.getCheckSum(send);
        return send;
    }

    /**
     * Only the 0xB1 header and the checksum. It is sent once the last chunk is acknowledged, and
     * the device's 0x1B reply ends the upgrade.
     */
    private byte[] getTurnAppBytes() {
        byte[] send = new byte[20];
        send[0] = (byte) 0xB1;
        send[19] = TxjSendCommand.getCheckSum(send);
        return send;
    }

    /**
     * Data packet: 0xB0, the chunk index as big-endian 16 bits in bytes 1 and 2, up to 16 data
     * bytes in bytes 3 to 18, and the checksum in byte 19. Index 300 gives 0x01 and 0x2C, and
     * indexes above 65535 lose their high bits.
     */
    private byte[] getSendDataBytes(byte[] uploadBytes, int repeatPosion) {
        byte[] send = new byte[20];
        send[0] = (byte) 0xb0;
        send[1] = (byte) ((repeatPosion >> 8) & 0xff);
        send[2] = (byte) (repeatPosion & 0xff);
        System.arraycopy(uploadBytes, 0, send, 3, uploadBytes.length <= 16 ? uploadBytes.length : 16);
        send[19] = TxjSendCommand.getCheckSum(send);
        return send;
    }

    private int seq;
    private int retryNum;
    private int resetNum;
    private int nowCommandType;

    /**
     * Last step sent by the worker thread, -1 before the first. onDataChange reads it to decide
     * whether an 0xA5 reply starts writing or triggers a boot switch.
     */
    private int nowSetup = -1;

    private HandlerThread mthread;

    private Handler upgradHandler;

    private Handler printHandler;

    private RandomAccessFile firmwareFile;

    private int fileLength;

    /**
     * Index of the next chunk to send. It is reset to 0 when writing starts and then set to the
     * acknowledged index plus one.
     */
    private int packageNum = 0;

    private int sendLength;
    /**
     * 总发包数目
     */
    private int allPosion = 0 ;


    private UpgradeListener mUpgradeListener;

    /**
     * 设置升级文件
     *
     * @param filepath 升级文件路径
     * @param context  上下文环境
     * @param handler  与打印日志的Handler进行连接，进行打印
     * @throws IOException 文件读写错误
     */
    public void setUpdate(String filepath, Context context, Handler handler) throws IOException {
        // Must run before startUpgrad, because upgradHandler is created here. Each call closes the
        // previous file and thread, then opens the file again and starts a new thread.
        releaseUpgrade();
        File file = new File(filepath);
        firmwareFile = new RandomAccessFile(file, "r");
        bleHelper = BLEController.getController();
        // Routes every BLE reply to onDataChange. releaseUpgrade does not remove this
        // registration.
        bleHelper.addDataChangeLisener(this);
        printHandler = handler;
        // Worker thread with its own looper, on which every outgoing command is built and sent.
        mthread = new HandlerThread("upgrad thread");
        mthread.start();
        fileLength = (int) file.length();
        // Index of the last 16-byte chunk, not a count. A 32-byte file gives 31/16 = 1 (chunks 0
        // and 1), and a 33-byte file gives 2.
        allPosion = (fileLength - 1) / 16 ;
        upgradHandler = new UpgradTxjHandler(mthread.getLooper());
    }

    /**
     * Quits the worker looper and closes the firmware file. It runs at the start of each setUpdate
     * and when the device confirms completion.
     */
    private void releaseUpgrade() {
        if (mthread != null) {
            mthread.quit();
        }
        FileUtils.closeStream(firmwareFile);
    }

    public void setUpgradeListener(UpgradeListener listener) {
        mUpgradeListener = listener;
    }

    /**
     * 打印日志到handler中
     *
     * @param str 日志内容
     */
    private void log(String str) {
        // Prints the text and, when a print handler was given, forwards it as a message with what
        // 2.
        System.out.println(str);
        if (null != printHandler) {
            Message message = printHandler.obtainMessage();
            message.what = 2;
            message.obj = str;
            message.sendToTarget();
        }
    }


    /**
     * Reads chunk `position` from byte offset position*16. The last chunk may be short: in a
     * 40-byte file, position 2 reads 8 bytes and the other 8 stay zero. On IOException the trace
     * is printed and the buffer is returned with whatever it holds.
     */
    public byte[] getFileBytes(int position) {
        byte[] bytes = new byte[16];
        try {
            firmwareFile.seek(position * 16);
            int readLength;
            if (fileLength - position * 16 <= 16)
                readLength = fileLength - position * 16;
            else readLength = 16;
            firmwareFile.read(bytes, 0, readLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    public void onDataChange(byte[] data) {
        XJKLog.i(TAG, "onDataChange: " + BLE_Utils_.bytesToHexString(data));
        // Every device packet is 20 bytes long, and anything else is dropped.
        if (data == null || data.length != 20) {
            XJKLog.i(TAG, "onDataChange 错误的消息，不处理");
            return;
        }

        byte checkData = TxjSendCommand.getCheckSum(data);

        // The checksum is checked only when the first byte is neither 0xA5 nor 0xAB and the second
        // byte is not 0x40. Packets matching any of those conditions pass without a check.
        if (((data[0] & 0xff) != 0xA5 && (data[1] & 0xff) != 0x40 &&
                (data[0] & 0xff) != 0xAB) && (checkData != data[19])) {
            XJKLog.i(TAG, "onDataChange 消息校验和不正确");
            return;
        }
        int msgType = data[0] & 0xff;
        switch (msgType) {
            // Chunk acknowledgement, with the acknowledged index big-endian in bytes 1 and 2.
            // Progress is reported, then the next chunk is posted, or the switch back to the app
            // once rePos reaches allPosion. With allPosion 2, rePos 2 gives packageNum 3, which
            // ends the upgrade.
            case 0xB:
                int rePos = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
                if (mUpgradeListener != null)
                    mUpgradeListener.onUpgradeProgress(allPosion,rePos);
                packageNum = rePos + 1;
                XJKLog.i(TAG, "rePos " + rePos + " packageNum " + packageNum + " allPosion" + allPosion);
                if (packageNum > allPosion) { //升级终止
                    Message message = upgradHandler.obtainMessage();
                    message.what = UPGRADE_FINISH;
                    message.sendToTarget();
                } else {
                    Message message = upgradHandler.obtainMessage();
                    message.what = WRITE_DATA;
                    message.arg1 = packageNum;
                    message.sendToTarget();
                }
                break;
            // A second byte of 0x01 repeats the query after 2000 ms. Its 0xA5 reply then decides
            // whether writing starts.
            case 0xAB:
                if (data[1] == 0x01) {
                    upgradHandler.sendEmptyMessageDelayed(CHECK_VERSION, 2000);
                }
                break;
            // Completion: the listener is told, BLEController's update state is cleared, and the
            // file and thread are released. Another upgrade needs a new setUpdate call first.
            case 0x1b: {
                XJKLog.i(TAG, "upgradfins times" + (System.currentTimeMillis() - starttime));
                if (mUpgradeListener != null)
                    mUpgradeListener.onFinishUpgrade();
                // 设置升级完成
                BLEController.getController().setUpdateState(false);
                releaseUpgrade();
            }
                break;

            case 0xa5:
                // Boot mode is confirmed. Writing starts from chunk 0 and the timer starts, but
                // only if the last step was a query or a boot switch, so a repeated reply during
                // writing does not restart from chunk 0.
                if (data[1] == 0x40) {
                    isBootMode = true;
                    if (CHECK_VERSION == nowSetup || GOTO_BOOT == nowSetup) {
                        packageNum = 0;
                        starttime = System.currentTimeMillis();
                        Message message = upgradHandler.obtainMessage();
                        message.what = WRITE_DATA;
                        message.arg1 = packageNum;
                        message.sendToTarget();
                        if (mUpgradeListener != null)
                            mUpgradeListener.currentStage(WRITE_DATA);
                    }
                } else if (data[1] == 0x32) {
                    // Not in boot mode. Only a reply to the query step leads to a boot-switch
                    // command; after any other step only the flag is cleared.
                    isBootMode = false;
                    if (nowSetup == CHECK_VERSION) {
                        Message queryMessage = upgradHandler.obtainMessage();
                        queryMessage.what = GOTO_BOOT;
                        queryMessage.sendToTarget();
                    }

                }
                break;
            // Any other type is an error report, with byte 3 as the code and byte 4 as the detail.
            // Type 0xAF with code 0x0B and detail 0xB3 shows the low-power failure text, and
            // everything else shows the generic failure text with the three numbers.
            default: {
                int errcode = 0, errDetial = 0;
                if (data.length >= 5) {
                    errcode = data[3] & 0xff;
                    errDetial = data[4] & 0xff;
                }
                XJKLog.e(TAG, "错误及未知数据类型：" + msgType + " errcode:" + errcode + " errDetail:" + errDetial);

                if (msgType == 0xaf && errcode == 0x0b && errDetial == 0xb3) {
                    ToastUtils.showLong(XJKApplication.getInstance().getContext(), XJKApplication.getInstance().getContext().getString(R.string.txj_upgrade_fail_low_power));
                } else {
                    ToastUtils
                            .showLong(XJKApplication.getInstance().getContext(), XJKApplication.getInstance().getContext().getString(R.string.txj_urdate_fail) + msgType + ",errcode:" + errcode + ",errDetail:" + errDetial);
                }

            }
            break;
        }
    }


    /***
     * 开始升级
     */
    public void startUpgrad() {
        // Posts only the query. Every later step is driven by the device's replies.
        Message message = upgradHandler.obtainMessage();
        message.what = CHECK_VERSION;
        message.sendToTarget();
        // Marks BLEController as updating until the 0x1B reply clears the state.
        BLEController.getController().setUpdateState(true);
    }

    /**
     * Set when writing starts from chunk 0 and used to log the elapsed time at completion.
     */
    private long starttime = 0;

    /**
     * Runs on the worker thread, so commands go out in the order they are posted. Each message
     * code is a step that also serves as the stage value given to the listener.
     */
    public class UpgradTxjHandler extends Handler {
        public UpgradTxjHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Waits 10 ms before each step, so consecutive BLE writes on this thread are at
                // least that far apart.
                Thread.sleep(10);

                upgradHandler.removeMessages(UPGRADE_TIMEOUT);
                seq++;
                switch (msg.what) {
                    case CHECK_VERSION:
                        XJKLog.i(TAG, "CHECK_VERSION");
                        nowSetup = CHECK_VERSION;
                        bleHelper.sendCommandDirect(getQueryCommandBytes());
                        if (mUpgradeListener!=null) {
                            mUpgradeListener.currentStage(CHECK_VERSION);
                        }
                        break;
                    case GOTO_BOOT:
                        XJKLog.i(TAG, "goto reboot");
                        nowSetup = GOTO_BOOT;
                        bleHelper.sendCommandDirect(getTurnBootBytes());
                        if (mUpgradeListener!=null) {
                            mUpgradeListener.currentStage(GOTO_BOOT);
                        }
                        break;
                    case WRITE_DATA:
                        // Nothing is sent until an 0xA5 reply with 0x40 has set boot mode.
                        if (!isBootMode) {
                            XJKLog.i(TAG, "mode error");
                            break;
                        }
                        XJKLog.i(TAG, "write data pos is " + msg.arg1);
                        // Sends chunk arg1. The next chunk is posted only when its 0x0B
                        // acknowledgement arrives.
                        bleHelper.sendCommandDirect(getSendDataBytes(getFileBytes(msg.arg1), msg.arg1));
                        break;
                    case UPGRADE_FINISH:
                        nowSetup = UPGRADE_FINISH;
                        bleHelper.sendCommandDirect(getTurnAppBytes());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * onUpgradeProgress gets allPosion and the acknowledged index, so both are equal when the last
     * chunk is acknowledged. currentStage gets the step codes, and onFinishUpgrade fires on the
     * 0x1B reply.
     */
    public interface UpgradeListener{
        void  onUpgradeProgress(long totalPackNum,long currentPos);

        void  currentStage(int nowStage);

        void  onFinishUpgrade();
    }
}
