// Stand-in for the AMap location SDK (com.amap.api.location): a fix, copied from an Android Location; its error
// code is always 0 (no error). Not the original library.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocException getAMapException() {
        return new AMapLocException(0);
    }
}
