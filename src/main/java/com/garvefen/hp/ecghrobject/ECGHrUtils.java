/*
 * Keeps one shared helper that hands out native heart-rate calculation slots and picks a filter
 * type for ECG sources. init sizes the slot table to the larger of 4 and the CPU count, asks the
 * native library for that many objects and logs its version. destory tears them down and sets a
 * static flag that makes both calculateEcgHr overloads skip the native call and return null.
 * Callers take a slot with getFreeObj, pass it as mFilterId to calculateEcgHr, and return it with
 * setFree; slot 0 is kept out of the table. Static helpers map a file name, a file header's sample
 * rate or a device type to a FILTER_TYPE constant.
 */
package com.garvefen.hp.ecghrobject;

import android.text.TextUtils;

import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class ECGHrUtils {
    static String TAG="ECGHrUtils";
    private static ECGHrUtils mInstance;
    public  final int FILTER_TYPE_JKWEAR_256=1;
    public  final static int FILTER_TYPE_JKWEAR_512=2;
    public  final static int FILTER_TYPE_JKCARE_256=3;
    public  final static int FILTER_TYPE_TXJ_256=4;
    public static float FILTER_FAIL_FAILURE = (float)-9999.99;
    /**
     * errorValue compares the truncated heart rate against this value and reports it as
     * valueInitial.
     */
    public static int FILTER_INITIAL_VALUE = 99999;
    CalcElectrodeHeartRate mCalcEcgHr;
    private int maxObject = 4;
    /**
     * mHrUtilObjs[i] is true while slot i is handed out; the array length always equals maxObject.
     */
    boolean[] mHrUtilObjs = new boolean[maxObject];
    private boolean mIsInit = false;

    public void init() {
        if (mIsInit){
            return;
        }

        // On an 8-core device maxObject becomes 8 and copyOf grows the array to 8, keeping
        // existing flags and adding false ones; on 2 cores the table stays at 4.
        int cpuNub = Runtime.getRuntime().availableProcessors();
        if (cpuNub > maxObject) {
            maxObject = cpuNub;
            mHrUtilObjs = Arrays.copyOf(mHrUtilObjs, maxObject);
        }
        // The native side is given the same count, so any index below maxObject from getFreeObj is
        // one it has allocated.
        CalcElectrodeHeartRate.objectstruct(maxObject);

        XJKLog.i(TAG, "算法版本号：" + Arrays.toString(CalcElectrodeHeartRate.GetVersion(0)));
        mIsInit = true;
        // Clearing the static flag lets calculateEcgHr reach the native code again after an
        // earlier destory.
        mIsDestruct=false;
    }

    int valueOk = 0;
    public int valueInitial = 1;
    public int valueError = -1;

    /**
     * Truncates toward zero before comparing. 99999.0 gives valueInitial (1), since that test runs
     * before the range test; 70000 gives valueError (-1); 72.6 becomes 72 and gives valueOk (0).
     */
    public int errorValue(float heartRate) {

        int hr =(int)heartRate;
        if (hr == FILTER_INITIAL_VALUE){
            return valueInitial;
        }
        else if (hr >= 66667)
            return valueError;
        else{
            return valueOk;
        }
    }

    /**
     * Slot flags in mHrUtilObjs are left as they are, so slots handed out before this call still
     * count as busy after a later init.
     */
    public void destory(){
        CalcElectrodeHeartRate.objectdestruct();
        mIsInit = false;
        mIsDestruct=true;
    }
    /**
     * Static so the static calculateEcgHr methods can read it without the instance.
     */
    public static boolean mIsDestruct = false;

    /**
     * Synchronized first-fit scan from index 1. With maxObject 4 and slots 1 and 2 busy it returns
     * 3; with all busy it returns -1. When notFilter is true it returns 0 and marks nothing.
     */
    public synchronized int getFreeObj(boolean notFilter) {
        if (notFilter) return 0; //索引 0 不参与分配
        Thread th = Thread.currentThread();
        for (int i = 1; i < maxObject; i++) {
            if (!mHrUtilObjs[i]) {
                XJKLog.e(TAG, "线程" + th.getName() + "(" + th.getId() + ")" + "请求分配滤波资源：" + i);
                mHrUtilObjs[i] = true;
                return i;
            }
        }
        XJKLog.e(TAG, "线程(" + th.getId() + ")" + "请求分配滤波资源失败，无空闲资源");
        return -1;
    }

    public synchronized void setFree(int filterId) {
        Thread th = Thread.currentThread();
        XJKLog.e(TAG, "线程(" + th.getId() + ")" + "释放滤波资源" + filterId);
        // Ids at or above maxObject are ignored. A negative id, such as the -1 from a failed
        // getFreeObj, reaches the array index and throws ArrayIndexOutOfBoundsException.
        if (filterId >= maxObject) return;
        mHrUtilObjs[filterId] = false;
    }

    public CalcElectrodeHeartRate getNativeEcgHr(){
        return mCalcEcgHr;
    }

    private ECGHrUtils(){
        mCalcEcgHr=new CalcElectrodeHeartRate();
    }

    /**
     * Created on the first call; the constructor builds the CalcElectrodeHeartRate instance that
     * getNativeEcgHr returns.
     */
    public static ECGHrUtils getInstance(){
        if (mInstance==null){
            mInstance=new ECGHrUtils();
        }
        return mInstance;
    }

    /**
     * Matches with contains, so ".jkw" anywhere in the name counts. An empty or null name, or one
     * with ".jkw", gives JKWEAR_512. Otherwise ".jkc" gives JKCARE_256 and ".txj" gives TXJ_256.
     * Other names fall through to reading the V3 file header.
     */
    public static int getHrTypeByFilename(String filename){
        int mFiltType= ECGHrUtils.FILTER_TYPE_JKWEAR_512;
        if (TextUtils.isEmpty(filename)||filename.contains(".jkw")) {
            mFiltType=ECGHrUtils.FILTER_TYPE_JKWEAR_512;
        }else if (filename.contains(".jkc")) {
            mFiltType = ECGHrUtils.FILTER_TYPE_JKCARE_256;
        }else if (filename.contains(".txj")) {
            mFiltType = ECGHrUtils.FILTER_TYPE_TXJ_256;
        } else {
            float mEcgSample = 0;
            FileInputStream fis = null;
            try {
                File file = new File(filename);
                fis = new FileInputStream(file);
                byte[] buf1 = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                fis.read(buf1);
                byte[] buf2 = FileHead.parseHead(buf1);
                ECGFileHeadV3 mHead = new ECGFileHeadV3();
                mHead.parse(buf2);
                mEcgSample = mHead.fEcgSample;
            } catch (Exception e) {
                XJKLog.e(TAG, "getFiltTypeByHistoryFilename:"+e.getLocalizedMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        XJKLog.e(TAG, "getFiltTypeByHistoryFilename:"+e.getLocalizedMessage());
                    }
                }
            }
            if (mEcgSample != 0) {
                int mEcgSampleI=(int)mEcgSample;
                // 512 keeps JKWEAR_512 and 256 gives JKCARE_256. Any other nonzero rate, e.g. 250,
                // leaves the default.
                switch (mEcgSampleI) {
                    case 512:
                        mFiltType = ECGHrUtils.FILTER_TYPE_JKWEAR_512;
                        break;
                    case 256:
                        mFiltType = ECGHrUtils.FILTER_TYPE_JKCARE_256;
                        break;
                }
            }
        }
        return mFiltType;
    }

    /**
     * Passes the array to the native calculator under slot mFilterId. It returns null if the
     * native call returns null or if destory has run.
     */
    public static int[] calculateEcgHr(int[] mFilterData,String TAG,CalcElectrodeHeartRate mCalcEcgHr,int mFilterId) {
            //此处计算HR值
            if (XJKApplication.debug) {
                XJKLog.e(TAG, "块心率:mFilterId" + mFilterId + ", dataToFilter len:" + mFilterData.length + " Thread:" + Thread.currentThread().getId());
            }
            int[] hr=null;
            if (!mIsDestruct) {
                long L1 = System.currentTimeMillis();
                hr = CalcElectrodeHeartRate.CalcEcgHr(mFilterId, mFilterData, mFilterData.length);
                if (XJKApplication.debug) XJKLog.e(TAG, "心率时间：" + (System.currentTimeMillis() - L1));
                if (hr == null) {
                    XJKLog.e(TAG, "心率计算错误");
                    return null;
                }
            }
            return hr;
    }

    /**
     * Truncates each sample toward zero before the same native call, e.g. 12.9 becomes 12 and -3.7
     * becomes -3.
     */
    public static int[] calculateEcgHr(float[] mFilterData,String TAG,CalcElectrodeHeartRate mCalcEcgHr,int mFilterId) {
        //此处计算HR值
        if (XJKApplication.debug) {
            XJKLog.e(TAG, "块心率:mFilterId " + mFilterId + ", dataToFilter len:" + mFilterData.length + " Thread:" + Thread.currentThread().getId());
        }

        int[] mDataList = new int[mFilterData.length];
        for (int i=0; i<mFilterData.length; i++) {
            mDataList[i] = (int) (mFilterData[i]);
        }
        int[] hr=null;
        if (!mIsDestruct) {
            long L1 = System.currentTimeMillis();
            hr = CalcElectrodeHeartRate.CalcEcgHr(mFilterId, mDataList, mFilterData.length);
            if (XJKApplication.debug) XJKLog.e(TAG, "心率时间：" + (System.currentTimeMillis() - L1));
            if (hr == null) {
                XJKLog.e(TAG, "心率计算错误");
                return null;
            }
        }
        return hr;
    }

    /**
     * Device type 2 gives JKCARE_256 and 3 gives TXJ_256; every other value, including 1 or 0,
     * gives JKWEAR_512.
     */
    public static int getFiltTypeByDeviceType(int deviceType) {
        int type=ECGHrUtils.FILTER_TYPE_JKWEAR_512;
        switch (deviceType){
            case 2:
                type=ECGHrUtils.FILTER_TYPE_JKCARE_256;
                break;
            case 3:
                type=ECGHrUtils.FILTER_TYPE_TXJ_256;
                break;
        }
        return type;
    }
}
