/*
 * Receives files streamed from the connected watch over Bluetooth, checks them, stores them in app
 * folders and uploads them to the server with retries. It also zips app log files when asked.
 * EventBus delivers each FilePacket head and FileBodyPacket body off the main thread, and mLock
 * makes them run one at a time. A begin head opens a file, or for real-time ECG clears an
 * in-memory map, and then asks the watch to send from a saved resume index. Bodies are checksummed
 * and placed in 170-byte slots. An end head starts an MD5 check that either finishes the file,
 * requests missing packets or restarts the whole transfer. The singleton keeps exactly one
 * transfer's state at a time in mFile, mAccessFile, mMemFile, mUploadedSet and mMin/mStart.
 */
package com.garvefen.hp.sensor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Cache;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.RealECGActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.bt.packet.FileBodyPacket;
import com.garvefen.hp.bt.packet.FilePacket;
import com.garvefen.hp.bt.packet.FileRequestPacket;
import com.garvefen.hp.bt.packet.FileTransferMsg;
import com.garvefen.hp.bt.packet.RealSensorPacket;
import com.garvefen.hp.bt.packet.TXJ3AppVersionInfoPackage;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchVersionInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.SensorControllerEX;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGPacketDateEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.FileBeginEvent;
import com.garvefen.hp.event.SensorFileEventEX;
import com.garvefen.hp.event.TimeoutResetStateEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.LogInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * describe: sensor相关接受发送文件、上传文件管理
 */
public class DeviceFileUploadManager implements LogUploadView, WatchVersionView {
	private static final String TAG = DeviceFileUploadManager.class.getSimpleName();

	/**
	 * Values of LogInfo.clientType, read by onIsUploadLog: 0 zips and uploads app logs, 1 requests
	 * the watch log, and 2 does both.
	 */
	private static final int APP_UPLOAD = 0;
	private static final int WATCH_UPLOAD = 1;
	private static final int APP_WATCH_UPLOAD = 2;
	/**
	 * Folder that getLogZipFile zips; the resulting app_*.zip archive is written into this same
	 * folder.
	 */
	private static final String BASE_PATH = FileDirUtils.getDirFilePath("log", false);

	/**
	 * Both presenters are built in the constructor with this instance as their view, which is why
	 * the class implements LogUploadView and WatchVersionView.
	 */
	private final DeviceFileUploadPresenter mDeviceFileUploadPresenter;
	private final WatchVersionPresenter mWatchVersionPresenter;

	/**
	 * Time range of the last watch log request; requestWatchLog sends it again after reconnecting,
	 * and sendReceiveFileHeadWithTime attaches it to log file requests.
	 */
	private long mStartTime;
	private long mEndTime;
	/**
	 * Set by getWatchLog and cleared once the request is actually sent, so a request made while
	 * disconnected stays pending until a Bluetooth state event finds the link up.
	 */
	private boolean canSendWatchLog;
	/**
	 * True only after a BTStateEvent with state 301; every other state clears it.
	 */
	private boolean btIsConnect;

