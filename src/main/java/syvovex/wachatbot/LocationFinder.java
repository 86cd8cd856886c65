/*
 * Asks the system once for the device position and passes latitude and longitude to a callback the
 * caller supplies. If the network provider is enabled, it requests a single update with
 * coarse-accuracy criteria. Otherwise, if GPS is enabled, it asks with fine accuracy. If neither
 * provider is enabled, nothing is requested and the callback never runs. A null looper is passed,
 * so the update is delivered through the calling thread's looper.
 */
package syvovex.wachatbot;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationFinder {

    public static void requestLocation(Context ctx, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Status and provider-change events are ignored; the callback runs only when a
            // location is delivered.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    callback.onLocationFound(new Coordinates(location.getLatitude(), location.getLongitude()));
                }

                @Override public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override public void onProviderEnabled(String provider) {

                }

                @Override public void onProviderDisabled(String provider) {

                }
            }, null);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    callback.onLocationFound(new Coordinates(location.getLatitude(), location.getLongitude()));
                }

                @Override public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override public void onProviderEnabled(String provider) {

                }

                @Override public void onProviderDisabled(String provider) {

                }
            }, null);
        }
    }

    public interface LocationCallback {
        void onLocationFound(Coordinates coordinates);
    }

    /**
     * Stores the position as floats narrowed from the platform's doubles. Near 48 degrees,
     * neighbouring float values are about 0.0000038 degrees apart, so that is the finest step
     * kept.
     */
    public static class Coordinates {
        /**
         * The -1 defaults are always overwritten, because the only constructor sets both fields.
         */
        public float latitude = -1;
        public float longitude = -1;

        public Coordinates(double latitude, double longitude) {
            this.latitude = (float) latitude;
            this.longitude = (float) longitude;
        }
    }
}
