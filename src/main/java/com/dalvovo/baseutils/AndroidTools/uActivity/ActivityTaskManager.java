/*
 * Groups activities under string tags so that a whole group can be finished at once. Each tag maps
 * to a list of soft references, so the collector can still reclaim an activity that the group
 * lists. Groups are created by createNewTask, or lazily by insertActivity. cancelTask drops a
 * group without finishing anything, while the two exit methods finish each live activity and clear
 * its reference. The map is public, but the methods here all go through the class monitor, either
 * as static synchronized methods or with the explicit lock in the reverse-order exit.
 */
package com.dalvovo.baseutils.AndroidTools.uActivity;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityTaskManager {
    /**
     * 队列管理  String 组名  SoftReference 队列
     */
    public static final Map<String,List<SoftReference<Activity>>> tasks = new HashMap<>();




    /**
     * 创建一个新的activity队列
     * @param tag 队列的标签
     */
    public static synchronized void createNewTask(String tag) {
        // An existing group under the same tag is dropped first, so its references are cleared but
        // its activities keep running.
        if (tasks.get(tag) != null) {
            cancelTask(tag);
        }
        tasks.put(tag,new ArrayList<SoftReference<Activity>>());
    }

    /**
     * 创建一个新的activity队列，并且首先添加一个activity
     */
    public static void createNewTaskAndAdd(String tag,Activity activity) {
        // Each call takes the lock separately, so another thread may touch the group between its
        // creation and the insert.
        createNewTask(tag);
        insertActivity(tag,activity);
    }

    /**
     * 向同一队列添加一个activity
     * @param tag
     * @param activity
     */
    public static synchronized void insertActivity(String tag,Activity activity) {
        List<SoftReference<Activity>> task = tasks.get(tag);
        // An unknown tag gets a fresh group instead of failing.
        if (task == null) {
            createNewTask(tag);
            task = tasks.get(tag);
        }
        task.add(new SoftReference<>(activity));
    }


    /**
     * 释放并取消队列中activity
     */
    public static synchronized void cancelTask(String tag) {
        List<SoftReference<Activity>> task = tasks.get(tag);
        if (task == null){
            // Unlike insertActivity, an unknown tag is an error here.
            throw new NullPointerException("未初始化activity释放队列");
        }
        for ( int i = 0; i < task.size(); i ++) {
            task.get(i).clear();
        }
        task.clear();
        tasks.remove(tag);
    }

    /**
     * 退出同一队列的所有activity
     */
    public static synchronized void exitAllActivity(String tag) {
        List<SoftReference<Activity>> task = tasks.get(tag);
        if (task == null){
            throw new NullPointerException("未初始化activity释放队列");
        }
        // The list itself stays in the map after this loop, holding cleared references, so later
        // inserts under the same tag append behind them.
        for ( SoftReference<Activity> ref:task ) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            ref.clear();
        }
        System.gc();
    }
    /**
     * 退出同一队列的所有activity , 逆序退出
     */
    public static void exitAllActivityFlashback(final String tag) {
        // The work runs on a new thread, so the call returns at once. A NullPointerException for
        // an unknown tag is thrown on that thread, not to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking the class object matches the lock held by the static synchronized
                // methods.
                synchronized (ActivityTaskManager.class) {
                    List<SoftReference<Activity>> task = tasks.get(tag);
                    if (task == null){
                        throw new NullPointerException("未初始化activity释放队列");
                    }
                    // Walks from the last inserted activity to the first; with three entries it
                    // finishes indices 2, 1, then 0.
                    for ( int i = task.size() -1 ; i >= 0 ; i-- ) {
                        Activity activity = task.get(i).get();
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                        task.get(i).clear();
                    }
                }
                System.gc();
            }
        }).start();
    }
}
