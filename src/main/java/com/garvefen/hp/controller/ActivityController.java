/*
 * Tracks the app's live activities and whether any is visible, through lifecycle callbacks
 * registered on the Application. Created activities are appended to a list and removed when
 * destroyed, so the last entry counts as the current one. Started and stopped callbacks keep a
 * count of visible activities. When that count moves from 0 to 1 or back to 0, the app is marked
 * foreground or background, listeners are notified and a SleepPacket is sent through BTController.
 * The queries return useful data only after registerLife has been called.
 */
package com.garvefen.hp.controller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garvefen.hp.app.ecg.RealECGActivity;
import com.garvefen.hp.app.ecg.TXJ3RealECGActivity;
import com.garvefen.hp.bt.packet.SleepPacket;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ListenAble;
import com.garvefen.hp.utils.ReflectUtils;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Activity 控制器
 */
public class ActivityController {

    public static final String TAG = "ActivityController";
    /**
     * Ordered by creation and changed only from the lifecycle callbacks, which arrive on the main
     * thread.
     */
    private final LinkedList<Activity> mActivities = new LinkedList<>();
    /**
     * Number of activities started but not yet stopped; clamped at zero on stop.
     */
    private static int count = 0;
    private static boolean isAppToBack = false;

    public static boolean isAppToBack() {
        return isAppToBack;
    }

    private ActivityController() {
        // empty
    }

    private static class Create {
        /**
         * Holder class: the instance is built on the first getInstance call by class
         * initialisation, which the JVM runs only once.
         */
        private static final ActivityController INSTANCE = new ActivityController();
    }

    public static ActivityController getInstance() {
        return Create.INSTANCE;
    }

    public boolean isForeground() {
        return count > 0;
    }

    public ListenAble<OnAppBackgroundStateChange, Boolean> onAppBackgroundStateChangeListener = new ListenAble<OnAppBackgroundStateChange, Boolean>() {
        @Override
        protected void onNotice(OnAppBackgroundStateChange oal, Boolean backState) {
            oal.onAppBackgroundStateChange(
                    backState
            );
        }

    };

    /**
     * The most recently created activity not yet destroyed, or null when the list is empty.
     */
    public Activity currentActivity() {
        try {
            return mActivities.getLast();
        } catch (NoSuchElementException ignored) {
        }
        return null;
    }

    public void currentUseFulActivity(OnGetUseFulActivity<Activity> ona) {
        currentUseFulActivity(Activity.class, ona);
    }

    /**
     * Calls ona only when ReflectUtils.instanceOf accepts the current activity for ac and that
     * activity is neither finishing nor destroyed; otherwise nothing happens.
     */
    public <T extends Activity> void currentUseFulActivity(Class<T> ac, OnGetUseFulActivity<T> ona) {
        if (ona != null) {
            Activity activity = currentActivity();
            if (ac != null) {
                if (ReflectUtils.instanceOf(activity, ac)) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ona.onGetUseFulActivity((T) activity);
                    }
                }
            }

        }
    }

    public boolean currentActivityIs(Class<?> cz) {
        Activity activity = currentActivity();
        return ReflectUtils.instanceOf(activity, cz);
    }


    public interface OnGetUseFulActivity<T extends Activity> {
        void onGetUseFulActivity(T activity);
    }

    /**
     * Finishes every tracked activity except those whose short class name contains LoginActivity.
     * The list itself shrinks later as onActivityDestroyed fires for each one.
     */
    public void clearAll() {
        for (Activity activity : mActivities) {
            if (activity.getComponentName().getShortClassName().contains("LoginActivity")) {
                continue;
            }
            activity.finish();
        }
    }

    public void registerLife(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only one real-time ECG screen of either type is kept: creating one finishes any
                // earlier one before the new one is added.
                if (activity instanceof RealECGActivity || activity instanceof TXJ3RealECGActivity) {
                    if (mActivities.size() > 0){
                        for (Activity mActivity : mActivities){
                            if (mActivity instanceof RealECGActivity || mActivity instanceof TXJ3RealECGActivity) {
                                mActivity.finish();
                            }
                        }
                    }
                }
                mActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Navigating from A to B starts B before A stops, so the count goes 1, 2, 1 and no
                // background switch happens; only the last stop brings it to 0.
                count++;
                XJKLog.i(TAG, activity.getClass().getSimpleName() + " start count=" + count);
                isAppToBack = false;
                XJKLog.i(TAG, "start count=" + count);
                if (count == 1) {
                    XJKLog.i(TAG, "应用到前台");
                    onAppBackgroundStateChangeListener.noticeAllListener(false);
                    BTController.getInstance().send(new SleepPacket(false));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                count--;
                XJKLog.i(TAG, activity.getClass().getSimpleName() + " stop count=" + count);
                // Guards against a stop arriving without a matching start, which would leave the
                // count negative and block the next foreground switch.
                if (count < 0) {
                    count = 0;
                }
                XJKLog.i(TAG, "stop count=" + count);
                if (count == 0) {
                    isAppToBack = true;
                    // Logs are flushed as the app goes to the background.
                    XJKLog.flush();
                    XJKLog.i(TAG, "应用到后台");
                    onAppBackgroundStateChangeListener.noticeAllListener(true);
                    BTController.getInstance().send(new SleepPacket(true));
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removes the newest matching entry, so an activity tracked twice keeps its
                // earlier entry.
                mActivities.removeLastOccurrence(activity);
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle ops) {
            }
        });
    }

    public interface OnAppBackgroundStateChange {
        void onAppBackgroundStateChange(boolean isBack);
    }
}
