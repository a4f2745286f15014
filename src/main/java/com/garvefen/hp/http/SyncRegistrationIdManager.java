/*
 * Runs a background loop that keeps sending the push registration id for the logged-in user until
 * the server reports success. init stores the id and starts one manager thread, creating a new one
 * once the previous has finished. About every 500 ms the loop sends the id if a user id and a
 * registration id are present and no request is in flight; a failed reply clears the in-flight
 * flag so a later pass retries. When nothing can be sent and push is stopped for a logged-in user,
 * it re-initialises push and waits longer.
 */
package com.garvefen.hp.http;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * 描述：同步极光registrationId
 */
public class SyncRegistrationIdManager extends Thread {
    /**
     * True while the loop should keep running; within the loop only a successful reply clears it.
     */
    private boolean needSyncRegId = false;
    /**
     * Set while a request is in flight; written by RxJava callbacks on IO threads and read by the
     * loop thread, so it is volatile.
     */
    private volatile boolean nowSync = false;
    private static SyncRegistrationIdManager manager;
    private static String regId;

    private SyncRegistrationIdManager() {

    }

    public synchronized static void init(String registrationId) {
        regId = registrationId;
        // A Thread can be started only once, so a finished manager is replaced; a running one is
        // kept and picks up the new regId on its next pass.
        if (manager == null || !manager.isAlive()) {
            manager = new SyncRegistrationIdManager();
        }
        XJKLog.d("syncRegId", "registration =" + registrationId);
        manager.start();
    }

    @Override
    public synchronized void start() {
        // Skipping when already running avoids the IllegalThreadStateException a second
        // Thread.start would throw.
        if (needSyncRegId || isAlive()) return;
        super.start();
    }

    @Override
    public void run() {
        needSyncRegId = true;
        nowSync = false;

        while (needSyncRegId) {
            String id = regId;
            if (TextUtils.isEmpty(id)) {
                // An empty id from init falls back to the one the push SDK currently holds.
                id = JPushInterface.getRegistrationID(XJKApplication.getInstance());
            }
            String userId = SharedUtils.getString("key_user_id");
            if (!nowSync && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(id)) {
                XJKLog.i("syncRegId", "开始同步registrationId");
                // Marked before subscribing so the next pass, 500 ms later, does not send a second
                // request while this one is pending.
                nowSync = true;
                HttpEngine.api().syncRegistrationId(userId, id)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new ResourceObserver<Result<String>>() {
                            @Override
                            public void onNext(Result<String> stringResult) {
                                if (stringResult.isSuccess()) {
                                    // The only way out of the loop: a reply whose code means
                                    // success.
                                    needSyncRegId = false;
                                    XJKLog.i("syncRegId", "success");
                                } else {
                                    XJKLog.i("syncRegId", "failed:" + stringResult.toString());
                                    nowSync = false;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XJKLog.i("syncRegId", "failed:" + e.toString());
                                nowSync = false;
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                try {
                    // Interruptions are ignored, so interrupting the thread does not end the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //忽略
                }
            } else {
                XJKLog.i("syncRegId", "nowSync=" + nowSync + "   userId=" + userId + "    id=" + id);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //忽略
                }
                // Logged in but push stopped: re-initialise push for this user and wait a further
                // 2 s before the next check.
                if (!TextUtils.isEmpty(userId) && JPushInterface.isPushStopped(XJKApplication.getInstance())) {
                    XJKLog.i("syncRegId", "jpush未启动成功");
                    JPushController.getInstance().init(userId);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        //忽略
                    }
                }

            }
        }
        needSyncRegId = false;
        XJKLog.i("syncRegId", "退出循环");
    }
}
