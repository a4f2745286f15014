/*
 * Static helpers around the system WifiManager: turning Wi-Fi on or off, finding and building
 * network configurations, and connecting or disconnecting. Every method goes through
 * getWifiManager, which caches the manager in a static field on first use. Configurations are
 * matched by SSID in the quoted form the manager stores. Both createWifi overloads return an
 * existing configuration unchanged when one is found, and build a new one only otherwise. The
 * connectWifi variants all end in enableNetwork with other networks disabled.
 */
package com.garvefen.hp.utils.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import java.util.List;

public class WifiFunctions {

    /**
     * Filled on the first getWifiManager call and reused afterwards, so later Context arguments
     * are not consulted.
     */
    private static android.net.wifi.WifiManager wifiManager =null;

    public static android.net.wifi.WifiManager getWifiManager(Context context){
        if (wifiManager!=null){
            return wifiManager;
        }else {
            // The application context is used so the cached manager does not hold on to a
            // shorter-lived context.
            wifiManager = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager;
        }
    }

    /**
     * 获取当前Wifi状态
     */
    public static int getWifiState(Context context){
        // The result is one of the WifiManager.WIFI_STATE_* constants.
        return getWifiManager(context).getWifiState();
    }

    /**
     * 　启用Wifi网络
     * @return 如果操作成功返回true
     */
    public static boolean enableWifi(Context context){
        return getWifiManager(context).setWifiEnabled(true);
    }

    /**
     * 禁用Wifi网络
     * @return 如果操作成功返回true
     */
    public static boolean disenableWifi(Context context){
        return getWifiManager(context).setWifiEnabled(false);
    }

    /**
     * 判断配置好的网络是否存在且被记住:基于SSID来判断
     * @param SSID 设备名称
     * @return 配置好的网络配置信息
     */
    public static WifiConfiguration isExistWifiRssi(Context context,String SSID){
        List<WifiConfiguration> existingConfigs = getWifiManager(context).getConfiguredNetworks();
        // The manager may return null or an empty list, and both mean no match.
        if (existingConfigs==null || existingConfigs.size()==0)
            return null;
        for (int i=0;i<existingConfigs.size();i++){
            WifiConfiguration mExistConfig = existingConfigs.get(i);
            // Configured SSIDs are stored in double quotes, so "MyNet" is compared as "\"MyNet\"".
            // The first matching entry wins.
            if (mExistConfig.SSID.equals("\"" + SSID + "\"")) {
                return mExistConfig;
            }
        }
        return null;
    }

    /**
     * 创建一个新的网络配置信息
     * @param SSID 该网络的SSID
     * @return Wifi配置信息
     */
    public static WifiConfiguration createWifi(Context context,String SSID){
        // A remembered network is returned as it is, so the open-network settings below are not
        // applied to it.
        WifiConfiguration wifiConfig = isExistWifiRssi(context,SSID);
        if (wifiConfig != null)
            return wifiConfig;
        else{
            wifiConfig = new WifiConfiguration();
        }
        // The bitsets are cleared so only NONE key management remains set below.
        wifiConfig.priority = 1000000;
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        // 指定对应的SSID
        wifiConfig.SSID = "\"" + SSID + "\"";
        //无密码，钥匙置为空
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // Registers the open network with the system before it is returned.
        getWifiManager(context).addNetwork(wifiConfig);
        return wifiConfig;
    }

    /**
     * 创建一个新的网络配置信息
     * @param SSID 该网络的SSID
     * @param Password 该网络的密码
     * @param Type SSID的加密类型
     * @return Wifi配置信息
     */
    public static WifiConfiguration createWifi(Context context,String SSID, String Password, WifiCipherType Type){
        // As in the other overload, an existing configuration for this SSID is returned untouched,
        // ignoring Password and Type.
        WifiConfiguration wifiConfig = isExistWifiRssi(context,SSID);
        if (wifiConfig != null)
            return wifiConfig;
        else{
            wifiConfig = new WifiConfiguration();
        }

        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear(); 
        wifiConfig.SSID = "\"" + SSID + "\"";

        // Each type sets its own fields. WIFICIPHER_INVALID matches no branch, leaving only the
        // SSID set.
        if (Type==WifiCipherType.WIFICIPHER_NOPASS){
            wifiConfig.wepKeys[0] = "";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
        }
        if (Type == WifiCipherType.WIFICIPHER_WEP) {
            // An empty password leaves the WEP key unset. A hex key such as "0123456789" (10
            // digits) is stored raw, while "secret" is stored quoted as ASCII.
            if (!TextUtils.isEmpty(Password)) {
                if (isHexWepKey(Password))
                    wifiConfig.wepKeys[0] = Password;
                else
                    wifiConfig.wepKeys[0] = "\"" + Password + "\"";
            }
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
        }

        // WPA uses the quoted passphrase as pre-shared key and allows both TKIP and CCMP for group
        // and pairwise ciphers.
        if (Type == WifiCipherType.WIFICIPHER_WPA) {
            wifiConfig.preSharedKey = "\"" + Password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
        }
       // Unlike the one-argument overload, this one returns the configuration without calling
       // addNetwork.
       return wifiConfig;
    }

    /**
     * @category 连接wifi
     * @param SSID wifi名
     * @return true成功 false失败
     */
    public static boolean connectWifi(Context context,String SSID) {
        WifiConfiguration isExist = isExistWifiRssi(context,SSID);
        // Gives false when the SSID is not among the configured networks.
        if(isExist==null){
            return  false;
        }
        // The second argument true disables all other configured networks while connecting to this
        // one.
        return getWifiManager(context).enableNetwork(isExist.networkId, true);
    }

    /**
     * @category 连接wifi
     * @param wifiConfiguration 需要连接的WiFi
     * @return true成功 false失败
     */
    public static boolean connectWifi(Context context,WifiConfiguration wifiConfiguration) {
        if(wifiConfiguration==null){
            return  false;
        }
        return getWifiManager(context).enableNetwork(wifiConfiguration.networkId, true);
    }

    /**
     * @category 连接wifi
     * @param networkId wifi网络ID
     * @return true成功 false失败
     */
    public static boolean connectWifi(Context context,int networkId) {
        // The id is passed straight through, with other networks disabled as well.
        return getWifiManager(context).enableNetwork(networkId, true);
    }

    /**
     * @category 获取当前正在连接的网络
     * @return WifiInfo
     */
    public static WifiInfo getNowConnectedWifiInfo(Context context) {
        return getWifiManager(context).getConnectionInfo();
    }

    /**
     * @category 断开当前wifi连接
     * @return true成功 false失败
     */
    public static boolean disconnection(Context context) {
        android.net.wifi.WifiManager wm = getWifiManager(context);
        return wm.disconnect();
    }


    /**
     * Wi-Fi加密类型
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    /**
     * 判断WEP密钥是否为十六进制格式
     */
    private static boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58)
            return false;

        // Lengths 10, 26 and 58 are the hex digit counts of 40-, 104- and 232-bit keys; any other
        // length counts as an ASCII key.
        return isHex(wepKey);
    }

    /**
     * 判断字符串是否全部由十六进制字符组成
     */
    private static boolean isHex(String key) {
        // Scans from the end and stops at the first character outside 0-9, A-F or a-f.
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);

            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
                    && c <= 'f'))
                return false;
        }

        return true;
    }
}
