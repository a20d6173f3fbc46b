// Stand-in for the AMap navigation SDK (com.amap.api.navi): what the navigator tells its listeners, always on the
// main thread. Not the original library.
package com.amap.api.navi;

public interface AMapNaviListener {

    /** The route asked for with calculateDriveRoute is ready: AMapNavi.getNaviPath() returns it. */
    void onCalculateRouteSuccess();

    /** A sentence to say to the driver; type is the navigation mode given to startNavi. */
    void onGetNavigationText(int type, String text);
}
