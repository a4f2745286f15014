/*
 * A foreground service that, once started, keeps repeating an HTTP GET in the background. onCreate
 * posts a notification and puts the service in the foreground. onStartCommand launches the first
 * MyTask only when the static myTask is null. Each finished task posts the next one through the
 * handler 3 seconds later, so the chain runs for as long as the process lives. START_STICKY asks
 * the system to recreate the service after it kills it.
 */
package com.garvefen.baseutils.androidtools.usenior.keeplive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garvefen.baseutils.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @Description 管理进程
 */

public class ManageService extends Service {

    private static final String TAG = "ManageService";
    /**
     * Static, so repeated onStartCommand calls, and new service instances in the same process, see
     * that a request chain already exists and do not start a second one; each task in the chain
     * replaces it, and it is never reset to null.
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
        // The channel ID "1" given here is overridden by setChannelId on O and later, and earlier
        // versions ignore channels altogether.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "1")
                .setSmallIcon(R.mipmap.utils_ic_launcher)
                .setAutoCancel(false)
                .setContentTitle("保活")
                .setContentText("保证进程存货服务");
        // From O on, a notification is shown only if it belongs to a registered channel, so the
        // channel is created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "ManageService";
            NotificationChannel channel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelID);
            Notification notification = builder.build();

            // A service started with startForegroundService, as ManageReceiver does, must call
            // startForeground soon after starting, or the system stops the app with an error.
            startForeground(1, notification);
        } else {
            startForeground(1, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "service start!!!!");

        if (myTask == null) {
            myTask = new MyTask();
            // The empty string is an unused argument; doInBackground ignores its parameters.
            myTask.execute("");
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroy!!!!");
    }

    public class MyTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("http://www.baidu.com");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                // A 200 or 302 response counts as success; the body is then read in 2048-byte
                // chunks, and each chunk is logged as text.
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 302) {
                    InputStream in = urlConnection.getInputStream();
                    byte[] bytes = new byte[2048];
                    int len = -1;
                    while (-1 != (len = in.read(bytes))) {
                        Log.i("jobService", new String(bytes, 0, len));
                    }
                    in.close();
                } else {
                    Log.i("jobService", "打开百度出错:" + urlConnection.getResponseCode());
                }
                urlConnection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Returns "finish" whether the request succeeded or threw, so onPostExecute schedules
            // the next run in every case.
            return "finish";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i("jobService", "打开百度完成。。。");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    myTask = new MyTask();
                    myTask.execute("");
                }
            };
            // The runnable runs on the handler's looper, which is the main thread, where
            // AsyncTask.execute has to be called.
            handler.postDelayed(runnable, 3000);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Created while the service is constructed on the main thread, so this Handler is bound to the
     * main looper.
     */
    private final Handler handler = new Handler();
}
