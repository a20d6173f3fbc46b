// Stand-in for the AMap navigation SDK (com.amap.api.navi): the navigator. It calculates a drive route going
// straight from the start through the way points to the end, and on startNavi says one sentence about it to its
// listeners; it guides no further. Not the original library.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapNavi {
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;
    public static final int DrivingDefault = 0;

    private static AMapNavi instance;

    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapNaviPath naviPath;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    /** Adds a listener; the ones set before stay (removeAMapNaviListener takes one off). */
    public void setAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calculates a route from from.get(0) through wayPoints to to.get(0); the strategy is ignored. Returns false
     * when a start or an end is missing, else true, and onCalculateRouteSuccess follows.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
            int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        points.add(from.get(0));
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.add(to.get(0));
        float length = 0;
        float[] segment = new float[1];
        for (int i = 1; i < points.size(); i++) {
            Location.distanceBetween(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(),
                    points.get(i).getLatitude(), points.get(i).getLongitude(), segment);
            length += segment[0];
        }
        naviPath = new AMapNaviPath(Math.round(length));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /** The last calculated route, or null. */
    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    /**
     * Starts navigating the calculated route (GPSNaviMode or EmulatorNaviMode): the listeners get one
     * onGetNavigationText with the route length. Returns false when no route was calculated.
     */
    public boolean startNavi(final int naviType) {
        if (naviPath == null) {
            return false;
        }
        int metres = naviPath.getAllLength();
        final String text = "开始导航，全程" + (metres < 1000 ? metres + "米"
                : String.format(Locale.CHINA, "%.1f公里", metres / 1000f));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onGetNavigationText(naviType, text);
                }
            }
        });
        return true;
    }

    /** Stops navigating: nothing pending is told any more. */
    public void stopNavi() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Drops the route and the listeners; the next getInstance makes a new navigator. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        naviPath = null;
        synchronized (AMapNavi.class) {
            instance = null;
        }
    }
}
