/*
 * Hands out numbered slots of a native ECG display filter, both single-channel and multi-channel,
 * and picks the filter type and hardware version for ECG files. A lazily created singleton runs
 * init once to size the slot tables from the CPU core count and build the native objects. Callers
 * then take a slot with getFreeObj, pass its index to handleBlockFilter, and return it with
 * setFree, while destory tears the native objects down. In debug builds each single-channel slot
 * can have a pair of dump files, opened by initTestRecord, written by saveTestData and closed by
 * setFree.
 */
package com.garvefen.hp.filterobjects;

import android.text.TextUtils;

import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * 
 * @类描述：滤波算法
 */
public class FilterResource
{
	// 算法
	EcgDisplayFilter mEcgDisplayFilter;
	
	/**
	 * Filter type codes returned by the type lookups below; 2 is the result whenever nothing more
	 * specific is found.
	 */
	public static final int FILTER_TYPE_JKWEAR_512 = 2;
	
	public static final int FILTER_TYPE_JKCARE_256 = 3;
	
	public final int FILTER_TYPE_JKWEAR_256 = 1;
	
	public static final int FILTER_TYPE_TXJ_256 = 4;
	
	private static FilterResource mInstance;
	
	/**
	 * 可复用算法数量，根据实际情况确定，在init中会根据cpu的核数对其进行调整
	 * 初始化这里需要的ecg算法过程要少于这个数量，否则会出现分配错误
	 * 
	 * 可以根据cpu核数加入适量的余量
	 */
	private int maxObject = 4;
	
	/**
	 * Number of multi-channel slots; init raises it to the core count only when that exceeds 31
	 * and never lowers it.
	 */
	private int maxMultiObject = 31;
	
	/**
	 * Busy flags for single-channel slots, indexed by the slot id handed to the native filter;
	 * null until init runs, so getFreeObj and setFree need init first.
	 */
	boolean[] mFilterObjs;
	
	boolean[] mFilterMultiObjs;
	
	private boolean mIsInit = false;
	
	/**
	 * Per-slot pair of debug dump streams, element 0 for raw input and element 1 for filtered
	 * output; created lazily by a debug single-channel getFreeObj call.
	 */
	static Hashtable<Integer, FileOutputStream[]> mECGDebugTable;
	
	/**
	 * Static, so once destory sets it, every handleBlockFilter call skips the native filter and
	 * returns null until init clears it.
	 */
	public static boolean mIsDestruct;
	
	public static float FILTER_FAIL_FAILURE = -9999.99f;
	
	/**
	 * Marker output value that errorValue maps to valueInitial.
	 */
	public static int FILTER_INITIAL_VALUE = 99999;
	
	public int valueInitial;
	
	int valueOk;
	
	public int valueError;
	
	private FilterResource()
	{
		mEcgDisplayFilter = new EcgDisplayFilter();
		// Status codes returned by errorValue: 0 for ok, 1 for the initial marker, -1 for error.
		valueOk = 0;
		valueInitial = 1;
		valueError = -1;
	}
	
	public void init()
	{
		// Repeat calls return here, so the native objects are built once per init and destory
		// cycle.
		if(mIsInit)
		{
			return;
		}
		
		int cpuCoreCount = Runtime.getRuntime().availableProcessors();
		
		// With 8 cores, maxObject grows from 4 to 8 while maxMultiObject stays 31; the counts only
		// ever rise.
		if(cpuCoreCount > maxObject)
		{
			maxObject = cpuCoreCount;
		}
		
		if(cpuCoreCount > maxMultiObject)
		{
			maxMultiObject = cpuCoreCount;
		}
		
		mFilterObjs = new boolean[maxObject];
		mFilterMultiObjs = new boolean[maxMultiObject];
		// The native object counts match the flag array sizes, so every index getFreeObj returns
		// has a native object behind it.
		EcgDisplayFilter.objectstruct(maxObject);
        com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.objectstruct(maxMultiObject);
		XJKLog.i("初始化滤波", "算法版本号：" + Arrays.toString(EcgDisplayFilter.GetVersion(0)));
		XJKLog.i("初始化滤波", "多通道算法版本号：" + Arrays.toString(com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.GetVersion(0)));
		mIsInit = true;
		mIsDestruct = false;
	}
	
