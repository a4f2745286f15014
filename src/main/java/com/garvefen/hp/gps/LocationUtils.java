/*
 * Gets a device location through Android's LocationManager and turns it into a GpsLocation,
 * filling in the city by reverse geocoding when that succeeds. getLocationAllWay picks the most
 * accurate last known fix among enabled providers and falls back to a one-shot network request.
 * The two single-provider helpers read only the last known GPS or network fix and report an error
 * when there is none. requestLocation delivers its result later, through a listener that
 * unregisters itself after its first update. Both the all-provider path and the one-shot request
 * treat a fix with a latitude or longitude of exactly 0.0 as no fix.
 */
package com.garvefen.hp.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvefen.hp.logger.XJKLog;

import java.util.List;

public final class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * The result arrives synchronously when a cached fix exists. Otherwise it comes later from the
     * listener, or not at all when the network provider is disabled or its first fix has a zero
     * coordinate.
     */
    @SuppressLint("MissingPermission")
    public static void getLocationAllWay(Context context, OnLocationResult result) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : manager.getProviders(true)) {
            Location loc = manager.getLastKnownLocation(provider);
            if (loc != null) {
                // Example: a 40 m network fix followed by a 25 m GPS fix that reports accuracy
                // leaves the GPS fix. A later fix that reports no accuracy never replaces the
                // current one.
                if (location == null//首次调用必须赋值
                        || (loc.hasAccuracy() && loc.getAccuracy() < location.getAccuracy())) {//判断精确度那个更准
                    location = loc;
                }
            }
        }

        // The check compares with exactly 0.0, so a fix on the equator or the prime meridian also
        // counts as missing. A missing fix switches to a network request with a 1000 ms minimum
        // interval and no distance threshold.
        if (location == null || location.getLatitude() == ZERO || location.getLongitude() == ZERO) {
            requestLocation(context, LocationManager.NETWORK_PROVIDER, 1000, 0, result);
            return;
        }
        XJKLog.d(TAG, "获取到地理位置：provider = " + location.getProvider() + " Lat = " +
                location.getLatitude() + " Long = " + location.getLongitude());
        // Reverse geocoding runs here, on the caller's thread, before the callback fires.
        GpsLocation loc = locationToGpsLocation(context, location);
        result.onLocation(loc);
    }

    /**
     * Reads only the cached GPS fix and never requests a new one; a disabled provider and an empty
     * cache both end in onError.
     */
    public static void getLocationByGps(Context context, OnLocationResult result) {
        Location location = getLocation(context, LocationManager.GPS_PROVIDER);
        if (location != null) {
            result.onLocation(locationToGpsLocation(context, location));
            return;
        } else {
            result.onError(new Exception("获取的数据为空"));
        }
    }

    /**
     * Same as getLocationByGps, but reads the network provider.
     */
    public static void getLocationByNet(Context context, OnLocationResult result) {
        Location location = getLocation(context, LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            result.onLocation(locationToGpsLocation(context, location));
            return;
        } else {
            result.onError(new Exception("获取的数据为空"));
        }
    }


    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLocation(Context context, @NonNull String mode) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A disabled provider yields null without reading the cache, so callers cannot tell it
        // apart from an empty cache.
        if (manager.isProviderEnabled(mode)) {
            //noinspection ResourceType
            Location location = manager.getLastKnownLocation(mode);
            if (location != null) {
                XJKLog.d(TAG, "获取到地理位置：" + "Lat = " + location.getLatitude() + " Long = " + location.getLongitude());
            }
            return location;
        }
        return null;
    }

    /**
     * @param mode     指定方案
     * @param minTime  与上次结果的时间间隔
     * @param distance 与上次位置的距离间隔
     * @param result   结果回调
     */
    @SuppressLint({"MissingPermission"})
    public static void requestLocation(Context context,
                                       @NonNull String mode, long minTime, float distance, final OnLocationResult result) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A disabled provider only writes a log line; result gets neither onLocation nor onError.
        if (manager.isProviderEnabled(mode)) {
            manager.requestLocationUpdates(mode, minTime, distance, new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    // Unregisters before any check, so the request is one-shot: even a fix dropped
                    // by the zero check below ends the updates.
                    manager.removeUpdates(this);
                    XJKLog.d(TAG, "onLocationChange" +
                            " provider = " + location.getProvider() +
                            " lat = " + location.getLatitude() + " long = " + location.getLongitude());

                    if (location.getLatitude() == ZERO || location.getLongitude() == ZERO) {
                        return;
                    }
                    result.onLocation(locationToGpsLocation(context, location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

            });
        } else {
            XJKLog.d(TAG, "位置更新失败, " + mode + " provider不可用");
            return;
        }
    }

    @NonNull
    private static GpsLocation locationToGpsLocation(Context context, @NonNull Location location) {
        // The coordinates are always copied. The city is set only when the geocoder returns at
        // least one address, and stays unset if the geocoder throws.
        GpsLocation gpsLocation = new GpsLocation();
        gpsLocation.setLatitude(location.getLatitude());
        gpsLocation.setLongitude(location.getLongitude());
        try {
            Geocoder geocoder = new Geocoder(context);
            // Asks for at most one address; Geocoder performs this lookup synchronously.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                gpsLocation.setCity(addresses.get(0).getLocality());
            }
        } catch (Exception e) {
            XJKLog.e(TAG, "经纬度获取城市名称失败");
        }
        return gpsLocation;
    }

    /**
     * Compared with == against raw coordinates, so only an exact 0.0 matches.
     */
    private static final double ZERO = 0.0;
}
