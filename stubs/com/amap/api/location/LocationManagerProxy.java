// Stand-in for the AMap location SDK (com.amap.api.location): the location device. requestLocationData hands the
// listener, on the main thread, the newest last known fix of Android's LocationManager over all providers (none
// when there is no fix or no location permission). Not the original library.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
    private final Context context;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String name : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(name);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (SecurityException e) {
                // no location permission for this provider: no fix from it
            }
        }
        if (newest == null) {
            return;
        }
        final AMapLocation fix = new AMapLocation(newest);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(fix);
            }
        });
    }

    /** The fix comes from whatever provider has one: this has no effect. */
    public void setGpsEnable(boolean enable) {
    }
}
