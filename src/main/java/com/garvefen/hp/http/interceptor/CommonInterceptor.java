/*
 * Before each request is sent, this gathers the last bound device's firmware versions, phone
 * details, user id, timestamp and network type into one query-style string. It AES-encrypts that
 * string to hex and stores it under "xjkLog" in the map returned by Method.getCommon. The map's
 * entries are then added to the request as body params for type 2 requests or as headers for type
 * 1 requests. When no phone number is stored, requests whose method needs login are intercepted
 * unless they keep a stream. onRequestEnd does nothing.
 */
package com.garvefen.hp.http.interceptor;

import android.text.TextUtils;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.RequestParams;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.service.Method;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.AESUtils;
import com.garvefen.hp.utils.DeviceUtils;
import com.garvefen.hp.utils.NetworkUtils;

import java.util.Map;

public class CommonInterceptor implements OnRequestListener {

    static long timestamp = -1;

    /**
     * Decodes two packed ints into a dotted version. Bits 8–15 and 0–7 of hversion give major and
     * minor. Example: hversion 0x0102 and lversion 0x0304 (772) give rv 0 and the result
     * "1.2.3.4.", with a trailing dot. If lversion is 1000 or more, its quotient by 1000 is split
     * the same way and the remainder is appended. For example, lversion 2050 gives rv 2, and the
     * result is "1.2.0.2.50".
     */
    public String getSoftVersion(int hversion,int lversion){

        int major = (hversion&0xFFFF)>>8;
        int minor = hversion&0xFF;
        int revision = (lversion&0xFFFF)>>8;
        int build = lversion&0xFF;
        int rv= lversion/1000;
        String verstion ;
       if(rv==0){
           verstion = major + "." + minor + "." + revision + "." + build+".";
       }else{
           verstion = major + "." + minor + "." + ((rv&0xFFFF)>>8) + "." + (rv&0xFF) + "."+lversion%1000;
       }

        return verstion;
    }

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
        RequestParams params = apiRequest.getParams();
        String url = apiRequest.getUrl();
        String method = apiRequest.getMethod();
        Map<String, String> common = Method.getCommon(method);
        if (url.contains("device/queryWatch")){
        }else if (url.contains("telepathy/updateECGImg")){
        }

        //获取设备对象
        String id = SharedUtils.getString("last_bind_device");
        // Both lookups use the last bound device id, and either may return null; the matching
        // fields then stay null.
        DeviceInfo deviceInfo = LocalModel.getDeviceInfo(id);
        BTInfo data = LocalModel.getLocalInfo(id);
        String watchID = null;
        String versionName = null;
        String versionScreen = null;
        String versionAdcode = null;
        if (data != null) {
            watchID = data.id;
        }
        if (deviceInfo != null) {
            int deviceType = XJKDevice.getDeviceTypeById(id);
            // For this device type only the measurement version is filled in. Screen and sensor
            // versions stay null, and string concatenation writes them as "null".
            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD){
                versionAdcode = deviceInfo.version;
            } else {
                versionScreen = deviceInfo.launcherApkVersion+"";//屏幕主固件版本号
                // The sensor version is decoded only when a positive hardware version is stored;
                // otherwise it is written as "null".
                if (deviceInfo.sensorHardVersion>0) {
                    versionName = getSoftVersion(deviceInfo.sensorHardVersion,deviceInfo.sensorSoftVersion);//传感器整体固件版本号
                }
                versionAdcode = deviceInfo.heartRateApkVersion+";"+ deviceInfo.heartRateApkVerName;//传感器心率测量固件版本号
            }
        }

        String phoneModel = DeviceUtils.getModel();//手机型号
        String phoneSystemVersion = DeviceUtils.getSdkVersionName();//手机系统版本
        String phoneAPPVersion = XJKApplication.getInstance().getVersionName();//手机app版本
        String time = ""+System.currentTimeMillis();
        String userId = null;
        if (UserModel.getLocalUserInfo() != null) {
            userId = UserModel.getLocalUserInfo().userId;
        }
        // A non-empty "muid" header already on the request replaces the stored user id.
        String muid = params.getHeader("muid");
        if (!TextUtils.isEmpty(muid)) {
            userId = muid;
        }
        String timeStamp = ""+System.currentTimeMillis();
        String networkingType = NetworkUtils.getNetworkType().name();//联网方式

        StringBuilder sb = new StringBuilder();

        sb.append("watchID="+watchID+"&");
        sb.append("watchScreenAppVersion="+versionScreen+"&");
        sb.append("watchSensorAppVersion="+versionName+"&");
        sb.append("watchMeasurementAppVersion="+versionAdcode+"&");
        sb.append("phoneModel="+phoneModel+"&");
        sb.append("phoneSystemVersion="+phoneSystemVersion+"&");
        sb.append("phoneAPPVersion="+phoneAPPVersion+"&");
        // userId alone is turned into an empty string when null; the other fields print "null".
        sb.append("userId="+(userId==null?"":userId)+"&");
        sb.append("timeStamp="+timeStamp+"&");
        sb.append("networkingType="+networkingType+"&");
        sb.append("systemType="+"Android");
        String logData = sb.toString();
        String xjkLog = null;
        // If encryption throws, xjkLog stays null and is copied below as an empty string.
        try {
            xjkLog = AESUtils.aesEncryptHexStr(logData, "YOUR_AES_KEY_HERE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        common.put("xjkLog", xjkLog);
        // Null values become "" for both targets. Request types other than 2 and 1 get none of the
        // common fields.
        if (apiRequest.getType() == 2) {
            for (Map.Entry<String, String> entry : common.entrySet()) {
                params.addParams(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            // These fixed headers are added only for type 2 requests.
            params.addHeader("clientType", "1")
                    .addHeader("Connection", "close")
                    .addHeader("deviceType", "android");
        } else if (apiRequest.getType() == 1) {
            for (Map.Entry<String, String> entry : common.entrySet()) {
                params.addHeader(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }

        // An empty stored phone number is treated as not logged in.
        if (TextUtils.isEmpty(SharedUtils.getString("key_phone"))) { //未登录
            //非登录/注册/token获取 拦截
            if (Method.checkNeedLogin(method) && !apiRequest.isKeepStream()) {
                apiRequest.intercept();
            }
        }
        XJKLog.e("interceptor", "commoninterceptor");
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
    }
}
