// Stand-in for the AMap search SDK (com.amap.api.services): a bus route answer (never produced). Not the original library.
package com.amap.api.services.route;

public class BusRouteResult {
}
