/*
 * Turns real-time sensor packets from the EventBus into ECG sample arrays and forwards them to
 * XJKApplication.mEcgDataEvent. While the real-time ECG screen has not reported ready, it buffers
 * them instead. receivedRealSensor passes raw bytes to a SensorDecoder, whose listener converts
 * sensor 2 payloads and, under mLock, either queues them in mRealEcgBuff or flushes the queue and
 * then posts the new block. ECG state, new-file and UI-state events reset or toggle the shared
 * flags mEcgState and mRealEcgUiOk under the same lock. init must run before packets arrive,
 * because the decoder is created there.
 */
package com.garvefen.hp.controller;

import com.garvefen.hp.Cache;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.bt.packet.RealSensorPacket;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.FileBeginEvent;
import com.garvefen.hp.event.RealEcgUiState;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.cache.HistoryFileWriter;
import com.garvefen.hp.sensor.decode.SensorDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SensorControllerEX {
	public static final String TAG = SensorControllerEX.class.getSimpleName();
	/**
	 * Holder class: INSTANCE is built, and so registered on the bus, the first time getInstance is
	 * called.
	 */
	private static class Create {
		private static final SensorControllerEX INSTANCE = new SensorControllerEX();
	}
	private Boolean mRealEcgUiOk = false;
	Object mLock = new Object();

	public static SensorControllerEX getInstance() {
		return Create.INSTANCE;
	}

	private SensorControllerEX() {
		EventBus.getDefault().register(this);
	}

	/**
	 * Registration is skipped if the constructor already did it, and initDecoder only builds the
	 * decoder once, so repeated calls are harmless.
	 */
	public void init() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initDecoder();
		HistoryFileWriter.checkInvalidCacheFile();
	}

	

	int receiveEcgHeadStart = 1;
	int receiveEcgHeadEnd = 2;
	/**
	 * Starts at 0, so no decoded data is forwarded or buffered until a FileBeginEvent or a start
	 * ECGStateEvent sets it to receiveEcgHeadStart.
	 */
	int mEcgState = 0;
	boolean receiveFirstPoint = false;
	long timeLast = 0;
	/**
	 * Copy-on-write lets the flush loop iterate a snapshot while still holding mLock.
	 */
	CopyOnWriteArrayList<ECGEvent> mRealEcgBuff = new CopyOnWriteArrayList<>();

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onNewFileBegin(FileBeginEvent fileBeginEvent) {
		synchronized (mLock) {
			mRealEcgBuff.clear();
			mEcgState = receiveEcgHeadStart;
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void receivedEcgStateEvent(ECGStateEvent event) {
		XJKLog.w(TAG, "ECG状态：" + (event.startEcg ? "start" : "end"));
		synchronized (mLock) {
			// An end event only clears receiveFirstPoint; mEcgState and the buffer are left as
			// they are.
			if (!event.startEcg) {
				receiveFirstPoint = false;
			} else {
				mEcgState = receiveEcgHeadStart;
				mRealEcgUiOk = false;
				mRealEcgBuff.clear();
			}
		}
	}

	long testTime = 0;

	private SensorDecoder mSensorDecoder;

	private void initDecoder() {
		if(mSensorDecoder == null){
			mSensorDecoder = new SensorDecoder(new SensorDecoder.OnDecodeListener() {
				@Override
				public void onDecoded(int sensorIdx, int pkgIdx, byte[] data) {
					// 2 为心电数据
					if (sensorIdx == 2) {
						// Each pair of bytes is one big-endian unsigned sample shifted by 32767:
						// bytes 0x80,0x00 give 32768−32767 = 1, and 0x00,0x00 give −32767; an odd
						// trailing byte is dropped.
						int[] ecgData = new int[data.length/2];
						for (int i = 0; i < ecgData.length; i++) {
							int tmp = ((((int)data[i*2])&0xff)<<8) | (((int)data[i*2 + 1])&0xff);
							ecgData[i] = tmp - 32767;
						}
						// Holding the lock keeps a UI-state change or reset from interleaving with
						// queueing or flushing.
						synchronized (mLock) {
							if (mEcgState == receiveEcgHeadStart) {
								if (!mRealEcgUiOk) {
									if (XJKApplication.debug) {
										XJKLog.i(TAG, "实时界面未启动，进入缓存:" + Arrays.toString(ecgData));
									}
									mRealEcgBuff.add(new ECGEvent(ecgData));
								} else {
									// Buffered blocks are posted before the current one so
									// receivers get samples in arrival order.
									if (mRealEcgBuff.size() > 0) {
										if (XJKApplication.debug) {
											XJKLog.i(TAG, "实时界面已启动，缓存数据：" + mRealEcgBuff.size());
										}
										for (ECGEvent item : mRealEcgBuff) {
											XJKApplication.mEcgDataEvent.post(item);
											if (XJKApplication.debug) {
												XJKLog.i(TAG, "发送缓存数据处理:" + Arrays.toString(item.data));
											}
										}
										mRealEcgBuff.clear();
									}
									XJKApplication.mEcgDataEvent.post(new ECGEvent(ecgData));
									if (XJKApplication.debug) {
										XJKLog.i(TAG, "发送数据处理:" + Arrays.toString(ecgData));
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Priority 1 delivers this before default-priority subscribers on the posting thread;
	 * mSensorDecoder is null until init has run.
	 */
	@Subscribe(priority = 1)
	public void receivedRealSensor(RealSensorPacket sensorPkg) {
		mSensorDecoder.decode(sensorPkg.read());
	}

	@Subscribe(priority = 1)
	public void receivedRealEcgUiState(RealEcgUiState ecgUaState) {
		synchronized (mLock) {
			// State 0 closes the screen and drops any buffered data; every other value marks it
			// ready.
			if (ecgUaState.state == 0) {
				mRealEcgBuff.clear();
				mRealEcgUiOk = false;
				XJKLog.i(TAG, "实时界面关闭");
			} else {
				mRealEcgUiOk = true;
				XJKLog.i(TAG, "实时界面启动");
			}
		}
	}

	/**
	 * Requires init first, since the decoder is created there.
	 */
	public void resetDecoder() {
		mSensorDecoder.reset();
	}

	@Subscribe
	public void receivedBtState(BTStateEvent btState) {
		if (btState.state == 301) {
			startCheckHistory();
		} else if (btState.state < 0) {
			destroyRealWriter();
		}
	}

	private void startRealSensor(FileHeadPacket packet) {
		Cache.put("ecg_event_time", System.currentTimeMillis());
	}

	private void stopRealSensor(FileHeadPacket packet) {
		startCheckHistory();
	}

	private void startCheckHistory() {
		ArrayList<Long> list = HistoryFileWriter.getRecords();
		XJKLog.i(TAG, "缓存历史文件 size=" + list.size());
		for (Long item : list) {
		}
	}

	private void destroyRealWriter() {
	}

	@Subscribe
	public void receivedFileHead(FileHeadPacket headPacket) {
	}
}
