/*
 * Reports location access by looking at enabled providers. If GPS or network is enabled, it
 * returns true at once. Otherwise it registers a GPS update listener and still returns true, so
 * any failure has to come from that registration call. The listener keeps the manager so it can
 * unregister itself from inside its callbacks.
 */
package com.yanzhenjie.permission.checker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * <p>Check whether a location provider is available.</p>
 */

class LocationTest implements PermissionTest {

    private LocationManager mManager;

    LocationTest(Context context) {
        this.mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean test() {
        // Passing true limits the list to enabled providers.
        final List<String> providers = mManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return true;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else {
            // Zero minimum time and distance ask for every update. Without location permission
            // this call throws SecurityException, which propagates out of test().
            mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, new MLocationListener(mManager));
            return true;
        }
    }

    // Removes itself from the location manager on the first callback.
    private static class MLocationListener implements LocationListener {

        private LocationManager mManager;

        public MLocationListener(LocationManager locationManager) {
            this.mManager = locationManager;
        }

        @Override
        public void onLocationChanged(Location location) {
            mManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mManager.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider) {
            mManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
            mManager.removeUpdates(this);
        }
    }

}
