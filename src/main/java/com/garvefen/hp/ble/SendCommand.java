/*
 * Builds fixed 20-byte command frames for the device and maps request keys to wait times. Each
 * builder starts from a zeroed template with header 0xAA at index 0. It writes its command type
 * from the EVENT_TYPE constants into index 1, fills its payload bytes, and stores getCheckSum at
 * index 19. That last step must come after every other write, because the checksum covers indexes
 * 0–18. Every frame is logged before it is returned, and applyDelayTime works apart from the
 * builders on the byte key constants.
 */
package com.garvefen.hp.ble;

import android.text.format.Time;

import com.garvefen.hp.logger.XJKLog;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

public class SendCommand {
	private static String TAG = "SendCommand";
	/**
	 * As an int 0xAA is 170; cast to byte it becomes -86, which getCheckSum masks back to 170.
	 */
	public static final int SENDCOMMAND_FH = 0xAA;
	/**
	 * Placed at index 9 by the realtime, history and status templates; the phone, name, light and
	 * reset templates leave index 9 zero.
	 */
	public static final int SENDCOMMAND_FR = 0xC5;
	
	/**
	 * Command types for index 1; being constants below 0x80, they can be assigned to a byte slot
	 * without a cast.
	 */
	public static final int EVENT_TYPE_REALTIME = 1;
	public static final int EVENT_TYPE_MENU = 2;
	public static final int EVENT_TYPE_RECORD_DATA = 3;
	public static final int EVENT_TYPE_SYSTEM_TIME = 4;
	public static final int EVENT_TYPE_SYSTEM_STATE = 5;
	public static final int EVENT_TYPE_SYSTEM_SET_PHONE = 7;
	public static final int EVENT_TYPE_SYSTEM_SET_NAME = 8;
	public static final int EVENT_TYPE_RESETFLAG = 14;
	public static final int EVENT_TYPE_MANUFACTURE_LIGHT_CONTROLL = 13;
	

	public static byte[] Key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
	/**
	 * Keys compared in applyDelayTime; the fourteen values are distinct, but the fields are not
	 * final, and a reassignment that made two equal would let the earlier branch there win.
	 */
	public static byte BIND_QUERY_SYSINFO = 0;
	public static byte BIND_SET_PHONE = 1;
	public static byte BIND_SET_NAME = 2;
	public static byte BIND_SET_RESETFLAG = 12;
	public static byte INTERRUPT_CURRENT = 3;
	public static byte INTERRUPT_2_START_NEXT = 4;
	public static byte START_HISTORY_EVENT = 5;
	public static byte BLE_CONNECT_SET_PHONE = 6;
	public static byte BLE_CONNECT_SET_NAME = 7;
	public static byte BLE_CONNECT_SET_TIME = 8;
	public static byte BLE_CONNECT_GET_SYSINFO = 9;
	public static byte BLE_CONNECT_SET_RESETFLAG = 13;
	public static byte QUERY_SYSINFO_BY_TIME = 10;
	public static byte BLE_CONNECT_MANUFACTURE_LIGHT_CONTROLL = 11;
	
	/**
	 * 5 * 60 * 1000 = 300000, returned by applyDelayTime for QUERY_SYSINFO_BY_TIME.
	 */
	static int TIME_GET_TXJ_SYSINFO = 5 * 60 * 1000;
	
	public static byte[] commandRealtimeECG(){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x01实时心电命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_REALTIME;
		// For this frame the sum is 170 + 1 + 197 = 368, and 368 & 0xFF = 112 (0x70) is stored.
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandRealtimeECG:" + Arrays.toString(command));
		return command;
	}
	
	/**
	 * Adds every byte except the last as an unsigned value and keeps the low 8 bits, so whatever
	 * sits in the checksum slot is ignored; a null array gives 0.
	 */
	public static byte getCheckSum(byte[] data)
	{
		if(data != null){
			int sum = 0;
			for(int i = 0; i < data.length-1; ++i){
				// Masking undoes sign extension, so the header byte -86 adds 170 rather than -86.
				sum += ((int)data[i])&0xff; //不能溢出
			}
			return (byte)(sum&0xFF);
		}else{
			return 0;
		}
	}


	public static byte[] commandHistoryMenu(){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x02 历史心电命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_MENU;
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandHistoryMenu:" + Arrays.toString(command));
		return command;
	}

