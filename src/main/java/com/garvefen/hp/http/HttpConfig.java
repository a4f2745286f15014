package com.garvefen.hp.http;

import com.garvefen.hp.Config;

public class HttpConfig {

  final static String API_VERSION = "v1.0.0.9";
  // The backend's base URL; the system property hp.backend.url points the app at another server (e.g. the test backend).
  public static final String URL = System.getProperty("hp.backend.url", "https://mobile.service.example:8443/") + getVersionUrl();

  public static final String GET_IMG_URL = "eventService/file/download?fileId=";

  public static final String HTTP_SUCCESS = "success";
  static final long TIME_OUT_CONNECT = 15;
  static final long TIME_OUT_IO = 30;

  /**
   * Beta-inner and manufacturer builds get no version segment, so URL ends at the host root. Other
   * builds append API_VERSION and a slash.
   */
  public static String getVersionUrl() {

      if (Config.isBetaInner() || Config.isManufacturer()) {
          return "";
      }
      return API_VERSION + "/";
  }

  public static String getManufactureUrl(){

      return "https://192.168.2.32:8443/";
  }
}
