/*
 * Job that the scheduler set up in KeepLiveManager runs. onStartJob passes the job parameters to a
 * MyTask and returns true, which keeps the job open until onPostExecute calls jobFinished. The
 * task starts ManageService when no running process name contains ":job". On N and later it then
 * schedules the next one-shot job before finishing the current one.
 */
package com.garvefen.baseutils.androidtools.usenior.keeplive;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

/**
 * @Description 存活的工作管理类
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SchedulerService extends JobService {

    private static final String TAG = "SchedulerService";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // true表示还有事情未执行完，再次需要调用jobFinished通知任务已完成
        Toast.makeText(this, "哈哈哈哈哈哈哈哈哈啊哈哈哈哈哈哈", Toast.LENGTH_SHORT).show();
        new MyTask().execute(jobParameters);

        // True tells the scheduler that work continues on another thread; the job stays active
        // until jobFinished is called.
        return true;

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // return true ，表示不满足条件时，重新运行该任务
        Log.i(TAG, "job stop!!!!!!!!!");
        // False asks the system not to reschedule a job that it stopped early.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class MyTask extends AsyncTask<JobParameters, Void, String> {
        private JobParameters parameters;

        @Override
        protected String doInBackground(JobParameters... jobParameterses) {
            // Kept in a field because onPostExecute needs the same parameters for jobFinished.
            parameters = jobParameterses[0];
            ActivityManager m = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            boolean isHasPackage = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : m.getRunningAppProcesses()) {
                // This is a substring match, so any process whose name includes ":job" counts as
                // found.
                if (appProcess.processName.contains(":job")) {
                    isHasPackage = true;
                    break;
                } else {
                    Log.i(TAG, "proName:" + appProcess.processName + "   proId:" + appProcess.pid + "   pck:");
                }
            }

            if (!isHasPackage) {
                startService(new Intent(getApplication(), ManageService.class));
            }

            Log.i(TAG, "job one!!!!!!!!!");

            return "finish";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i(TAG, "finish !!!!!!!!!");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // init runs on every pass so the static Application is set even when the process
                // was started only to run this job.
                KeepLiveManager.getInstance().init(getApplication());
                KeepLiveManager.getInstance().createNewJob();
            }

            // False requests no retry; on N and later the next run comes from the job that was
            // just scheduled.
            jobFinished(parameters, false);
        }
    }

}
