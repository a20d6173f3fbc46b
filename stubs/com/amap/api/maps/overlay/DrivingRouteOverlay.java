// Stand-in for the AMap map SDK (com.amap.api.maps.overlay): a driving route drawn on a map. It draws nothing.
// Not the original library.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

public class DrivingRouteOverlay {

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint target) {
    }

    public void removeFromMap() {
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }
}
