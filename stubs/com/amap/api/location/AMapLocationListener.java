// Stand-in for the AMap location SDK (com.amap.api.location): receives fixes. Not the original library.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
