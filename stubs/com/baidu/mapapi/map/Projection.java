// Stand-in for the Baidu map SDK (not served by any registry): turns points into map-view
// pixels and back (Web Mercator, 256 * 2^zoom pixels round the world, the centre in the middle).
package com.baidu.mapapi.map;

import android.graphics.Point;
import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final MapStatus status;
    private final int width, height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        return 256 * Math.pow(2, status.zoom);
    }

    private static double x(double lon) {
        return (lon + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        double px = (x(p.longitude) - x(status.target.longitude)) * scale() + width / 2.0;
        double py = (y(p.latitude) - y(status.target.latitude)) * scale() + height / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point p) {
        double mx = x(status.target.longitude) + (p.x - width / 2.0) / scale();
        double my = y(status.target.latitude) + (p.y - height / 2.0) / scale();
        double lon = mx * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lon);
    }
}
