// Stand-in for the Baidu map SDK (not served by any registry): a named place tapped on the map.
package com.baidu.mapapi.map;

public final class MapPoi {
}
