/*
 * Requests updates from a single provider on the main looper and starts a 30-second timer on a
 * main-looper handler. The first location, or the timer, cancels the other path, so the callback
 * gets either a position or null. Because the listener and the timer run on the same thread,
 * neither can run while the other is cancelling it. If the request itself throws, the callback
 * gets null at once and no timer is set. isLocationEnabled is a separate check that callers can
 * make before start.
 */
package com.jalberix.mobile.office.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the location service for one position and hands it, or null when none comes in time, to
 * the callback once.
 */
public class CurrentLocationDetector {

    /**
     * Thirty seconds, in milliseconds, because postDelayed takes milliseconds.
     */
    private static final long TIMEOUT = 30 * 1000;

    public interface LocationCallback {
        void onLocationFound(Location location);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void start(Activity activity, final LocationCallback callback) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // This handler is created for this call only, so clearing all of its callbacks later
        // removes just the timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Cancels the pending timeout so it cannot also report null after a real fix.
                handler.removeCallbacksAndMessages(null);
                // Stops further fixes after the first, so the callback is not called a second
                // time.
                manager.removeUpdates(this);
                callback.onLocationFound(location);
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
        };
        // GPS is preferred when enabled; otherwise the network provider is asked, even if it is
        // disabled too.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // A minimum time and distance of 0 ask for a fix as soon as one is available; a
            // missing permission throws SecurityException, and an unknown provider throws
            // IllegalArgumentException.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            callback.onLocationFound(null);
            // Returning here skips the timer, so the null result is not reported twice.
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing the listener keeps a late fix from calling back after the null result.
                manager.removeUpdates(listener);
                callback.onLocationFound(null);
            }
        }, TIMEOUT);
    }
}
