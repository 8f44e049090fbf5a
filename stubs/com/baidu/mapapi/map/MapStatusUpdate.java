// Stand-in for the Baidu map SDK (not served by any registry): a change of map status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    final LatLng target;
    final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    MapStatus applyTo(MapStatus current) {
        LatLng t = target != null ? target : current.target;
        float z = zoom >= 0 ? Math.max(3f, Math.min(21f, zoom)) : current.zoom;
        return new MapStatus(t, z);
    }
}
