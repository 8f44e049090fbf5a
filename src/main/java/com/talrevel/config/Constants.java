package com.talrevel.config;

import com.baidu.mapapi.model.LatLng;

public class Constants {
	/** The map centre and post location used while no location is known. */
	public static final LatLng DEFAULT_LAT_LNG = new LatLng(22.198, 113.402);

	/** Three points whose bounding box covers mainland China: the bound of the place search. */
	public static final LatLng CHINA_NORTHEAST_LAT_LNG = new LatLng(53.56, 135.09);
	public static final LatLng CHINA_SOUTH_LAT_LNG = new LatLng(3.86, 112.0);
	public static final LatLng CHINA_WEST_LAT_LNG = new LatLng(39.4, 73.5);
}