	public static byte[] commandHistoryData(int type,String timeFormat,int total,byte index){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x03 历史心电命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_RECORD_DATA;
		command[4] = (byte)type;
		// Integer.parseInt throws NumberFormatException on a null or non-numeric string, and only
		// the low 8 bits are kept, e.g. 300 becomes 300 & 0xFF = 44.
		command[5] = (byte)((Integer.parseInt(timeFormat))&0xFF);	// 年月天 【年.月.日】
		// Totals above 255 wrap, e.g. 256 is sent as 0.
		command[6] = (byte)(total&0xFF);	// 总数
		command[7] = index;	//index //(5) Index 时间戳的序号 （按总数排列，最新的在最前面）
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandHistoryData:" + Arrays.toString(command));

		return command;
	}

	/**
	 * Same frame as commandHistoryData, but index 5 stays zero and a 32-bit event ID takes indexes
	 * 7–10.
	 */
	public static byte[] commandHistoryDataNew(int type,String timeFormat,int total,int eventId){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x03 历史心电命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_RECORD_DATA;
		command[4] = (byte)type;
		command[6] = (byte)(total&0xFF);	// 总数

		// Big-endian split, e.g. eventId 0x01020304 puts 1, 2, 3, 4 at indexes 7–10; index 9
		// therefore replaces the 0xC5 from the template.
		command[7] = (byte)((eventId>>24)&0xFF);	//事件ID
		command[8] = (byte)((eventId>>16)&0xFF);
		command[9] = (byte)((eventId>>8)&0xFF);
		command[10] = (byte)((eventId)&0xFF);

		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandHistoryDataNew:" + Arrays.toString(command));

		return command;
	}
	
	public static byte[] commandHistoryData2(int total,byte index){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x03 历史心电命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验
		
		command[1] = EVENT_TYPE_RECORD_DATA;
		// Fixed values at indexes 4 and 5; only total and index come from the caller.
		command[4] = 0x03;
		command[5] = 0x01;
		command[6] = (byte)(total&0xFF);	// 总数
		command[7] = index;	//index //(5) Index 时间戳的序号 （按总数排列，最新的在最前面）
		
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandHistoryData2:" + Arrays.toString(command));

		return command;
	}


	public static byte[] commandStartup(){
		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x04 同步系统时间
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		Time t = new Time();
		// Time fields hold local time, and t.month counts from 0, hence the +1 below.
		t.setToNow(); // 取得系统时间。

		command[1] = EVENT_TYPE_SYSTEM_TIME;
		// Year as an offset from 2000, masked to one byte.
		command[3] = (byte)((t.year%2000)&0xFF);
		// Month 1–12 goes in the low nibble and the day of week in the high nibble, with
		// Calendar's Sunday=1…Saturday=7 shifted to 0…6; e.g. t.month 2 on a Wednesday (4) gives 3
		// + (3 << 4) = 0x33.
		command[4] = (byte)(((t.month+1)&0xFF) + (((Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1)&0xFF)<<4));
		command[5] = (byte)(t.monthDay&0xFF);
		command[6] = (byte)(t.hour&0xFF);
		command[7] = (byte)(t.minute&0xFF);
		command[8] = (byte)(t.second&0xFF);
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandStartup:" + Arrays.toString(command));

		return command;
	}

	
	public static byte[] commandGetInformation(){

		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x05 状态请求命令
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				(byte)SENDCOMMAND_FR,	// 数据域
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_SYSTEM_STATE;
		// Only the command type and checksum are set; the payload stays as in the template.
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandGetInformation:" + Arrays.toString(command));

		return command;
	}
	
	public static byte[] commandPhone(String Phone,int mCount){

		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x07 设置手机号码
				0x00,	//数据长度LEN
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00, 
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,	
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_SYSTEM_SET_PHONE;

		// A null Phone throws here; the encoded bytes may be longer than the character count.
		byte[] b = Phone.getBytes(Charset.forName("GB18030"));
		int len = 16;
		if(b != null){
			if(b.length < 16) len = b.length;
			// At most 16 bytes land in indexes 3–18, ending just before the checksum at 19; longer
			// text is cut, possibly inside a multi-byte character.
			System.arraycopy(b, 0, command, 3, len);
			// Bits 0–4 hold the copied length (16 still fits) and bit 5 the low bit of mCount,
			// e.g. 11 bytes with mCount 1 gives 11 | 0x20 = 0x2B.
			command[2] =  (byte)((len&0x1F) |((mCount<<5)&0x20)); //字符总数
		}
		
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandPhone:" + Arrays.toString(command));

		return command;
	}
	
