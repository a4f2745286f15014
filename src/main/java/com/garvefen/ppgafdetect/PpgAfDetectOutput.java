/*
 * Per-sample result holder returned by PpgAfDetect.ppgAlg, made only of public mutable fields with
 * no behavior.
 */
package com.garvefen.ppgafdetect;

public class PpgAfDetectOutput{
	
	public float fPeakVallyHeight;
	public int   iIsOutputPeakVally;
	public float fPpgBandpass;
	public float fPpgNoise;
	public int   iMovingFlag;
	public int   iInterferFlag;
	public float fHr;
	public int   iSNFlag;
	public int   iIsAF;
	public int   iIsOutput;
	public int   iRPos;
	public int   iPointIdx;
	public int   iDataSectIdx;
}
