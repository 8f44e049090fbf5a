// Stand-in for the Baidu search service (not to be had here): the place list that the search
// stand-ins answer from (places.txt beside the search package), and delivery of their answers
// on the main thread after the request returns, as the SDK does.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    private static List<PoiInfo> all;

    public static synchronized List<PoiInfo> all() {
        if (all == null) {
            all = new ArrayList<PoiInfo>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Places.class.getResourceAsStream("/com/baidu/mapapi/search/places.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("#") || line.trim().isEmpty()) continue;
                    String[] f = line.split("\\|");
                    PoiInfo p = new PoiInfo();
                    p.name = f[0];
                    p.address = f[1];
                    p.city = f[2];
                    p.district = f[3];
                    p.location = new LatLng(Double.parseDouble(f[4]), Double.parseDouble(f[5]));
                    all.add(p);
                }
            } catch (Exception e) {
                throw new IllegalStateException("places.txt", e);
            }
        }
        return all;
    }

    /** Places whose name, address, city or district holds the keyword (all places for an empty one). */
    public static List<PoiInfo> matching(String keyword) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo p : all()) {
            if (keyword == null || keyword.isEmpty() || p.name.contains(keyword) || p.address.contains(keyword)
                    || p.city.contains(keyword) || p.district.contains(keyword)) {
                found.add(p);
            }
        }
        return found;
    }

    public static double metres(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    public static List<PoiInfo> byDistance(List<PoiInfo> places, final LatLng from) {
        List<PoiInfo> sorted = new ArrayList<PoiInfo>(places);
        Collections.sort(sorted, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(metres(from, a.location), metres(from, b.location));
            }
        });
        return sorted;
    }

    public static List<PoiInfo> page(List<PoiInfo> places, int pageNum, int capacity) {
        int from = Math.max(0, pageNum) * capacity;
        return new ArrayList<PoiInfo>(places.subList(Math.min(from, places.size()), Math.min(from + capacity, places.size())));
    }

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
