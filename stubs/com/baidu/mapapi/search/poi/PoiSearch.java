// Stand-in for the Baidu search SDK (not served by any registry): place search over the stand-in
// place list, by keyword within a box, or nearest first around a point (50 km at most).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static final double NEARBY_METRES = 50000;
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInBound(PoiBoundSearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo p : Places.matching(option.keyword)) {
            if (option.bound == null || option.bound.contains(p.location)) found.add(p);
        }
        deliver(Places.page(found, option.pageNum, 10));
        return true;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        if (option.location != null) {
            for (PoiInfo p : Places.byDistance(Places.matching(option.keyword), option.location)) {
                if (Places.metres(option.location, p.location) <= NEARBY_METRES) found.add(p);
            }
        }
        deliver(Places.page(found, option.pageNum, option.pageCapacity));
        return true;
    }

    private void deliver(final List<PoiInfo> pois) {
        final OnGetPoiSearchResultListener l = listener;
        Places.answer(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onGetPoiResult(new PoiResult(pois));
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
