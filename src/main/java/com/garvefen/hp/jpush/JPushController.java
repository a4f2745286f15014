/*
 * Wraps JPush setup for one user in a lazily created singleton. init stores the user id. Unless
 * the application-wide isInitJPushSuccess flag is already set, it starts a worker that resumes a
 * stopped push service, queues a tag action, waits nine seconds, binds the user id as the alias
 * and then sets the flag. Queued tag actions sit in the actions list, which is shared under its
 * own lock with the ActionManager thread that the constructor starts and that polls the list
 * forever. deleteAlias clears the flag after a server-side alias deletion so that init runs again.
 */
package com.garvefen.hp.jpush;

import cn.jpush.android.api.JPushInterface;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class JPushController {
    public static final String TAG = JPushController.class.getSimpleName();
    private int sequence = 0;
    private ArrayList<Boolean> actions = new ArrayList<>();
    private ActionManager actionManager = new ActionManager();
    private String userId;

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and JVM class initialization
     * ensures it is constructed exactly once, even across threads.
     */
    private static class Create {
        private static final JPushController INSTANCE = new JPushController();
    }

    public static JPushController getInstance() {
        return JPushController.Create.INSTANCE;
    }

    private JPushController() {
        actionManager.start();
    }


    public void init(final String userId) {
        this.userId = userId;
        // The flag is set only at the end of the worker, so a second init made during its
        // nine-second wait also passes this check.
        if (!XJKApplication.isInitJPushSuccess) {
            ThreadPoolUtils.getThread(new Runnable() {
                @Override
                public void run() {
                    if (JPushInterface.isPushStopped(XJKApplication.getInstance())) {
                        JPushInterface.resumePush(XJKApplication.getInstance());
                    }
                    setTag(false);
                    try {
                        Thread.sleep(9000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setAlias(userId);
                    XJKLog.d(TAG, "设置别名为 userId = " + userId);
                    XJKLog.d(TAG, "registration = " + JPushInterface.getRegistrationID(XJKApplication.getInstance()));
                    XJKApplication.isInitJPushSuccess = true;
                }
            }).start();
        }
    }

    private void setAlias(String alias) {
        // An empty alias is skipped. Each set call uses the next sequence number on this instance,
        // 0, then 1, then 2, and so on.
        if (!alias.isEmpty()) {
            JPushInterface.setAlias(XJKApplication.getInstance(), sequence++, alias);
        }
    }

    public void clearUserId() {
        XJKLog.d(TAG, "当前别名为 = ");
        // Clears the alias by setting an empty one with sequence 0, outside the counter that
        // setAlias advances.
        JPushInterface.setAlias(XJKApplication.getInstance(), 0, "");
    }

    public void clearTag() {
        JPushInterface.cleanTags(XJKApplication.getInstance(), 0);
        XJKLog.d(TAG, "当前TAG为 空");
    }

    public void setMaxShowNotification(int n) {
        JPushInterface.setLatestNotificationNumber(XJKApplication.getInstance(), n);
    }

    /**
     * 完全结束推送服务
     */
    public void stop() {
        JPushInterface.clearAllNotifications(XJKApplication.getInstance());
        JPushInterface.clearLocalNotifications(XJKApplication.getInstance());
        JPushInterface.stopPush(XJKApplication.getInstance());
    }

    /**
     * Only appends to the shared queue under its lock; ActionManager consumes the value later.
     */
    public void setTag(boolean show) {
        synchronized (actions) {
            actions.add(show);
        }
    }

    public void clearNotifycation() {
        JPushInterface.clearLocalNotifications(XJKApplication.getInstance());
    }

    public class ActionManager extends Thread {

        @Override
        public void run() {
            long time = 0;
            while (true) {
                long currentTime = System.currentTimeMillis();
                // only the latest queued action is taken, at most once every 3 seconds
                boolean ready;
                synchronized (actions) {
                    ready = actions.size() > 0 && currentTime - time > 3000;
                    if (ready) {
                        // Removing the last entry and then clearing drops every queued value. For
                        // example, setTag(true) and setTag(false) queued between two passes both
                        // vanish in one ready pass, leaving the list empty.
                        actions.remove(actions.size() - 1);
                        actions.clear();
                    }
                }
                // The loop sleeps only on passes that take nothing, so a ready pass loops straight
                // back, and the 3-second window then makes the next pass sleep. Interrupts are
                // swallowed and the loop never ends.
                if (ready) {
                    time = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    @Deprecated
    public Object getPush() {
        return null;
    }

    /**
     * 删除JPush别名
     *
     * @param userId
     */
    public void deleteAlias(final String userId) {
        // The server deletes the alias first. Only a successful result clears isInitJPushSuccess
        // and calls init again, so the alias is rebound. Errors are dropped.
        HttpEngine.api()
                .deleteJpushAlias()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Result<String> jPushBean) {

                        //极光别名删除成功才能重新绑定别名
                        if (jPushBean.isSuccess()) {
                            XJKApplication.isInitJPushSuccess = false;
                            // Runs on the main thread because of observeOn. With the flag cleared,
                            // init starts a fresh worker and replaces the stored userId with this
                            // one.
                            JPushController.this.init(userId);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }
}
