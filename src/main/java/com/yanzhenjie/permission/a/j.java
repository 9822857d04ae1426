package com.yanzhenjie.permission.a;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * <p>Check whether a location provider is available.</p>
 */

class j implements l {

    private LocationManager a;

    j(Context context) {
        this.a = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Always returns true. When neither GPS nor network is enabled, it also registers a GPS
     * listener.
     */
    @Override
    public boolean a() {
        // Only enabled providers are listed.
        final List<String> providers = a.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return true;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else {
            // Zero interval and zero distance ask for the earliest callback. Without location
            // permission this call throws SecurityException to the caller.
            a.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, new a_2(a));
            return true;
        }
    }

    // Removes itself from the location manager on the first callback.
    private static class a_2 implements LocationListener {

        /**
         * Kept so that any callback can unregister this same listener.
         */
        private LocationManager a;

        public a_2(LocationManager locationManager) {
            this.a = locationManager;
        }

        @Override
        public void onLocationChanged(Location location) {
            a.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            a.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider) {
            a.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
            a.removeUpdates(this);
        }
    }

}
