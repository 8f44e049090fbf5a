// Stand-in for the Baidu map SDK (not served by any registry): an image stretched over a box.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class GroundOverlayOptions extends OverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;
    float transparency;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    @Override
    Overlay newOverlay(BaiduMap map) {
        return new Ground(map, this);
    }

    static final class Ground extends Overlay {
        final GroundOverlayOptions options;

        Ground(BaiduMap map, GroundOverlayOptions options) {
            super(map, -1);
            this.options = options;
        }
    }
}
