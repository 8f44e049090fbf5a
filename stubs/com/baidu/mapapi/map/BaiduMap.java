// Stand-in for the Baidu map SDK (not served by any registry): the map model behind a MapView.
// It keeps the map status and the overlays, applies status changes at once and then reports
// them to the status listener (start, change, finish) on the main thread, as the SDK does.
// Overlays may be added and removed from any thread.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapDrawFrameCallback {
        void onMapDrawFrame(javax.microedition.khronos.opengles.GL10 gl, MapStatus status);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Overlay> overlays = new ArrayList<Overlay>();
    private volatile MapStatus status;
    MapView view;
    MyLocationData myLocation;
    boolean myLocationEnabled;
    final boolean scrollGestures, zoomGestures;

    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    OnMapLoadedCallback loadedCallback;
    OnMapStatusChangeListener statusListener;
    OnMapTouchListener touchListener;

    BaiduMap(BaiduMapOptions options) {
        MapStatus start = options == null ? null : options.mapStatus;
        status = new MapStatus(new LatLng(39.915, 116.404), 12);
        if (start != null) status = MapStatusUpdateFactory.newMapStatus(start).applyTo(status);
        scrollGestures = options == null || options.scrollGestures;
        zoomGestures = options == null || options.zoomGestures;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        change(update);
    }

    /**
     * The status jumps at once in this stub, unlike the SDK, which animates the change; the
     * duration below is ignored too.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        change(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        change(update);
    }

    private void change(MapStatusUpdate update) {
        status = update.applyTo(status);
        redraw();
        reportChange();
    }

    /** Moves the centre by a drag on the view, without reporting the end of the change. */
    void moveTo(MapStatus moved) {
        status = moved;
        redraw();
    }

    void reportChange() {
        main.post(new Runnable() {
            @Override
            public void run() {
                MapStatus s = status;
                if (statusListener != null) {
                    statusListener.onMapStatusChangeStart(s);
                    statusListener.onMapStatusChange(s);
                    statusListener.onMapStatusChangeFinish(s);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(status, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        synchronized (overlays) {
            overlays.add(overlay);
        }
        redraw();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        synchronized (overlays) {
            overlays.remove(overlay);
        }
        redraw();
    }

    public void clear() {
        synchronized (overlays) {
            overlays.clear();
        }
        redraw();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocation = data;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    /**
     * The configuration is ignored here, while the SDK uses it to style the location marker.
     */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The long-press listener is dropped in this stub, so it is never called, unlike in the SDK.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }

    /**
     * This listener is dropped here as well; the SDK calls it when the location dot is tapped.
     */
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    private void redraw() {
        MapView v = view;
        if (v != null) {
            v.postInvalidate();
            v.post(new Runnable() {
                @Override
                public void run() {
                    MapView current = view;
                    if (current != null) current.requestLayout();
                }
            });
        }
    }
}