	/**
	 * Asks the presenter whether logs should be uploaded for this account and time, then retries
	 * every leftover .zip in sensor_data (as ppg) and log_data (as watch log), both marked
	 * compressed.
	 */
	public void getUploadLogTime(String account, long time) {
		mDeviceFileUploadPresenter.isLogUpload(account, time);

		// Zips still present here are ones whose earlier upload did not succeed, because
		// uploadToServer deletes a file once the server accepts it.
		File contentDirectory = FileDirUtils.getDirFile("sensor_data");
		if (contentDirectory.exists() && contentDirectory.isDirectory()) {

			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zipfile : files) {
					if (zipfile.getName().endsWith(".zip")) {
						uploadToServer(zipfile, "", "ppg", 0, (byte) 1);
					}
				}

			}
		}

		contentDirectory = FileDirUtils.getDirFile("log_data");

		if (contentDirectory.exists() && contentDirectory.isDirectory()) {
			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zipfile : files) {
					if (zipfile.getName().endsWith(".zip")) {
						uploadToServer(zipfile, "watch_", "log", 0, (byte) 1);
					}
				}
			}
		}
	}

	/**
	 * Periodic sweep that resends files still on disk in three folders; unlike getUploadLogTime it
	 * also checks that getDirFile did not return null.
	 */
	public void checkFileUpload() {
		// 定时检查，看应用中文件信息有没有没上传的，有的话就再次上传
		Log.i(TAG, "定时检查文件上传");
		File contentDirectory = FileDirUtils.getDirFile("sensor_data");
		if (contentDirectory != null && contentDirectory.exists() && contentDirectory.isDirectory()) {
			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zipfile : files) {
					if (zipfile.getName().endsWith(".zip")) {
						uploadToServer(zipfile, "", "ppg", 0, (byte) 1);
					}
				}
			}
		}
		contentDirectory = FileDirUtils.getDirFile("log_data");
		if (contentDirectory != null && contentDirectory.exists() && contentDirectory.isDirectory()) {
			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zipfile : files) {
					if (zipfile.getName().endsWith(".zip")) {
						uploadToServer(zipfile, "watch_", "log", 0, (byte) 1);
					}
				}
			}
		}
		// Pedometer files get no .zip suffix but an extension taken from their file head, so any
		// name containing a dot counts as finished, and they are sent as stp with the compress
		// flag 0.
		contentDirectory = FileDirUtils.getDirFile("pedometer");
		if (contentDirectory != null && contentDirectory.exists() && contentDirectory.isDirectory()) {
			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zips : files) {
					// 上传stp
					if (zips.getName().contains(".")) {
						uploadToServer(zips, "", "stp", 0, (byte) 0);
					}
				}
			}
		}
	}

	// 存放文件的目录
	public static String logDataFolderName = "log_data";
	public static String SenSorData = "sensor_data";
	public static String DirPedometer = "pedometer";
	/**
	 * Eager singleton: the constructor runs during class initialization, so the instance is
	 * registered on EventBus as soon as the class is first used.
	 */
	private static final DeviceFileUploadManager deviceFileUploadManager = new DeviceFileUploadManager();
	/**
	 * Target of the non-real-time transfer in progress; createAccessFile sets it, and mAccessFile
	 * is the read-write handle on it that bodies are written through.
	 */
	private File mFile;
	/**
	 * Full-file restarts for the current transfer; watchResendFile and watchResendFileEx stop
	 * after the third and reset it to 0.
	 */
	private int mReSendCount;
	/**
	 * Counts end heads that arrive when mMemFile holds no body packets; checkFileEndEx gives up on
	 * the file at 3.
	 */
	private int mReSendNobodyCount;
	/**
	 * File type of the transfer opened last; on disconnect, type 3 saves the resume index under
	 * the file name.
	 */
	private byte mCurrentType;
	private RandomAccessFile mAccessFile;
	/**
	 * Real-time ECG state. startEcg is true when the begin head's endTime is 0; the field is
	 * dropped on any Bluetooth state other than 301 and after a real-time ECG file is finished.
	 */
	private ECGStateEvent mState;
	/**
	 * Only ever cleared in the code shown; timeOutResetState resets startEcg only while it is set.
	 */
	private boolean mWatchEcgMsgMightMiss;
	/**
	 * Routes incoming bodies: true sends them to the in-memory fileBodyPacketSaveEx, false to the
	 * on-disk fileBodyPacketSave.
	 */
	private boolean mRealEcg = false;

	/**
	 * Registering before the presenters are built is harmless, because no handler uses them until
	 * an event arrives on a later call.
	 */
	private DeviceFileUploadManager() {
		EventBus.getDefault().register(this);
		mDeviceFileUploadPresenter = new DeviceFileUploadPresenter(this);
		mWatchVersionPresenter = new WatchVersionPresenter(this);
	}

	public static DeviceFileUploadManager getInstance() {
		return deviceFileUploadManager;
	}

	/**
	 * Tracks the link state, and on state 0 tears down the open transfer so that a later begin
	 * head reopens the file and resumes from the saved index.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void receivedBtStateChange(BTStateEvent btStateEvent) {
		if (btStateEvent.state == 301) {
			// 蓝牙已连接，可发送日志上传命令
			btIsConnect = true;
		} else {
			btIsConnect = false;
			mState = null;
		}

		if (btStateEvent.state == 0) {
			btIsConnect = false;
			if (mFile == null) {
				return;
			}
			// Real-time ECG stores its resume index under name + "_ecg"; createAccessFile reads it
			// back from that same key when the file still exists.
			if (mCurrentType == 3) {
				// 实时ECG时保存当前已请求到的包序号
				String fileName = mFile.getName() + "_" + "ecg";
				SharedUtils.putInt(fileName, mMin);
			}
			mReSendCount = 0;
			mReSendNobodyCount = 0;
			mUploadedSet.clear();
			if (mAccessFile != null) {
				try {
					mAccessFile.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs on every state change, so a watch log request left pending while disconnected is
		// sent as soon as state 301 arrives.
		requestWatchLog(canSendWatchLog, mStartTime, mEndTime);
	}

	/**
	 * Always stores clockId, but uploads the version only while key_watch_updated is true and a
	 * DeviceInfo row matches the watchId; onSuccess then clears that flag.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void receiveWatchVersion(WatchVersionInfoPacket watchVersionInfoPacket) {// 接收手表版本信息
		SharedUtils.putInt("key_watch_position", watchVersionInfoPacket.clockId);
		boolean isWatchUpdate = SharedUtils.getBoolean("key_watch_updated");
		List<DeviceInfo> querys = DataBaseHelper.getInstance().query(new QueryBuilder<DeviceInfo>(DeviceInfo.class).whereEquals("number", watchVersionInfoPacket.watchId));
		if (isWatchUpdate && (querys != null && querys.size() > 0)) {
			mWatchVersionPresenter.uploadWatchVersion(querys.get(0).id, watchVersionInfoPacket.version);
		}
	}

	/**
	 * Prefers the stored DeviceInfo of the device that is connected now over the last known one,
	 * and uploads the version only when the current device type is TXJ3_RXD.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void receiveTxj3AppVersionInfo(TXJ3AppVersionInfoPackage txj3AppVersionInfoPackage) {
		DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
		WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();// 先取当前的设备
		if (watchInfoPacket != null) {
			DeviceInfo deviceInfo = LocalModel.getDeviceInfo(watchInfoPacket.id);
			if (deviceInfo != null) {
				lastDeviceInfo = deviceInfo;
			}
		}
		if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
			mWatchVersionPresenter.uploadWatchVersion(lastDeviceInfo.id, txj3AppVersionInfoPackage.version);
		}
	}

	/**
	 * Records the range and marks a request as pending before trying to send, so a reconnect can
	 * replay the request with the same times.
	 */
	public void getWatchLog(long startTime, long endTime) {
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.canSendWatchLog = true;
		requestWatchLog(canSendWatchLog, startTime, endTime);
	}

	/**
	 * The parameter hides the field of the same name; callers pass the field, and the field is
	 * cleared here so one getWatchLog call produces at most one request.
	 */
	private void requestWatchLog(boolean canSendWatchLog, long startTime, long endTime) {
		XJKLog.i(TAG, "获取手表日志文件 canSendWatchLog：" + canSendWatchLog + " btIsConnect：" + btIsConnect);
		if (canSendWatchLog && btIsConnect) {
			this.canSendWatchLog = false;
			ArrayList<Integer> numbers = new ArrayList<>();
			numbers.add(0);
			// The list carries a single number, 0, and the packet carries the requested start and
			// end times.
			FileRequestPacket fileRequestLog = new FileRequestPacket((byte) 0, (byte) 0, 0L, 1, numbers, startTime, endTime);
			BTController.getInstance().send(fileRequestLog);
		}
	}

	/**
	 * Uploads one file and retries itself on failure, passing resentCount one higher each time;
	 * preFileName is only passed along to the retries.
	 */
	private void uploadToServer(final File file, final String preFileName, final String dataType, final int resentCount, final byte isCompress) {
		XJKLog.d(TAG, "file upload111");
		// Manufacturer builds, production debug mode, a missing file and no network all end here
		// silently with no retry.
		if (Config.isManufacturer() || DebugController.beProducMode) {
			return;
		}

		if (file == null || !file.exists()) {
			return;
		}

		if (!NetworkUtils.isWork()) {
			return;
		}

		XJKLog.d(TAG, "file upload");
		// No scheduler is given, so the blocking upload in flatMap runs on the calling thread; the
		// finish handlers call this from ThreadPoolUtils tasks.
		Observable.just(file).flatMap(new Function<File, ObservableSource<Boolean>>() {
			@Override
			public ObservableSource<Boolean> apply(@NonNull File file) throws Exception {
				try {
					UploadFileBean mUploadFileBean = new UploadFileBean();
					mUploadFileBean.isOwn = 0;
					mUploadFileBean.type = dataType;
					mUploadFileBean.isCompress = String.valueOf(isCompress);
					mUploadFileBean.dataRemark = "";
					String filePath = file.getAbsolutePath();
					mUploadFileBean.deviceTypeVer = LocalModel.getFileDeviceType(file.getName());
					mUploadFileBean.name = file.getName();
					mUploadFileBean.md5 = SecurityUtils.md5(file);
					mUploadFileBean.filepath = file.getPath();

					Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(mUploadFileBean);
					// Success needs both a successful HTTP response and a Result whose isSuccess
					// is true; anything else falls through to false.
					if (response.isSuccessful()) {
						Result<List<Object>> result = response.body();
						if (result != null && result.isSuccess()) {
							List<Object> list = result.result;
							XJKLog.i(TAG, "上传结果:" + list);
							//上传文件结果,本地log与文件数据库修改
							LocalModel.updateDeviceFileUploadStatus(list);
							return Observable.just(true);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached when the call fails at the HTTP level, the result is unsuccessful, or an
				// IOException is thrown, so onNext handles all three as a retry.
				return Observable.just(false);
			}
		}).subscribe(new SampleObserver<Boolean>() {

			@Override
			public void onNext(Boolean uploaded) {
				// An accepted file is deleted unless its type is grn; getUploadLogTime and
				// checkFileUpload pick up whatever is left on disk.
				if (uploaded) {
					if (dataType != "grn") {
						boolean delete = file.delete();
						XJKLog.d(TAG, "删除文件:" + delete);
					}
				} else {
					// Attempts are numbered 0 to 3: a failure at 0, 1 or 2 calls again with one
					// higher, and a failure at 3 stops, so one file gets at most four attempts.
					if (resentCount < 3) {
						XJKLog.v(TAG, "上传文件到服务器失败:第" + resentCount + "次,文件：" + file.getAbsolutePath());
						uploadToServer(file, preFileName, dataType, (resentCount + 1), isCompress);
					}
				}
			}

			// Errors that escape flatMap, such as runtime exceptions from the upload call, get the
			// same retry limit as a false result.
			@Override
			public void onError(Throwable ex) {
				XJKLog.i(TAG, "上传文件异常" + ex.getLocalizedMessage());
				if (resentCount < 3) {
					XJKLog.v(TAG, "上传文件到服务器失败:第" + resentCount + "次,文件：" + file.getAbsolutePath());
					uploadToServer(file, preFileName, dataType, (resentCount + 1), isCompress);
				}
			}
		});
	}

	/**
	 * Keys for the begin and end heads in mMemFile; they are Strings, so they cannot collide with
	 * the Integer packet positions stored in the same map.
	 */
	private final String keyFileBegin = "file_begin";
	/**
	 * For real-time ECG it holds the begin head, the end head and each body's bytes by position;
	 * other transfers use only the two head entries.
	 */
	private Map<Object, Object> mMemFile = new HashMap<>();
	private final String keyFileEnd = "file_end";
	private final int GROUP_PACKETNUM = 10000;
	/**
	 * Positions received since the file was opened or restarted; the gap count and the
	 * missing-packet list are computed from it.
	 */
	private Set<Integer> mUploadedSet = new HashSet<>();
	/**
	 * mMin is the first position not yet confirmed received and is saved in SharedUtils; mStart
	 * keeps the value it had when the file was opened. Both start at 0.
	 */
	private int mMin, mStart = mMin;
	/**
	 * Shared by receiveFileHead and receiveFileBody, so a head is never processed while a body is
	 * being written.
	 */
	private Object mLock = new Object();
	boolean forceDiscard = true;

	/**
	 * Zips the log files whose names contain any day between startTime and endTime, and returns
	 * the archive or null on any error.
	 */
	private File getLogZipFile(long startTime, long endTime) {
		try {
			ArrayList<String> timeList = new ArrayList<>();
			// The name joins the start and end dates, so a range from March 1 to March 3 gives
			// app_03010303.zip.
			String zipFileName = BASE_PATH + File.separator + "app_" + new SimpleDateFormat("MMdd", Locale.getDefault()).
					format(new Date(startTime)) + new SimpleDateFormat("MMdd", Locale.getDefault())
					.format(new Date(endTime)) + ".zip";
			// Steps a day at a time from startTime. With a start at 10:00 on day 1 and an end at
			// 09:00 on day 3, it collects day 1 and day 2, and day 3 is added by the check below.
			while (startTime <= endTime) {
				timeList.add(getDateYmdLog(startTime));
				startTime += 24 * 3600 * 1000;
			}
			String endDay = getDateYmdLog(endTime);
			if (!timeList.isEmpty() && !timeList.contains(endDay)) timeList.add(endDay);
			zipFolder(BASE_PATH, zipFileName, timeList);
			return new File(zipFileName);
		} catch (Exception e) {
			XJKLog.d(TAG, "读取Log文件出错 " + e.toString());
		}
		// Reached only after an exception has been logged.
		return null;
	}

	/**
	 * A new SimpleDateFormat on every call, in the default zone, so the result is a string like
	 * 20240301 for that day.
	 */
	private static String getDateYmdLog(long milliseconds) {
		Date mDate = new Date();
		mDate.setTime(milliseconds);
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd");
		return mFormat.format(mDate);
	}

	/**
	 * The stream is created before the folder check, so a missing log folder is created empty and
	 * the archive still gets written; finally closes the stream even when zipping fails.
	 */
	private static void zipFolder(String srcFolder, String destZipFile, ArrayList<String> timeList) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destZipFile));
		try {
		File folder = new File(srcFolder);
		//判断路径是否存在
		if (!folder.exists()) {
			folder.mkdirs();
		}
		zipFile(folder.getParent() + File.separator, folder.getName(), zip, timeList);
		zip.finish();
		} finally {
			zip.close();
		}
	}

	/**
	 * Walks the tree recursively and copies each file in 4 KB chunks into its own entry. I/O
	 * errors are printed and skipped, so one unreadable file does not stop the rest of the
	 * archive.
	 */
	private static void zipFile(String folderPath, String filePath, ZipOutputStream zipOut, ArrayList<String> timeList) {
		try {
			File file = new File(folderPath + filePath);
			//判断是文件还是文件夹
			if (file.isFile()) {
				// 压缩文件
				byte[] buf = new byte[4096];
				FileInputStream in = new FileInputStream(file);
				try {
				ZipEntry entry = new ZipEntry(filePath);
				zipOut.putNextEntry(entry);
				int len;
				while ((len = in.read(buf)) != -1) {
					zipOut.write(buf, 0, len);
				}
				} finally {
					in.close();
				}
				zipOut.closeEntry();
			} else {
				//文件夹
				String fileList[] = file.list();
				//没有子文件和压缩
				if (fileList.length <= 0) {
					// An empty directory still gets an entry ending in the separator, so it
					// appears in the archive.
					ZipEntry entry = new ZipEntry(filePath + File.separator);
					zipOut.putNextEntry(entry);
					zipOut.closeEntry();
				}
				// 子文件和递归
				for (int i = 0; i < fileList.length; i++) {
					// A child is entered only when its name contains one of the day strings; a
					// null list zips everything.
					if (timeList == null || fileContains(fileList[i], timeList))
						zipFile(folderPath, filePath + File.separator + fileList[i], zipOut, timeList);
				}
			}
		} catch (FileNotFoundException e)

		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain substring match, so a name like app20240301.log matches the day 20240301 anywhere in
	 * the name.
	 */
	private static boolean fileContains(String str, ArrayList<String> timeList) {
		for (String time : timeList) {
			if (str.contains(time)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the log-upload answer. Nothing happens unless isUploadLog is 1; the work is then
	 * moved onto the pool so zipping never blocks the caller.
	 */
	@Override
	public void onIsUploadLog(LogInfo logInfo) {
		if (logInfo == null) {
			return;
		}
		XJKLog.i("loginfo", logInfo.isUploadLog + logInfo.clientType + "");

		// 是否上传log
		if (logInfo.isUploadLog == 1) {
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					// A one-element array lets the anonymous Runnables assign the zip file,
					// because locals they capture must be effectively final.
					final File[] logZipFile = new File[1];
					switch (logInfo.clientType) {
						case APP_UPLOAD:

							logZipFile[0] = getLogZipFile(logInfo.startTime, logInfo.endTime);
							if (logZipFile[0] != null) {
								uploadToServer(logZipFile[0], "app_", "log", 0, (byte) 1);
							}
							break;
						case WATCH_UPLOAD:

							getWatchLog(logInfo.startTime, logInfo.endTime);
							break;
						case APP_WATCH_UPLOAD:
							// For type 2 the app zip and the watch request run as two separate
							// pool tasks, so neither waits for the other.
							ThreadPoolUtils.execute(new Runnable() {
								@Override
								public void run() {
									logZipFile[0] = getLogZipFile(logInfo.startTime, logInfo.endTime);
									if (logZipFile[0] != null) {
										uploadToServer(logZipFile[0], "app_", "log", 0, (byte) 1);
									}
								}
							});
							ThreadPoolUtils.execute(new Runnable() {
								@Override
								public void run() {
									getWatchLog(logInfo.startTime, logInfo.endTime);
								}
							});
							break;
					}
				}
			});
		}
	}

	/**
	 * Off the main thread; for real-time ECG (type 3) the time spent is logged on both sides of
	 * the locked work.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.BACKGROUND)
	public void receiveFileHead(FilePacket filePacket) {
		Long mills = System.currentTimeMillis();
		if (filePacket.fileType == 3) {
			XJKLog.w(TAG, "处理实时ECG文件请求消息,status:" + (int) filePacket.transmitStatus);
		}
		// Same lock as receiveFileBody, so a begin or end head is never processed in the middle of
		// a body write.
		synchronized (mLock) {
			handleFileHead(filePacket);
		}
		if (filePacket.fileType == 3) {
			XJKLog.w(TAG, "处理实时ECG文件请求消息的时间" + (System.currentTimeMillis() - mills));
		}
	}

	/**
	 * Keeps the begin and end heads for the transfer in progress and drops duplicate or
	 * out-of-place end heads. It then hands real-time ECG (type 3) to dealRealTimeEcgReceiveEx and
	 * every other type to its own handler.
	 */
	private void handleFileHead(FilePacket filePacket) {
		if (filePacket.getFileType() == 3) {
			// Status 0 is treated as the start of a transfer; any other status is handled as an
			// end.
			if (filePacket.transmitStatus == 0) {
				//ECG file begin;
				mReSendCount = 0;

				if (mState != null &&
						mState.startEcg == true) {
					EventBus.getDefault().post(new FileBeginEvent(filePacket.getFileType()));
					mState.startEcg = false;

					mRealEcg = false;
				}
				// Clearing the map throws away every body from an earlier session before the new
				// begin head is stored.
				mMemFile.clear();
				mMemFile.put(keyFileBegin, filePacket);
				Log.d(TAG, "开始消息 == " + keyFileBegin);
				// From here bodies go to the in-memory path until an end head is accepted.
				mRealEcg = true;
			} else {
				// An end head is ignored when the stored end has no unique id, or when its id
				// equals the stored one; only a new id goes on.
				FilePacket fileEnd = (FilePacket)mMemFile.get(keyFileEnd);
				if (fileEnd != null) {
					if (!fileEnd.hasUniqueId) {
						Log.i(TAG, "REALTIME_ECG 老协议文件结束消息：重复不处理" + filePacket.toString());
						return;
					}
					if (fileEnd.uniqueId == filePacket.uniqueId) {
						Log.i(TAG, "REALTIME_ECG 新协议文件结束消息：重复" + filePacket.toString());
						return;
					}
					Log.i(TAG, "REALTIME_ECG 新协议文件结束消息：未重复" + filePacket.toString());
				}
				FilePacket start = (FilePacket)mMemFile.get(keyFileBegin);
				// Ignored when there is no begin head or its file name differs, so an end for some
				// other file cannot close this one.
				boolean filenameMismatch = !(start != null &&
						StringUtils.equals(start.fileName, filePacket.fileName)
				);
				if (filenameMismatch) {
					XJKLog.i(TAG, "结束文件名和开始文件名不一致,开始文件名：" + (start == null ? "null" : start.fileName) + " 结束文件名:" + filePacket.fileName);
					return;
				}
				// Without the position-0 body the file head cannot be parsed at finish time, so
				// the end is ignored until that packet arrives.
				byte[] last = (byte[]) mMemFile.get(0);// 开始包是否有内容
				if (last == null) {
					XJKLog.i(TAG, "结束时文件无内容,开始文件名：" + (start == null ? "null" : start.fileName) + " 结束文件名:" + filePacket.fileName);
					return;
				}
				if (fileEnd != null) {
					mMemFile.remove(keyFileEnd);
				}
				// The end head is stored even when verification later fails, so a repeat of the
				// same end is caught by the checks above.
				mMemFile.put(keyFileEnd, filePacket);
				Log.d(TAG, "重复结束消息 == " + keyFileBegin);
				mRealEcg = false;
			}
			// For type 3 the flag is cleared and the method returns here, so the per-type switch
			// below never sees real-time ECG.
			dealRealTimeEcgReceiveEx(filePacket);
			mWatchEcgMsgMightMiss = false;
			return;
		}

		// Every other type is written to disk, so bodies must go through fileBodyPacketSave.
		mRealEcg = false;
		if (filePacket.transmitStatus == 0) {
			// 文件开始
			if (mState != null &&
					mState.startEcg == true) {
				XJKLog.w(TAG, "mWatchECGMsgMightMiss：true");

				mState.startEcg = false;
			}

			mReSendCount = 0;
			mReSendNobodyCount = 0;

			// A new begin drops the previous handle and target, so stray bodies from the old
			// transfer find mFile null and are discarded.
			if (mAccessFile != null) {
				try {
					mAccessFile.close();
					mAccessFile = null;
					mFile = null;
					XJKLog.w(TAG, "收到新文件传输开始，关闭上次文件");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mMemFile.clear();
			mMemFile.put(keyFileBegin, filePacket);

			Log.d(TAG, "开始包 == " + keyFileBegin);
		} else {
			// Same duplicate and name rules as for real-time ECG, but without the position-0 body
			// requirement.
			FilePacket fileEnd = (FilePacket)mMemFile.get(keyFileEnd);
			if (fileEnd != null) {
				if (!fileEnd.hasUniqueId) {
					Log.i(TAG, "老协议文件结束消息：重复不处理" + filePacket.toString());
					return;
				}
				if (fileEnd.uniqueId == filePacket.uniqueId) {
					Log.i(TAG, "新协议文件结束消息：重复" + filePacket.toString());
					return;
				}
				Log.i(TAG, "新协议文件结束消息：未重复" + filePacket.toString());
			}
			FilePacket start = (FilePacket)mMemFile.get(keyFileBegin);
			boolean filenameMismatch = !(start != null &&
					StringUtils.equals(start.fileName, filePacket.fileName)
			);
			if (filenameMismatch) {
				XJKLog.i(TAG, "ECG结束文件名和开始文件名不一致,开始文件名：" + (start == null ? "null" : start.fileName) + " 结束文件名:" + filePacket.fileName);
				return;
			}
			if (fileEnd != null) {
				mMemFile.remove(keyFileEnd);
			}
			mMemFile.put(keyFileEnd, filePacket);
			Log.d(TAG, "结束包 == " + keyFileEnd);
		}
		// Types 1 and 2 share the PPG handler; exceptions from any handler, including a failed
		// file open, are logged here and not rethrown.
		try {
			switch (filePacket.getFileType()) {
				case 0:
					dealLogFileReceive(filePacket);
					break;

				case 2:
				case 1:
					dealPpgFileReceive(filePacket);
					break;

				case 4:
					dealEcgFileReceive(filePacket);
					break;

				case 5:
					dealPedometerFileReceive(filePacket);
					break;

				case 6:
					dealSensorErrorFile(filePacket);
					break;

				case 7:
					dealGrnFileReceive(filePacket);
					break;

				default:
					XJKLog.e(TAG, "不支持的文件类型" + filePacket.getFileType());
					break;
			}
		} catch (Exception e) {
			XJKLog.e(TAG, "处理文件请求消息异常,FileType " + filePacket.getFileType() + " :" + e.getLocalizedMessage());
		}
		// Cleared after every head, whichever path handled it.
		mWatchEcgMsgMightMiss = false;
	}

	/**
	 * Type 6 files are stored in log_data under a _log suffix and, once verified, uploaded as log
	 * with the compress flag 0.
	 */
	private void dealSensorErrorFile(FilePacket filePacket) {
		XJKLog.d(TAG, "李华蓝牙文件传输完成一个，dealSensorErrorFile");
		if (filePacket.getFileType() != 6) {
			XJKLog.e(TAG, "未处理非SENSOR错误文件" + " " + filePacket.getFileType());
			return;
		}
		switch (filePacket.transmitStatus) {
			case 0:
				// Opens or reopens the file and asks for data from the saved resume index.
				String successDir = FileDirUtils.getDirFilePath("log_data", false);
				createAccessFile(filePacket, successDir, "log");
				long val = getTransFileName(mFile.getName());
				sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
				break;
			case 1:
				if (checkFileEnd(filePacket, filePacket.getFileType(), "log")) {
					File oldFile = mFile;
					// Appending .zip marks the file as finished, which is what the periodic sweep
					// looks for in log_data.
					File des = new File(oldFile.getPath() + ".zip");
					oldFile.renameTo(des);

					DeviceFileInfo zipInfo = new DeviceFileInfo();
					zipInfo.deviceType = getDeviceFileType();
					zipInfo.fileName = des.getName();
					zipInfo.isUpload = false;
					zipInfo.path = des.getAbsolutePath();
					DataBaseHelper.getInstance().insert(zipInfo);

					// The upload is moved to the pool because uploadToServer blocks its thread.
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							uploadToServer(des, "", "log", 0, (byte) 0);

						}
					});
				}
				break;
			default:
				XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
				break;
		}
	}

	/**
	 * A timeout only resets startEcg while mWatchEcgMsgMightMiss is set.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void timeOutResetState(TimeoutResetStateEvent event){
		XJKLog.i(TAG, "timeOutResetState");
		if (mState != null && mWatchEcgMsgMightMiss){
			mState.startEcg = false;
			mWatchEcgMsgMightMiss = false;
			XJKLog.i(TAG, "timeOutResetState reset");
		}
	}

	/**
	 * Picks the in-memory or the on-disk path from mRealEcg, under the same lock as head handling.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.BACKGROUND)
	public void receiveFileBody(FileBodyPacket fileBodyPacket) {
		synchronized (mLock) {
			if (mRealEcg) {
				fileBodyPacketSaveEx(fileBodyPacket);
			} else {
				fileBodyPacketSave(fileBodyPacket);
			}
		}
	}

	/**
	 * Checks a body's checksum and writes it into its 170-byte slot in mFile. When a real-time ECG
	 * is active, the packet is also posted as a RealSensorPacket for live display.
	 */
	private void fileBodyPacketSave(FileBodyPacket packet) {
		int pos = packet.point;
		int len = packet.len;
		try {
			if (mFile != null) {
				if (!mFile.exists()) {
					mFile.createNewFile();
				}
				byte[] read = packet.read();
				// For devices whose id contains JK3 or JKW with heartRateApkVersion below 47,
				// bytes are summed as signed, so 0xFF counts as -1 instead of 255.
				int signednessFlag = 1;
				if ((BTController.getInstance().getCurrentDevice().id.contains("JK3") ||
						BTController.getInstance().getCurrentDevice().id.contains("JKW")) &&
						BTController.getInstance().getCurrentDevice().heartRateApkVersion < 47) {
					signednessFlag = 0;
				}
				int sum = 0;
				for (int i = 0; i < len; i++) {
					if (signednessFlag == 1) {
						sum += read[i] & 0xFF;
					} else {
						sum += read[i];//应该是错的
					}

				}
				int setting = pos;
				// The sum plus the position, taken modulo 65535, must equal the packet's md5
				// field. For example, bytes summing to 300 at position 5 give 305.
				int localSum = Math.abs(sum + (setting & 0xFFFFFFFF)) % 65535;
				if (packet.md5 == localSum) {
					// The first packet's live data comes from readDataInPacket0; the full bytes
					// are still written to the file below.
					if (isRealEcg()) {
						RealSensorPacket realPacket;
						if (pos == 0) {
							byte[] data = packet.readDataInPacket0();
							realPacket = new RealSensorPacket(data);

						} else {
							realPacket = new RealSensorPacket(read);
						}
						EventBus.getDefault().post(realPacket);
					}
					long startTime = System.currentTimeMillis();
					// When packets arrive out of order, the gap is zero-filled first. With 340
					// bytes on disk and position 5, 510 zero bytes are written at 340 and the data
					// at 850.
					long length = mAccessFile.length();
					int offset = (int)(pos * 170 - length);

					if (offset > 0) {
						byte[] data = new byte[offset];
						mAccessFile.seek(length);
						mAccessFile.write(data);
					}
					// Recorded before the write, so a failed write still counts the position as
					// received.
					mUploadedSet.add(pos);
					mAccessFile.seek(pos * 170L);
					mAccessFile.write(read, 0, len);

				} else {
					XJKLog.e(TAG, "################# 包校验和不一致，此包数据丢弃，包序号： " + packet.point + " 包md5：" + packet.md5 +
							" 本地计算sum:" + localSum + " len:" + len + " diff:" + (packet.md5 - localSum));

				}
			} else {
				// Bodies that arrive after the transfer closed or before a begin head are logged
				// and dropped.
				XJKLog.w(TAG, "收到数据体，文件已关闭");
			}
		} catch (Exception e) {
			e.printStackTrace();
			XJKLog.e(TAG, "接收数据包异常" + e.getLocalizedMessage() + " mFile:" + (mFile != null ? mFile.getName() : "null"));
		}
	}

	/**
	 * Sends type 4 to the history handler and type 3 to the on-disk real-time handler; other types
	 * are rejected.
	 */
	private void dealEcgFileReceive(FilePacket filePacket) {
		if (filePacket.getFileType() != 3 &&
				filePacket.getFileType() != 4) {
			XJKLog.e(TAG, "未处理非ECG文件" + " " + filePacket.getFileType());
			return;
		}
		switch (filePacket.getFileType()) {
			case 4:
				dealHistoryEcgFileReceive(filePacket);
				break;
			case 3:
				dealRealTimeEcgReceive(filePacket);
				break;
			default:
				XJKLog.e(TAG, "不支持的ECG文件类型" + filePacket.getFileType());
				break;
		}
	}

	/**
	 * Type 5 files go to the pedometer folder under a _stp suffix and, once verified, are uploaded
	 * as stp with the compress flag 0.
	 */
	private void dealPedometerFileReceive(FilePacket filePacket) {
		if (filePacket.getFileType() != 5) {
			XJKLog.e(TAG, "未处理非计步文件" + " " + filePacket.getFileType());
			return;
		}
		switch (filePacket.transmitStatus) {
			case 0:
				String successDir = FileDirUtils.getDirFilePath("pedometer", false);
				createAccessFile(filePacket, successDir, "stp");
				long val = getTransFileName(mFile.getName());
				sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
				break;
			case 1:
				if (checkFileEnd(filePacket, filePacket.getFileType(), "stp")) {
					File oldFile = mFile;
					// The new extension is chosen from the file's head bytes, not from the
					// transfer's type.
					String fileExtensions = FileInfo.getExtendNameByFileHead(oldFile.getPath());
					File des = new File(oldFile.getPath() + fileExtensions);
					oldFile.renameTo(des);

					DeviceFileInfo zipInfo = new DeviceFileInfo();
					zipInfo.deviceType = getDeviceFileType();
					zipInfo.fileName = des.getName();
					zipInfo.isUpload = false;
					zipInfo.path = des.getAbsolutePath();
					DataBaseHelper.getInstance().insert(zipInfo);
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							uploadToServer(des, "", "stp", 0, (byte) 0);

						}
					});
				}
				break;
			default:
				XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
				break;
		}
	}

	/**
	 * True only while an ECGStateEvent with startEcg set is held.
	 */
	public boolean isRealEcg(){
		return mState != null && mState.startEcg;
	}

	/**
	 * On-disk variant of real-time ECG. A begin head opens the screen, the file and the decoder;
	 * an end head echoes the packet back to the watch and finishes the file.
	 */
	private void dealRealTimeEcgReceive(FilePacket filePacket) {
		// A new state replaces the old one on every head; startEcg is true only when the head
		// carries no endTime.
		mState = new ECGStateEvent(filePacket.endTime == 0, "");
		switch (filePacket.transmitStatus) {
			case 0:
				if (mState.startEcg) {
					XJKLog.e(TAG, "EventBus通知实时ECG测量开始1");
					// The measurement screen is started only while the app is in the foreground
					// and the main activity is neither destroyed nor finishing.
					if (ActivityController.getInstance().isForeground()) {
						XJKLog.e("实时ECG优化", "启动ECG测量界面");
						XJKLog.e(TAG, "btclient  time diff start -------------------------------------------------------------------");
						Activity activity = MainActivity.mMainActivity;
						if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
							activity.startActivity(new Intent(activity, RealECGActivity.class));
						}
					}

					// Posted sticky, so a screen that subscribes after this point still receives
					// the start.
					EventBus.getDefault().postSticky(new ECGStateEvent(mState.startEcg, null));
					final String successDir = FileUtils.getSensorPath(filePacket.startTime);
					createAccessFile(filePacket, successDir, "ecg");
					XJKLog.d(TAG, "---------------------- real ecg start file name = " + mFile.getName());
					long val = getTransFileName(mFile.getName());
					sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
					WatchInfoPacket currentDevice = BTController.getInstance().getCurrentDevice();
					if (currentDevice != null) {
						if (currentDevice.id.contains("JKC")) {
							// Devices whose id contains JKC use 256; every other connected device
							// uses 512.71. Nothing changes when no device is connected.
							Config.setSampleRatio(256f);
						} else {
							Config.setSampleRatio(512.71f);
						}
					}
					if (filePacket.getFileType() == 3) { // 实时ECG
						// 重置解码器
						SensorControllerEX.getInstance().resetDecoder();
						Cache.put("ecg_event_time", System.currentTimeMillis());
					}
				}
				break;
			case 1:
				XJKLog.e(TAG, "btclient  time diff finish ======================================================================");
				// The end head is sent back over Bluetooth before the file is checked.
				BTController.getInstance().send(filePacket);
				dealRealEcgFinish(filePacket);
				break;
			default:
				XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
				break;
		}
	}

	/**
	 * In-memory variant: after the same checksum test, each body's bytes are kept in mMemFile by
	 * position until the end head arrives.
	 */
	private void fileBodyPacketSaveEx(FileBodyPacket packet) {
		int pos = packet.point;
		int len = packet.len;
		try {
			byte[] read = packet.read();
			int signednessFlag = 1;
			if ((BTController.getInstance().getCurrentDevice().id.contains("JK3") ||
					BTController.getInstance().getCurrentDevice().id.contains("JKW")) &&
					BTController.getInstance().getCurrentDevice().heartRateApkVersion < 47) {
				signednessFlag = 0;
			}
			int sum = 0;
			for (int i = 0; i < len; i++) {
				if (signednessFlag == 1) {
					sum += read[i] & 0xFF;
				} else {
					sum += read[i];//应该是错的
				}
			}
			int localSum = Math.abs(sum + (pos & 0xFFFFFFFF)) % 65535;
			if (packet.md5 == localSum) {
				if (isRealEcg()) {
					RealSensorPacket realPacket;
					if (pos == 0) {
						byte[] data = packet.readDataInPacket0();
						realPacket = new RealSensorPacket(data);

					} else {
						realPacket = new RealSensorPacket(read);
					}
					// Positions 0 and 1 arriving when the map already holds more than the begin
					// head and one body are treated as resends, so they are stored but not shown
					// twice.
					if (pos <= 1 && mMemFile.size() > 2) {
						XJKLog.i(TAG, "重发的消息不处理:" + pos);
					} else {
						EventBus.getDefault().post(realPacket);
					}
				}
				if (!mUploadedSet.contains(pos)) {
					mUploadedSet.add(pos);
				}
				// A resent position simply overwrites the earlier bytes.
				mMemFile.put(pos, read);
				Log.d(TAG, "fileBodyPacketSaveEx == " + pos + " read = " + read.length);
			} else {
				XJKLog.e(TAG, "################# 包校验和不一致，此包数据丢弃，包序号： " + packet.point + " 包md5：" + packet.md5 +
						" 本地计算sum:" + localSum + " len:" + len + " diff:" + (packet.md5 - localSum));
			}
		} catch (Exception e) {
			e.printStackTrace();
			XJKLog.e(TAG, "接收数据包异常EX" + e.getLocalizedMessage());
		}
	}
	/**
	 * Global real-time ECG flag: set to start by a type 3 begin head and back to end by its end
	 * head.
	 */
	public static int GLOBLE_ECG_START = 1;
	public static int GLOBLE_ECG_END = 2;
	public static int mGlobleECGState = GLOBLE_ECG_END;

	/**
	 * In-memory variant used by handleFileHead for type 3. It follows the same start steps as
	 * dealRealTimeEcgReceive, but opens no file and takes the file name itself as the number to
	 * request.
	 */
	private void dealRealTimeEcgReceiveEx(FilePacket filePacket) {
		mState = new ECGStateEvent(filePacket.endTime == 0, "");
		switch (filePacket.transmitStatus) {
			case 0:
				mGlobleECGState = GLOBLE_ECG_START;
				XJKLog.e(TAG, "btclient  time diff start -------------------------------------------------------------------");
				if (mState.startEcg) {
					XJKLog.e(TAG, "EventBus通知实时ECG测量开始2");
					if (ActivityController.getInstance().isForeground()) {
						XJKLog.e("实时ECG优化", "启动ECG测量界面");
						Activity activity = MainActivity.mMainActivity;
						if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {

							XJKApplication.getInstance().getBaseContext();
							activity.startActivity(new Intent(activity, RealECGActivity.class));
						}
					}

					EventBus.getDefault().postSticky(new ECGStateEvent(mState.startEcg, null));
					// The head's file name must be all digits, or Long.parseLong throws and the
					// request is never sent.
					long val = Long.parseLong(filePacket.fileName);
					sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);

					WatchInfoPacket currentDevice = BTController.getInstance().getCurrentDevice();
					if (currentDevice != null) {
						if (currentDevice.id.contains("JKC")) {
							Config.setSampleRatio(256f);
						} else {
							Config.setSampleRatio(512.71f);
						}
					}

					if (filePacket.getFileType() == 3) {
						// 实时ECG
						// 重置解码器
						SensorControllerEX.getInstance().resetDecoder();
						Cache.put("ecg_event_time", System.currentTimeMillis());
					}
				}
				break;
			case 1:
				mGlobleECGState = GLOBLE_ECG_END;
				XJKLog.e(TAG, "btclient  time diff end ============================================================");
				BTController.getInstance().send(filePacket);
				dealRealEcgFinishEx(filePacket);
				break;
			default:
				XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
				break;
		}
	}
	
	/**
	 * Finishes an in-memory real-time ECG. It fills in the times from the file head when the
	 * packet has none, then either saves the file, asks for missing packets or discards a short
	 * recording.
	 */
	private synchronized void dealRealEcgFinishEx(FilePacket filePacket){
		long startTime = 0;
		long endTime = 0;
		try {
			if (filePacket.endTime == 0) {
				// The times are read from the head inside the position-0 bytes; handleFileHead has
				// already required that entry before it gets here.
				byte[] headbyte = FileHead.parseHead((byte[]) mMemFile.get(0));
				ECGFileHeadV3 head = new ECGFileHeadV3();
				head.parse(headbyte);
				startTime = head.startTime;
				endTime = head.endTime;
				filePacket.startTime = startTime;
				filePacket.endTime = endTime;
			} else {
				startTime = filePacket.startTime;
				endTime = filePacket.endTime;
			}
		} catch (Exception e){
			XJKLog.e(TAG, "实时ECG测量结束，读取文件头信息产生异常" + e.getLocalizedMessage());
		}
		// Cleared before any check, so live display stops even if the file must be resent.
		mState.startEcg = false;
		mWatchEcgMsgMightMiss = false;
		if (filePacket.endTime > 0) {
			XJKLog.e(TAG, "实时ECG测量结束，ECGPacketDateEvent：" + filePacket.toString());
			EventBus.getDefault().post(new ECGPacketDateEvent(filePacket.startTime, filePacket.endTime));
		} else {
			XJKLog.e(TAG, "实时ECG测量结束，测量结束时间异常：" + filePacket.endTime);
		}
		// The packet's md5 is compared with a fixed string; a match skips verification and
		// restarts the whole transfer.
		if ("00000000000000000000000000000000".equals(filePacket.md5)) {
			watchResendFileEx(filePacket, filePacket.getFileType(), "ecg");
		} else {
			long differ = endTime - startTime;
			// At least 12000 ms between start and end is needed to keep the file; shorter
			// recordings are acknowledged and dropped.
			if (differ >= 12000) {
				if (checkFileEndEx(filePacket, filePacket.getFileType(), "ecg")) {
					onEcgEndEx(filePacket);
					XJKLog.e(TAG, "实时ECG测量结束");
					mState = null;
				} else {
					XJKLog.e(TAG, "实时ECG测量结束，ECGStateEvent：" + filePacket.toString());
					// A failed check still tells listeners that the measurement stopped, with no
					// file path, while the resend requests are in flight.
					EventBus.getDefault().post(new ECGStateEvent(mState.startEcg, "",
							filePacket.startTime, filePacket.endTime));
				}
			} else {
				// The stored bodies are dropped before onFileEndEx acknowledges the file to the
				// watch.
				mMemFile.clear();
				XJKLog.e(TAG, "实时ECG测量结束");
				XJKLog.w(TAG, "文件测量时间不足10s，不保存文件：" + filePacket.fileName +
						" starttime:" + startTime + " endtime:" + endTime + " duration:" + differ);
				//仍需要告诉ECG报告页
				EventBus.getDefault().postSticky(new ECGStateEvent(mState.startEcg, "",
						filePacket.startTime, filePacket.endTime));
				onFileEndEx(filePacket, (byte) filePacket.getFileType(), "ecg");
				mState = null;
			}
		}
	}
	
	/**
	 * Verifies the in-memory file. It returns true only when the MD5 matches and the file is
	 * acknowledged; otherwise it asks for missing positions, restarts or gives up. A zero
	 * fileLength returns false without any check.
	 */
	private boolean checkFileEndEx(FilePacket filePacket, int fileType, String dataType) {
		// A size of two or less means only the begin and end heads are stored, so the end arrived
		// with no body.
		if (mMemFile.size() <= 2) {
			mReSendNobodyCount++;
		}
		if (mReSendNobodyCount >= 3) {
			onFileEndEx(filePacket, (byte) fileType, dataType);
			return false;
		}
		boolean isFileEnd = false;
		if (filePacket.fileLength == 0) {
		}else{
			long totalPacket;
			// Packets of 170 bytes, rounded up: a fileLength of 1000 gives 5 full packets plus one
			// for the last 150 bytes, so 6.
			if (filePacket.fileLength % 170 == 0) {
				totalPacket = filePacket.fileLength / 170;
			} else {
				totalPacket = filePacket.fileLength / 170 + 1;
			}
			XJKLog.d(TAG,"packet.fileLength = "+filePacket.fileLength);
			// Verification runs once at most 10000 packets are still missing. Example: 10000
			// packets in total with 9990 received leaves 10.
			if (totalPacket - mStart - mUploadedSet.size() <= 10000) {
				String md5="";
				StringBuilder result = new StringBuilder();
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					// The digest covers positions in order and stops at the first missing one,
					// because reading a null entry throws; the MD5 then fails and missing
					// positions are requested.
					for (int i = 0;i < totalPacket;i++) {
						try {
							byte[] src= (byte[]) mMemFile.get(i);
							md.update(src, 0, src.length);
							Log.d(TAG,"md5 Updata yichang i  = "+i);
						} catch (Exception e){
							Log.d(TAG,"md5 Updata yichang ======");
							break;
						}
					}
					BigInteger bigInt = new BigInteger(1, md.digest());
					result.append(bigInt.toString(16));
					// BigInteger drops leading zeros, so a digest starting with 0x0a gives 31 hex
					// digits and one 0 is put in front.
					for (int i = 32 - result.length();i > 0;i--) {
						result.insert(0, "0");
					}
					md5 = result.toString();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				if (!md5.equals(filePacket.md5)){
					List<Integer> positions = getNextThousandNoList(filePacket,dataType);
					if (positions.size() > 0) {
						sendMissedNumbers(Long.parseLong(filePacket.fileName), (byte) fileType,
								positions);
						XJKLog.e(TAG, "收到文件传输结束，校验文件发生丢包数:" + positions.size()
								+ " 丢包序号:" + Arrays.toString(positions.toArray())
                                + " 接收文件的MD5:" + md5+" 手表MD5："+filePacket.md5
						);
					} else {
						// Nothing is missing but the MD5 still differs, so the stored bytes are
						// wrong and the file is requested again from position 0.
						watchResendFileEx(filePacket,fileType,dataType);
					}
				} else{
					onFileEndEx(filePacket, (byte) fileType, dataType);
					isFileEnd = true;
				}
			} else {
				// Too many gaps to verify yet, so the next batch of up to 10000 missing positions
				// is requested.
				List<Integer> positions = getNextThousandNoList(filePacket,dataType);
				if (positions.size() > 0) {
					sendMissedNumbers(Long.parseLong(filePacket.fileName), (byte) filePacket.getFileType(),
							positions);
				} else {
					XJKLog.e(TAG, "文件接收状态不正确 fileName:" + filePacket.fileName + " fileType " + fileType);
				}
			}
		}
		return isFileEnd;
	}

	/**
	 * Acknowledges an in-memory file to the watch and resets the saved resume index and every
	 * counter to 0, so the next transfer starts fresh.
	 */
	private void onFileEndEx(FilePacket filePacket, byte fileType, String dataType) {
		String success = "_"+dataType;
		XJKLog.e(TAG, "文件接收成功 " + filePacket.fileName);
		sendFinishFile(filePacket, fileType, dataType);
		sendReceiveFileSuccess(Long.parseLong(filePacket.fileName), fileType);
		SharedUtils.putInt(filePacket.fileName+success, 0);
		mReSendCount = 0;
		mReSendNobodyCount = 0;
		mUploadedSet.clear();
		mMin=0;
		mStart=mMin;
	}
	
	/**
	 * Reports one finished file on EventBus. For types 1, 2 and 7 the count is the number of zip
	 * entries in mFile; a zip that cannot be read leaves it at 1.
	 */
	private void sendFinishFile(FilePacket filePacket, byte fileType, String dataType) {
		int count = 1;
		if (fileType == 1 ||
				fileType == 2 ||
				fileType == 7){
			try {
				ZipFile zipFile = new ZipFile(mFile);
				count = zipFile.size();
				zipFile.close();
			} catch (Exception e){
			}
		}
		EventBus.getDefault().post(new FileTransferMsg(1, count));
	}
	
	/**
	 * Restarts an in-memory transfer. It clears progress and the saved index, deletes mFile if one
	 * is set, and asks again from position 0 for up to three restarts.
	 */
	private void watchResendFileEx(FilePacket filePacket,int fileType,String dataType) {
		mReSendCount++;
		mUploadedSet.clear();
		mStart = 0;
		mMin = mStart;
		String preFileName = "_"+dataType;
		SharedUtils.putInt(filePacket.fileName+preFileName, 0);
		if (mFile != null) {
			mFile.delete();
			XJKLog.d(TAG, "watchResendFileEx  文件删除-------");
		}
		// Only the begin head survives, so the file name is still known and the next end head can
		// pass the name check.
		FilePacket start = (FilePacket)mMemFile.get(keyFileBegin);
		mMemFile.clear();
		mMemFile.put(keyFileBegin, start);
		Log.d(TAG, "重传包 == " + keyFileBegin);

		// The counter is 1 to 3 for real requests; the fourth failure resets it and gives up
		// without sending.
		if (mReSendCount <= 3) {
			XJKLog.w(TAG, "文件重传第" + mReSendCount + "次");
			long val = Long.parseLong(start.fileName);
			sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
		} else {
			mReSendCount = 0;
			XJKLog.e(TAG, "文件重传大于3次，取消本次上传");
		}
	}
	
	/**
	 * Writes the stored packets to disk, renames the file by its start date and records it. The
	 * file is written under the sensor folder for the packet's startTime.
	 */
	private void onEcgEndEx(FilePacket filePacket) {
		String successDir = FileUtils.getSensorPath(filePacket.startTime);
		File ecgFile = new File(successDir + File.separator + filePacket.fileName + "_"+ "ecg");
		try {
			// Canonical paths stop a file name such as ../x from writing outside the sensor
			// folder.
			if (!isInsideFolder(new File(successDir + File.separator), ecgFile)) {
				throw new IOException("文件路径不在目录内：" + filePacket.fileName);
			}
			mFile = ecgFile;
			RandomAccessFile accessFile = new RandomAccessFile(mFile, "rw");
			long totalPacket;
			if (filePacket.fileLength % 170 == 0) {
				totalPacket = filePacket.fileLength / 170;
			} else {
				totalPacket = filePacket.fileLength / 170 + 1;
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream(filePacket.fileLength);
			// Joins positions 0 to totalPacket-1 in order; checkFileEndEx has already matched the
			// MD5 over the same range.
			for (int i = 0;i < totalPacket;i++) {
				byte[] src= (byte[]) mMemFile.get(i);
				output.write(src, 0, src.length);
			}
			try {
				// The joined bytes are written through accessFile by
				// DataEncrypt.bigPacketEncryptFromBytes, with the V3 head length passed as the
				// only head entry.
				if (XJKApplication.enableEncypt) {
					List<Integer> headLen = new ArrayList<>();
					headLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
					ArrayList<Integer> offsets = new ArrayList<>();
					DataEncrypt.bigPacketEncryptFromBytes(accessFile, output.toByteArray(), headLen, offsets);
				} else {
					List<Integer> headLen = new ArrayList<>();
					headLen.add(ECGFileHeadV3.V3_FILE_HEAD_LEN);
					ArrayList<Integer> offsets = new ArrayList<>();
					DataEncrypt.bigPacketEncryptFromBytes(accessFile, output.toByteArray(), headLen, offsets);
				}
            } catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					accessFile.close();
				} catch (Exception e){
					e.printStackTrace();
				}
				try{
					output.close();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			String fileName = mFile.getName();
			String filesrc = mFile.getParent();
			// The new name is the file name's leading number formatted by DateUtils plus an
			// extension chosen from the written head bytes.
			String startTime = DateUtils.getTimeString(getTransFileName(mFile.getName()), 6);
			String des = filesrc + File.separator + startTime + FileInfo.getExtendNameByFileHead(mFile.getPath());
			File newFile = new File(des);
			mFile.renameTo(newFile);
			DeviceFileInfo deviceFileInfo = new DeviceFileInfo();
			deviceFileInfo.deviceType = getDeviceFileType();
			deviceFileInfo.fileName = newFile.getName();
			deviceFileInfo.isUpload = false;
			deviceFileInfo.path = newFile.getAbsolutePath();
			// Recorded as not uploaded, so an upload step has a row to update later.
			DataBaseHelper.getInstance().insert(deviceFileInfo);
			SensorFileEventEX sensorFileEvent = new SensorFileEventEX(newFile.getPath(),
					filePacket);
			EventBus.getDefault().post(sensorFileEvent);
			// Listeners get the final path together with the start and end times from the packet.
			EventBus.getDefault().post(new ECGStateEvent(mState.startEcg, newFile.getPath(),
					filePacket.startTime, filePacket.endTime));

            XJKLog.e(TAG, "实时ECG测量结束，文件保存完毕1");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

    }

    /**
     * 实时心电文件结束处理
     */
    private synchronized void dealRealEcgFinish(FilePacket filePacket){
        // On-disk finish for real-time ECG. It does nothing without an open file, fills in missing
        // times from the file head, reports the stop, and then verifies the file and saves or
        // deletes it.
        if(mFile == null) return;
		long startTime = 0;
		long endTime = 0;
		try {
			// Reads the first V3_FILE_HEAD_LEN bytes of the file and decodes them with
			// FileHead.parseHead before ECGFileHeadV3 reads the times.
			if (filePacket.endTime == 0) {
				FileInputStream fin = new FileInputStream(mFile);
				byte[] headbyte = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
				fin.read(headbyte);
				headbyte = FileHead.parseHead(headbyte);
				ECGFileHeadV3 head = new ECGFileHeadV3();
				head.parse(headbyte);
				startTime = head.startTime;
				endTime = head.endTime;
				filePacket.startTime = startTime;
				filePacket.endTime = endTime;
				fin.close();
			} else {
				startTime = filePacket.startTime;
				endTime = filePacket.endTime;
			}
		} catch (Exception e){
			XJKLog.e(TAG, "实时ECG测量结束，读取文件头信息产生异常" + e.getLocalizedMessage());
		}
		mState.startEcg = false;
		mWatchEcgMsgMightMiss = false;
		if (filePacket.endTime > 0) {
			EventBus.getDefault().post(new ECGPacketDateEvent(filePacket.startTime, filePacket.endTime));
		} else {
			XJKLog.e(TAG, "实时ECG测量结束，测量结束时间异常：" + filePacket.endTime);
		}
		// Sent before verification, so listeners get the path of a file that may still be resent
		// or deleted.
		EventBus.getDefault().post(new ECGStateEvent(mState.startEcg, mFile.getAbsolutePath(),
				filePacket.startTime, filePacket.endTime));
		if ("00000000000000000000000000000000".equals(filePacket.md5)) {
			watchResendFile(filePacket, filePacket.getFileType(), "ecg");

		} else {
			if (checkFileEnd(filePacket, filePacket.getFileType(), "ecg")) {
				long differEx = (endTime - startTime);
				try {
					// After a successful check, a recording shorter than 16000 ms is closed and
					// deleted without calling onEcgEnd.
					if (differEx >= 16000) {
						onEcgEnd(filePacket);
					} else {
						try {
							mAccessFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						XJKLog.w(TAG, "文件测量时间不足10s，删除：文件名" + mFile.getAbsolutePath() +
								" starttime:" + startTime + " endtime:" + endTime + " duration:" + differEx);
						mFile.delete();
						mFile = null;
					}
					XJKLog.e(TAG, "实时ECG测量结束2");
					mState = null;
				} catch (Exception e) {
					XJKLog.e(TAG, "实时ECG测量结束，异常产生" + e.getLocalizedMessage());
				}
            }
        }
    }
    
    /**
     * Saves a finished on-disk ECG file. It reads the times from its head, renames and records
     * recordings of at least 12000 ms, deletes shorter ones, and then closes the transfer handle.
     */
    private void onEcgEnd(FilePacket filePacket){
        try {
            FileInputStream fin = new FileInputStream(mFile);
            byte[] headbyte = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            fin.read(headbyte);
			byte[] decodebyte = FileHead.parseHead(headbyte);
			ECGFileHeadV3 head = new ECGFileHeadV3();
			head.parse(decodebyte);
			long startTime = head.startTime;
			long endTime = head.endTime;
			long duration = endTime - startTime;
			File oldFile = mFile;
			boolean removeFile = false;
			// The new name uses the date from the file name's leading number, and the extension
			// comes from the head's data type.
			if (duration >= 12000) {
				// 修改文件名称
				String fileName = mFile.getName();
				String filesrc = mFile.getParent();
				String startdate = DateUtils.getTimeString(getTransFileName(mFile.getName()), 6);
				String fileType = FileInfo.getExtendNameByDataType(head.byDataType);
				String name = filesrc + File.separator + startdate + fileType;
				File newfile = new File(name);
				oldFile.renameTo(newfile);
				oldFile = newfile;

				DeviceFileInfo zipInfo = new DeviceFileInfo();
				zipInfo.deviceType = getDeviceFileType();
				zipInfo.fileName = oldFile.getName();
				zipInfo.isUpload = false;
				zipInfo.path = oldFile.getAbsolutePath();
				DataBaseHelper.getInstance().insert(zipInfo);
				// Times from the head are used only when the packet did not carry a start time.
				if (filePacket.startTime == 0) {
					filePacket.startTime = startTime;
					filePacket.endTime = endTime;
				}
				SensorFileEventEX sensorFileEvent = new SensorFileEventEX(oldFile.getPath(),
						filePacket);
				EventBus.getDefault().post(sensorFileEvent);
			} else {
				// Deletion waits until mAccessFile is closed below.
				removeFile = true;
			}
			XJKLog.e(TAG, "ECG文件结束，文件保存完毕");
			try {
				mAccessFile.close();
				if (removeFile) {
					oldFile.delete();
					XJKLog.w(TAG, "文件过小，删除该文件 + File = " + oldFile.getName());
					oldFile = null;
					mFile = null;
				}
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理历史心电文件传输
	 */
	private void dealHistoryEcgFileReceive(FilePacket filePacket) {
		// History ECG (type 4) is stored like other on-disk files; onEcgEnd runs only after
		// checkFileEnd confirms the MD5.
		String name;
		switch (filePacket.transmitStatus) {
		case 0:
			// The folder comes from lFileName read as a time, the same helper real-time ECG uses
			// with its startTime.
			name = FileUtils.getSensorPath(filePacket.lFileName.longValue());
			createAccessFile(filePacket, name, "ecg");
			long val = getTransFileName(mFile.getName());
			sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
			break;
		case 1:
			if (checkFileEnd(filePacket, filePacket.getFileType(), "ecg")) {
				onEcgEnd(filePacket);

			}
			break;
		default:
			XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
			break;
		}
	}

	/**
	 * Sends a request packet for the file with first argument 1, carrying one number, the position
	 * to send from, and no time range.
	 */
	private void sendReceiveFileHead(Long name, byte fileType, int sendMin) {
		ArrayList<Integer> numbers = new ArrayList<>();
		numbers.add(sendMin);
		FileRequestPacket packet = new FileRequestPacket((byte) 1, fileType, name, 1,
				numbers, 0L, 0L);
		BTController.getInstance().send(packet);
	}

	/**
	 * Same request as sendReceiveFileHead, but with the time range of the last getWatchLog; log
	 * files (type 0) are requested this way.
	 */
	private void sendReceiveFileHeadWithTime(Long name, byte fileType, int sendMin) {
		ArrayList<Integer> numbers = new ArrayList<>();
		numbers.add(sendMin);
		FileRequestPacket packet = new FileRequestPacket((byte) 1, fileType, name, 1,
				numbers, mStartTime, mEndTime);
		BTController.getInstance().send(packet);
	}

	/**
	 * Asks for the listed positions. A stored end head without a unique id is removed first,
	 * because handleFileHead would otherwise ignore every later end head for this file.
	 */
	private void sendMissedNumbers(Long name, byte type, List<Integer> numbers) {
		FilePacket memEnd = (FilePacket)mMemFile.get(keyFileEnd);
		if (memEnd != null) {
			if (!memEnd.hasUniqueId) {
				mMemFile.remove(keyFileEnd);
			}
		}
		FileRequestPacket packet = new FileRequestPacket((byte) 2, type, name,
				numbers.size(), numbers, 0L, 0L);
		BTController.getInstance().send(packet);
	}

	/**
	 * Sends a packet with first argument 3 and no numbers after a file is verified.
	 */
	private void sendReceiveFileSuccess(Long name, byte type) {
		FileRequestPacket packet = new FileRequestPacket((byte) 3, type, name, 0,
				null, 0L, 0L);
		BTController.getInstance().send(packet);
	}

	/**
	 * Types 1 and 2 share this flow; type 2 is stored under a _bhr suffix and uploaded as bhr.
	 */
	private void dealPpgFileReceive(FilePacket filePacket) {
		if (filePacket.getFileType() != 1 && filePacket.getFileType() != 2) {
			XJKLog.e(TAG, "未处理非PPG文件" + " " + filePacket.getFileType());
			return;
		}
			XJKLog.d(TAG, "dealPPGFileRecive");

		String ppgFileName = "ppg";

		if (filePacket.getFileType() == 2) {
			ppgFileName = "bhr";
		}
		switch (filePacket.transmitStatus) {
		case 0:
			final String successDir = FileDirUtils.getDirFilePath("sensor_data", false);
			createAccessFile(filePacket, successDir,ppgFileName);
			long val = getTransFileName(mFile.getName());
			sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
			break;
		case 1:
			// The end check uses ppg for both types, so missing-packet requests save their resume
			// index under the _ppg key.
			if (checkFileEnd(filePacket, filePacket.getFileType(), "ppg")) {
				File oldFile = mFile;
				File des = new File(oldFile.getPath() + ".zip");
				oldFile.renameTo(des);

				XJKLog.d(TAG, "李华蓝牙文件传输完成一个，准备上传");
				DeviceFileInfo zipInfo = new DeviceFileInfo();
				zipInfo.deviceType = getDeviceFileType();
				zipInfo.fileName = des.getName();
				zipInfo.isUpload = false;
				zipInfo.path = des.getAbsolutePath();
				DataBaseHelper.getInstance().insert(zipInfo);

				final String finalFileDataType = ppgFileName;
				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						XJKLog.d(TAG, "李华蓝牙文件传输完成一个，调用上传");

						uploadToServer(des, "", finalFileDataType, 0, (byte) 1);

					}
				});

			}
			break;
		default:
			XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
			break;
		}
	}

	/**
	 * Reads the number before the first underscore: 12345_ppg gives 12345, a name without one is
	 * parsed whole, and an empty name gives 0. Non-digits throw NumberFormatException.
	 */
	private long getTransFileName(String name) {
		if (TextUtils.isEmpty(name)) {
			return 0L;
		}
		if (!name.contains("_")) {
			return Long.parseLong(name);
		}
		return Long.parseLong(name.substring(0, name.indexOf("_")));
	}

	/**
	 * Type 7 files are stored in sensor_data under a _grn suffix and uploaded compressed as grn;
	 * uploadToServer keeps them on disk after success.
	 */
	private void dealGrnFileReceive(FilePacket filePacket) {
		if (filePacket.getFileType() != 7) {
			XJKLog.e(TAG, "未处理非GRN文件" + " " + filePacket.getFileType());
			return;
		}
		XJKLog.d(TAG, "dealGRNFileReceive");
		switch (filePacket.transmitStatus) {
		case 0:
			final String successDir = FileDirUtils.getDirFilePath("sensor_data", false);
			createAccessFile(filePacket, successDir,"grn");
			long val = getTransFileName(mFile.getName());
			sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
			break;
		case 1:
			if (checkFileEnd(filePacket, filePacket.getFileType(), "grn")) {
				File oldFile = mFile;
				File des = new File(oldFile.getPath() + ".zip");
				oldFile.renameTo(des);

				DeviceFileInfo zipInfo = new DeviceFileInfo();
				zipInfo.deviceType = getDeviceFileType();
				zipInfo.fileName = des.getName();
				zipInfo.isUpload = false;
				zipInfo.path = des.getAbsolutePath();
				DataBaseHelper.getInstance().insert(zipInfo);

				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						uploadToServer(des, "", "grn", 0, (byte) 1);

					}
				});

			}
			break;
		default:
			XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
			break;
		}
	}

	/**
	 * Watch log files (type 0) are requested with the stored time range and, once verified,
	 * renamed to watch_<name>.zip in log_data.
	 */
	private void dealLogFileReceive(FilePacket filePacket) {
		if (filePacket.getFileType() != 0) {
			XJKLog.e(TAG, "未处理非日志文件" + " " + filePacket.getFileType());
			return;
		}
		switch (filePacket.transmitStatus) {
		case 0:
			String successDir = FileDirUtils.getDirFilePath("log_data", false);
			createAccessFile(filePacket, successDir, "log");
			sendReceiveFileHeadWithTime(getTransFileName(mFile.getName()), (byte) filePacket.getFileType(), mMin);
			break;
		case 1:
			if (checkFileEnd(filePacket, filePacket.getFileType(), "log")) {
				final File oldFile = mFile;

				// The watch_ prefix and .zip suffix match what getUploadLogTime and
				// checkFileUpload retry from log_data.
				File newFile = new File(oldFile.getParent() + File.separator + "watch_" + oldFile.getName() + ".zip");
				oldFile.renameTo(newFile);
				final File des = newFile;

				DeviceFileInfo zipInfo = new DeviceFileInfo();
				zipInfo.deviceType = getDeviceFileType();
				zipInfo.fileName = newFile.getName();
				zipInfo.isUpload = false;
				zipInfo.path = newFile.getAbsolutePath();
				DataBaseHelper.getInstance().insert(zipInfo);

				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						uploadToServer(des, "watch_", "log", 0, (byte) 1);
					}
				});
			}
			break;
		default:
			XJKLog.e(TAG, "未定义的状态" + (int) filePacket.transmitStatus);
			break;
		}
	}

	/**
	 * Verifies an on-disk file. It returns true only when the file is acknowledged; otherwise it
	 * asks for missing positions, restarts the transfer or logs an inconsistent state. A zero
	 * fileLength returns false.
	 */
	private boolean checkFileEnd (FilePacket filePacket, int fileType, String receiveName) {
		// JKC设备不做校验
		if (BTController.getInstance().getCurrentDevice().id.contains("JKC")) {
			onFileEnd(filePacket, (byte)fileType, receiveName);
			return true;
		}
		boolean isFileEnd = false;
		if (filePacket.fileLength == 0) {
		}else{
			long totalPacket;
			if (filePacket.fileLength % 170 == 0) {
				totalPacket = filePacket.fileLength / 170;
			} else {
				totalPacket = filePacket.fileLength / 170 + 1;
			}
			// Same gap limit as checkFileEndEx: at most 10000 packets still missing before the
			// file on disk is hashed.
			if (totalPacket - mStart - mUploadedSet.size() <= 10000) {
				String md5 = SecurityUtils.md5(mFile);
				if (!md5.equals(filePacket.md5)){
					List<Integer> positions = getNextThousandNoList(filePacket,receiveName);
					if (positions.size() > 0) {
						sendMissedNumbers(getTransFileName(mFile.getName()), (byte) fileType,
								positions);
						XJKLog.e(TAG, "收到文件传输结束，校验文件发生丢包数:" + positions.size()
								+ " 丢包序号:" + Arrays.toString(positions.toArray())
								+" 接收文件的MD5:"+md5+" 手表MD5："+filePacket.md5
						);
					} else {
						XJKLog.e(TAG, "收到文件传输结束，md5不一致 接收文件的MD5:"+md5+" 手表MD5："+filePacket.md5
						);
						// No gaps but a different MD5 means bad data, so the file is truncated and
						// requested again from position 0.
						watchResendFile(filePacket,fileType,receiveName);
					}
				} else{
					onFileEnd(filePacket, (byte) fileType, receiveName);
					isFileEnd = true;
				}
			} else {
				List<Integer> positions = getNextThousandNoList(filePacket,receiveName);
				if (positions.size() > 0) {
					sendMissedNumbers(getTransFileName(mFile.getName()), (byte) filePacket.getFileType(),
							positions);
				} else {
					XJKLog.e(TAG, "文件接收状态不正确 fileName:" + filePacket.fileName + " fileType " + fileType);
				}
			}
		}
		return isFileEnd;
	}

	/**
	 * Acknowledges an on-disk file and clears the transfer state; the caller still holds mFile for
	 * renaming, and the handle is closed last.
	 */
	private void onFileEnd(FilePacket filePacket, byte fileType, String receiveName) {
		if (mFile == null) {
			XJKLog.e(TAG, "无对应文件生成，文件为NULL");
			return ;
		}
		sendFinishFile(filePacket, fileType, receiveName);
		XJKLog.e(TAG, "文件接收成功 " + mFile.getAbsolutePath());

		sendReceiveFileSuccess(getTransFileName(mFile.getName()), fileType);
		String success = "_" + receiveName;
		SharedUtils.putInt(filePacket.fileName + success, 0);
		mReSendCount = 0;
		mReSendNobodyCount = 0;
		mUploadedSet.clear();
		// Resetting mMin to 0 and saving 0 under the file key means a later transfer with the same
		// name starts over.
		mMin = 0;
		mStart = mMin;
		try {
			mAccessFile.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前设备类型
	 */
	private String getDeviceFileType() {
		// Empty when no device is connected; otherwise the type version string mapped from the
		// device id.
		String deviceFileType = "";
		WatchInfoPacket infoPacket = BTController.getInstance().getCurrentDevice();
		if (infoPacket != null) {
			deviceFileType = XJKDevice.getTypeVerByDeviceType(XJKDevice.getDeviceTypeById(infoPacket.id));
		}
		return deviceFileType;
	}

	/**
	 * 重传文件
	 */
	private void watchResendFile(FilePacket filePacket, int fileType, String receiveName) {
		// Restarts an on-disk transfer. It clears progress and the saved index, truncates the file
		// and asks again from position 0, for up to three restarts.
		mReSendCount++;
		mUploadedSet.clear();
		mStart = 0;
		mMin = mStart;
		String success = "_" + receiveName;
		SharedUtils.putInt(filePacket.fileName + success, 0);
		// The file is emptied through the open handle, not deleted, so mFile and mAccessFile stay
		// valid for the new request.
		deleteThenReopenFile();
		if (mReSendCount <= 3) {
			XJKLog.w(TAG, "文件重传第" + mReSendCount + "次");
			Long val = getTransFileName(mFile.getName());
			// Log files need the time range again, so they use the WithTime request.
			if (fileType == 0) {
				sendReceiveFileHeadWithTime(val, (byte) filePacket.getFileType(), mMin);
			} else {
				sendReceiveFileHead(val, (byte) filePacket.getFileType(), mMin);
			}
		} else {
			mReSendCount = 0;
			XJKLog.e(TAG, "文件重传大于3次，取消本次上传");
		}
	}

	/**
	 * setLength(0) followed by seek(0) truncates through the existing handle; failures are only
	 * logged.
	 */
	private void deleteThenReopenFile() {
		try {
			String filePath = mFile.getPath();
			String fileName = mFile.getName();
			String absolutePath = mFile.getAbsolutePath();
			mAccessFile.setLength(0);
			mAccessFile.seek(0);
			XJKLog.w(TAG, "重新打开文件:" + mFile.getAbsolutePath() + " absolutePath: " + absolutePath + " filePath: " + filePath + " fileName: " + fileName);
		} catch (Exception e) {
			e.printStackTrace();
			XJKLog.e(TAG, "重新打开文件失败" + e.getLocalizedMessage() );
		}
	}

	@NonNull
	private String getNextThousandNo(FilePacket filePacket,String dataType) {
		String nums = "";
		int number = 0;
		String preFileName = "_"+dataType;
		int min = mMin;
		while ((min*170) < filePacket.fileLength) {
			if (!mUploadedSet.contains(min)) {
				number++;
				if (number > 10000) {
					break;
				}
				if (TextUtils.isEmpty(nums)){
					mMin = min;
					SharedUtils.putInt(filePacket.fileName+preFileName,mMin);
				}
				nums = nums + min +",";
			}
			min++;
		}
		return nums;
	}

	/**
	 * Lists up to 10000 positions from mMin whose slot starts before fileLength and which have not
	 * been received. The first one becomes the new mMin and is saved. Example: fileLength 1000
	 * with {0,1,3} received gives [2,4,5] and mMin 2.
	 */
	private List<Integer> getNextThousandNoList(FilePacket filePacket,String dataType) {
		String preFileName = "_"+dataType;
		List<Integer> numbers = new ArrayList<>();
		int number = 0;
		int min = mMin;
		while ((min*170) < filePacket.fileLength) {
			if (!mUploadedSet.contains(min)) {
				number++;
				if (number > 10000) {
					break;
				}
				// Saving the first gap lets a reconnect or a later begin head resume from it
				// instead of from 0.
				if (numbers.size() == 0){
					mMin = min;
					SharedUtils.putInt(filePacket.fileName+preFileName,mMin);
				}
				numbers.add(min);
			}
			min++;
		}
		return numbers;
	}

	/**
	 * Opens the target <path>/<fileName>_<dataType>. An existing file resumes from the saved
	 * index, a new one starts at 0, and mStart, mCurrentType and the read-write handle are set.
	 * Errors leave mFile null or stale and are only logged.
	 */
	private void createAccessFile(FilePacket filePacket, String path, String dataType) {
		XJKLog.e(TAG, "收到文件头type   " + filePacket.getFileType());
		try {
			String preFileName = "_"+dataType;
			mUploadedSet.clear();
			File target = new File(path + File.separator + filePacket.fileName + preFileName);
			// Names that canonicalize outside path are rejected before anything is created.
			if (!isInsideFolder(new File(path + File.separator), target)) {
				mFile = null;
				throw new IOException("文件路径不在目录内：" + filePacket.fileName);
			}
			mFile = target;
			// An existing file means an earlier transfer was cut off, so mMin comes back from
			// SharedUtils under the same key that getNextThousandNoList writes.
			if (mFile.exists()){
				mMin = SharedUtils.getInt(filePacket.fileName+preFileName, 0);
				XJKLog.e(TAG, "打开文件:" + mFile.getAbsolutePath() + " mMin:" + mMin);
			}else{
				mFile = getFile(filePacket.fileName + preFileName, path);
				mMin = 0;
				SharedUtils.putInt(filePacket.fileName+preFileName, mMin);
				XJKLog.e(TAG, "创建文件:" + mFile.getAbsolutePath());
			}
			mStart=mMin;
			mCurrentType = filePacket.fileType;
			// Opening in rw mode keeps the bytes already written, which a resume depends on.
			mAccessFile = new RandomAccessFile(mFile, "rw");
		} catch (Exception e) {
			e.printStackTrace();
			XJKLog.e(TAG, "打开或创建文件异常：" + e.getLocalizedMessage());
		}
	}

	/**
	 * Compares canonical paths with a trailing separator, so /a/log does not accept /a/logs/x, and
	 * ../ or symbolic links are resolved before the check.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void checkAndDeleteFile() {
		File contentDirectory = FileDirUtils.getDirFile("sensor_data");

		if (contentDirectory.exists() && contentDirectory.isDirectory()) {

			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zips : files) {
					if (!zips.getName().endsWith(".zip")) {
						if (!zips.getName().equals(mFile.getName())) {
							zips.delete();
						}
					}
				}
			}
		}

		contentDirectory = FileDirUtils.getDirFile("log_data");

		if (contentDirectory.exists() && contentDirectory.isDirectory()) {

			File[] files = contentDirectory.listFiles();
			if (files != null && files.length > 0) {
				for (File zips : files) {
					if (!zips.getName().endsWith(".zip")) {
						if (!zips.getName().equals(mFile.getName())) {
							zips.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * 获取目标路径下文件
	 */
	private File getFile(String fileName, String path) {
		// Creates the folder when missing and an empty file when absent; creation failures are
		// only printed, so the returned File may not exist.
		File sensorDir = new File(path);
		if (!sensorDir.exists() || !sensorDir.isDirectory()) {
			boolean mkdir = sensorDir.mkdir();
		}
		File sensorFile = new File(sensorDir.getAbsolutePath() + File.separator + fileName);
		if (!sensorFile.exists()) {
			try {
				boolean newFile = sensorFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sensorFile;
	}


	@Override
	public void onData(int data, Object data2) {
	}

	@Override
	public void toast(int resid) {
	}

	@Override
	public void toast(String message) {

	}

	@Override
	public void showLoading() {
	}

	@Override
	public void showLoading(String message) {

	}

	@Override
	public void showLoading(boolean isCancel) {
	}

	@Override
	public void showLoading(String message, boolean isCancel) {

	}

	@Override
	public void dismissLoading() {
	}

	@Override
	public void showErrorDialog(int errorId) {

	}

	@Override
	public void showErrorDialog(int errorId, String message) {
	}

	@Override
	public void showToastDialog(String message, DialogInterface.OnClickListener clickListener) {

	}

	@Override
	public void finish() {

	}

	/**
	 * Called when a watch version upload succeeds: clears key_watch_updated so receiveWatchVersion
	 * stops uploading, and syncs all bound watches for TXJ3_RXD devices.
	 */
	@Override
	public void onSuccess() {
		XJKLog.i(TAG,"WATCH VERSION UPLOAD");
		SharedUtils.putBoolean("key_watch_updated", false);
		if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
			LocalModel.syncAllBoundWatches();
		}
	}


}
