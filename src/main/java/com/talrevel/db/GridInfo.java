/*
 * Mutable holder for one map grid point: its coordinates, zoom, a count, and the Baidu Marker
 * shown for it.
 */
package com.talrevel.db;

import com.baidu.mapapi.map.Marker;

public class GridInfo {
    public double lat;
    public double lon;
    public float zoomLevel;
    public Marker marker;
    public int number;
    public boolean added;

    /**
     * marker stays null until assigned.
     */
    public GridInfo(double lat, double lon, int number, float zoom){
        this.lat = lat;
        this.lon = lon;
        this.number = number;
        zoomLevel = zoom;
        added = false;
    }
}
