// Stand-in for the Baidu map SDK (not served by any registry): places a child view of the map
// with its bottom centre at a map position (plus a vertical offset).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.ViewGroup;
import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
    public enum ELayoutMode { mapMode }

    final LatLng position;
    final int yOffset;

    MapViewLayoutParams(Builder b) {
        super(b.width > 0 ? b.width : WRAP_CONTENT, b.height > 0 ? b.height : WRAP_CONTENT);
        position = b.position;
        yOffset = b.yOffset;
    }

    public static final class Builder {
        private int width, height, yOffset;
        private LatLng position;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder point(Point point) {
            return this;
        }

        public Builder layoutMode(ELayoutMode mode) {
            return this;
        }

        public Builder yOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
