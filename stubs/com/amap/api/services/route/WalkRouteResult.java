// Stand-in for the AMap search SDK (com.amap.api.services): a walking route answer (never produced). Not the original library.
package com.amap.api.services.route;

public class WalkRouteResult {
}
