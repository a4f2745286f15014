package com.garvefen.hp.http.bean.response;

/**
 * Reply of the PPG file upload (uploadPpgFile). Only the envelope's code is checked; no field of
 * it is read.
 */
public class UploadPPGFileInfo {
}
