/*
 * Schedules JobScheduler jobs that run SchedulerService, through a lazily created singleton that
 * holds the Application passed to init. init must be called before createNewJob, because newJob
 * reads the static application. From Android 7.0, each job runs once after a delay, and
 * SchedulerService schedules the next one when it finishes. On 5.0 to 6.x a periodic job is
 * scheduled instead.
 */
package com.dalvovo.baseutils.AndroidTools.uSenior.KeepLive;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class KeepLiveManager {

    private static final String TAG = KeepLiveManager.class.getSimpleName();

    /**
     * Both fields are static, so init through any reference updates the state that every caller
     * shares.
     */
    private static KeepLiveManager manager;
    private static Application application;


    private KeepLiveManager() {
        super();
    }

    public static synchronized KeepLiveManager getInstance() {
        if (manager == null) {
            manager = new KeepLiveManager();
        }
        return manager;
    }

    /**
     * Each createNewJob pre-increments this, so the first job gets id 10036 and the next 10037.
     * Each new job therefore gets its own id instead of replacing the previous one.
     */
    private static int ID = 10035;

    public KeepLiveManager init(Application app) {
        application = app;
        // Returns the singleton for chaining; it is the same object that getInstance produced.
        return manager;
    }

    public void createNewJob(){
        // JobScheduler does not exist below API 21, so nothing is scheduled there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newJob(5000, ++ID);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void newJob(int time, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //android 7.0 及以上 创建一个延迟执行的job
            JobScheduler Scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.i(TAG, "all jobs size:" + (Scheduler.getAllPendingJobs() == null ? "0" : Scheduler.getAllPendingJobs().size()) + "   pckName:" + application.getPackageName() );
            ComponentName jobService = new ComponentName(application, SchedulerService.class);
            // With time 5000, the job may run after 5 seconds and is forced to run by 15 seconds
            // (5000 + 10000 ms). If a run is retried, a 30-second linear backoff applies.
            JobInfo jobInfo = new JobInfo.Builder(id, jobService)
                    .setMinimumLatency(time) //延迟执行
                    .setOverrideDeadline(time + 10000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) //任何可用网络
                    .setRequiresCharging(false) //不需要充电
                    .setRequiresDeviceIdle(false) //不需要空闲
                    .setPersisted(true) //重启时保持执行
                    .setBackoffCriteria(30 * 1000,JobInfo.BACKOFF_POLICY_LINEAR)
                    .build();
            // schedule is called inside this log statement, so removing the log line would also
            // stop the job from being scheduled; the same holds in the other branch.
            Log.e(TAG, "startScheduler:" + (Scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS));
        } else {
            //android 5.0 创建一个周期执行的job
            JobScheduler Scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.i(TAG, "all jobs size:" + (Scheduler.getAllPendingJobs() == null ? 0 : Scheduler.getAllPendingJobs().size()) + "   pckName:" + application.getPackageName() );
            ComponentName jobService = new ComponentName(application, SchedulerService.class);
            // Here the job repeats every time milliseconds instead of running once.
            JobInfo jobInfo = new JobInfo.Builder(id, jobService)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) //任何可用网络
                    .setPeriodic(time)
                    .setRequiresCharging(false) //不需要充电
                    .setRequiresDeviceIdle(false) //不需要空闲
                    .setPersisted(true) //重启时保持执行
                    .setBackoffCriteria(30 * 1000,JobInfo.BACKOFF_POLICY_LINEAR)
                    .build();
            Log.e(TAG, "startScheduler:" + (Scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS));
        }
    }
}
