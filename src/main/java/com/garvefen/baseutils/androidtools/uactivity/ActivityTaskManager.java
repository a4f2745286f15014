/*
 * Keeps named groups of activities in one shared static map, each group a list of soft references
 * under a caller-chosen key, so a whole group can be finished at once. createNewTask or
 * insertActivity creates a group, and insertActivity appends in insertion order. Later,
 * cancelTask, exitAllActivity or exitAllActivityFlashback clears or finishes the group. The
 * garbage collector may reclaim a softly referenced activity, so get() can return null, and each
 * finishing loop checks for that.
 */
package com.garvefen.baseutils.androidtools.uactivity;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分栈式Activity管理器
 */
public class ActivityTaskManager {

    /**
     * Public and mutable, so outside code can read or change groups directly. A key missing from
     * the map means no group exists for it.
     */
    public final static Map<String, List<SoftReference<Activity>>> tasks = new HashMap<>();

    /**
     * 初始化一个任务栈
     */
    public static void createNewTask(String key) {
        // An existing group under the key is cleared and removed first, so recreating a key drops
        // its earlier references without finishing those activities.
        if (tasks.get(key) != null) {
            cancelTask(key);
        }
        tasks.put(key, new ArrayList<>());
    }

    /**
     * 初始化一个任务栈
     */
    public static void createNewTaskAndAdd(String key, Activity activity) {
        createNewTask(key);
        insertActivity(key, activity);
    }

    /**
     * 将activity添加到任务栈中
     */
    public static void insertActivity(String key, Activity activity) {
        List<SoftReference<Activity>> list = tasks.get(key);
        // Inserting under an unknown key creates the group on demand instead of failing.
        if (list == null) {
            createNewTask(key);
            list = tasks.get(key);
        }
        list.add(new SoftReference<>(activity));
    }

    /**
     * 撤销指定任务栈
     */
    public static void cancelTask(String key) {
        List<SoftReference<Activity>> list = tasks.get(key);
        // Unlike insertActivity, an unknown key here throws NullPointerException.
        if (list == null) {
            throw new NullPointerException("未初始化activity释放队列");
        }
        for (int i = 0; i < list.size(); i++) {
            // Clearing a reference only empties it; no activity is finished here.
            list.get(i).clear();
        }
        list.clear();
        tasks.remove(key);
    }

    /**
     * 撤销该任务栈全部activity
     */
    public static void exitAllActivity(String key) {
        List<SoftReference<Activity>> list = tasks.get(key);
        if (list == null) {
            throw new NullPointerException("未初始化activity释放队列");
        }
        // Finishes in insertion order, oldest first. Afterwards the list and its map entry stay in
        // place, holding cleared references.
        for (SoftReference<Activity> reference : list) {
            Activity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            reference.clear();
        }
        // Only requests a collection after the references are released; the runtime may ignore the
        // request.
        System.gc();
    }

    /**
     * 在新线程中倒序撤销该任务栈全部activity
     */
    public static void exitAllActivityFlashback(final String key) {
        final List<SoftReference<Activity>> current = tasks.get(key);
        // The list is copied on the calling thread, so the background loop walks a fixed set even
        // if the group changes later. The copy holds the same reference objects, so clearing them
        // also empties the entries in the map's list.
        final List<SoftReference<Activity>> snapshot = current == null ? null : new ArrayList<>(current);
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<SoftReference<Activity>> list = snapshot;
                // A missing group throws NullPointerException on the background thread, not to the
                // caller.
                if (list == null) {
                    throw new NullPointerException("未初始化activity释放队列");
                }
                // Walks from the last added to the first. For example, with A, B, C inserted, it
                // finishes C, then B, then A.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Activity activity = list.get(i).get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                    list.get(i).clear();
                }
                System.gc();
            }
        }).start();
    }
}
