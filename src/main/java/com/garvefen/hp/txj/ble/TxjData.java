/*
 * Runs the device side of a BLE link. Outgoing commands go through reSendCommand, which writes
 * them and, for ids 0x02, 0x03 and 0x05, arms a 1.5-second retry message on a main-looper Handler.
 * Incoming 20-byte notifications are routed by parseResult on their first byte to parsers for ECG,
 * the event directory, event data, system info and errors. Those parsers cancel the matching retry
 * and report to the BLEController. Event data arrives in packets that fill 1024-byte sections;
 * each finished section triggers a request for the next, until 23 sections are in and a record
 * bean is built. Download progress lives largely in static fields shared by every instance.
 */
package com.garvefen.hp.txj.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.BLEObserverCenter;
import com.garvefen.hp.ble.BLEState;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.EventDirBean;
import com.garvefen.hp.ble.entity.MrecordBean;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.ThreadPoolUtils;

public class TxjData implements BLEController.BLEControllerData {

	private static final String TAG = "BLEController." + TxjData.class.getSimpleName();
	/**
	 * Main-looper handler whose messages 100, 101 and 102 each carry the command to resend when no
	 * reply arrives within SEND_TIMEOUT.
	 */
	private final Handler mHandler;
	private BLEController bleController;
	
	public TxjData(@NonNull BLEController bleController) {
		// Each case bumps its own retry counter and stops with onTimeOut once the counter passes
		// 30, so the 31st timeout reports failure instead of resending.
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				XJKLog.e(TAG, "ReSendDownd-->dispatchMessage(Message " + msg.what + msg.obj + ")");
				switch (msg.what) {
					case 100:
						if(++ mTimesDirData > SENDTIME_DIR_DATA)
						{
							bleController.onTimeOut(100, -1, "贴心集无响应");
							break;
						}
						
						// The partly filled section buffer is discarded so the resent request
						// refills it from scratch; reSendCommand also clears receivedSize for 0x03
						// commands.
						mDownloadLoseTotal ++;
						oneKB =  new byte[1056];
						mIndex =  0;
						reSendCommand((byte[]) msg.obj);
						break;
					case 101:
						if(++ mTimesDir > SENDTIME_DIR)
						{
							bleController.onTimeOut(101, -1, "贴心集无响应");
							break;
						}
						reSendCommand((byte[]) msg.obj);
						break;
					case 102:
						if(++ mTimesRevert > SENDTIME_REVERT)
						{
							
							bleController.onTimeOut(102, -1, "贴心集无响应");
							break;
						}
						reSendCommand((byte[]) msg.obj);
						break;
					default:
						break;
				}
				return true;
			}
		});
		
		this.bleController = bleController;
		// Construction alone starts the startup sequence, so the controller should already be
		// connected when this object is built.
		sycData();
	}
	
	@Override
	public void parseResult(byte[] result) {
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "parseResult, result:" + BLE_Utils_.bytesToHexString(result));
		}
		// Only 20-byte frames are handled; null or any other length is logged and dropped.
		if (result == null || result.length != 20) {
			XJKLog.i(TAG, "parseResult 错误的消息，不处理");
			return;
		}

		byte checkSum = TxjSendCommand.getCheckSum(result);
		boolean error = !((result[0] & 0xFF) == 0xA5 || (result[1] & 0xFF) == 0x40 || checkSum == result[19]);
		if (error) {
			XJKLog.i(TAG, "parseResult 消息校验和不正确");
			return;
		}
		XJKLog.w(TAG, BLE_Utils_.bytesToHexString(result));
		// First byte selects the frame type; unlisted types fall through without effect.
		switch (result[0]) {
		case (byte) 0xA1:
			parseEcg(result);
			break;
		case (byte) 0xA2:
			// During real-time ECG, directory frames are dropped and the sync code is cleared.
			if (BLEController.getEcg()) {
				mSyncCode = 0;
				XJKLog.i(TAG, "当前处于实时ECG 贴心集事件目录数据不处理");
				return;
			}
			parseMenu(result);
			break;
		case (byte) 0xA3:
			// An event frame arriving during real-time ECG also aborts any download in progress:
			// counters, section and retry timer are reset and isLoad goes false.
			if (BLEController.getEcg()) {
				receivedSize = 0;
				mSection = 0;
				mHandler.removeMessages(100);
				mTimesDirData=0;
				isLoad = false;
				mSyncCode = 0;
				XJKLog.i(TAG, "当前处于实时ECG 贴心集事件数据不处理");
				return;
			}
			parseEvent(result);
			break;
		case (byte) 0xA5:
			XJKLog.w(TAG,"SystemInfo = " + new String(result));
			parseRevert(result);
			break;
		case (byte) 0xAF:
			parseError(result);
			break;
		}
    }

	@Override
	public boolean sendCommand(byte[] command) {
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "sendCommand");
		}
    	// Byte 1 is the command id. 0x01 switches to ECG mode and cancels every pending retry so
    	// none fires while streaming.
    	switch (command[1]) {
		case 0x01:
			BLEController.setEcg(true);
			mHandler.removeMessages(100);
			mHandler.removeMessages(101);
			mHandler.removeMessages(102);
			mHandler.removeMessages(100);
			break;
		case 0x02:
			// The retry counter is zeroed before the ECG check, so even a blocked request resets
			// it.
			mTimesDir = 0;
			if (BLEController.getEcg()) {
				XJKLog.i(TAG, "当前处于实时ECG 贴心集事件目录不发送");
				return false;
			}
			break;
		case 0x03:
			mTimesDirData = 0;
			if (BLEController.getEcg()) {
				XJKLog.i(TAG, "当前处于实时ECG 贴心集事件数据不发送");
				return false;
			}
			break;
		case 0x05:
			mTimesRevert = 0;
			break;
		}
        // Handler retries call reSendCommand directly and skip the counter resets above, so the
        // count grows across all retries of one request.
        return reSendCommand(command);
    }
    
	@Override
	public void setUserInfo(DeviceInfo txj) {
		if (txj == null) {
			XJKLog.i(TAG, "未设置贴心集信息，txj == null");
			return;
		}
		// allowSetUserInfo is read while holding the controller's lock.
		synchronized (bleController) {
			if (!bleController.allowSetUserInfo)
				return;
		}
		
		int resetFlag = txj.getResetFlag();

		if (!BLEController.isConnected()) {
			XJKLog.i(TAG, "无法复位、设置信息");
			return;
		}
		
		// The reset flag is always queued, while phone and name follow only when valid. Each
		// callback only logs the outcome.
		BLEController.getController().sendCommandOrdered(TxjSendCommand.commandResetFlag(resetFlag),
				(success) -> {
					if (!success) {
						XJKLog.i(TAG, "设置复位标记失败");
					} else {
						XJKLog.i(TAG, "BLE 设置复位标记 ok,resetFlag:" + resetFlag);
					}
				});

		String phone = txj.usePhone, name = txj.useName;

		if (!DeviceInfo.isValueInvalid(phone)) {
			BLEController.getController().sendCommandOrdered(TxjSendCommand.commandPhone(phone, 1),
					(success) -> {
						if (!success) {
							XJKLog.i(TAG, "设置手机号失败");
						} else {
							XJKLog.i(TAG, "BLE 设置手机号 ok");
						}
					});
		} else {
			XJKLog.i(TAG, "贴心集电话号码为空，不进行设置:" + bleController.mConnectDevice);
		}

		if (!DeviceInfo.isValueInvalid(name)) {
			BLEController.getController().sendCommandOrdered(TxjSendCommand.commandName(name, 1),
					(success) -> {
						if (!success) {
							XJKLog.i(TAG, "设置姓名失败");
						} else {
							XJKLog.i(TAG, "BLE 设置姓名 ok");
						}
					});
		} else {
			XJKLog.i(TAG, "贴心集姓名为空，不进行设置:" + bleController.mConnectDevice);
		}
	}

	/**
	 * Pushes server time to the device off the main thread, since the timestamp lookup may block;
	 * -1 means the lookup failed and nothing is sent.
	 */
	private void sycData() {
		boolean isConnected = BLEController.isConnected();
		if (isConnected) {
			if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
				ThreadPoolUtils.execute(() -> {
					long timeStamp = LocalModel.getServerTimeStamp();
					if (timeStamp == -1) {
						XJKLog.d(TAG, "同步网络时间失败：获取服务器时间失败");
						return;
					}
					BLEController.getController().sendCommandOrdered(TxjSendCommand.commandStartup(timeStamp),
							(success) -> {
								if (!success) {
									XJKLog.i(TAG, "BLE commandStartup fail");
								} else {
									XJKLog.i(TAG, "BLE commandStartup ok");
								}
							});
				});
			}
		} else {
			XJKLog.i(TAG, "BLE not connected");
		}

		// Bind-query connections stop here, skipping the info request, state publish and user
		// info.
		if (BLEController.connectSpec == BLEController.TXJ_CONNECT_QUERY_BIND)
			return;

		if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
			// Queued through the controller's ordered runner so the info request is sent in
			// sequence with the other ordered commands.
			BLEController.getController().ordered(() -> {
				boolean success = sendCommand(TxjSendCommand.commandGetInformation());

				if (!success) {
					XJKLog.i(TAG, "获取贴心集状态失败");
				}
			});
		}

		BLEObserverCenter.publishBleStateChange(new BLEState(0));

		DeviceInfo txj = LocalModel.getDeviceInfo(bleController.mConnectDevice);
		setUserInfo(txj);
	}

	private void parseEcg(byte[] result) {
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "A1实时心电图数据:" + BLE_Utils_.bytesToHexString(result));
		}
		StringBuffer byteString = new StringBuffer();
		for(int i=0;i<result.length;i++)
		{
			byteString.append(" 0x");
			byteString.append(Integer.toHexString(result[i]&0xff));
		}
		// Samples are passed on only when byte 3 is nonzero.
		if(result[3]!=0)
		{
			bleController.onEcgData(BLE_Utils_.getEcgDataNew(result),true,true);
		}
	}

	private void parseMenu(byte[] result) {
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "事件目录0xA2:" + BLE_Utils_.bytesToHexString(result));
		}
		mRevertCount++;
		if(mRevertCount==9)
		{
			// Any directory frame cancels the pending directory retry.
			mHandler.removeMessages(101);
		}else
		{
			mHandler.removeMessages(101);
		}
		// The sync code is taken from byte 19 of the first frame and cleared on the first
		// mismatch, so the next frame captures it again. Example: byte 19 values 0x12, 0x12, 0x34
		// leave 0x12, 0x12, then 0.
		if(mSyncCode== 0)
		{
			mSyncCode = result[19];
		}else
		{
			if(mSyncCode != result[19])
			{
				mSyncCode = 0;
			}
		}
		
		EventDirBean dir = BLE_Utils_.getEventDirNew(result);

		bleController.onEventDir(dir);
	}

	/**
	 * Number of directory frames since the last 0x02 command; reSendCommand zeroes it.
	 */
	private int mRevertCount = 0;
	static byte mIndex = 0;
	static byte[] temp0 ;
	static byte[] temp1 ;
	static byte[] temp2 ;
	static byte[] bigPatch ;
	static byte bigNum = 0;
	static byte mSyncCode = 0;
	static int mSection = 0;
	/**
	 * Section buffer of 1056 bytes. A packet with number n and up to 15 bytes lands at offset
	 * (n-1)*15, so packet 70 starting at 1035 still fits.
	 */
	static byte[] oneKB =  new byte[1056];
	private int mDownloadLoseTotal = 0;
	private int receivedSize = 0;
	private int allReceivedSize = 0 ;
	private final int PACKET_NUM = 68;

	static int mEventType = 1;
	static int eventId = 1;
	private int eventTime = 0;

	static boolean isLoad = false;
	
	private void parseEvent(byte[] result) {
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "A3心集事件目录数据:" + BLE_Utils_.bytesToHexString(result));
		}

		if (XJKApplication.debug) {
			XJKLog.w(TAG, "Downd-->,section=" + mSection+",index="+mIndex);
		}
		
		StringBuffer byteString = new StringBuffer();
		for(int i=0;i<result.length;i++)
		{
			byteString.append(" 0x");
			byteString.append(Integer.toHexString(result[i]&0xff));
		}
		if (XJKApplication.debug) {
			XJKLog.i(TAG, "result is " + byteString.toString());
		}
		
		
		// Every event frame pushes the retry 1.5 s further out, so the last 0x03 command is resent
		// only after a gap in the stream.
		mHandler.removeMessages(100);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(100, mDirDataCommand),
			SEND_TIMEOUT);

		// 包序号从1开始，每包15字节
		int packetNo = ((result[1]&0xff)<<8)|(result[2]&0xff);
		int packetLength = result[3]&0xff;
		int packetOffset = (packetNo - 1) * 15;
		if (packetNo < 1 || packetLength > result.length - 4 || packetOffset + packetLength > oneKB.length) {
			XJKLog.i(TAG, "parseEvent 包序号或长度不正确，不处理");
			return;
		}
		System.arraycopy(result, 4, oneKB, packetOffset, packetLength);
		receivedSize += packetLength;
		//记录接收的总字节数

		bleController.onMrecorProgress(mSection* 1024 + receivedSize, 23 * 1024, 0);

		// A section completes once 1024 bytes are counted; 68 full packets give 1020, so a 69th
		// packet is needed.
		if(receivedSize<1024)
		{
			return ;
		}
		
		BLE_Utils_.TXJHisEcgData filter = null;
		filter = BLE_Utils_.getEventData(mSection, oneKB, mEventType,Integer.toString(eventId),mSyncCode);
		mSection++;
		oneKB = new byte[1056];//重置oneKB
		// mSection is already incremented, so sections 0 to 21 each request the next one and
		// section 22 ends the download.
		if(mSection-1<22)
		{
			// reSendCommand resets the whole download only when byte 6 of a 0x03 command is zero,
			// so follow-up section requests keep their event type, id and time.
			sendCommand(TxjSendCommand.commandHistoryDataNew(mEventType, Integer.toString(eventId), mSection, eventTime));
		}else
		{
			mHandler.removeMessages(100);
			mTimesDirData=0;
			isLoad = false;
			mSection = 0;
			if (filter == null) {
				XJKLog.i(TAG, "TXJ 事件数据接收完成，数据为空");
			} else {
				byte[] rawData = filter.rawData;
				parseEvent(filter.filterData, rawData);
			}
		}
	}

	/**
	 * Builds the record bean from the filtered samples. ecgdata joins the values with commas and
	 * cuts the trailing one; an empty array would make substring(0, -1) throw.
	 */
	private void parseEvent(float[] value, byte[] rawData) {
		MrecordBean bean = new MrecordBean();

		int[] intBuffer = new int[15640];
		for (int i = 0; i < value.length; i++) {
			intBuffer[i] = (int) (value[i]);
		}
		int _heartRate = getHeartRate(value);
		// getHeartRate returns 0, so heartrate is always "--" here.
		bean.heartrate = _heartRate == 0 ? "--" : Integer.toString(_heartRate);

		StringBuffer byteString = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			byteString.append(value[i]).append(",");
		}
		String a = byteString.toString();
		bean.ecgdata = a.substring(0, a.length() - 1);
		bean.ecgData = value;
		bean.rawData = rawData;
		bean.downloadTime = System.currentTimeMillis();

		if (bleController.getDeviceName() != null) {
			bean.devname = bleController.getDeviceName();
		} else {
			bean.devname = "未知";
		}

		bleController.onMrecor(bean);
	}

	private int getHeartRate(float[] value) {
		return 0;
	}

	private void parseRevert(byte[] result) {
		if (XJKApplication.debug) {
            XJKLog.w(TAG, "A5 贴心集系统信息数据" + BLE_Utils_.bytesToHexString(result));
        }

		// A system-info reply cancels the 0x05 retry.
		mHandler.removeMessages(102);
		SystemInfoBean info = BLE_Utils_.getSystemInfo(result);
		bleController.onSystemInfoBean(info);
	}

	private void parseError(byte[] result) {
		XJKLog.w(TAG, "返回贴心集错误代码:" + BLE_Utils_.bytesToHexString(result));

		// Byte 3 holds the error code. Code 10 also clears the last device, so it is not reused
		// for the next connection; code 3 also clears isLoad.
		if (result[3] == 10) {
			bleController.onError(result[3], "设备密码错误，请重新连接");
			bleController.setLastDevice(null, null, null);
		} else if(result[3] ==3){
			isLoad = false;
			bleController.onError(result[3], "事件数据异常");
		}else if(result[3] == 5) {
			bleController.onError(result[3], "设备信息获取失败");
		}else if(result[3] ==11) {
			bleController.onError(result[3], "设置用户信息失败");
		}

		// With 0xb2 in byte 4, byte 6 gives the status. For status 4, byte 7 flags full storage
		// and is checked before the battery flag in byte 8.
		if(result[4] == (byte)0xb2)
		{
			if (result[6] == 0) {
				bleController.onError(result[6], "未知错误,连接将被断开……");
			}else if (result[6] == 2) {
				bleController.onError(result[6], "等待USB读取数据,连接将被断开……");
			}else if (result[6] ==4) {
				if (result[7] == 1) {
					bleController.onError(result[7],"贴心集设备存储空间不足,请及时备份及清除数据,连接将被断开……");
				} else if (result[8] == 1){
					bleController.onError(1,"贴心集设备电量低，请及时充电,连接将被断开……");
				}else{
					bleController.onError(result[8],"贴心集设备运行故障或电量低,连接将被断开……");
				}
			}
		}

	}

	/**
	 * Retry delay in milliseconds; each command type is allowed 30 resends.
	 */
	private final int SEND_TIMEOUT = 1500;
	public final int SENDTIME_DIR_DATA = 30;
	public final int SENDTIME_DIR = 30;
	public final int SENDTIME_REVERT = 30;
	/**
	 * Last 0x03 command written; parseEvent re-arms the retry with it.
	 */
	byte[] mDirDataCommand = null;     //重传事件数据用的命令
	byte[] mDirCommand = null;
	public int mTimesDirData = 0;
	public int mTimesDir = 0;
	public int mTimesRevert = 0;
	
	/**
	 * A failed write arms no timer, so a retry chain ends at that point and the caller gets false.
	 */
	public boolean reSendCommand(byte[] command) {
		if (command == null) {
			XJKLog.i(TAG, "sendCommand command is null");
			return false;
		}

		switch (command[1]) {
		case 0x02:
			mRevertCount = 0;
			break;
		case 0x03:
			// Clearing receivedSize here makes every 0x03 request, first or resend, count its
			// section from zero.
			isLoad = true;
			receivedSize = 0; //重置接收的总字节数
			if(command[6] ==0)
			{
				mDownloadLoseTotal=0;
				mIndex = 0;
				mEventType = command[4];
				eventId = command[5];
				// Event time is big-endian in bytes 7–10; for example 00 01 00 00 gives 65536.
				eventTime = ((command[7] & 0xff) << 24 | (command[8] & 0xff) << 16 | (command[9] & 0xff) << 8| (command[10] & 0xff) );
				mSection = 0;
			} 
			break;
		}

		if (XJKApplication.debug) {
			XJKLog.i(TAG, "sendCommand(byte[] " + BLE_Utils_.bytesToHexString(command) + ")");
		}

		boolean success = BLEConnector.getBleManager().writeCommand(command);
        if(success) {
        	switch (command[1]) {
        		// Each armed retry carries this exact command, so a resend repeats it byte for
        		// byte.
        		case 2:
        			mHandler.sendMessageDelayed(mHandler.obtainMessage(101, command),
        				SEND_TIMEOUT);
        			mDirCommand = command;
        			break;
        		case 3:
        			mHandler.sendMessageDelayed(mHandler.obtainMessage(100, command), SEND_TIMEOUT);
        			mDirDataCommand = command;
        			break;
        		case 5:
        			mHandler.sendMessageDelayed(mHandler.obtainMessage(102, command), SEND_TIMEOUT);
        			break;
        	}
        }
        return success;
	}

}
