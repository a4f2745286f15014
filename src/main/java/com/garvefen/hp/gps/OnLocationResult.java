/*
 * Callback pair through which location lookups report either a GpsLocation or a failure.
 */
package com.garvefen.hp.gps;

public interface OnLocationResult {

    void onLocation(GpsLocation location);

    void onError(Throwable e);
}
