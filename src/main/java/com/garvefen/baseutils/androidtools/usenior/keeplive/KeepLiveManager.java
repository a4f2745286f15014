/*
 * Schedules a job that runs SchedulerService through the platform JobScheduler, giving each
 * request a fresh job ID. Callers get the singleton from getInstance and pass an Application to
 * init before createNewJob, because newJob reads that static Application to reach the scheduler
 * service and to build the component name. On N and later each job runs once, after a minimum
 * delay and before a deadline, so SchedulerService asks for a new job after each run. Below N a
 * single periodic job is scheduled instead.
 */
package com.garvefen.baseutils.androidtools.usenior.keeplive;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * @Description job 存活管理类
 */

public class KeepLiveManager {
    private static final String TAG = "KeepLiveManager";
    private static KeepLiveManager manager;
    private static Application application;
    /**
     * Pre-incremented before each schedule, so the first job gets 10036 and each later call gets a
     * distinct ID; a job scheduled with an ID already pending would replace that pending job.
     */
    private static int ID = 10035;

    private KeepLiveManager() {
    }

    public synchronized static KeepLiveManager getInstance() {
        if (manager == null) {
            manager = new KeepLiveManager();
        }
        return manager;
    }

    /**
     * The Application is kept in a static field that is shared with every later newJob call; the
     * singleton is returned so calls can be chained.
     */
    public KeepLiveManager init(Application application) {
        KeepLiveManager.application = application;
        return manager;
    }

    public void createNewJob() {
        // Below Lollipop nothing is scheduled, because JobScheduler does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newJob(5000, ++ID);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void newJob(int time, int jobID) {
        // With time 5000 the one-shot job may start after 5 s and must start by 15 s (5000 + 10 *
        // 1000 ms), even if its conditions are not all met.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 获取JobScheduler服务
            JobScheduler jobScheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.i(TAG, "all jobs size:" + ((jobScheduler.getAllPendingJobs() == null) ? "0" : (jobScheduler.getAllPendingJobs().size())) + "   pckName:" + application.getPackageName());
            // 新建JobInfo.Builder对象
            ComponentName serviceName = new ComponentName(application, SchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobID, serviceName);
            builder.setMinimumLatency(time);
            //setOverrideDeadline若执行的条件不完全满足，也会在时间小于或等于该时间后执行，而且只执行一次
            builder.setOverrideDeadline(time + 10 * 1000);


            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // 不要求设备充电
            builder.setRequiresCharging(false);
            // 不要求设备闲置
            builder.setRequiresDeviceIdle(false);
            //重启手机后需要重新启动
            builder.setPersisted(true);
            // The retry delay starts at 30 s, and 0 selects the linear backoff policy of JobInfo.
            builder.setBackoffCriteria(30 * 1000, 0);
            // 创建JobInfo对象
            JobInfo jobInfo = builder.build();
            // schedule returns 1 (success) when the job is accepted; the scheduling call sits
            // inside the log expression, so deleting this log line would also stop the job from
            // being scheduled.
            Log.e(TAG, "startScheduler:" + ((jobScheduler.schedule(jobInfo) == 1) ? true : false));
        } else {
            // 获取JobScheduler服务
            JobScheduler jobScheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.i(TAG, "all jobs size:" + ((jobScheduler.getAllPendingJobs() == null) ? "0" : (jobScheduler.getAllPendingJobs().size())) + "   pckName:" + application.getPackageName());
            // 新建JobInfo.Builder对象
            ComponentName serviceName = new ComponentName(application, SchedulerService.class);
            // Here setPeriodic makes the job repeat every `time` ms on its own, so nothing
            // re-creates it after each run.
            JobInfo.Builder builder = new JobInfo.Builder(jobID, serviceName);

            // 设置任意网络都执行任务
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            //设置周期性执行
            builder.setPeriodic(time);
            // 不要求设备充电
            builder.setRequiresCharging(false);
            // 不要求设备闲置
            builder.setRequiresDeviceIdle(false);
            //重启手机后需要重新启动
            builder.setPersisted(true);
            builder.setBackoffCriteria(30 * 1000, 0);
            // 创建JobInfo对象
            JobInfo jobInfo = builder.build();
            // 发送jobInfo到JobScheduler
            Log.e(TAG, "startScheduler:" + ((jobScheduler.schedule(jobInfo) == 1) ? true : false));
        }
    }

}
