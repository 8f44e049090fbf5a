// Stand-in for the Baidu map SDK (not served by any registry): an image at a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    final LatLng position;
    final BitmapDescriptor icon;
    final float anchorX, anchorY;
    private final String title;

    Marker(BaiduMap map, MarkerOptions o) {
        super(map, o.zIndex);
        position = o.position;
        icon = o.icon;
        anchorX = o.anchorX;
        anchorY = o.anchorY;
        title = o.title;
    }

    public String getTitle() {
        return title;
    }
}
