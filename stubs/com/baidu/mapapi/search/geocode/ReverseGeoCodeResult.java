// Stand-in for the Baidu search SDK (not served by any registry).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    private final String address;
    private final List<PoiInfo> pois;

    ReverseGeoCodeResult(String address, List<PoiInfo> pois) {
        this.address = address;
        this.pois = pois;
        if (pois == null) error = ERRORNO.RESULT_NOT_FOUND;
    }

    public String getAddress() {
        return address;
    }

    /** The places near the point, nearest first, or null when there are none. */
    public List<PoiInfo> getPoiList() {
        return pois;
    }
}
