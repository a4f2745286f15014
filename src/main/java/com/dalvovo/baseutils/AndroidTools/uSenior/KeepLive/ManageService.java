/*
 * Foreground service that, once started, keeps a network request repeating for as long as its
 * process lives. onCreate posts a persistent notification and calls startForeground, which callers
 * of startForegroundService require on Android 8.0 and later. onStartCommand starts the first
 * MyTask. Each task fetches a fixed URL on a background thread and logs the body, then
 * onPostExecute posts the next task on the handler three seconds later. The static myTask field is
 * shared by service instances in the process and keeps a second loop from starting.
 */
package com.dalvovo.baseutils.AndroidTools.uSenior.KeepLive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalvovo.baseutils.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ManageService extends Service {
    private static final String TAG = ManageService.class.getSimpleName();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    /**
     * Static, so it outlives a single service instance. After the first start it is never null
     * again, and each new task overwrites it.
     */
    private static MyTask myTask;
    public ManageService() {
        Log.i(TAG, "service new!!!!");
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service runing!!!!");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.utils_ic_launcher)
                .setAutoCancel(false)
                .setContentTitle("保活")
                .setContentText("保证进程存货服务");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26, and the builder must name this channel id for the
            // notification to show.
            NotificationChannel mChannel = new NotificationChannel("ManageService", "ManageService", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(mChannel);
            builder.setChannelId("ManageService");
            startForeground(1, builder.build());
        } else {
            //8.0以下
            startForeground(1, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "service start!!!!");
        // Repeated start commands also reach this point, and the null check keeps them from
        // launching a parallel loop.
        if (myTask == null) {
            myTask = new MyTask();
            myTask.execute("");
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroy!!!!");
    }

    public class MyTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://www.baidu.com");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Both 200 and 302 count as success, and a 302 body is read the same way.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        // The body is read in 2048-byte chunks, and each chunk is logged as its
                        // own entry.
                        byte[] bytes = new byte[2048];
                        int len = 0;
                        while (-1 != (len = inputStream.read(bytes))) {
                            Log.i("jobService", new String(bytes, 0, len));
                        }
                    } finally {
                        inputStream.close();
                    }
                } else {
                    Log.i("jobService", "打开百度出错:" + conn.getResponseCode());
                }
            } catch (MalformedURLException e) {
                // Failures are only printed; doInBackground still returns, so onPostExecute runs
                // and the loop continues.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return "finish";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i("jobService", "打开百度完成。。。");
            // Each cycle takes about 3 seconds plus the request time, which can add up to 5 s for
            // connecting and 5 s per read.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    myTask = new MyTask();
                    myTask.execute("");
                }
            };
            handler.postDelayed(runnable, 3 * 1000);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