	public void destory()
	{
		// The flag arrays are left as they are; the next init allocates fresh all-false arrays.
		EcgDisplayFilter.objectdestruct();
		com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.objectdestruct();
		mIsInit = false;
		mIsDestruct = true;
	}
	
	/**
	 * Truncates the filter output to int before comparing: 99999.5 becomes 99999 and yields
	 * valueInitial, 70000.0 yields valueError, and anything below 66667 yields valueOk.
	 */
	public int errorValue(float value)
	{
		int getValue;

		if((int)value == FilterResource.FILTER_INITIAL_VALUE)
		{
			getValue = valueInitial;
		}
		else if((int)value >= 66667)
		{
			getValue = valueError;
		}
		else
		{
			getValue = valueOk;
		}
		
		return getValue;
	}
	
	/**
	 * 查询空的可使用算法
	 * 
	 * @return 返回可使用的算法id
	 */
	public synchronized int getFreeObj(boolean canBeFirst)
	{
		return getFreeObj(false, canBeFirst);
	}
	
	/**
	 * 查询空的可使用算法
	 * 
	 * @return 返回可使用的算法id
	 */
	public synchronized int getFreeObj(boolean multiEcg, boolean canBeFirst)
	{
		// A debug single-channel request creates the dump table that initTestRecord and
		// saveTestData rely on.
		if(XJKApplication.debug)
		{
			if(!multiEcg)
			{
				if(mECGDebugTable == null)
				{
					mECGDebugTable = new Hashtable<>();
				}
			}
		}
		
		Thread thread = Thread.currentThread();
		
		// 只有单通道且允许使用首个算法时才从0开始查找
		int start;
		// Slot 0 is reachable only by single-channel callers passing canBeFirst; the multi-channel
		// search and all other callers start at 1.
		if(!multiEcg && canBeFirst)
		{
			start = 0;
		}
		else
		{
			start = 1;
		}
		
		if(multiEcg)
		{
	        for(int i = start; i < maxMultiObject; i++)
	        {
	        	if(!mFilterMultiObjs[i])
	        	{
	        		XJKLog.e("FilterResource","PID:"+android.os.Process.myPid()+"线程"+ thread.getName()+"("+thread.getId()+")请求分配滤波资源："+i + " multi:true");
	        		mFilterMultiObjs[i] = true;
	        		return i;
	        	}
	        }
		}
		else
		{
			for(int i = start; i < maxObject; i++)
			{
				// With canBeFirst the loop only tests i == 0, so such callers get slot 0 when it
				// is free and -1 otherwise, never another slot.
				if(canBeFirst)
				{
					if((i == start) && (!mFilterObjs[i]))
					{
						XJKLog.e("FilterResource", "PID:" + android.os.Process.myPid() + "线程" + thread.getName() + "(" + thread.getId() + ") " + "请求分配滤波资源：" + i + " multi:false");
						mFilterObjs[i] = true;
						return i;
					}
				}
				else if(!mFilterObjs[i])
				{
					XJKLog.e("FilterResource","PID:"+android.os.Process.myPid()+"线程"+ thread.getName()+"("+thread.getId()+")请求分配滤波资源："+i + " multi:false");
					mFilterObjs[i] = true;
					return i;
				}
			}
		}
		
		// Returned when no slot in the searched range is free; callers must check for it before
		// using the index.
		return -1;
	}
	
	/**
	 * 释放已使用的算法
	 * 
	 * @param i
	 *            算法id
	 */
	public synchronized void setFree(int i)
	{
		setFree(false, i);
	}
	
