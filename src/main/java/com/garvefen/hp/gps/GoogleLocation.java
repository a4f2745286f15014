/*
 * Finds one device location using two routes that start together. The first is a listener on the
 * best enabled fine-accuracy provider. The second is a background thread that waits one second,
 * then keeps polling the last known fix of every enabled provider and keeps the fix with the
 * smallest accuracy radius. Whichever route finds a fix posts onGetLocation to the handler from
 * ObjectPool and removes the listener. The listener and thread fields carry state between calls,
 * so each startLocation unregisters the previous listener and interrupts the previous poller
 * before starting new ones.
 */
package com.garvefen.hp.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.mivatec.lororutil.flyweight.ObjectPool;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.List;

public class GoogleLocation {

    static final String TAG = GoogleLocation.class.getSimpleName();
    /**
     * Current poller. Each call interrupts the old one, and the poller clears this field on exit
     * only if the field still points to itself.
     */
    Thread thread;
    /**
     * Listener from the latest call, kept so the next call can unregister it before registering a
     * new one.
     */
    LocationListener listener;

    public void startLocation(final Context context) {
        // Returns with nothing started only when neither fine nor coarse permission is granted;
        // either one is enough.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        //不需要获取海拔方向数据
        criteria.setAltitudeRequired(false);
        //设置获取位置的精度 高精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //获取最佳服务对象  true:只返回开启的
        String provider = locationManager.getBestProvider(criteria, true);

        XJKLog.i(TAG, "开始定位");
        // Unregisters the earlier call's listener so that listeners from repeated calls do not
        // pile up.
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    Location l = location;
                    // Hands the fix to onGetLocation through the handler, so it runs on that
                    // handler's thread. It then unregisters, so this listener uses only the first
                    // non-null fix.
                    ObjectPool.getInstance().getHandler().post(() -> {
                        onGetLocation(l);
                    });
                    locationManager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                XJKLog.i(TAG, "onStatusChanged:" + i);

            }

            @Override
            public void onProviderEnabled(String s) {
                XJKLog.i(TAG, "onProviderEnabled:" + s);
            }

            @Override
            public void onProviderDisabled(String s) {
                XJKLog.i(TAG, "onProviderDisabled:" + s);
            }
        };
        listener = locationListener;
        // When no enabled provider matches the criteria, getBestProvider gives null and only the
        // polling thread below looks for a fix.
        if (provider != null) {
            // Zero minimum time and zero distance ask for updates as often as the provider
            // delivers them.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }

        if (thread != null) {
            // Stops the poller from an earlier call; that poller's loop ends at its next sleep.
            thread.interrupt();
        }
        thread = ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this one-second delay is logged and kept, so the loop
                    // below ends at its first sleep.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                try {
                    Location location = null;
                    // The enabled-provider list is read once, so this thread does not scan
                    // providers enabled after this point.
                    List<String> providers = locationManager.getProviders(true);
                    while (true) {
                        try {
                            // A 1 ms pause between scans, and the only point in the loop where an
                            // interrupt ends it.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            XJKLog.i(TAG, "结束任务");
                            break;
                        }
                        for (String provider : providers) {
                            //noinspection MissingPermission
                            Location l = locationManager.getLastKnownLocation(provider);
                            if (l != null) {
                                XJKLog.i(TAG, "找到location:" + l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy());
                                // Keeps the fix with the smallest accuracy radius in metres: with
                                // readings of 30 and 12, the 12 m fix wins.
                                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                                    location = l;
                                }
                            }
                        }
                        // The loop repeats until some provider has a last known fix or an
                        // interrupt arrives, logging once per empty pass.
                        if (location != null) {
                            Location l = location;
                            ObjectPool.getInstance().getHandler().post(() -> {
                                onGetLocation(l);
                            });
                            // Removes this call's own listener, captured locally, rather than
                            // whatever the listener field holds by then.
                            locationManager.removeUpdates(locationListener);
                            break;
                        } else {
                            XJKLog.i(TAG, "没有获取到位置信息");
                        }
                    }
                } catch (Exception e) {
                    // Any runtime failure during the scan, such as a SecurityException from a
                    // revoked permission, is logged and ends the poller.
                    XJKLog.i(TAG, "获取位置异常:" + e.getLocalizedMessage());
                }
                // A later call may already have stored a newer thread here, so the field is
                // cleared only when it still holds this thread.
                if (thread == Thread.currentThread()) {
                    thread = null;
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the fix's latitude and longitude, logs them and copies them into a new GpsLocation.
     */
    final void onGetLocation(Location location) {
        double latitude = 0;//获取纬度信息
        double longitude = 0;//获取经度信息
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        XJKLog.i(TAG, "onGetLocation latitude:" + latitude + " longitude:" + longitude);
        GpsLocation gpsLocation = new GpsLocation();
        gpsLocation.setLatitude(latitude);
        gpsLocation.setLongitude(longitude);
    }
}
