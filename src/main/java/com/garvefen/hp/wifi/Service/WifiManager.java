/*
 * Process-wide holder for one Server. openServer and stopServer create and tear it down, and send
 * forwards bytes to it. The manager registers on EventBus in its constructor and records each
 * ServerStateEvent's state.
 */
package com.garvefen.hp.wifi.Service;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.wifi.event.ServerStateEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class WifiManager {

    private static final String TAG = "WifiManager";

    public static final int STATE_STOP = 1;
    public static final int STATE_RUN = 2;
    public static final int STATE_ACCEPT = 3;

    /**
     * State labels used only for logging; built from string resources, so loading this class needs
     * the application instance already available.
     */
    public static final Map<Integer, String> stateStr;
    static {
        stateStr = new HashMap<>();
        stateStr.put(STATE_STOP, XJKApplication.getInstance().getString(R.string.service_stop));
        stateStr.put(STATE_RUN, XJKApplication.getInstance().getString(R.string.service_runing));
        stateStr.put(STATE_ACCEPT, XJKApplication.getInstance().getString(R.string.service_wait_user));
    }


    private static WifiManager manager;

    public static synchronized WifiManager getInstance(){
        if(manager == null){
            manager = new WifiManager();
        }
        return manager;
    }


    private WifiManager(){
        EventBus.getDefault().register(this);
    }

    private Server soServer;

    /**
     * Written only by onStateChangeEvent on the main thread; before any event arrives it reads
     * STATE_STOP.
     */
    private int state = STATE_STOP;

    public void stopServer(){
        if(soServer != null){
            soServer.stop();
            soServer = null;
        }
    }

    /**
     * Returns at once because Server.start works on a background thread; the state becomes
     * STATE_ACCEPT only after the port is bound.
     */
    public void openServer(){
        soServer = new Server();
        soServer.start();
    }

    public boolean send(byte[] data){
        if(soServer != null){
            return soServer.send(data);
        }
        return false;
    }

    public int getServerState(){
        return state;
    }

    /**
     * Delivered on the main thread, so events posted from the server's io thread reach this method
     * asynchronously.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateChangeEvent(ServerStateEvent event){
        state = event.state;
        XJKLog.i(TAG, "Wifi-server state change:" + stateStr.get(state));
    }
}