	public static byte[] commandName(String strName,int mCount){

		byte command[] = new byte[]{
				(byte)SENDCOMMAND_FH,	// 包头
				0x00,	// 命令字  0x08 设置名称
				0x00,	//数据长度LEN
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00, 
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,	
				0x00}; // CRC校验

		command[1] = EVENT_TYPE_SYSTEM_SET_NAME;

		// Same layout as commandPhone: GB18030 bytes at indexes 3–18, length and the mCount bit at
		// index 2.
		byte[] b = strName.getBytes(Charset.forName("GB18030"));
		int len = 16;
		if(b != null){
			if(b.length < 16) len = b.length;
			System.arraycopy(b, 0, command, 3, len);
			command[2] =  (byte)((len&0x1F) |((mCount<<5)&0x20)); //字符总数
		}
		
		command[19] = getCheckSum(command);

        XJKLog.i(TAG, "commandName:" + Arrays.toString(command));

		return command;
	}
	
	/*
	 * 厂商定义灯光控制
	 * 
	 * param mode 闪光模式
	 * 
	 * */
	public static byte[] commandLightControll(int mode) {

		byte command[] = new byte[] { 
				(byte) SENDCOMMAND_FH, // 包头
				0x00, // 命令字 0x0d 厂商定义灯光控制
				0x00,
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00,
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00 }; // CRC校验

		command[1] = EVENT_TYPE_MANUFACTURE_LIGHT_CONTROLL;

		// Only the low 8 bits of mode are kept; indexes 3–18 stay zero.
		command[2] = (byte) mode;

		command[19] = getCheckSum(command);

		XJKLog.i(TAG, "commandPhone:" + Arrays.toString(command));
		return command;
	}
	
	/*
	 * 设置复位标志
	 * 
	 * param flag
	 * 
	 * */
	public static byte[] commandResetFlag(int flag) {

		byte command[] = new byte[] { 
				(byte) SENDCOMMAND_FH, // 包头
				0x00, // 命令字 0x0e 复位标志
				0x00,
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00,
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00, 
				0x00 }; // CRC校验

		command[1] = EVENT_TYPE_RESETFLAG;
		
		// Only the low 8 bits of flag are kept; the rest of the payload stays zero.
		command[2] = (byte)flag;
		
		command[19] = getCheckSum(command);

		XJKLog.i(TAG, "commandResetFlag:" + Arrays.toString(command));
		return command;
	}
	
	/**
	 * Compares the key with each constant in turn and returns the first match's value, mostly
	 * multiples of 200, e.g. BLE_CONNECT_SET_NAME gives 200 * 5 = 1000.
	 */
	public static int applyDelayTime(byte receiveKey){
		if(BLE_CONNECT_SET_TIME == receiveKey){
			return 400;
		}else if(BLE_CONNECT_SET_RESETFLAG == receiveKey){
			return 200 * 3;
		}else if(BLE_CONNECT_SET_PHONE == receiveKey){
			return 200 * 4;
		}else if(BLE_CONNECT_SET_NAME == receiveKey){
			return 200 * 5;
		}else if(BIND_QUERY_SYSINFO == receiveKey){
			return 200 * 6;
		}else if(BLE_CONNECT_MANUFACTURE_LIGHT_CONTROLL == receiveKey){
			return 200 * 7;
		}else if(BIND_SET_RESETFLAG == receiveKey){
			return 200 * 8;
		}else if(BIND_SET_PHONE == receiveKey){
			return 200 * 9;
		}else if(BIND_SET_NAME == receiveKey){
			return 200 * 10;
		}else if(BLE_CONNECT_GET_SYSINFO == receiveKey){
			return 200 * 11;
		}else if(INTERRUPT_CURRENT == receiveKey){
			// INTERRUPT_CURRENT deliberately maps to no wait, the same result as an unknown key.
			return 0;
		}else if(INTERRUPT_2_START_NEXT == receiveKey){
			return 200 * 5;
		}else if(START_HISTORY_EVENT == receiveKey){
			return 200 * 11;
		}else if(QUERY_SYSINFO_BY_TIME == receiveKey){
			return TIME_GET_TXJ_SYSINFO;
		}
		// Any key not listed above, including EVENT_TYPE values passed by mistake, gets 0.
		return 0;
	}
}
