/*
 * Owns one embedded HttpServer and reports its lifecycle over EventBus as ServiceRunStateEntity
 * codes: 2 after a successful start, 8 when starting throws IOException, and 4 when a running
 * server is stopped. As the server's FileChooseCallback, it forwards path and progress requests to
 * a single registered listener. It also offers static helpers that turn the Wi‑Fi IP integer into
 * dotted text.
 */
package com.garvefen.hp.wifiupdate;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.wifiupdate.server.callback.FileChooseCallback;
import com.garvefen.hp.wifiupdate.server.entity.ServiceRunStateEntity;
import com.garvefen.hp.wifiupdate.server.http.HttpServer;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HttpServiceManager implements FileChooseCallback {

    private static final String TAG = HttpServiceManager.class.getName();
    private static HttpServiceManager manager;
    private HttpServer httpServer;
    private FileChooseCallback fileChooseCallback;

    private HttpServiceManager() {

    }


    public boolean wasStarted() {
        if (httpServer != null) {
            return httpServer.wasStarted();
        }
        return false;
    }

    public void start() {
        // Stopping first keeps at most one server; if one was running, code 4 is posted before
        // code 2.
        this.stop();
        try {
            httpServer = new HttpServer();
            httpServer.start(30000);
            // The callback is attached after start, so it is in place before any request asks for
            // a file path.
            httpServer.registerFileResponse(this);
            EventBus.getDefault().post(new ServiceRunStateEntity(2));
            XJKLog.i(TAG, "" + httpServer.getHostname());
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ServiceRunStateEntity(8));
        }
    }

    public void stop() {
        if (httpServer == null) {
            return;
        }
        httpServer.stop();
        httpServer = null;
        EventBus.getDefault().post(new ServiceRunStateEntity(4));

    }

    public static synchronized HttpServiceManager getInstance() {
        if (manager == null) {
            manager = new HttpServiceManager();
        }
        return manager;
    }


    @Override
    public String getPath(String fileName, Map<String, String> params) {
        // registerListener must have been called before the server asks for a path.
        return fileChooseCallback.getPath(fileName, params);
    }

    @Override
    public void progress(long curProgressCount, long totalLength) {
        if (fileChooseCallback != null) {
            this.fileChooseCallback.progress(curProgressCount, totalLength);
        }
    }

    public void registerListener(FileChooseCallback fileChooseCallback) {
        this.fileChooseCallback = fileChooseCallback;
    }

    public static String getLocalIpStr(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return intToIpAddr(wifiManager.getConnectionInfo().getIpAddress());
    }

    public static String intToIpAddr(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
    }
}
