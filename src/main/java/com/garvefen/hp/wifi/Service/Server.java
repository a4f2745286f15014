/*
 * Runs a one-shot TCP listener. start() binds the port on an RxJava io thread, waits for one
 * client, wraps its streams in an IO object and posts ServerStateEvent values on EventBus:
 * STATE_ACCEPT, then STATE_RUN, or STATE_STOP on error. stop() may run from another thread at any
 * time. It shares the stopped flag and the instance lock with the step that stores the listening
 * socket.
 */
package com.garvefen.hp.wifi.Service;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.wifi.MyInterface.OnStateCallback;
import com.garvefen.hp.wifi.event.ServerStateEvent;
import com.garvefen.hp.wifiupdate.HttpServiceManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class Server{
    private static final String TAG = "Server";

    public class ServerConfig{

        public static final int PORT = 16988;

    }

    /**
     * Handed to each IO this class creates; the method body is empty, so any call to it has no
     * effect.
     */
    private OnStateCallback callback = new OnStateCallback() {
        @Override
        public void stoped() {

        }
    };

    private ServerSocket serverSocket = null;
    private Socket watchSocket = null;

    private IO io = null;

    /**
     * Cleared by start() and set by stop(); read under the instance lock before the listening
     * socket is published.
     */
    private boolean stopped = false;

    public void start(){
        stopped = false;
        Observable.create(new ObservableOnSubscribe<Socket>() {
            @Override
            public void subscribe(ObservableEmitter<Socket> e) throws Exception {
                // Binds port 16988 on every local address; if binding throws, RxJava routes the
                // exception to onError, which posts STATE_STOP.
                ServerSocket socket = new ServerSocket(ServerConfig.PORT);
                // A stop() that ran while this socket was being bound found serverSocket null and
                // closed nothing, so the socket is closed here instead and the stream ends without
                // any state event.
                synchronized (Server.this) {
                    if (stopped) {
                        socket.close();
                        e.onComplete();
                        return;
                    }
                    serverSocket = socket;
                }
                EventBus.getDefault().post(new ServerStateEvent(WifiManager.STATE_ACCEPT));
                // Blocks until one client connects; stop() closing serverSocket from another
                // thread makes accept throw, which ends in onError.
                watchSocket = serverSocket.accept();
                io = new IO(watchSocket.getInputStream(),
                        watchSocket.getOutputStream(),
                        callback);
                XJKLog.i(TAG, "watch con >>>>  ip:" + watchSocket.getInetAddress().getHostAddress());
                e.onNext(watchSocket);
                e.onComplete();
            }
        }).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<Socket>() {
                    @Override
                    public void onNext(Socket value) {
                        EventBus.getDefault().post(new ServerStateEvent(WifiManager.STATE_RUN));
                    }

                    @Override
                    public void onError(Throwable e) {
                        EventBus.getDefault().post(new ServerStateEvent(WifiManager.STATE_STOP));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Posts STATE_STOP even if nothing was started, then closes IO, the listener and the client
     * socket in that order; each reference is nulled in finally, so a repeated call only posts the
     * event again.
     */
    public synchronized void stop(){
        stopped = true;
        EventBus.getDefault().post(new ServerStateEvent(WifiManager.STATE_STOP));
        if(io != null){
            io.stop();
            io = null;
        }
        if(serverSocket != null){
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                serverSocket = null;
            }
        }
        if(watchSocket != null){
            try {
                watchSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                watchSocket = null;
            }
        }
    }

    public String getLocalIp(){
        // Null until the background thread has created the socket, and again after stop(). The socket listens on
        // every address, so the device's own Wi-Fi address is given.
        return serverSocket != null ? HttpServiceManager.getLocalIpStr(XJKApplication.getInstance()) : null;
    }


    /**
     * Returns false before a client has connected and after stop().
     */
    public boolean send(byte[] data){
        if(io != null){
            return io.write(data);
        }
        return false;
    }
}
