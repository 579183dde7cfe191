/*
 * getLocation first checks both location permissions; if either is missing it asks for both and
 * returns, so that call reports nothing. With permission, it tries the GPS provider and then the
 * network provider, reporting the first cached fix it finds. If neither has one, it asks the first
 * enabled provider for a single update on the main looper. The listener hears at most one fix per
 * call, and none when no provider is enabled.
 */
package com.beltania.rednews.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * One location fix for the activity. Asks for the permissions first (request code 10, which the
 * activity's onRequestPermissionsResult handles).
 */
public class MyLocationMgr {
    private static final String TAG = "MyLocationMgr";
    private static final int GPS_REQUEST_CODE = 10;

    public interface MyLocationMgrInterface {
        void onGetLocationOk(double lat, double lon);
    }

    private Activity activity;
    private MyLocationMgrInterface listener;

    public MyLocationMgr(Activity activity) {
        this.activity = activity;
    }

    public void setMyLocationListener(MyLocationMgrInterface l) {
        listener = l;
    }

    public void getLocation() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        // Both permissions are required: if either is missing, both are requested together.
        if (ContextCompat.checkSelfPermission(activity, fine) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, coarse) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{fine, coarse}, GPS_REQUEST_CODE);
            return;
        }
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            String provider = null;
            // GPS is tried first, so a cached GPS fix wins over a network one.
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.isProviderEnabled(p)) {
                    continue;
                }
                // The last known fix is used at once, with no check of its age.
                Location loc = lm.getLastKnownLocation(p);
                if (loc != null) {
                    report(loc);
                    return;
                }
                // Remembers the first enabled provider that had no cached fix, e.g. GPS when both
                // are on and neither has one.
                if (provider == null) {
                    provider = p;
                }
            }
            if (provider == null) {
                Log.d(TAG, "no location provider enabled");
                return;
            }
            // requestSingleUpdate delivers one fix and then stops; the main looper makes report
            // run on the main thread.
            lm.requestSingleUpdate(provider, new LocationListener() {
                public void onLocationChanged(Location location) {
                    report(location);
                }

                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                public void onProviderEnabled(String p) {
                }

                public void onProviderDisabled(String p) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A permission revoked between the check and these calls ends here and is only logged.
            Log.e(TAG, "getLocation: " + e.getMessage());
        }
    }

    private void report(Location loc) {
        // Without a listener, the fix is dropped.
        if (listener != null) {
            listener.onGetLocationOk(loc.getLatitude(), loc.getLongitude());
        }
    }
}
