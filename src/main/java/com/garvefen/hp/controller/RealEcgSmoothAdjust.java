/*
 * Holds static timing values for the real-time ECG stream and turns them into sample counts using
 * the configured sample rate. getAdjustDataNum reads t0_firstEcgReceive and
 * t1_firstFilterValidValue directly, so both must be set before it is called.
 */
package com.garvefen.hp.controller;

import com.garvefen.hp.Config;
import com.garvefen.hp.logger.XJKLog;

/**
* 用于实时心电数据平滑调整
*/
public class RealEcgSmoothAdjust {

    /**
    *滤波算法的滤波延迟时间，单位为秒
    */
    public static float filterDelaySeconds=0.2f;
    public static long t0_firstEcgReceive;//接收到第一个原始心电数据的时间，ms
    public static long t1_firstFilterValidValue;//滤波开始输出的第一个有效数据的时间，有效数据指非0数据
    /**
    * 平滑处理需要的过渡数据点
    */
    public static int getAdjustDataNum(){
        // Example: t1−t0 = 5000 ms, filterDelaySeconds 0.2 and a rate of 250 give
        // (5000−4000+200)/1000×250 = 300 points; a gap under 3800 ms gives a negative count.
        int sample=(int)Config.getSampleRatio();//采样率
        XJKLog.e("波形异常","当前采样率7："+sample);
        // 将滤波延迟的时间（扣除4000ms）换算成数据点数
        int needLen =(int)(((t1_firstFilterValidValue-t0_firstEcgReceive-4000+filterDelaySeconds*1000)/1000.f)*sample);
        XJKLog.w("滤波直线","滤波延迟的数据量："+needLen);
        return needLen;

    }

    /**
    * 3s的数据量
    * */
    public static int get3sData(){
    	int sample=(int)Config.getSampleRatio();
    	XJKLog.e("波形异常","当前采样率8："+sample);
    	return sample*3;
    	
    }


    /**
     * Only stored and returned by the two methods below; nothing here computes it.
     */
    private static int mNumIn3sP1;
    /**
    * 设置第一个3s的队列，还差多少才是3s
    */
    public static void setRemainNumIn3sP1(int num){
        mNumIn3sP1=num;
    }

    /**
    * 第一个3s的队列，还差多少才是3s
    * */
    public static int getRemainNumIn3sP1(){
        return mNumIn3sP1;
    }

}
