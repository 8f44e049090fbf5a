// Stand-in for the Baidu map SDK (not served by any registry). The real SDK renders map tiles;
// this view draws a plain map background with a graticule, the ground overlays, the markers and
// the location dot of its BaiduMap, places its child views at their points, pans on a drag and
// hands a tap to the marker under it (or to the map-click listener).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;
    private boolean dragged, loaded;
    private MapStatus downStatus;

    public MapView(Context context, BaiduMapOptions options) {
        this(context, new BaiduMap(options));
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new BaiduMap(null);
        init(context);
    }

    MapView(Context context, BaiduMap map) {
        super(context);
        this.map = map;
        init(context);
    }

    private void init(Context context) {
        map.view = this;
        BitmapDescriptorFactory.context = context.getApplicationContext();
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 238, 228));
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Zoom controls never show in this stub, whatever the argument; the SDK shows or hides
     * on-screen zoom buttons.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * These three lifecycle calls do nothing here; in the SDK they pause, resume and release the
     * map's rendering.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MapViewLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MapViewLayoutParams.Builder().build();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MapViewLayoutParams.Builder().width(p.width).height(p.height).build();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(w, h);
        measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = map.getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            MapViewLayoutParams p = (MapViewLayoutParams) child.getLayoutParams();
            Point at = p.position != null ? projection.toScreenLocation(p.position) : new Point(getWidth() / 2, getHeight() / 2);
            int left = at.x - w / 2, top = at.y - h + p.yOffset;
            child.layout(left, top, left + w, top + h);
        }
        // The loaded callback fires on the first layout with a nonzero width, since no tiles are
        // fetched; the SDK calls it once the map itself has loaded.
        if (!loaded && getWidth() > 0) {
            loaded = true;
            if (map.loadedCallback != null) map.loadedCallback.onMapLoaded();
        }
    }

    private List<Overlay> overlays() {
        synchronized (map.overlays) {
            List<Overlay> copy = new ArrayList<Overlay>(map.overlays);
            java.util.Collections.sort(copy, new java.util.Comparator<Overlay>() {
                @Override
                public int compare(Overlay a, Overlay b) {
                    return a.zIndex - b.zIndex;
                }
            });
            return copy;
        }
    }

    private RectF markerRect(Marker m, Projection projection) {
        Point p = projection.toScreenLocation(m.position);
        float w = m.icon.bitmap.getWidth(), h = m.icon.bitmap.getHeight();
        float left = p.x - m.anchorX * w, top = p.y - m.anchorY * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        paint.setColor(Color.rgb(200, 210, 196));
        paint.setStrokeWidth(1);
        for (int i = 0; i <= 8; i++) {
            canvas.drawLine(0, getHeight() * i / 8f, getWidth(), getHeight() * i / 8f, paint);
            canvas.drawLine(getWidth() * i / 8f, 0, getWidth() * i / 8f, getHeight(), paint);
        }
        for (Overlay o : overlays()) {
            if (o instanceof GroundOverlayOptions.Ground) {
                GroundOverlayOptions g = ((GroundOverlayOptions.Ground) o).options;
                if (g.image == null || g.image.bitmap == null || g.bounds == null) continue;
                Point ne = projection.toScreenLocation(g.bounds.northeast);
                Point sw = projection.toScreenLocation(g.bounds.southwest);
                paint.setAlpha((int) (255 * (1 - g.transparency)));
                canvas.drawBitmap(g.image.bitmap, null, new Rect(sw.x, ne.y, ne.x, sw.y), paint);
                paint.setAlpha(255);
            } else if (o instanceof Marker) {
                Marker m = (Marker) o;
                if (m.icon == null || m.icon.bitmap == null || m.position == null) continue;
                canvas.drawBitmap(m.icon.bitmap, null, markerRect(m, projection), null);
            }
        }
        MyLocationData me = map.myLocation;
        if (map.myLocationEnabled && me != null) {
            Point p = projection.toScreenLocation(new LatLng(me.latitude, me.longitude));
            paint.setColor(Color.argb(60, 30, 120, 230));
            canvas.drawCircle(p.x, p.y, 40, paint);
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(p.x, p.y, 10, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        // Only one-finger panning is handled; pinch and double-tap zoom, which the SDK offers, do
        // nothing here even when zoom gestures are enabled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downStatus = map.getMapStatus();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (!dragged && Math.hypot(dx, dy) < 10) return true;
                dragged = true;
                if (map.scrollGestures) {
                    Projection start = new Projection(downStatus, getWidth(), getHeight());
                    LatLng target = start.fromScreenLocation(new Point((int) (getWidth() / 2 - dx), (int) (getHeight() / 2 - dy)));
                    map.moveTo(new MapStatus(target, downStatus.zoom));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    map.reportChange();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        List<Overlay> all = overlays();
        for (int i = all.size() - 1; i >= 0; i--) {
            Overlay o = all.get(i);
            if (o instanceof Marker) {
                Marker m = (Marker) o;
                if (m.icon == null || m.icon.bitmap == null || m.position == null) continue;
                if (markerRect(m, projection).contains(x, y)) {
                    if (map.markerClickListener != null) map.markerClickListener.onMarkerClick(m);
                    return;
                }
            }
        }
        // Taps never reach onMapPoiClick in this stub, as it has no labelled places to hit; the
        // SDK calls it when a named place is tapped.
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
