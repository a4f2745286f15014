package com.garvefen.hp.entity;

/**
 * Reply of the watch AF report (reportWatchAf). The app only checks the envelope's code and logs
 * the result, so no field of it is read.
 */
public class AFReportResult {
}
