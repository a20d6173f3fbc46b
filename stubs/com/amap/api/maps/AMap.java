// Stand-in for the AMap map SDK (com.amap.api.maps): the map controller of a MapView. It renders nothing. Not the
// original library.
package com.amap.api.maps;

public class AMap {

    AMap() {
    }
}
