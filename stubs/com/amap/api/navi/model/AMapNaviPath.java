// Stand-in for the AMap navigation SDK (com.amap.api.navi): the route the navigator calculated. Not the original
// library.
package com.amap.api.navi.model;

public class AMapNaviPath {
    private final int allLength;

    public AMapNaviPath(int allLength) {
        this.allLength = allLength;
    }

    /** Length of the route in metres. */
    public int getAllLength() {
        return allLength;
    }
}
