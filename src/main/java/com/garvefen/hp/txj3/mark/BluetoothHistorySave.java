package com.garvefen.hp.txj3.mark;

import android.util.Log;

import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 经典蓝牙下载的手环历史心电文件的保存（对照 BluetoothMarkSave）。
 * 手环按块（1009 帧）发来完整的 V3 心电文件，按顺序追加写入
 * getSensorPath(startTime)/时间.tx3；收到结束帧（1010）后 finish 读文件头，
 * 生成对应的 ECGInfo 交给监听。所有文件操作在同一个后台线程上按调用顺序执行。
 */
public class BluetoothHistorySave {

    private final String TAG = "BluetoothHistorySave";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile long startTime;
    private volatile OnSaveFinishListener onSaveFinishListener;

    private File saveFile;
    private FileOutputStream outputStream;

    public long getStartTime() {
        return startTime;
    }

    /**
     * 要下载的记录在手环上的开始时间（毫秒），也决定保存目录和文件名
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 每块数据写入前调用；只有第一次会创建（覆盖）保存文件
     */
    public void prepare() {
        executor.execute(() -> {
            if (outputStream != null) {
                return;
            }
            String name = DateUtils.getTimeString(startTime, 6);
            saveFile = new File(FileUtils.getSensorPath(startTime) + File.separator + name + ".tx3");
            try {
                outputStream = new FileOutputStream(saveFile, false);
            } catch (IOException e) {
                XJKLog.e(TAG, "创建历史文件失败:", e);
                saveFile = null;
            }
        });
    }

    public void push(final byte[] data) {
        executor.execute(() -> {
            if (outputStream == null) {
                Log.e(TAG, "文件未创建，数据丢弃");
                return;
            }
            try {
                outputStream.write(data);
            } catch (IOException e) {
                XJKLog.e(TAG, "写入历史文件失败:", e);
                saveFile = null;
            }
        });
    }

    /**
     * 关闭文件并生成 ECGInfo；文件缺失或文件头无法读取时监听收到 (null, null)
     */
    public void finish() {
        executor.execute(() -> {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            ECGInfo ecgInfo = saveFile == null ? null : createEcgInfo(saveFile);
            OnSaveFinishListener listener = onSaveFinishListener;
            if (listener != null) {
                listener.onSaveFinish(ecgInfo == null ? null : ecgInfo.id, ecgInfo);
            }
        });
    }

    /**
     * 与 BluetoothMarkSave 一致：开始时间字符串为开始时间加 2 秒，找到同一用户同一开始时间的记录就沿用。
     * 只生成对象，不写数据库。
     */
    private ECGInfo createEcgInfo(File file) {
        ECGFileHeadV3 head = ECGFileHeadV3.fromFile(TAG, file.getAbsolutePath());
        if (head == null) {
            XJKLog.e(TAG, "历史文件头读取失败:" + file);
            return null;
        }
        long fileStart = head.startTime > 0 ? head.startTime : startTime;
        ECGInfo ecgInfo = BluetoothMarkSave.ecgInfo(file, DateUtils.format_yyyyMMddHHmmss(fileStart + 2000),
                DateUtils.format_yyyyMMddHHmmss(head.endTime > 0 ? head.endTime : fileStart));
        ecgInfo.deviceTypeVer = "jka";
        ecgInfo.jkaStartTimeInDevice = startTime;
        return ecgInfo;
    }

    public void setOnSaveFinishListener(OnSaveFinishListener onSaveFinishListener) {
        this.onSaveFinishListener = onSaveFinishListener;
    }

    public interface OnSaveFinishListener {
        void onSaveFinish(String ecgId, ECGInfo ecgInfo);
    }
}
