// Stand-in for the Baidu search SDK (not served by any registry): geocoding over the stand-in
// place list. An address gives the first place that matches it (in the city when one is given);
// a point gives the address of the nearest place and the places within 20 km, nearest first.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static final double NEAR_METRES = 20000;
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        LatLng found = null;
        for (PoiInfo p : Places.matching(option.address)) {
            if (option.city == null || option.city.isEmpty() || p.city.contains(option.city)) {
                found = p.location;
                break;
            }
        }
        final GeoCodeResult result = new GeoCodeResult(found);
        final OnGetGeoCoderResultListener l = listener;
        Places.answer(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        List<PoiInfo> near = new ArrayList<PoiInfo>();
        String address = "";
        if (option.location != null) {
            for (PoiInfo p : Places.byDistance(Places.all(), option.location)) {
                if (Places.metres(option.location, p.location) <= NEAR_METRES) near.add(p);
            }
            if (!near.isEmpty()) address = near.get(0).city + near.get(0).district + near.get(0).address;
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, near.isEmpty() ? null : near);
        final OnGetGeoCoderResultListener l = listener;
        Places.answer(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