	/**
	 * 释放已使用的算法
	 * 
	 * @param i
	 *            算法id
	 */
	public synchronized void setFree(boolean multiEcg, int i)
	{
		// Closes and drops this slot's dump files, so a later initTestRecord for a reused index
		// starts new files.
		if(XJKApplication.debug)
		{
			if(!multiEcg)
			{
				if(mECGDebugTable != null)
				{
					FileOutputStream[] testFiles = mECGDebugTable.get(i);
					
					if(testFiles != null)
					{
						try
						{
							if(testFiles[0] != null)
								testFiles[0].close();
							
							if(testFiles[1] != null)
								testFiles[1].close();
							
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mECGDebugTable.remove(i);
				}
			}
		}
		
		XJKLog.e("FilterResource", "线程(" + Thread.currentThread().getId() + ")释放滤波资源" + i + " multi:"+multiEcg);
		if(multiEcg)
		{
			// Indices at or past the table size are ignored after logging, leaving the flags
			// untouched.
			if(i >= maxMultiObject)
			{
				return;
			}
			mFilterMultiObjs[i] = false;
		}
		else
		{
			if(i >= maxObject)
			{
				return;
			}
			mFilterObjs[i] = false;
		}
	}
	
	public EcgDisplayFilter getNativeFilter()
	{
		return mEcgDisplayFilter;
	}
	
	/**
	 * get current object
	 */
	public static FilterResource getInstance()
	{
		return Creator.instance;
	}
	
	/**
	 * TAG用来作为日志的tag，index为算法序列号
	 */
	public static float[] handleBlockFilter(int[] inputData,String TAG, EcgDisplayFilter filter,int index)
	{
		if(XJKApplication.debug)
		{
			XJKLog.e(TAG, "块滤波:" + inputData.length);
		}
		
		float[] afterFilter = null;
		
		// After destory, afterFilter stays null and is returned as such; saveTestData ignores a
		// null result.
		if(!mIsDestruct)
		{
			long filterTime = System.currentTimeMillis();
			
			// The slot index from getFreeObj selects which native filter object processes this
			// block; the whole array is filtered in one call.
			afterFilter = EcgDisplayFilter.optimizeEcgSignal(inputData, inputData.length, index, 1);
			
			if(XJKApplication.debug)
			{
				XJKLog.e(TAG, "滤波时间：" + (System.currentTimeMillis() - filterTime));
			}
			
			if(afterFilter == null)
			{
				XJKLog.e(TAG, "滤波返回空！！！");
				return null;
			}
		}

		if(XJKApplication.debug)
		{
			saveTestData(index, inputData, afterFilter);
		}
		
		return afterFilter;
	}
	
	public static void initTestRecord(int index, String dir)
	{
		if(XJKApplication.debug)
		{
			try
			{
				if(mECGDebugTable != null){
					FileOutputStream[] testFiles = mECGDebugTable.get(index);
					
					if(testFiles != null)
					{
						try
						{
							testFiles[0].close();
							testFiles[1].close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						mECGDebugTable.remove(index);
					}
				}
				
				// The dir string is joined to the file names with no separator, so it must end
				// with one; opening truncates existing files of these names.
				FileOutputStream[] filter12Files = new FileOutputStream[] {
						new FileOutputStream(new File(dir+"his_ecg_input_raw.txt")),
						new FileOutputStream(new File(dir+"his_ecg_input_after.txt")) };
				
				// Needs mECGDebugTable to exist already, which a debug getFreeObj(false, ...) call
				// ensures.
				mECGDebugTable.put(index, filter12Files);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void saveTestData(int index, int[] rawData, float[] afterData)
	{
		if((afterData == null))
		{
			return;
		}
		
		if(XJKApplication.debug)
		{
			try
			{
				FileOutputStream[] testFiles = mECGDebugTable.get(index);
				
				if(testFiles == null)
					return;
				
				// Replacing [ with a comma and dropping ] lets blocks append as one series:
				// writing [1, 2] and then [3] gives ,1, 2,3.
				testFiles[0].write(Arrays.toString(rawData).replace("[", ",").replace("]", "").getBytes());
				testFiles[1].write(Arrays.toString(afterData).replace("[", ",").replace("]", "").getBytes());
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据历史文件名中的关键字(.jkw、.jkc、.txj、.tx3)对应前面定义的滤波参数，
	 * 无关键字时读取文件头中的采样率判断
	 */
	public static int getFiltTypeByHistoryFilename(String filename) {
		int result = FilterResource.FILTER_TYPE_JKWEAR_512;
		
		if(TextUtils.isEmpty(filename)) {
			return result;
		}
		
		// The substring checks run in this order, so a name containing both .jkw and .jkc maps to
		// JKWEAR_512.
		if(filename.contains(".jkw")) {
			return FilterResource.FILTER_TYPE_JKWEAR_512;
		}
		if(filename.contains(".jkc")) {
			return FilterResource.FILTER_TYPE_JKCARE_256;
		}
		if(filename.contains(".txj") || filename.contains(".tx3")) {
			return FilterResource.FILTER_TYPE_TXJ_256;
		}
		
		int frequency = 0;
		FileInputStream is = null;
		try {
			File file = new File(filename);
			is = new FileInputStream(file);
			// Without a known extension, reads one V3 header's worth of bytes and takes the ECG
			// sample rate from the parsed head.
			byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
			is.read(head);
			byte[] headData = FileHead.parseHead(head);
			ECGFileHeadV3 fileHead = new ECGFileHeadV3();
			fileHead.parse(headData);
			
			frequency = (int) fileHead.fEcgSample;
			
			is.close();
		}catch (Exception e) {
			XJKLog.e("FilterResource", "getFiltTypeByHistoryFilename:" + e.getLocalizedMessage());
		} finally {
			FileUtils.closeStream(is);
		}
		
		// Only a rate of exactly 256 changes the result; any other rate, or a read failure that
		// leaves 0, keeps JKWEAR_512.
		if(frequency != 0) {
			if(frequency == 256) {
				result = FilterResource.FILTER_TYPE_JKCARE_256;
			}
		}
		
		return result;
	}
	
	/**
	 * 获得当前手表版本
	 * 
	 * @param filename
	 * @return 3 代表3.0 2代表2.0模式
	 */
	public static int getHardVerFromFile(String filename)
	{
		// Any failure to open, read or parse the file keeps this default of 3.
		int magn = 3;// 默认3.0
		File file = null;
		FileInputStream is = null;
		try
		{
			try
			{
				file = new File(filename);
				is = new FileInputStream(file);
				
				byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
				is.read(head);
				byte[] headData = FileHead.parseHead(head);
				ECGFileHeadV3 fileHead = new ECGFileHeadV3();
				fileHead.parse(headData);
				
				// The gain stored in the header decides the version: 470 maps to 2, and any other
				// value maps to 3.
				int imagn = fileHead.byGain;
				magn = getHardVerByMagnification(imagn);
			} catch (Exception e)
			{
				e.printStackTrace();
				XJKLog.i("硬件版本", "获取失败:" + filename);
			}
		} finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					XJKLog.i("硬件版本", "关闭流失败:" + filename);
				}
			}
		}
		
		return magn;
	}
	
	/**
	 * 滤波参数
	 */
	public static int getFiltTypeByDeviceType(int type)
	{
		int filtType = FILTER_TYPE_JKWEAR_512;
		// JKCARE devices map to type 3, TXJ_RXD to type 4, and every other device type to 2.
		switch(type)
		{
		case XJKDevice.XJK_DEVICE_JKCARE:
			filtType = FILTER_TYPE_JKCARE_256;
			break;
		case XJKDevice.XJK_DEVICE_TXJ_RXD:
			filtType = FILTER_TYPE_TXJ_256;
			break;
		default:
			break;
		}
		
		return filtType;
	}
	
	public static int getHardVerByMagnification(int magn)
	{
		if(magn == 470)
		{
			return 2;
		}
		
		return 3;
	}
	
	/**
	 * 单例模式中唯一的实例
	 * 
	 * @hide
	 */
	private static class Creator
	{
		/**
		 * Holder idiom: the class loader creates the single instance on the first getInstance
		 * call, without explicit locking.
		 */
		static FilterResource instance = new FilterResource();
	}
}
