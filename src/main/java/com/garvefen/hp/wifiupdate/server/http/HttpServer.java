/*
 * Serves files over HTTP with NanoHTTPD: every request goes to getFileResponse, which takes the
 * last URI path segment as the requested name and asks the registered FileChooseCallback which
 * file path to send. The file is streamed through an IOFileInputStream that reports each read back
 * to this server, and the server passes those counts on to the same callback. A callback must be
 * registered before requests arrive; until then every request gets an internal error.
 */
package com.garvefen.hp.wifiupdate.server.http;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.wifiupdate.server.callback.FileChooseCallback;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class HttpServer extends NanoHTTPD implements IOFileInputStream.ProgressCallback {
    private static final String TAG = HttpServer.class.getName();
    public static final String HOSTNAME = "android";
    public static final String URL_SENSOR = "sensor.pck";
    public static final String URL_LAUNCHER = "launcher.apk";
    public static final String URL_MEASURE = "measure.apk";
    /**
     * Static and mutable: the no-argument constructor reads it when the server is built, so
     * setPort only affects servers created afterwards.
     */
    public static int PORT = 11456;

    private FileChooseCallback callback;

    public HttpServer() {
        this(HOSTNAME, PORT);
    }

    private HttpServer(String hostname, int port) {
        // The hostname argument is not used; null is passed to NanoHTTPD instead.
        super(null, port);
    }

    public void setPort(int port) {
        PORT = port;
    }

    public void registerFileResponse(FileChooseCallback callback) {
        this.callback = callback;
    }

    @Override
    public Response serve(IHTTPSession session) {
        return getFileResponse(session);
    }

    public Response getErrorResponse(Response.Status status, String errMsg) {
        return newFixedLengthResponse(status, "text/html", errMsg);
    }

    /**
     * 文件下载响应
     *
     * @param session 请求session
     */
    public Response getFileResponse(IHTTPSession session) {
        // Example: "/files/launcher.apk" splits to ["", "files", "launcher.apk"] and yields
        // "launcher.apk", while "/" splits to an empty array, which leaves apkName empty and gives
        // NOT_FOUND.
        String[] split = session.getUri().split("/");
        XJKLog.i(TAG, Arrays.toString(split));
        String apkName = "";
        if (split != null && split.length > 0) {
            apkName = split[split.length - 1];
        }
        if ("".equals(apkName)) {
            return getErrorResponse(Response.Status.NOT_FOUND,
                    XJKApplication.getInstance().getString(R.string.bad_request_incorrect_path));
        }
        String filePath = null;
        if (callback == null) {
            return getErrorResponse(Response.Status.INTERNAL_ERROR,
                    XJKApplication.getInstance().getString(R.string.server_exception));
        }
        // The callback must return a non-null path, because new File(null) throws
        // NullPointerException.
        filePath = callback.getPath(apkName, session.getParms());
        File apkFile = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(apkFile);
            // The file length serves as both the progress total and the response content length.
            IOFileInputStream ioFileInputStream = new IOFileInputStream(fis, apkFile.length(), this);
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", ioFileInputStream, apkFile.length());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return getErrorResponse(Response.Status.INTERNAL_ERROR,
                    XJKApplication.getInstance().getString(R.string.service_cannot_find_file));
        }
    }

    @Override
    public void progress(long total, long progress) {
        if (callback != null) {
            callback.progress(total, progress);
        }
    }
}
