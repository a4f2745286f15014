/*
 * Receives real-time sensor packets, history sensor packets and file headers from the EventBus.
 * Real-time packets are decoded into ECG sample arrays posted back to the default bus and are also
 * written through a SensorFileWriter, while history packets go to a HistoryRecord. File headers of
 * type 0 start or stop a real-time session, and type 1 creates or deletes a history cache file.
 * Shared state is mFileWriter, mHistoryRecord and mState; init must run first, since it creates
 * both mHistoryRecord and the decoder.
 */
package com.garvefen.hp.controller;

import com.garvefen.hp.Cache;
import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.bt.packet.HistorySensorPacket;
import com.garvefen.hp.bt.packet.RealSensorPacket;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGEvent;
import com.garvefen.hp.event.ECGPacketDateEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.cache.HistoryFileWriter;
import com.garvefen.hp.sensor.cache.HistoryRecord;
import com.garvefen.hp.sensor.cache.SensorFileWriter;
import com.garvefen.hp.sensor.decode.SensorDecoder;
import com.garvefen.hp.utils.JsonUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SensorController_bk {
	public static final String TAG = SensorController_bk.class.getSimpleName();
	
	private static class Create {
		private static final SensorController_bk INSTANCE = new SensorController_bk();
	}
	
	public static SensorController_bk getInstance() {
		return Create.INSTANCE;
	}

	private SensorController_bk() {
		EventBus.getDefault().register(this);
	}

	public void init() {
		mHistoryRecord = new HistoryRecord();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initDecoder();
		HistoryFileWriter.checkInvalidCacheFile();
	}

	private SensorFileWriter mFileWriter;
	private HistoryRecord mHistoryRecord;
	private ECGStateEvent mState;
	private SensorDecoder mSensorDecoder;

	private void initDecoder() {
		mSensorDecoder = new SensorDecoder(new SensorDecoder.OnDecodeListener() {
			@Override
			public void onDecoded(int sensorIdx, int pkgIdx, byte[] data) {
				// 2 为心电数据
				if (sensorIdx == 2) {
					// Same big-endian decode as above: bytes 0x80,0x00 give 1.
					int[] ecgData = new int[data.length/2];
					for (int i = 0; i < ecgData.length; i++) {
						int tmp = ((((int)data[i*2])&0xff)<<8) | (((int)data[i*2 + 1])&0xff);
						ecgData[i] = tmp - 32767;
					}
					// Posted straight to the default bus, with no buffering while a screen is not
					// ready.
					EventBus.getDefault().post(new ECGEvent(ecgData));
				}
			}
		});
	}

	@Subscribe
	public void receivedRealSensor(RealSensorPacket sensorPkg) {
		mSensorDecoder.decode(sensorPkg.read());
		// mFileWriter is null outside a real-time session or after a failed init, so packets are
		// then only decoded.
		if (mFileWriter != null) {
			mFileWriter.write(sensorPkg.sensorIdx, sensorPkg.data);
		}
	}

	@Subscribe
	public void receivedHistorySensor(HistorySensorPacket sensorPkg) {
		mHistoryRecord.write(sensorPkg.sensorIdx, sensorPkg.data);
	}

	@Subscribe
	public void receivedFileHead(FileHeadPacket headPacket) {
		XJKLog.d(TAG, "收到头文件 " + new String(headPacket.read()));
		// For type 0, endTime 0 marks a start: startEcg is true. Any endTime above 0 first posts
		// an ECGPacketDateEvent with both times, then stops the session.
		if (headPacket.fileType == 0) {
			mState = new ECGStateEvent(headPacket.endTime == 0, "");
			if (headPacket.endTime > 0) {
				EventBus.getDefault().post(new ECGPacketDateEvent(headPacket.startTime, headPacket.endTime));
			}
			EventBus.getDefault().post(new ECGStateEvent(mState.startEcg, ""));
			if (mState.startEcg) {
				XJKLog.e("Debug_ecg", "mState.startECG ");
				// The decoder is reset before the new session so leftover partial data is not
				// carried over.
				mSensorDecoder.reset();
				startRealSensor(headPacket);
			} else {
				stopRealSensor(headPacket);
				XJKLog.e("Debug_ecg", "mState.startECG stop ");
			}
		} else if(headPacket.fileType == 1) {
			HistoryFileWriter jkFileWriter = new HistoryFileWriter(headPacket.startTime);
			// Status 2 deletes the cache file for that start time; any other status creates the
			// record and queues its start time.
			if (headPacket.status == 2) {
				jkFileWriter.deleteCacheFile();
			} else {
				jkFileWriter.createHistoryRecord(headPacket);
				mHistoryRecord.push(headPacket.startTime);
			}
		}else{
			XJKLog.i(TAG, "未知数据类型");
		}
	}

	@Subscribe
	public void receivedBtState(BTStateEvent btState) {
		if(btState.state==301){
			startCheckHistory();
		}else
		if (btState.state < 0) {
			destroyRealWriter();
			mHistoryRecord.stop();
		}
	}

	private void startRealSensor(FileHeadPacket packet) {
		// Any previous writer is closed and its cache file deleted before a new one is opened.
		destroyRealWriter();
		Cache.put("ecg_event_time", System.currentTimeMillis());
		mFileWriter = new SensorFileWriter(packet.startTime);
		// If init fails the writer is discarded, so later packets are not written.
		if (!mFileWriter.init(packet.startIndex)) {
			destroyRealWriter();
		}
	}

	private void stopRealSensor(FileHeadPacket packet) {
		if (mFileWriter != null) {
			// Closing comes first, then the end is filled up to endIndex and the head saved. Only
			// with no missing indices is the file saved and the header sent back with status 3.
			// The writer is dropped in every case.
			mFileWriter.close();
			mFileWriter.fillEnd(packet.endIndex);
			mFileWriter.saveHistoryHead(packet);
			ArrayList<Integer> missRecord = mFileWriter.getMissRecord();
			if (missRecord.size() == 0) {
				if (mFileWriter.save(packet)) {
					packet.status = 3;
					BTController.getInstance().send(packet);
				} else {
					XJKLog.w(TAG, "实时文件保存失败");
				}
			} else {
				XJKLog.w(TAG, "实时文件丢包 idx = " + JsonUtils.toJson(missRecord));
			}
			mFileWriter = null;
		}

		// Runs even without an active writer, queueing every cached record again.
		startCheckHistory();
	}

	private void startCheckHistory() {
		ArrayList<Long> list = HistoryFileWriter.getRecords();
		XJKLog.i(TAG, "缓存历史文件 size=" + list.size());
		for (long item : list) {
			mHistoryRecord.push(item);
		}
	}

	/**
	 * Used both when a session starts and when the Bluetooth state drops below 0, discarding the
	 * unsaved cache file.
	 */
	private void destroyRealWriter() {
		if (mFileWriter != null) {
			mFileWriter.close();
			mFileWriter.deleteCacheFile();
			mFileWriter = null;
		}
	}

	/**
	 * False before the first type 0 header.
	 */
	public boolean isRealEcg() {
		return mState != null && mState.startEcg;
	}
}
