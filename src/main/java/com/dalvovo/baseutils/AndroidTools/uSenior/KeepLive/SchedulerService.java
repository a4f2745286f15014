/*
 * Job entry point scheduled by KeepLiveManager. Each run shows a toast, then checks the running
 * processes on a background thread and starts ManageService if no process name contains ":job".
 * When the task finishes, on Android 7.0 and later it schedules the next one-shot job, and then it
 * reports the job done.
 */
package com.dalvovo.baseutils.AndroidTools.uSenior.KeepLive;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SchedulerService extends JobService {

    private static final String TAG = SchedulerService.class.getSimpleName();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This affects only starts made through startService; job runs arrive through onStartJob.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Toast.makeText(this,"哈哈哈哈哈哈哈哈哈啊哈哈哈哈哈哈",Toast.LENGTH_SHORT).show();
        //工作开始
        new MyTask().execute(jobParameters);
        // Returning true tells the scheduler that the work goes on in another thread until
        // onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        //工作结束
        Log.i(TAG,"job stop!!!!!!!!!");
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }


    public class MyTask extends AsyncTask<JobParameters, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * there.
         */
        private JobParameters parameters;


        @Override
        protected String doInBackground(JobParameters... jobParameterses) {
            parameters  = jobParameterses[0];
            boolean isRuning = false ;
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo pck : processes) {
                // The scan stops at the first name containing ":job", so only the processes before
                // it are logged.
                if (pck.processName.contains(":job")){
                    isRuning = true;
                    break;
                }
                Log.i(TAG,"proName:" + pck.processName + "   proId:" + pck.pid + "   pck:");
            }
            if (!isRuning){
                Intent intent = new Intent(getApplication(), ManageService.class);
                // Runs on the background thread; startService may be called from any thread.
                startService(intent);
            }
            Log.i(TAG,"job one!!!!!!!!!");
            return "finish";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i(TAG,"finish !!!!!!!!!");
            // Below 7.0 the job is periodic, so only the one-shot jobs need a successor scheduled
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                KeepLiveManager.getInstance().init(getApplication());
                KeepLiveManager.getInstance().createNewJob();
            }
            // false means this run needs no retry, so the backoff policy is not used.
            jobFinished(parameters,false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
