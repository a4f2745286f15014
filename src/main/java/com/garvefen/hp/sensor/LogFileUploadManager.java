/*
 * Collects zip files of logs and sensor data from the device's folders and uploads them to the
 * server. It also answers server requests to pack and upload app logs for a time range, reports
 * watch firmware versions, and writes incoming file packets into a local file. One shared instance
 * registers itself on the EventBus when it is built, so Bluetooth state, watch version and file
 * packet events all arrive here. It is also the view for two presenters, whose answers come back
 * through onIsUploadLog and onSuccess. The upload retry count and the pending watch log request
 * are instance fields kept between calls.
 */
package com.garvefen.hp.sensor;

import android.content.DialogInterface;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.bt.packet.FileBodyPacket;
import com.garvefen.hp.bt.packet.WatchVersionInfoPacket;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LogInfo;
import com.garvefen.hp.http.bean.response.UploadPPGFileInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogFileUploadManager implements LogUploadView, WatchVersionView {
    private static final String TAG = LogFileUploadManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the EventBus registration in the constructor
     * happens exactly once for the whole process.
     */
    private static final LogFileUploadManager logFileUploadManager = new LogFileUploadManager();

    public static LogFileUploadManager getInstance() {
        return logFileUploadManager;
    }

    private final DeviceFileUploadPresenter mDeviceFileUploadPresenter;
    private final WatchVersionPresenter mWatchVersionPresenter;


    /**
     * Private, so getInstance is the only way to reach it; both presenters are given this manager
     * as their view.
     */
    private LogFileUploadManager() {
        EventBus.getDefault().register(this);
        mDeviceFileUploadPresenter = new DeviceFileUploadPresenter(this);
        mWatchVersionPresenter = new WatchVersionPresenter(this);


    }


    /**
     * Folder whose daily log files getLogZipFile selects from; the zip it builds is also written
     * into this folder.
     */
    private static final String BASE_PATH = FileDirUtils.getDirFilePath("log", false);
    public static String logDataFolderName = "log_data";
    public static String SenSorData = "sensor_data";

    /**
     * Values of LogInfo.clientType handled in onIsUploadLog: 0 uploads app logs only, 1 requests
     * watch logs only, 2 does both.
     */
    private static final int APP_WATCH_UPLOAD = 2;
    private static final int APP_UPLOAD = 0;
    private static final int WATCH_UPLOAD = 1;

    /**
     * Passes the date and time to the presenter's isLogUpload, then uploads every leftover .zip at
     * once. Files in sensor_data go up as type ppg with no name prefix, and files in log_data go
     * up as type log with a watch_ prefix. Files without the .zip suffix are never sent.
     */
    public void getUploadLogTime(String date, long time) {

        mDeviceFileUploadPresenter.isLogUpload(date, time);

        File file1 = FileDirUtils.getDirFile("sensor_data");
        if (file1.exists() && file1.isDirectory()) {
            File[] files = file1.listFiles();
            if (files != null && files.length > 0) {
                for (File file2 : files) {
                    if (file2.getName().endsWith(".zip")) {
                        upload(file2, "", "ppg");
                    }
                }
            }

        }

        file1 = FileDirUtils.getDirFile("log_data");
        if (file1.exists() && file1.isDirectory()) {
            File[] files = file1.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.getName().endsWith(".zip")) {
                        upload(file, "watch_", "log");
                    }
                }

            }
        }

    }

    /**
     * 定时Log文件上传
     */
    public void checkFileUpload() {
        // Same scan as getUploadLogTime but without the presenter query; a null or missing
        // log_data folder makes it return after the sensor_data pass.
        Log.i(TAG, "定时检查文件上传");

        File file1 = FileDirUtils.getDirFile("sensor_data");
        if (file1 != null && file1.exists() && file1.isDirectory()) {
            File[] files = file1.listFiles();
            if (files != null && files.length > 0) {
                for (File file2 : files) {
                    if (file2.getName().endsWith(".zip")) {
                        upload(file2, "", "ppg");
                    }
                }
            }
        }

        File file = FileDirUtils.getDirFile("log_data");
        if (file == null || !file.exists() || !file.isDirectory()) return;
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (File logFile : files) {
                if (logFile.getName().endsWith(".zip")) {
                    upload(logFile, "watch_", "log");
                }
            }
        }
    }

    /**
     * Set by getWatchLog and cleared only once requestWatchLog passes both checks, so a request
     * made while Bluetooth is down stays pending.
     */
    private boolean canSendWatchLog = false;
    /**
     * True only while the most recent Bluetooth state event carried state 301.
     */
    private boolean btIsConnect = false;

    /**
     * Range of the most recent watch log request, passed again to requestWatchLog on each
     * Bluetooth state change.
     */
    private long mStartTime;
    private long mEndTime;

    /**
     * Recomputes the connection flag on the main thread from each state event, then retries any
     * pending watch log request, so a request made while disconnected is consumed on a later
     * connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        if (event.state == 301) {
            btIsConnect = true;
        } else {
            btIsConnect = false;
        }
        if (event.state == 0) {
            btIsConnect = false;
        }


        requestWatchLog(canSendWatchLog, mStartTime, mEndTime);
    }


    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void receiveWatchVersion(WatchVersionInfoPacket watchVersionInfoPacket) {
        SharedUtils.putInt("key_watch_position", watchVersionInfoPacket.clockId);

        boolean isUpdate = SharedUtils.getBoolean("key_watch_updated");

        List<DeviceInfo> list = DataBaseHelper.getInstance().query(new QueryBuilder<>(DeviceInfo.class)
                .whereEquals("number",
                        watchVersionInfoPacket.watchId));

        if (isUpdate && list != null && list.size() > 0) {
            mWatchVersionPresenter.uploadWatchVersion(list.get(0).id, watchVersionInfoPacket.version);
        }

    }


    /**
     * Returns unless a request is pending and Bluetooth is connected; when both hold, it clears
     * the pending flag so the same request is taken only once. The start and end arguments are not
     * read here.
     */
    private void requestWatchLog(boolean canSendWatchLog, long start, long end) {
        if (!canSendWatchLog || !btIsConnect) return;
        this.canSendWatchLog = false;
    }

    /**
     * Stores the range and marks the request pending before trying it, so a later Bluetooth event
     * can take it from the fields if this attempt is skipped.
     */
    public void getWatchLog(long start, long end) {
        mStartTime = start;
        mEndTime = end;
        canSendWatchLog = true;

        requestWatchLog(canSendWatchLog, mStartTime, mEndTime);

    }


    /**
     * Retry count for upload; it is one field for every file, so failures of different files in
     * flight count toward the same limit of three.
     */
    private int reUploadCount = 0;
    private int mReSendCount;

    /**
     * 文件上传到服务器
     */
    private void upload(File f, String prefix, final String updateType) {
        // With no working network the file stays on disk and no retry is scheduled from here.
        if (!NetworkUtils.isWork()) return;

        final String uid = SharedUtils.getString("key_user_id");
        final String phone = SharedUtils.getString("key_phone");

        final RequestParams params = new RequestParams();
        params.addParams("id", uid);
        // md5 and size describe the file as it is when the request is built.
        params.addParams("md5", SecurityUtils.md5(f));
        params.addParams("size", String.valueOf(f.length()));
        params.addParams("imei", "");
        params.addParams("type", updateType);
        params.addParams("filetime", f.getName());
        params.addParams("phone", phone);
        // The uploaded part name is prefix plus file name, so watch_ with a.zip is sent as
        // watch_a.zip.
        params.addParams("file", new FileBody(f.getAbsolutePath(), prefix + f.getName()));

        HttpEngine.upload().uploadPpgFile(params).enqueue(new Call.Callback<Result<UploadPPGFileInfo>>() {

            @Override
            public void onResponse(Call<Result<UploadPPGFileInfo>> call, Call.Response<Result<UploadPPGFileInfo>> response) {
                // A null response or body is only logged; the counter is not touched and no retry
                // follows.
                if (response == null) {
                    XJKLog.d(TAG, "上传文件异常 response == null   file:" + f.getPath());
                    return;
                }
                Result<UploadPPGFileInfo> result = response.body();
                if (result == null) {
                    XJKLog.d(TAG, "上传文件异常 body == null   file:" + f.getPath());
                    return;
                }
                XJKLog.d(LogFileUploadManager.TAG, "上传结果：" + response.isSuccessful() + "   code:" + result.code + "   file:" + f.getPath());
                // Only an HTTP success with result code 10000 deletes the local file and resets
                // the shared counter.
                if (response.isSuccessful() && result.code == 10000) {
                    boolean o = f.delete();
                    XJKLog.d(TAG, "删除文件:" + o);
                    reUploadCount = 0;

                } else if (reUploadCount < 3) {
                    // Resends the same file with the same prefix and type. Counts 0, 1 and 2 each
                    // lead to a retry; a failure at count 3 resets to 0 and gives up, leaving the
                    // file on disk.
                    reUploadCount++;
                    XJKLog.v(LogFileUploadManager.TAG, "上传文件到服务器失败:第" + reUploadCount + "次");
                    upload(f, prefix, updateType);

                } else {
                    reUploadCount = 0;


                }
            }

            @Override
            public void onFailure(Call<Result<UploadPPGFileInfo>> call, Throwable e) {
                e.printStackTrace();
                XJKLog.d(LogFileUploadManager.TAG, "上传失败：" + e.getMessage() + "  f:" + f.getPath());
                // A transport failure follows the same three-retry rule as an unsuccessful
                // response.
                if (reUploadCount < 3) {
                    reUploadCount++;
                    XJKLog.v(LogFileUploadManager.TAG, "上传文件到服务器失败:第" + reUploadCount + "次");
                    upload(f, prefix, updateType);

                } else {
                    reUploadCount = 0;


                }
            }
        });

    }


    /**
     * 将指定时间范围内的log打包为zip
     */
    private File getLogZipFile(final long startLongTime, final long endLongTime) {

        try {
            ArrayList<String> fileList = new ArrayList<>();
            //设置压缩后文件存放地址
            String destFilePath = BASE_PATH + File.separator + new SimpleDateFormat("MMdd", Locale.getDefault()).format(new Date(startLongTime)) +
                    new SimpleDateFormat("MMdd", Locale.getDefault()).format(new Date(endLongTime)) + ".zip";

            long startTime = startLongTime;
            long endTime = endLongTime;

            // Adds one yyyyMMdd string per 24 hours from the start. For a start at 10:00 and an
            // end at 08:00 the next day, the loop adds only the first day; the check below then
            // adds the end day.
            while (startTime <= endTime) {
                fileList.add(getDateYmdLog(startTime));
                startTime = startTime + 24 * 60 * 60 * 1000;
            }
            String endDay = getDateYmdLog(endTime);
            // The range check keeps a reversed range empty, and contains stops the end day from
            // being listed twice.
            if (startLongTime <= endLongTime && !fileList.contains(endDay)) fileList.add(endDay);

            zipFolder(BASE_PATH, destFilePath, fileList);

            return new File(destFilePath);

        } catch (Exception e) {
            // Any exception while building the zip is logged and becomes a null return, which
            // onIsUploadLog treats as nothing to upload.
            XJKLog.d(TAG, "读取Log文件出错 " + e.toString());
        }

        return null;
    }

    /**
     * Formats in the default time zone; zipFile keeps only files whose names contain one of these
     * strings.
     */
    private static String getDateYmdLog(long time) {
        Date mDate = new Date();
        mDate.setTime(time);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(mDate);
    }

    /**
     * 压缩文件
     *
     * @param srcFileString 要压缩的文件
     * @param zipFileString 压缩完成的zip路径
     * @throws Exception
     */
    private static void zipFolder(String srcFileString, String zipFileString, ArrayList<String> fileList) throws Exception {
        // The output stream is opened first so the finally block can always close it; a missing
        // source folder is created rather than reported.
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
        try {
        File file = new File(srcFileString);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Passing the parent path and the folder name makes every entry name begin with the
        // folder's own name.
        zipFile(file.getParent() + File.separator, file.getName(), outZip, fileList);
        outZip.finish();
        } finally {
            outZip.close();
        }
    }

    /**
     * 压缩文件，目录下只收录名称包含fileList中任一项的文件
     *
     * @param folderString
     * @param fileString
     * @param zipOutputSteam
     */
    private static void zipFile(String folderString, String fileString, ZipOutputStream zipOutputSteam, ArrayList<String> fileList) {
        try {
            File file = new File(folderString + fileString);
            // A plain file becomes one entry, copied in 4096-byte chunks; its input stream is
            // closed in finally even if writing fails.
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileString);
                FileInputStream inputStream = new FileInputStream(file);
                try {
                zipOutputSteam.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
                } finally {
                    inputStream.close();
                }

                zipOutputSteam.closeEntry();
            } else {
                String fileList1[] = file.list();
                // An empty directory is kept as an entry whose name ends in the separator.
                if (fileList1.length <= 0) {
                    ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                    zipOutputSteam.putNextEntry(zipEntry);
                    zipOutputSteam.closeEntry();
                }

                for (int i = 0; i < fileList1.length; i++) {
                    // The name filter applies at every level, so a subdirectory is walked only if
                    // its own name matches; a null list takes everything.
                    if (fileList == null || fileContains(fileList1[i], fileList))
                        zipFile(folderString, fileString + File.separator + fileList1[i], zipOutputSteam, fileList);
                }
            }
        } catch (FileNotFoundException e) {
            // An I/O error ends only the current call, so a failing child is skipped while its
            // parent goes on with the remaining names.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Substring match, so any name containing a listed day string anywhere is included, whatever
     * its prefix or extension.
     */
    private static boolean fileContains(String fileName, ArrayList<String> list) {
        for (String name : list) {
            if (fileName.contains(name)) return true;
        }
        return false;
    }

    @Override
    public void onData(int type, Object object) {

    }

    @Override
    public void onIsUploadLog(LogInfo info) {
        if (info == null) return;

        XJKLog.i("loginfo", "" + (info.isUploadLog + info.clientType));
        if (info.isUploadLog != 1) return;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                switch (info.clientType) {
                    case APP_UPLOAD:
                        //app
                        File file = getLogZipFile(info.startTime, info.endTime);
                        if (file != null) upload(file, "app_", "log");
                        break;
                    case WATCH_UPLOAD:
                        //watch
                        getWatchLog(info.startTime, info.endTime);
                        break;
                    case APP_WATCH_UPLOAD:
                        //双方一起
                        File file1 = getLogZipFile(info.startTime, info.endTime);
                        if (file1 != null) upload(file1, "app_", "log");
                        getWatchLog(info.startTime, info.endTime);
                        break;
                }
            }
        });

    }

    @Override
    public void dismissLoading() {

    }


    @Override
    public void onSuccess() {
        // Clears key_watch_updated after a successful report, so receiveWatchVersion sends nothing
        // more until the flag is set again.
        XJKLog.i(TAG, "WATCH VERSION UPLOAD");
        SharedUtils.putBoolean("key_watch_updated", false);
    }


    private int mMin = 0;

    private int mStart = mMin;
    private RandomAccessFile mAccessFile;
    private File mFile;

    /**
     * 接收到对方发来的数据包
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.BACKGROUND)
    public void receiveFileBody(FileBodyPacket packet) {
        // Runs on an EventBus background thread and writes nothing while mFile is null.
        int point = packet.point;
        int len = packet.len;
        try {
            if (mFile != null) {
                if (!mFile.exists()) mFile.createNewFile();
                byte[] body = packet.read();
                // Drops packets that have no body, a negative point or length, or a length beyond
                // the body.
                if (body == null || point < 0 || len < 0 || len > body.length) {
                    XJKLog.i("ppg", "#################" + " " + point + " len " + len);
                    return;
                }
                // The checksum is the sum of the first len signed bytes plus point, taken as an
                // absolute value mod 65535. For example, bytes 1, 2 and -3 with point 5 sum to 5,
                // so packet.md5 must be 5.
                int count = 0;
                for (int i = 0; i < len; i++) {
                    count += body[i];
                }
                count += point;
                int checksum = Math.abs(count) % 65535;
                if (packet.md5 == checksum) {
                    long start = mAccessFile.length();

                    // Each point owns a 170-byte slot, so point 3 starts at byte 510; if the file
                    // is only 100 bytes long, 410 zero bytes are written first, in chunks of at
                    // most 4096.
                    long _start = point * 170L;
                    long len1 = _start - start;

                    // 写入位置之前的空缺用0补齐
                    if (len1 > 0) {
                        byte[] padding = new byte[(int) Math.min(len1, 4096L)];
                        mAccessFile.seek(start);
                        while (len1 > 0) {
                            int n = (int) Math.min(len1, (long) padding.length);
                            mAccessFile.write(padding, 0, n);
                            len1 -= n;
                        }
                    }

                    // Each accepted point is recorded once; a resent packet overwrites the same
                    // slot.
                    if (!mUploadedSet.contains(point)) {
                        mUploadedSet.add(point);
                    }
                    mAccessFile.seek(_start);
                    mAccessFile.write(body, 0, len);

                } else {
                    XJKLog.i("ppg", "#################" + " " + packet.point + " packet.md5 " + packet.md5);

                }
            }
        } catch (Exception e) {
            // Any I/O error is printed and the packet is dropped without retry.
            e.printStackTrace();
        }
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showLoading(String message) {
    }

    @Override
    public void showLoading(boolean show) {
    }

    @Override
    public void showLoading(String message, boolean show) {
    }

    @Override
    public void showToastDialog(String message, DialogInterface.OnClickListener listener) {

    }

    @Override
    public void toast(String text) {

    }

    @Override
    public void finish() {

    }

    @Override
    public void toast(int res) {
    }

    @Override
    public void showErrorDialog(int msg) {
    }

    @Override
    public void showErrorDialog(int code, String msg) {
    }


    /**
     * Points accepted by receiveFileBody; being a set, a repeated point is held only once.
     */
    private Set<Integer> mUploadedSet = new HashSet<>();

}
