/*
 * Sends a clock packet to the watch over Bluetooth, holding the request until a connection is
 * reported. One instance is created eagerly and registers with EventBus in its constructor, so
 * calling startWork (or touching the class) starts listening. All state is static and shared:
 * sendWatchClock marks a send as pending, and each Bluetooth state event retries it with the last
 * clock ID.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.bt.packet.WatchClockPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.event.BTStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchClockService {
    private static WatchClockService mWatchClockService = new WatchClockService();

    private static boolean btIsConnect;
    private static int mClockId;
    private static boolean canSend;

    private WatchClockService(){
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event){
        // Only state 301 counts as connected; every other state, including 0, clears the flag.
        if(event.state == 301){
            btIsConnect = true;
        }else{
            btIsConnect = false;
        }

        if(event.state == 0){
            btIsConnect = false;
        }
        // Retries with needSend false, so a packet goes out only if an earlier request is still
        // pending.
        sendWatchClock(mClockId,false);
    }

    public static void sendWatchClock(int clockId,boolean needSend){
        mClockId = clockId;
        if(needSend){
            canSend = true;
        }
        // The pending flag is cleared after one send, so each request produces at most one packet.
        if(canSend && btIsConnect){
            BTController.getInstance().send(new WatchClockPacket(clockId));
            canSend = false;
        }
    }

    public static WatchClockService startWork(){
        return mWatchClockService;
    }
}
