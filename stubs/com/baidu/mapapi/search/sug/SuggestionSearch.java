// Stand-in for the Baidu search SDK (not served by any registry): suggests place names from the
// stand-in place list that hold the typed keyword, those of the given city first.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        final List<SuggestionResult.SuggestionInfo> found = new ArrayList<SuggestionResult.SuggestionInfo>();
        if (option.keyword != null && !option.keyword.isEmpty()) {
            for (PoiInfo p : Places.matching(option.keyword)) {
                SuggestionResult.SuggestionInfo s = new SuggestionResult.SuggestionInfo();
                s.key = p.name;
                s.city = p.city;
                s.district = p.district;
                boolean inCity = option.city != null && !option.city.isEmpty() && p.city.contains(option.city);
                if (inCity) found.add(0, s);
                else found.add(s);
            }
        }
        final OnGetSuggestionResultListener l = listener;
        Places.answer(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onGetSuggestionResult(new SuggestionResult(found.isEmpty() ? null : found));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
