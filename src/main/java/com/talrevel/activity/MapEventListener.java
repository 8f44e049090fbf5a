/*
 * Runs the map screen: one listener object receives map, marker, status-change, location and
 * tag-filter callbacks, plus the discover-mode button click. In normal mode, each finished pan or
 * zoom records the screen corners and requests the common note list. Grid pins, when tapped, load
 * a thumbnail and are joined by a photo marker that opens the note. Discover mode swaps the bottom
 * bar for a horizontal RecyclerView strip fed from paged note lists, and scrolling or tapping that
 * strip raises and hides cached bubble views on the map. State is shared through static fields
 * here and in MapFragment, DeeDauActivity, ListJson and UserInfoKeeper, and
 * MapFragment.currentMode decides which branch each callback takes.
 */
package com.talrevel.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.GalleryAdapter;
import com.talrevel.config.ListJson;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MapNoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ImageUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for every interface listed; the lists, caches and flags are
 * static, so the static helpers called from other classes work on the same state.
 */
public class MapEventListener implements
        View.OnClickListener,
        BaiduMap.OnMapClickListener,BaiduMap.OnMarkerClickListener,
        BaiduMap.OnMapLongClickListener,
        BaiduMap.OnMyLocationClickListener,
        BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapDrawFrameCallback,
        BaiduMap.OnMapStatusChangeListener,
        FilterMenuActivity.OnTagChangeListener{

    /**
     * Created on the first doLocation that finds the map ready and reused afterwards; later
     * requests only call start again.
     */
    private LocationClient mLocClient;
    /**
     * Registered once with mLocClient; as an inner class it reads and writes this instance's
     * location flags.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Set when a location request starts and cleared by the first callback, so a second request in
     * between only shows a toast.
     */
    private boolean isLocationInProcess = false;
    /**
     * Re-armed by every new request; only while it is true does a fix store address details and
     * pan the camera, and that fix clears it.
     */
    private boolean isFirstLoc = true;
    /**
     * Becomes true after the first successful fix; from then on doLocation pans to the stored
     * location instead of starting the client.
     */
    private boolean doLocationed = false;
    /**
     * When true, the strip's scroll listener does not ask for another discover page.
     */
    public static boolean isLoadingMapNote = false;

    /**
     * Pin bitmap shared by all grid markers, decoded once during class initialization; that reads
     * DeeDauActivity.context, so the context must be set before this class is first used.
     */
    private static BitmapDescriptor gridmarkerIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(DeeDauActivity.context.getResources(),
            R.drawable.pin));

    /**
     * Debounce flag for photo-marker taps: set on a tap and cleared 1000 ms later, so further taps
     * in that window open nothing.
     */
    private boolean clickMarker = false;
    /**
     * addMarker does nothing unless this list holds at least one note.
     */
    public static List<MapNoteInfo> markersInfo = null;
    /**
     * addGridMarker only checks that this is non-null and reads nothing from it.
     */
    public static List<MapNoteInfo> gridsInfo = null;

    /**
     * Image views that removeAllMarkersFromMapView animates out and detaches from the map view.
     */
    private static  ArrayList<ImageView> markersView = new ArrayList<ImageView>();

    /**
     * Notes shown in the discover strip, in strip order; list index i sits at adapter position i +
     * 1, which is why the strip listeners subtract one, or two for the note before the first
     * visible item.
     */
    public static ArrayList<MapNoteInfo> discoverMapNotes = new ArrayList<MapNoteInfo>();
    /**
     * Bubble views keyed by note id; addBubbleViewToMapView reuses an entry instead of inflating
     * again, and clearMapNoteViewCache detaches and drops them all.
     */
    static HashMap<Integer, LinearLayout> mapNoteViewHashMap = new HashMap<Integer, LinearLayout>();
    /**
     * Page number for discover requests: set to 1 whenever a new discover list starts and raised
     * by one for each load-more request.
     */
    private static int currentDiscoverPage = -1;

    /**
     * Whether the strip resumes automatic scrolling when it comes to rest; a finger moving on the
     * strip sets it, a tap on an item clears it.
     */
    private static boolean isAutoScrolling = false;

    @Override
    public void onClick(View v) {
        Log.i("DeeDau", "deal Clicked");
        switch (v.getId()) {
            case R.id.discover_mode:
                // The mode is read before startDiscoverMode runs, and the mode only changes at the
                // end of its 200 ms animation, so this sees the mode being left: leaving normal
                // mode sets the 'on' background.
                if(MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_NORMAL){
                    ((ImageButton)v).setBackgroundResource(R.drawable.map_discover_on);
                }else {
                    ((ImageButton)v).setImageResource(R.drawable.map_discover);
                }
                startDiscoverMode();
                break;
        }
    }

    /**
     * 清除所有图层
     */
    public static void clearAllMarkers(){
        // Removes every overlay on the map, so grid pins and photo markers go together.
        if(MapFragment.baiduMap != null){
            MapFragment.baiduMap.clear();
        }
    }

    // 添加网格Marker
    public static void addGridMarker(MapNoteInfo mapNoteInfo) {
        // Skipped entirely in discover and chat modes.
        if(MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_DISCOVER && MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_CHAT){
            // Needs gridsInfo to be set, which shows grid data has been loaded. The marker itself
            // comes from the argument.
            if (gridsInfo != null) {

                        // Double.valueOf parses lat and lon; text that is not a number throws
                        // NumberFormatException to the caller.
                        LatLng ll = new LatLng(Double.valueOf(mapNoteInfo.lat),
                                Double.valueOf(mapNoteInfo.lon));

                        // The anchor places the coordinate at 0.3707 of the icon's width and at
                        // its bottom edge; the note id is stored as text in the title.
                        OverlayOptions ooA = new MarkerOptions()
                                .perspective(true)
                                .position(ll)
                                .icon(gridmarkerIcon).anchor(0.3707f,1.0f).title(""+ mapNoteInfo.noteid);

                        if (MapFragment.baiduMap == null) {
                            Log.e("DeeDau", "MainClickListener doLocation() mBaiDuMap == null");
                        } else {

                            Marker marker = (Marker) (MapFragment.baiduMap.addOverlay(ooA));

                            //使用marker承载信息类
                            Bundle mBundle = new Bundle();
                            // The whole note goes into the marker's bundle with type GRID, so
                            // onMarkerClick can hand it to addMarker.
                            mBundle.putSerializable("mapNote", mapNoteInfo);
                            mBundle.putInt("type", MapFragment.MAP_MARKER_TYPE_GRID);
                            marker.setExtraInfo(mBundle);

                        }


            } else {
                Log.e("DeeDau", "gridMarkers is null");
            }
        }
    }
    /**
     * 添加图片Marker
     *
     * @param mapNoteInfo 地图笔记信息
     */
    public static void addMarker(final MapNoteInfo mapNoteInfo) {

        // Checked here and again when the thumbnail arrives, because the mode can change while the
        // image downloads.
        if(MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_DISCOVER && MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_CHAT){
            // Requires a non-empty markersInfo, although the marker itself is built only from the
            // argument.
            if (markersInfo != null && markersInfo.size() > 0) {

            final LatLng ll = new LatLng(Double.valueOf(mapNoteInfo.lat),
                    Double.valueOf(mapNoteInfo.lon));

            // With no thumbnail URL nothing is added, and the grid pin stays the only marker for
            // that note.
            if(mapNoteInfo.imageThumbUrl != null){
                // Disk caching and RGB_565 decoding keep each marker bitmap at two bytes per
                // pixel; the placeholder drawable is used while loading and on failure.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.map_eventrec) //设置图片在下载期间显示的图片
                                .showImageOnFail(R.drawable.map_eventrec) //设置图片加载/解码过程中错误时候显示的图片
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                        .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                        .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
                        .build();//构建完成

                // loadImage delivers the bitmap to the listener without a target view, so the
                // marker is only created in onLoadingComplete.
                ImageLoader.getInstance().loadImage(mapNoteInfo.imageThumbUrl, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // Stays null for any failure type not listed, and the log line then reads
                        // null.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "I/O错误";
                                break;
                            case DECODING_ERROR:
                                message = "解码错误";
                                break;
                            case NETWORK_DENIED:
                                message = "网络访问被拒绝";
                                break;
                            case OUT_OF_MEMORY:
                                // On out-of-memory the loader's memory cache is emptied and a
                                // collection requested before logging.
                                ImageLoader.getInstance().clearMemoryCache();
                                System.gc();
                                message = "内存不足";
                                break;
                            case UNKNOWN:
                                message = "未知错误";
                                break;
                        }
                        Log.e("DeeDau", "" + message);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        // If the mode switched to discover or chat during the download, the bitmap
                        // is dropped and no marker is added.
                        if(MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_DISCOVER && MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_CHAT){
                            final Bitmap markerBitmap = ImageUtils.getSuitableMarker(bitmap);
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);

                            OverlayOptions ooA = new MarkerOptions()
                                    .perspective(true)
                                    .position(ll)
                                    .icon(bitmapDescriptor).anchor(0.3707f,1.0f).title(""+ mapNoteInfo.noteid);

                            if (MapFragment.baiduMap == null) {
                                Log.e("DeeDau", "MainClickListener doLocation() mBaiDuMap == null");
                            } else {

                                // Unlike grid markers, photo markers carry only the type;
                                // onMarkerClick reads the note id from the title set above.
                                Marker marker = (Marker) (MapFragment.baiduMap.addOverlay(ooA));

                                //使用marker承载信息类
                                Bundle mBundle = new Bundle();
                                mBundle.putInt("type", MapFragment.MAP_MARKER_TYPE_NOTE);
                                marker.setExtraInfo(mBundle);

                            }

                        }
                    }
                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
        }
    }
    }

    /**
     * 获取GPS位置
     */
    private void doLocation() {
        // After one successful fix the map just pans to the saved location and saves it again,
        // without starting the location client.
        if (doLocationed && UserInfoKeeper.location != null) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(UserInfoKeeper.location);
            MapFragment.baiduMap.animateMapStatus(u);
            UserInfoKeeper.saveLocation(DeeDauActivity.context);
        } else {
            // A request while another is running only shows a toast.
            if (isLocationInProcess) {
                Toast.makeText(DeeDauActivity.context, "亲，我们已经在很努力的定位了", Toast.LENGTH_SHORT).show();
            } else {
                isLocationInProcess = true;
                // Re-armed so the coming fix stores the address and pans the camera.
                isFirstLoc = true;
                // 开启定位图层
                if (MapFragment.baiduMap == null) {
                    Toast.makeText(DeeDauActivity.context, "地图尚未加载完成", Toast.LENGTH_LONG).show();
                    Log.e("DeeDau", "MainClickListener doLocation() mBaiDuMap == null");
                } else {
                    // The location layer is switched on here so the listener's setMyLocationData
                    // has a layer to draw into; the configuration uses normal mode, direction
                    // enabled and the default icon.
                    MapFragment.baiduMap.setMyLocationEnabled(true);
                    // 定位图层显示方式
                    MapFragment.baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                            MyLocationConfiguration.LocationMode.NORMAL, true, null));
                    // 定位初始化
                    if (mLocClient == null) {
                        // Built once: the listener is registered and options are set only on this
                        // first call; later calls reuse the client and just start it.
                        mLocClient = new LocationClient(DeeDauActivity.context);
                        mLocClient.registerLocationListener(myListener);
                        LocationClientOption option = new LocationClientOption();
                        option.setOpenGps(true);// 打开gps
                        option.setCoorType("bd09ll"); // 设置坐标类型
                        // Updates are asked for every 1000 ms, but onReceiveLocation stops the
                        // client on its first callback, so each start yields one fix.
                        option.setScanSpan(1000);
                        // Asks for address fields as well, which keepInfo stores in
                        // UserInfoKeeper.
                        option.setAddrType("all");
                        mLocClient.setLocOption(option);
                        mLocClient.start();
                    } else {
                        mLocClient.start();
                    }
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The type stored in the marker's extra-info bundle picks the branch; every marker added
        // in this class stores it with putInt.
        int markType = marker.getExtraInfo().getInt("type");
        // Stays true unless opening the note throws, so the map treats the tap as handled in every
        // other case.
        boolean isEvent = true;
        /*
        1 ：Marker
        2：grid
        3：User
         */
        if(markType == MapFragment.MAP_MARKER_TYPE_GRID){
            // A grid tap asks addMarker for a photo marker of the same note; the grid pin itself
            // is not removed.
            MapNoteInfo mapNoteInfo = (MapNoteInfo) marker.getExtraInfo().getSerializable("mapNote");
            addMarker(mapNoteInfo);
        }else if(markType == MapFragment.MAP_MARKER_TYPE_NOTE){
            if(!clickMarker) {
                clickMarker = true;
                Handler movePage = new Handler();
                movePage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickMarker = false;
                    }
                }, 1000);
                try {
                    // 获取Title 跳转的Activity 传递Intent
                    if (marker.getTitle() != null && !marker.getTitle().isEmpty()) {
                        // Opens SwitchActivity with the note id taken from the marker title and
                        // the current common note list from ListJson.
                        Intent intent = new Intent(DeeDauActivity.activity, SwitchActivity.class);
                        intent.putExtra("noteid", marker.getTitle());
                        intent.putExtra("mapInfos", ListJson.getCommonMapNotes());
                        DeeDauActivity.context.startActivity(intent);
                    }


                } catch (Exception e) {
                    isEvent = false;
                    Log.e("DeeDau", "MainClick onMarkerClick " + e.toString());
                }
            }
        }else if(markType == MapFragment.MAP_MARKER_TYPE_CHAT){
            // Chat markers forward their whole extra bundle to OthersActivity, so every key stored
            // on the marker becomes an intent extra.
            Bundle mBundle = marker.getExtraInfo();
            Intent intent = new Intent(DeeDauActivity.context, OthersActivity.class);
            intent.putExtras(mBundle);
            DeeDauActivity.context.startActivity(intent);
        }
        return isEvent;
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    @Override
    public boolean onMyLocationClick() {
        // 返回true :表示已处理，将不会有默认交互行为显示
        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // Returning false leaves POI taps to the map's default handling.
        return false;
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // 停止定位服务
            mLocClient.stop();
            // The client has just been stopped, so each start delivers one callback; the
            // in-process flag is cleared before any check, so a failed or ignored fix still allows
            // a new request.
            isLocationInProcess = false;
            // map view 销毁后不在处理新接收的位置
            if (location == null || MapFragment.baiduMap == null) {
                return;
            }
            // Codes 62, 63 and 162 to 167 are handled as failures: each clears isFirstLoc and
            // logs, and the location dot and camera stay as they were.
            if (location.getLocType() == 62) {
                isFirstLoc = false;
                Log.w("DeeDau", "定位失败");
            } else if (location.getLocType() == 63) {
                isFirstLoc = false;
                Log.w("DeeDau", "定位网络错误");
            } else if (location.getLocType() >= 162 && location.getLocType() <= 167) {
                isFirstLoc = false;
                Log.w("DeeDau", "服务端定位错误");
            } else {
                // Every other code counts as a fix: the accuracy radius and coordinates feed the
                // location layer, with direction fixed at 0.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(0).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                MapFragment.baiduMap.setMyLocationData(locData);
                // Only the first fix of a request stores address details and pans the map.
                if (isFirstLoc) {
                    doLocationed = true;
                    isFirstLoc = false;
                    final LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());
                    // keepInfo runs before the address check, so UserInfoKeeper receives the
                    // location's fields even when they are empty, and the web lookup below may
                    // later replace only the address.
                    keepInfo(location);
                    // 地址为空时使用Google逆地址解析
                    if (location == null || location.getAddrStr() == null || location.getAddrStr().isEmpty()) {
                        // With no address string from the location service, a reverse-geocode
                        // request fills UserInfoKeeper.address asynchronously.
                        getGoogleAddress(ll);
                    }
                    Log.i("DeeDau", "定位到: latitude: " + ll.latitude + " longitude: " + ll.longitude);

                    /* 定位结束后100ms 后执行地图移动动画 */
                    Handler handler = new Handler();
                    // The pan runs 100 ms after the fix is handled and reads MapFragment.baiduMap
                    // again at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                            MapFragment.baiduMap.animateMapStatus(u);
                        }
                    }, 100);

                }
            }

        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    public void onMapLoaded() {

    }

    // 在指定经纬度添加事件图标
    public void initOverlay(LatLng ll) {
        // Draggable event icon drawn at zIndex 9; it is given no type bundle and no title.
        OverlayOptions ooA = new MarkerOptions().position(ll)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.event))
                .zIndex(9).draggable(true);
        MapFragment.baiduMap.addOverlay(ooA);
    }

    @Override
    public void onTagChange(String tag) {
        // A tag change re-runs the status-finished path with the current camera, so the mode's
        // list is requested again with ListJson's current tag filter.
        MapStatus mapStatus = MapFragment.baiduMap.getMapStatus();
        onMapStatusChangeFinish(mapStatus);
    }

    /**
     * 保存信息
     * @param location
     */
    private void keepInfo(BDLocation location) {
        // Copies each address part of the fix into UserInfoKeeper as delivered, empty values
        // included, then the coordinates.
        UserInfoKeeper.setCity(location.getCity());
        UserInfoKeeper.setCityCode(location.getCityCode());
        UserInfoKeeper.setAddress(location.getAddrStr());
        UserInfoKeeper.setProvince(location.getProvince());
        UserInfoKeeper.setRegion(location.getDistrict());
        UserInfoKeeper.setStreet(location.getStreet());
        UserInfoKeeper.setStreetNum(location.getStreetNumber());
        UserInfoKeeper.setLocationLatLng(new LatLng(location.getLatitude(), location.getLongitude()));

        Log.i("DeeDau", "Adress: " + UserInfoKeeper.getAddress());
    }
    @Override
    public void onMapDrawFrame(GL10 gl, MapStatus status) {

    }

    /**
     * Records the visible map area in UserInfoKeeper as four corner coordinates plus the camera
     * target and zoom level.
     */
    private void getScreenGeo(){
        // 获取 map 显示 Content 坐标
        View content = DeeDauActivity.activity.findViewById(R.id.id_content);
        // The four corners are pulled inward by this inset: if dip2px returns 90 for a content
        // view spanning 0 to 1080 by 0 to 1920, rightUp becomes (990, 90) and leftDown (90, 1830).
        int resizeValue = BaseTools.dip2px(DeeDauActivity.context,30);//四边向内缩进的距离
        Point rightUpPoint = new Point(content.getRight() - resizeValue, content.getTop() + resizeValue);
        Point leftDownPoint = new Point(content.getLeft() + resizeValue, content.getBottom() - resizeValue);
        Point rightDownPoint = new Point(content.getRight() - resizeValue, content.getBottom() - resizeValue);
        Point leftUpPoint = new Point(content.getLeft() + resizeValue, content.getTop() + resizeValue);

        // fromScreenLocation projects each inset pixel point to a map coordinate under the current
        // camera.
        UserInfoKeeper.screenRightUp = MapFragment.baiduMap.getProjection().fromScreenLocation(rightUpPoint);
        UserInfoKeeper.screenRightDown = MapFragment.baiduMap.getProjection().fromScreenLocation(rightDownPoint);
        UserInfoKeeper.screenLeftDown = MapFragment.baiduMap.getProjection().fromScreenLocation(leftDownPoint);
        UserInfoKeeper.screenLeftUp = MapFragment.baiduMap.getProjection().fromScreenLocation(leftUpPoint);

        UserInfoKeeper.target = MapFragment.baiduMap.getMapStatus().target;

        UserInfoKeeper.currentZoomLevel = MapFragment.baiduMap.getMapStatus().zoom;

    }
    /**
     * 地图状态改变完成监听类别 在此处调用服务器查询请求
     *
     * @param mapStatus
     *            地图状态
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        //获取屏幕四角坐标
        getScreenGeo();

        // Called when a pan or zoom ends and also from onTagChange; getScreenGeo has already
        // refreshed the corners, so the request below uses the area now on screen.
        if(MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_DISCOVER){
            discoverMapNotes.clear();
            // An existing strip adapter is swapped for itself with its views removed, the bubble
            // cache is cleared and the adapter detached, so the next showGallery builds a new
            // adapter over the emptied list.
            RecyclerView.Adapter adapter = DeeDauActivity.recyclerView.getAdapter();
            if(adapter != null){
                DeeDauActivity.recyclerView.swapAdapter(adapter, true);
                clearMapNoteViewCache();
                DeeDauActivity.recyclerView.setAdapter(null);
            }
            try {
                // Each new camera position restarts discover paging at page 1, with 20 notes per
                // page and the 'latest' sort string.
                currentDiscoverPage = 1;
                ListJson.getMapNoteList(currentDiscoverPage,20,"latest",mapStatus.zoom,
                        ListJson.NoteMode.NoteModeDiscoverMode,ListJson.getTagFilter());
                // Auto-scroll is re-enabled for the new list and restarts the next time the strip
                // comes to rest.
                isAutoScrolling = true;
            }catch (Exception ex){
                Log.e("DeeDau",ex.toString());
            }
        }else if(MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_NORMAL){
            try {
                Log.i("DeeDau", "map status changed");
                // Photo marker views animate out before the common list for the new area is
                // requested.
                removeAllMarkersFromMapView();
                getScreenGeo();
                // Normal mode always asks for page 1 of 20, passing the 'defaut' string where
                // discover mode passes 'latest'.
                ListJson.getMapNoteList(1,20,"defaut",mapStatus.zoom,
                        ListJson.NoteMode.NoteModeCommonMode,ListJson.getTagFilter());
            }catch (Exception e){
                Log.e("DeeDau","map status changed Exception\n"+e.toString());
            }
        }else if(MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_CHAT){

        }


    }

    private void removeAllMarkersFromMapView(){
        // Each view runs the disappear animation and is removed from the map view in its own end
        // callback, so removal waits until the animation finishes.
        for(int i = 0;i <markersView.size();i++){
            final ImageView markView = markersView.get(i);
            Animation out = AnimationUtils.loadAnimation(DeeDauActivity.context, R.anim.zoom_marker_disappear);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // markView is captured per iteration, so each listener removes only its own
                    // view.
                    MapFragment.baiduMapView.removeView(markView);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            markView.startAnimation(out);

        }

    }
    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }
    /**
     * GOOGLE 地点逆地址解析
     * @param location 坐标 LatLng
     */
    public void getGoogleAddress(LatLng  location) {
        Log.w("DeeDau", "start Google Geo");
        // Without a network connection the lookup is only logged, and UserInfoKeeper.address stays
        // as keepInfo left it.
        if(!BaseTools.isNetworkConnected(DeeDauActivity.context)){
            Log.e("DeeDau","网络连接不可用，请检查网络!!!");
        }else{
            // A new client per call with a 5000 ms timeout; the response arrives in the handler
            // after onReceiveLocation has returned.
            AsyncHttpClient client = new AsyncHttpClient();
            String url = "http://maps.google.cn/maps/api/geocode/json";

            RequestParams params = new RequestParams();
            params.put("language","zh-CN");
            // Coordinates are sent as one 'latitude,longitude' string, with Chinese-language
            // results and sensor set to false.
            params.put("latlng",location.latitude+","+location.longitude);
            params.put("sensor","false");
            client.setTimeout(5000);
            client.get(url, params,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The response bytes are decoded with the platform default charset.
                    String result = new String(response);
                    Log.i("DeeDau", result);
                    JSONObject resultObject;
                    try {
                        resultObject = new JSONObject(result);
                        if(resultObject.getString("status").equals("OK")){
                            JSONArray rstArray = resultObject.getJSONArray("results");
                            // The loop stops at the first result whose first type is any of the
                            // three administrative levels, so at most one of these indices is set
                            // and the chain below uses that one.
                            int geoLevel3 = -1,geoLevel2 = -1,geoLevel1 = -1;
                            for(int i = 0;i<rstArray.length();i++){
                                JSONObject resultItem = rstArray.getJSONObject(i);
                                if(resultItem.getJSONArray("types").get(0).equals("administrative_area_level_3")){
                                    geoLevel3 = i;
                                    Log.i("DeeDau","get Google Level3 "+ i);
                                    break;
                                }else if(resultItem.getJSONArray("types").get(0).equals("administrative_area_level_2")){
                                    geoLevel2 = i;
                                    Log.i("DeeDau", "get Google Level2 "+ i);
                                    break;
                                }else if(resultItem.getJSONArray("types").get(0).equals("administrative_area_level_1")){
                                    geoLevel1 = i;
                                    Log.i("DeeDau","get Google Level1 "+ i);
                                    break;
                                }
                            }
                            String address;
                            if(geoLevel3 != -1){
                                address = rstArray.getJSONObject(geoLevel3).getString("formatted_address");
                            }else if(geoLevel2 != -1){
                                address = rstArray.getJSONObject(geoLevel2).getString("formatted_address");
                            }else if(geoLevel1 != -1){
                                address = rstArray.getJSONObject(geoLevel1).getString("formatted_address");
                            }else{
                                // With none of the three levels found, the first result's address
                                // is used; an empty results array makes getJSONObject(0) throw
                                // JSONException, which the catch below logs.
                                Log.i("DeeDau","get Google Level Fail");
                                address = rstArray.getJSONObject(0).getString("formatted_address");
                            }
                            // An empty formatted address leaves UserInfoKeeper.address unchanged.
                            if(!address.isEmpty()){
                                UserInfoKeeper.address = address;
                            }else{
                                Log.e("DeeDau","谷歌获取位置信息失败");
                            }
                        }else{
                            Log.e("DeeDau","Google Address status code error");
                        }
                    } catch (JSONException e) {
                        Log.e("DeeDau","get google address" + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Any HTTP failure or timeout shows a long toast and leaves the stored address
                    // alone.
                    Toast.makeText(DeeDauActivity.context,"get google geo fail", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Toggles between normal and discover modes, using the bottom bar's visibility to pick the
     * direction: visible means entering discover, hidden means leaving it. Map content,
     * auto-scroll and the strip's list are reset first in both directions.
     */
    public void startDiscoverMode(){
        removeAllMarkersFromMapView();
        MapFragment.baiduMapView.getMap().clear();
        DeeDauActivity.autoScrollHandler.removeCallbacks(DeeDauActivity.autoScrollRunnable);
        discoverMapNotes.clear();
        // The strip's adapter, with its selection, goes; showGallery builds a new one for this session.
        DeeDauActivity.recyclerView.setAdapter(null);
        try {

            currentDiscoverPage = 1;
            // The discover request for page 1 is sent in both directions, while currentMode still
            // holds the mode being left.
            ListJson.getMapNoteList(currentDiscoverPage,20,"latest",MapFragment.baiduMap.getMapStatus().zoom,
                    ListJson.NoteMode.NoteModeDiscoverMode,ListJson.getTagFilter());
        }catch (Exception e){
            Log.e("DeeDau",e.toString());
        }
        final RecyclerView recyclerView = DeeDauActivity.recyclerView;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DeeDauActivity.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // A horizontal LinearLayoutManager is set before the strip appears; the scroll listener in
        // showGallery casts to that type.
        recyclerView.setLayoutManager(linearLayoutManager);

        // 底部栏平移动画
        final RelativeLayout bottomBar = (RelativeLayout) DeeDauActivity.activity.findViewById(R.id.main_bottombar);
        if(bottomBar.getVisibility() == View.VISIBLE){

            // Slides the bar down by its own height over 200 ms; fillAfter keeps it there until
            // GONE takes effect.
            TranslateAnimation slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            slideOutAnim.setDuration(200);
            slideOutAnim.setFillAfter(true);
            slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.GONE);
                    // Visibility is toggled rather than set, so the strip ends up visible only if
                    // it was hidden before.
                    recyclerView.setVisibility(recyclerView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                    // currentMode becomes DISCOVER only here, 200 ms after the tap, and
                    // auto-scroll starts 1 ms later.
                    MapFragment.currentMode = MapFragment.MAP_MODE.MAP_MODE_DISCOVER;
                    DeeDauActivity.autoScrollHandler.postDelayed(DeeDauActivity.autoScrollRunnable, 1);
                    isAutoScrolling = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            bottomBar.startAnimation(slideOutAnim);
        }else{
            // Slides the bar up from one bar height below back into place.
            TranslateAnimation slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0);
            slideInAnim.setDuration(200);
            slideInAnim.setFillAfter(true);
            slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(recyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Discover bubbles are detached before normal mode returns; then the common
                    // list for the current zoom is requested and auto-scroll stops.
                    clearMapNoteViewCache();
                    MapFragment.currentMode = MapFragment.MAP_MODE.MAP_MODE_NORMAL;


                    try {
                        ListJson.getMapNoteList(1,20,"defaut",
                                MapFragment.baiduMap.getMapStatus().zoom,ListJson.NoteMode.NoteModeCommonMode,ListJson.getTagFilter());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DeeDauActivity.autoScrollHandler.removeCallbacks(DeeDauActivity.autoScrollRunnable);
                    isAutoScrolling = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            bottomBar.startAnimation(slideInAnim);
        }

    }

    /**
     * Detaches every cached bubble from the map view, with its running animation cleared, and
     * empties the cache, so later bubbles are inflated afresh.
     */
    private void clearMapNoteViewCache(){
        for(Iterator iterator = mapNoteViewHashMap.keySet().iterator();iterator.hasNext();){
            Integer key = (Integer) iterator.next();
            LinearLayout view = mapNoteViewHashMap.get(key);
            if(view != null){
                view.clearAnimation();
                MapFragment.baiduMapView.removeView(view);
            }
        }
        mapNoteViewHashMap.clear();
    }

    /**
     * Adds ListJson's latest discover page to the strip, building the adapter and its click
     * handling on first use and otherwise only notifying it; nothing happens in normal mode. Touch
     * and scroll listeners are installed on every call and replace the previous ones.
     */
    @TargetApi(16)
    public static void showGallery(){
        if(MapFragment.currentMode != MapFragment.MAP_MODE.MAP_MODE_NORMAL){
            // Pages accumulate: each call appends to discoverMapNotes, which is emptied only when
            // a new discover list starts.
            discoverMapNotes.addAll(ListJson.getPagedDiscoverMapNotes());
            if(DeeDauActivity.recyclerView.getAdapter()==null){

                // Built over discoverMapNotes; later calls take the else branch and only notify
                // this adapter after appending to the list.
                final GalleryAdapter adapter = new GalleryAdapter(discoverMapNotes, true);
                adapter.setOnItemClickListener(new GalleryAdapter.MyItemClickListener() {

                    // List index of the last tapped note, -1 until the first tap; it lives with
                    // this adapter, so a new adapter starts with no selection.
                    int lastSelectedPosition = -1;


                    // Holds one entry under 'deSelectedView': the item view tapped last, whose
                    // highlight is hidden on the next tap.
                    HashMap<String,View> selectedViewHashMap = new HashMap<>(1);

                    @Override
                    public void onItemClick(View view, final int position) {
                        // Adapter positions run one ahead of list indices: a tap at position 3
                        // selects discoverMapNotes index 2.
                        final int rightPosition = position - 1;
                        System.out.println("点击了第" + rightPosition + "张图片");

                        View deSelectedView;
                        ImageView deSelectedBgView;
                        // 上一个 view 还原隐藏
                        if (lastSelectedPosition != -1) {
                            // The previous note's bubble stops animating and its item loses the
                            // highlight; notifyItemChanged adds the one back to reach its adapter
                            // position.
                            MapNoteInfo lastSelectMapNoteInfo = discoverMapNotes.get(lastSelectedPosition);
                            LinearLayout lastSelectedBubbleView = mapNoteViewHashMap.get(lastSelectMapNoteInfo.getNoteid());
                            if(lastSelectedBubbleView != null){
                                lastSelectedBubbleView.clearAnimation();
                            }
                            deSelectedView = selectedViewHashMap.get("deSelectedView");
                            if(deSelectedView != null){
                                deSelectedBgView = (ImageView) deSelectedView.findViewById(R.id.selected_bg);
                                if(deSelectedBgView != null){
                                    deSelectedBgView.setVisibility(View.INVISIBLE);
                                }
                            }
                            discoverMapNotes.get(lastSelectedPosition).isSelected = false;
                            adapter.notifyItemChanged(lastSelectedPosition + 1);
                        }


                        // 重新 选定
                        ImageView selectedBgView = (ImageView) view.findViewById(R.id.selected_bg);

                        MapNoteInfo mapNoteInfo = discoverMapNotes.get(rightPosition);
                        mapNoteInfo.isSelected = true;
                        selectedBgView.setVisibility(View.VISIBLE);

                        // 记录当前选择，下次点击时还原
                        selectedViewHashMap.put("deSelectedView",view);

                        // A second tap on the already selected note opens its details; the first
                        // tap only selects it and raises its bubble.
                        if(lastSelectedPosition ==  rightPosition){
                            Intent intent = new Intent(DeeDauActivity.activity, DetailsActivity.class);
                            intent.putExtra("info", mapNoteInfo);
                            intent.putExtra("postion", 0);
                            DeeDauActivity.context.startActivity(intent);
                        }

                        // 停止自动滚动
                        DeeDauActivity.autoScrollHandler.removeCallbacks(DeeDauActivity.autoScrollRunnable);
                        // Any item tap stops auto-scroll; it resumes only after a finger moves on
                        // the strip and the strip comes to rest.
                        isAutoScrolling = false;

                        //隐藏所有地图上的文字信息
                        for (Iterator it = mapNoteViewHashMap.keySet().iterator(); it.hasNext(); ) {
                            Integer key = (Integer) it.next();
                            LinearLayout itemView = mapNoteViewHashMap.get(key);
                            // Text in every visible bubble is hidden, so only the bubble raised
                            // next shows its message.
                            if(itemView != null && itemView.getVisibility() == View.VISIBLE){
                                TextView textView = (TextView) itemView.findViewById(R.id.bubble_event_text);
                                if(textView != null){
                                   textView.setVisibility(View.GONE);
                                }
                            }
                        }
                        // 翻起一个marker
                        addBubbleViewToMapView(discoverMapNotes.get(rightPosition),R.anim.zoom_bubble_flash);

                        lastSelectedPosition = rightPosition;
                    }
                });
                DeeDauActivity.recyclerView.setAdapter(adapter);
            }else{
                GalleryAdapter adapter = (GalleryAdapter) DeeDauActivity.recyclerView.getAdapter();
                adapter.notifyDataSetChanged();
            }



            // 监听触摸，拖动时恢复自动滚动标记
            DeeDauActivity.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            System.out.println("ActionDown");
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A finger moving on the strip re-enables auto-scroll, which the idle
                            // state below then restarts.
                            isAutoScrolling = true;
                            System.out.println("ACTION_MOVE");
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }

                    // Returning false leaves the touch to the RecyclerView, so scrolling works as
                    // usual.
                    return false;
                }
                });


            DeeDauActivity.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                // Last first and last visible positions already handled, so each change of
                // position raises or hides a bubble once instead of on every scrolled pixel.
                int firstFlag = -1;
                int lastFlag = -1;
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // 获取第一个和最后一个可见的ItemPosition
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // When the last visible position changes and is past 0, the note there (list
                    // index position - 1) gets its bubble raised after all other bubble text is
                    // hidden; last visible 7 raises index 6.
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    // 动态赋值Marker内容
                    if(lastFlag != lastVisibleItemPosition && lastVisibleItemPosition > 0){
                        //隐藏所有地图上的文字信息
                        for (Iterator it = mapNoteViewHashMap.keySet().iterator(); it.hasNext(); ) {
                            Integer key = (Integer) it.next();
                            LinearLayout itemView = mapNoteViewHashMap.get(key);
                            if(itemView != null && itemView.getVisibility() == View.VISIBLE){
                                TextView textView = (TextView) itemView.findViewById(R.id.bubble_event_text);
                                if(textView != null){
                                    textView.setVisibility(View.GONE);

                                }
                            }
                        }
                        // 翻起一个marker
                        addBubbleViewToMapView(discoverMapNotes.get(lastVisibleItemPosition - 1),R.anim.zoom_bubble_appear);

                        lastFlag = lastVisibleItemPosition;
                    }
                    // When the first visible position moves past 1, the note just before it (index
                    // first - 2) has its bubble hidden; with first at 5, index 3 is hidden while
                    // index 4 is the first shown.
                    if(firstFlag != firstVisibleItemPosition && firstVisibleItemPosition > 1){
                        // 清理上一个隐藏的Marker
                        removeBubbleViewFromMapView(discoverMapNotes.get(firstVisibleItemPosition - 2),0);
                        // 特殊处理 快速滑动时隐藏那几个
                        if(lastVisibleItemPosition - firstVisibleItemPosition > 4){
                            // With more than four positions between first and last, as during a
                            // fast fling, the bubble just raised for the last one is hidden again:
                            // first 6 and last 11 differ by 5, so index 10 is hidden.
                            removeBubbleViewFromMapView(discoverMapNotes.get(lastVisibleItemPosition - 1),0);
                        }

                        firstFlag = firstVisibleItemPosition;
                    }


                    // The next page loads when the last visible position reaches itemCount - 2, no
                    // load is running and the last page was full; with 42 items that is position
                    // 40, and a page of fewer than 20 notes ends paging.
                    if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 2
                            && !isLoadingMapNote
                            && ListJson.getPagedDiscoverMapNotes().size() >= 20) {

                        //滚动到底部加载更多
                        // 服务器获取更多
                        try {
                            // The page number is advanced before the request, so the next trigger
                            // asks for the page after this one.
                            currentDiscoverPage += 1;
                            ListJson.getMapNoteList(currentDiscoverPage, 20, "latest",
                                    MapFragment.baiduMap.getMapStatus().zoom,ListJson.NoteMode.NoteModeDiscoverMode,
                                    ListJson.getTagFilter());

                            System.out.println("开始加载更多数据");
                        }catch (Exception e){
                               Log.e("DeeDau","Load discover map notes failed");
                        }


                    }


                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState){
                        // 当不滚动时
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // At rest, auto-scroll restarts 1 ms later if it is still enabled; an
                            // item tap disables it.
                            if(isAutoScrolling){
                                DeeDauActivity.autoScrollHandler.postDelayed(DeeDauActivity.autoScrollRunnable, 1);
                            }
                            break;
                        // 当用户拖动时
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            // A drag removes any pending auto-scroll step, so none runs while the
                            // finger moves the strip.
                            DeeDauActivity.autoScrollHandler.removeCallbacks(DeeDauActivity.autoScrollRunnable);
                            break;

                    }

                }
        });

        }



    }



    /**
     * 地图上添加气泡 View
     *
     * @param mapNoteInfo 地图笔记信息
     */
    public static void addBubbleViewToMapView(final MapNoteInfo mapNoteInfo,int flashFrameType) {

        // Bubbles are looked up by note id; one view per note is inflated and reused for every
        // later raise.
        Integer mapNoteID = mapNoteInfo.getNoteid();
        LinearLayout mapNoteView = mapNoteViewHashMap.get(mapNoteID);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.map_eventrec) //设置图片在下载期间显示的图片
                        .showImageOnFail(R.drawable.map_eventrec) //设置图片加载/解码过程中错误时候显示的图片
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .build();//构建完成
        // 未创建过 气泡view
        if(mapNoteView == null){

            // Inflated without a parent and cached at once, before it is filled in.
            final LinearLayout bubbleLinearLayout = (LinearLayout) LayoutInflater.from(DeeDauActivity.context).inflate(R.layout.bubble_text_image, null);

            // 缓存气泡view
            mapNoteViewHashMap.put(mapNoteID,bubbleLinearLayout);
            /**
             * 设置气泡信息
             */
            if (!TextUtils.isEmpty(mapNoteInfo.getMessage()))
            {
                // The text view becomes visible only for notes with a message; a reused bubble
                // shows it again only if it holds text.
                TextView bubbleTextView = (TextView) bubbleLinearLayout.findViewById(R.id.bubble_event_text);
                bubbleTextView.setVisibility(View.VISIBLE);
                bubbleTextView.setText(mapNoteInfo.getMessage());
            }
            /*
                    * bubble_event_image
                    */
            ImageView bubbleTextImageView = (ImageView) bubbleLinearLayout.findViewById(R.id.bubble_event_image);
            bubbleTextImageView.setTag(mapNoteInfo);
            // Tapping the bubble's image opens DetailsActivity for this note, the same screen a
            // second tap on its strip item opens.
            bubbleTextImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击Bubble 查看该事件详细
                    Intent intent = new Intent(DeeDauActivity.activity, DetailsActivity.class);
                    intent.putExtra("info", mapNoteInfo);
                    intent.putExtra("postion", 0);

                    DeeDauActivity.context.startActivity(intent);
                }

            });
            /**
             * 出现带图片气泡view
             *
             */

            ImageLoader.getInstance().displayImage(mapNoteInfo.getImageThumbUrl(), bubbleTextImageView, options);

            // mapMode layout ties the view to the note's coordinates, so it moves with the map.
            ViewGroup.LayoutParams mapviewLp = new MapViewLayoutParams.Builder()
                    .width(bubbleLinearLayout.getWidth())
                    .height(bubbleLinearLayout.getHeight())
                    .position(new LatLng(Double.valueOf(mapNoteInfo.lat),Double.valueOf(mapNoteInfo.lon)))
                    .point(null)
                    .layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
                    .yOffset(0)
                    .build();
            MapFragment.baiduMapView.addView(bubbleLinearLayout, mapviewLp);

            // A new bubble animates only in discover mode; a reused one below animates in any
            // mode.
            if(MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_DISCOVER){
                Animation in =  AnimationUtils.loadAnimation(DeeDauActivity.context, flashFrameType);

                bubbleLinearLayout.startAnimation(in);
            }

        }else{  // 显示过上次的则 带动画赋值
            // Moved to the top of the map view's children and shown again, which undoes
            // removeBubbleViewFromMapView.
            mapNoteView.bringToFront();
            mapNoteView.setVisibility(View.VISIBLE);
            TextView bubbleTextView = (TextView) mapNoteView.findViewById(R.id.bubble_event_text);
            if (bubbleTextView != null && !TextUtils.isEmpty(bubbleTextView.getText())){
                bubbleTextView.setVisibility(View.VISIBLE);
            }



            // flashFrameType is an animation resource: item taps pass zoom_bubble_flash, strip
            // scrolling passes zoom_bubble_appear.
            Animation in =  AnimationUtils.loadAnimation(DeeDauActivity.context, flashFrameType);

            mapNoteView.startAnimation(in);

        }
     }

    /**
     * 隐藏地图上的气泡 View
     *
     * @param mapNoteInfo 地图笔记信息
     */
    public static void removeBubbleViewFromMapView(final MapNoteInfo mapNoteInfo,int animationRes) {

        // Hides rather than removes: the view stays cached and attached, so a later add shows it
        // again without inflating; a note with no cached bubble is ignored.
        Integer mapNoteID = mapNoteInfo.getNoteid();
        LinearLayout mapNoteView = mapNoteViewHashMap.get(mapNoteID);
        if(mapNoteView != null){
            mapNoteView.clearAnimation();
            mapNoteView.setVisibility(View.INVISIBLE);
        }

    }

}
