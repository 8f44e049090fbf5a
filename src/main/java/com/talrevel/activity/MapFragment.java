/*
 * Hosts a Baidu map in a child SupportMapFragment and switches it between normal, discover and
 * chat modes, either from its own buttons or from MAP_MODE events posted on EventBus. onCreateView
 * builds the views, wires the clicks, queues the map setup on the current looper and prepares a
 * GPS location client; each fix stops the client, recenters the map and stores the position in
 * UserInfoKeeper. Entering chat mode sends an enter request, then polls the chat list every two
 * seconds for the box held in UserInfoKeeper's screen corners, and draws each message as an avatar
 * bubble marker that replaces that sender's earlier bubble. The mode, map and map view sit in
 * static fields, so every instance shares them.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.Managers.TagsManager;
import com.talrevel.config.Constants;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MapNoteInfo;
import com.talrevel.db.NoteInfo;
import com.talrevel.db.TagInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.NetUtils;
import com.talrevel.util.StringUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click handler, location listener and popup dismiss listener; map gestures and
 * status changes go instead to one MapEventListener, which is created once the map is ready.
 */
public class MapFragment extends Fragment implements View.OnClickListener, BDLocationListener, PopupWindow.OnDismissListener{
    /**
     * Only one mode is current at a time. Toggling discover or chat a second time returns to
     * NORMAL, and entering either one disables the other's button until it is left.
     */
    public enum MAP_MODE { MAP_MODE_CHAT, MAP_MODE_DISCOVER, MAP_MODE_NORMAL }

    /**
     * Codes stored under the "type" key of a marker's extra bundle; bubbles built from server chat
     * data are tagged MAP_MARKER_TYPE_CHAT.
     */
    public static final int MAP_MARKER_TYPE_NOTE = 1;
    public static final int MAP_MARKER_TYPE_GRID = 2;
    public static final int MAP_MARKER_TYPE_CHAT = 3;

    /**
     * Bound to the looper of the thread that creates the fragment, so the chat poll runnable and
     * the map updates it triggers run on that thread.
     */
    Handler chatUpdateHandler = new Handler();
    /**
     * Passed to startActivityForResult for the filter screen and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SET_FILTER = 112;
    /**
     * Both are assigned only when the setup runnable queued by initBaiduMapInNewThread runs, and
     * every method that touches baiduMap relies on that having happened.
     */
    public static BaiduMap baiduMap;
    public static MapView baiduMapView;
    /**
     * Static, so the current mode is shared across fragment instances; it starts in NORMAL.
     */
    public static MAP_MODE currentMode = MAP_MODE.MAP_MODE_NORMAL;
    LocationClient mLocClient;
    /**
     * openChatMode sets this to true and the first poll clears it, so only the first list request
     * after entering chat looks three minutes back.
     */
    boolean firstTime=true;
    private SupportMapFragment baiduMapFragment;
    private ImageView discover_mode_button;
    private ImageView chat_mode_button;
    private ImageView filter_all_button;
    private ImageButton map_zoom_in_button;
    private ImageButton map_zoom_out_button;
    private ImageButton map_location_button;
    private ImageButton map_search_button;
    /**
     * Zoom used for the initial camera position in updateMapViewStatus.
     */
    private static final int DEFAULT_ZOOM_LEVEL=15;

    /**
     * Assigned in the map setup runnable; toggleDiscoverMode and toggleChatMode both call it, so
     * they need that setup to have run first.
     */
    MapEventListener listener;

    /**
     * Chat bubble markers, created lazily by the two add methods; each add removes from the map
     * any listed marker whose "userid" extra matches the new bubble's user, then appends the new
     * marker.
     */
    List<Marker> chatMarkerList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews has to run before initClickEvent because it looks up the buttons that
        // initClickEvent wires.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        initViews(view);
        initClickEvent();
        // This only queues the setup; it runs after this method returns, and by then
        // initLocationClient below has created mLocClient, which the setup starts.
        initBaiduMapInNewThread();
        initLocationClient();
        // Lets onEvent(MAP_MODE) receive mode requests posted by other components; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Configures the client without starting it; the map setup, doLocation and openChatMode start
     * it. Fixes are requested every 1000 ms in high-accuracy GPS mode, but onReceiveLocation stops
     * the client at its first non-null fix, so each start ends with that fix.
     */
    private void initLocationClient() {
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");      //设置定位数据类型
        option.setScanSpan(1000);          //设置发起定位请求的间隔时间为ms
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mLocClient.setLocOption(option);
    }

    private void initClickEvent() {
        filter_all_button.setOnClickListener(this);
        chat_mode_button.setOnClickListener(this);
        discover_mode_button.setOnClickListener(this);
        map_zoom_in_button.setOnClickListener(this);
        map_zoom_out_button.setOnClickListener(this);
        map_location_button.setOnClickListener(this);
        map_search_button.setOnClickListener(this);
    }

    /**
     * Adds the Baidu map as a child fragment with rotation, overlook, compass and built-in zoom
     * controls turned off, leaving zoom to the custom buttons and to pinch gestures. The
     * transaction is committed asynchronously, so the map objects are read later, in the queued
     * setup runnable, and not here.
     */
    private void initViews(View view) {
        BaiduMapOptions bo = new BaiduMapOptions()
                .rotateGesturesEnabled(false)
                .overlookingGesturesEnabled(false)
                .scrollGesturesEnabled(true)
                .zoomGesturesEnabled(true)
                .compassEnabled(false)
                .zoomControlsEnabled(false);
        baiduMapFragment = SupportMapFragment.newInstance(bo);
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction().add(R.id.mapView, baiduMapFragment, "map_fragment").commit();
        filter_all_button = (ImageView)view.findViewById(R.id.filter_all_button);
        chat_mode_button = (ImageView)view.findViewById(R.id.chat_mode_button);
        discover_mode_button = (ImageView)view.findViewById(R.id.discover_mode_button);
        map_zoom_in_button = (ImageButton)view.findViewById(R.id.map_zoom_in_button);
        map_zoom_out_button = (ImageButton)view.findViewById(R.id.map_zoom_out_button);
        map_search_button = (ImageButton)view.findViewById(R.id.map_search_button);
        map_location_button = (ImageButton)view.findViewById(R.id.map_location_button);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; an id outside these seven cases does nothing.
        switch (v.getId()){
            case R.id.map_zoom_in_button:{
                zoomInMapView();
                break;
            }
            case R.id.map_zoom_out_button:{
                zoomOutMapView();
                break;
            }
            case R.id.map_location_button:{
                doLocation();
                break;
            }
            case R.id.discover_mode_button:{
                toggleDiscoverMode();
                break;
            }
            case R.id.chat_mode_button:{
                toggleChatMode();
                break;
            }
            case R.id.filter_all_button:{
                startClassifyActivity();
                break;
            }
            case R.id.map_search_button:{
                startSearchActivity();
                break;
            }
        }
    }

    private void startSearchActivity() {
        startActivity(new Intent(getActivity(), MapSearchActivity.class));
    }

    /**
     * Restarting the client asks for a fresh fix; onReceiveLocation then stops it again, moves the
     * map and saves the position.
     */
    private void doLocation() {
        //获取用户地理位置也是经度纬度的信息
        mLocClient.start();
    }

    /**
     * Builds a status that sets only the zoom, one level above the current one (15 becomes 16),
     * and animates to it; no limit is applied here.
     */
    private void zoomInMapView() {
        MapStatus status = baiduMap.getMapStatus();
        float zoomLevel = status.zoom;
        MapStatus.Builder builder = new MapStatus.Builder();
        MapStatus newStatus = builder.zoom(zoomLevel + 1).build();
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(newStatus);
        baiduMap.animateMapStatus(statusUpdate);
    }

    /**
     * Mirrors zoomInMapView one level down, so 15 becomes 14.
     */
    private void zoomOutMapView() {
        MapStatus status = baiduMap.getMapStatus();
        float zoomLevel = status.zoom;
        MapStatus.Builder builder = new MapStatus.Builder();
        MapStatus newStatus = builder.zoom(zoomLevel - 1).build();
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(newStatus);
        baiduMap.animateMapStatus(statusUpdate);
    }

    /**
     * Calls listener.startDiscoverMode on every toggle, both when entering and when leaving,
     * before flipping the mode. Leaving enables all three buttons and restores full opacity.
     * Entering disables and dims the chat and filter buttons to half opacity, and keeps discover
     * enabled so it can toggle back. Unlike toggleChatMode, it neither clears the map nor notifies
     * onMapModeChangeListener.
     */
    public void toggleDiscoverMode() {
        listener.startDiscoverMode();
        if (currentMode == MAP_MODE.MAP_MODE_DISCOVER) {
            currentMode = MAP_MODE.MAP_MODE_NORMAL;
            discover_mode_button.setEnabled(true);
            chat_mode_button.setEnabled(true);
            filter_all_button.setEnabled(true);
            filter_all_button.setAlpha(1.0f);
            discover_mode_button.setAlpha(1.0f);
            chat_mode_button.setAlpha(1.0f);

            // On first run, leaving discover mode opens the user guide at tip 1 after a 500 ms
            // delay posted on the current looper.
            if(DeeDauActivity.isFirstRun){
                Intent intent=new Intent(getActivity(),UserGuideActivity.class);
                intent.putExtra("selectedTips",1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                },500);
            }

        } else {
            currentMode = MAP_MODE.MAP_MODE_DISCOVER;
            chat_mode_button.setEnabled(false);
            discover_mode_button.setEnabled(true);
            filter_all_button.setEnabled(false);
            filter_all_button.setAlpha(0.5f);
            chat_mode_button.setAlpha(0.5f);
            discover_mode_button.setAlpha(1.0f);
        }
    }

    /**
     * Clears every overlay in both directions, including the ground overlay added at setup.
     * onMapModeChangeListener gets the new mode right after it is set and before the buttons
     * change, so it has to be registered before the first toggle. Both branches end by passing the
     * current map status to listener.onMapStatusChangeFinish.
     */
    public void toggleChatMode() {
        baiduMap.clear();
        System.out.println("Fragment 的 toggle chat mode()被执行啦！执行前的模式是"+currentMode);
        //原来是在聊天模式，点击后进入了普通模式
        if (currentMode == MAP_MODE.MAP_MODE_CHAT) {
            currentMode = MAP_MODE.MAP_MODE_NORMAL;
            onMapModeChangeListener.onMapModeChange(currentMode);
            discover_mode_button.setEnabled(true);
            chat_mode_button.setEnabled(true);
            filter_all_button.setEnabled(true);
            filter_all_button.setAlpha(1.0f);
            discover_mode_button.setAlpha(1.0f);
            chat_mode_button.setAlpha(1.0f);
            // Stops the two-second poll before the leave request goes out; the runnable object is
            // kept, and openChatMode reuses it.
            chatUpdateHandler.removeCallbacks(chatUpdateRunnable);
            exitChatMode();
        } else {
            // Entering chat disables and dims the discover and filter buttons; chat stays enabled
            // so a second tap leaves.
            currentMode = MAP_MODE.MAP_MODE_CHAT;
            //点击这个按钮的时候就进行mode setter操作
            onMapModeChangeListener.onMapModeChange(currentMode);
            discover_mode_button.setEnabled(false);
            chat_mode_button.setEnabled(true);
            filter_all_button.setEnabled(false);
            filter_all_button.setAlpha(0.5f);
            discover_mode_button.setAlpha(0.5f);
            chat_mode_button.setAlpha(1.0f);
            openChatMode();
        }
        listener.onMapStatusChangeFinish(baiduMap.getMapStatus());
    }

    /**
     * Sends the leave request through NetUtils and ignores the outcome. On first run it also opens
     * the user guide at tip 2, at once rather than with the delay used in toggleDiscoverMode.
     */
    private void exitChatMode() {
        NetUtils.postRequestWithUrl("/api/chat/leave/", null, new NetUtils.NetWorkCallBack() {
            @Override
            public void onNetWorkLoading(int totalSize, int transferredSize) {

            }

            @Override
            public void onNetWorkSuccess(int statusCode, String responseString) {
            }

            @Override
            public void onNetWorkFail(int statusCode) {

            }

        });
        if(DeeDauActivity.isFirstRun){
            Intent intent=new Intent(getActivity(),UserGuideActivity.class);
            intent.putExtra("selectedTips",2);
            startActivity(intent);
        }


    }

    /**
     * Requests a location fix, sends the enter request and starts the poll. The token header is
     * added only when the user is logged in and the token is non-empty, so anonymous users can
     * also enter. The poll runnable captures this client, with its 5 s timeout and headers, when
     * the runnable is first built; later calls reuse that runnable and therefore that first
     * client.
     */
    private void openChatMode() {
        baiduMap.clear();
        doLocation();

        //标识 是否是第一次进入聊天模式
        firstTime = true;
        {
            //未登录也可以请求进入聊天模式
            final AsyncHttpClient client = new AsyncHttpClient();
            final String enterUrl = "https://chatmap.example:443/api/chat/enter/";
            if (UserInfoKeeper.isLogin()) {
                String tokenName = UserInfoKeeper.getToken();
                if (!tokenName.isEmpty()) {
                    client.addHeader("token", tokenName);
                }
            }
            client.setTimeout(5000);
            client.post(enterUrl,null,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    System.out.println(response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Any failed enter request shows a toast with the HTTP status code but leaves
                    // the mode and the poll running.
                    Toast.makeText(getActivity(), "进入聊天模式出错" + statusCode, Toast.LENGTH_SHORT).show();
                }
            });

            if (chatUpdateRunnable == null) {
                chatUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each run asks for page 1 with 3 items per page inside the box from
                        // screenRightDown to screenLeftUp, then schedules itself 2000 ms later
                        // without waiting for the reply, so a slow reply can arrive after the next
                        // request has gone out.
                        final String listUrl = "https://chatmap.example:443/api/chat/list/";
                        RequestParams params = new RequestParams();
                        // The token is checked again on every run, so a login made after entering
                        // chat is picked up by later polls.
                        if (!UserInfoKeeper.getToken().isEmpty()) {
                            client.addHeader("token", UserInfoKeeper.getToken());
                        }
                        params.put("lonFrom", UserInfoKeeper.screenRightDown.longitude);
                        params.put("latFrom", UserInfoKeeper.screenRightDown.latitude);
                        params.put("lonTo", UserInfoKeeper.screenLeftUp.longitude);
                        params.put("latTo", UserInfoKeeper.screenLeftUp.latitude);
                        params.put("page", 1);
                        params.put("pageNum", 3);
                        params.put("isGps", true);
                        // startTime is in seconds. With now at 1,000,000,000 ms, the first run
                        // sends (1,000,000,000 - 180,000) / 1000 = 999,820 and later runs send
                        // (1,000,000,000 - 2,000) / 1000 = 999,998.
                        if (firstTime){
//                  如果是第一次获取气泡数据，那么会取3分钟以前的气泡消息，之后取2秒前的。
                            params.put("startTime", (System.currentTimeMillis() - 180000L) / 1000);
                            firstTime = false;
                        }else {
//                  实时检测所有气泡
                            params.put("startTime", (System.currentTimeMillis() - 2000L) / 1000);
                        }
                        client.get(listUrl, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                System.out.println(response.toString());
                                parseChatMessage(response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                            }
                        });
                        // Rescheduling through chatUpdateHandler keeps the loop going until
                        // removeCallbacks is called in toggleChatMode or onDestroy.
                        chatUpdateHandler.postDelayed(this, 2000);
                    }
                };
            }
            // Posting rather than calling run() directly makes the first poll run on the handler's
            // thread, like every later poll.
            chatUpdateHandler.post(chatUpdateRunnable);
        }
    }

    Runnable chatUpdateRunnable;

    private void startClassifyActivity() {
        startActivityForResult(new Intent(getActivity(), FilterMenuActivity.class), REQUEST_CODE_SET_FILTER);
    }

    /**
     * Expects "chatList" to be an array whose element 0 holds the messages and element 1 the
     * users. For each message it scans the users for the one whose id equals the message's userId,
     * places the bubble at that user's lon/lat and builds the avatar URL from the user id and file
     * name. A message with no matching user is skipped. A missing key or wrong type stops the rest
     * of the parse and is logged under the "DeeDau" tag.
     */
    private void parseChatMessage(JSONObject response) {
        try {
            //把收到的百度地图上面的消息
            JSONArray chatList = response.getJSONArray("chatList").getJSONArray(0);
            JSONArray userList = response.getJSONArray("chatList").getJSONArray(1);
            for (int i = 0; i < chatList.length(); i++) {
                JSONObject chatObject = chatList.getJSONObject(i);
                String message = chatObject.getString("message");
                int chatID= chatObject.getInt("id");
                int userIdInChat = chatObject.getInt("userId");
                String dateTime=chatObject.getString("dateTime");
                for (int j=0; j<userList.length();j++){
                    JSONObject userObject = userList.getJSONObject(j);
                    int userID = userObject.getInt("id");
                    if (userIdInChat!=userID)
                        continue;
                    //                        下面开始获取userObject的对象，从中抓取里面的具体信息
                    Double lon = userObject.getDouble("lon");
                    Double lat = userObject.getDouble("lat");
                    String userImage=userObject.getString("avatar");
                    // For example, user 42 with avatar "a.png" gives a path ending in
                    // /static/42/avatar/a.png.
                    String avatarUrl="https://chatmap.example:443/static/"+userIdInChat+"/avatar/"+userImage;//个人头像
                    String iFollow=userObject.getString("iFollow");
                    // The coordinates go in as strings; the bubble code parses noteInfo.lat and
                    // noteInfo.lon back with Double.valueOf.
                    MapNoteInfo info = new MapNoteInfo(chatID,"", message,"",
                            "", dateTime, "", "", "", "", "", ""+userIdInChat, "", 0, avatarUrl,
                            "", "", "", iFollow, "", "", "",lat.toString() , lon.toString() ,  0f,"");
                    addChatViewToMapWithNoteInfo(info);
                    // Each message yields one bubble, at the first user whose id matches.
                    break; 
                }
            }
        }catch (JSONException e) {
            Log.e("DeeDau", "Parse Chat Message Exception:" + e.toString());
        }
    }

    /**
     * A null fix is ignored and the client keeps running, so it tries again each second. A real
     * fix stops the client, sets the my-location dot with the fix radius as its accuracy, animates
     * the camera to the fix without changing zoom, and stores and persists the fix through
     * UserInfoKeeper, where updateLocationOnChatMode reads UserInfoKeeper.location.
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation == null) {
            return;
        }
        mLocClient.stop();
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .latitude(bdLocation.getLatitude())
                .longitude(bdLocation.getLongitude()).build();
        LatLng ll = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        baiduMap.setMyLocationData(locData);
        baiduMap.animateMapStatus(u);
        UserInfoKeeper.location = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        UserInfoKeeper.saveLocation(getActivity());
    }

    /**
     * Queues the map setup on the current looper, so it runs after onCreateView returns. The setup
     * takes the map view and map from the child fragment, adds a translucent ground image overlay,
     * installs one MapEventListener for click, marker, long-click, my-location, load and status
     * callbacks, centers the map on the saved location and starts the location client.
     */
    private void initBaiduMapInNewThread() {
        Handler handler = new Handler(Looper.myLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (baiduMapFragment == null) {
                    System.out.println("baiduMapFragment == null");
                }
                baiduMapView = baiduMapFragment.getMapView();
                baiduMap = baiduMapFragment.getBaiduMap();
                LatLng southwest = new LatLng(22, 180);
                LatLng northeast = new LatLng(23, 130);
                LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
                BitmapDescriptor bdGround = BitmapDescriptorFactory.fromResource(R.drawable.ground_overlay);
                OverlayOptions ooGround = new GroundOverlayOptions().positionFromBounds(bounds).image(bdGround).transparency(0.8f);
                // Any later baiduMap.clear(), such as entering or leaving chat, removes this
                // overlay too.
                baiduMap.addOverlay(ooGround);
                System.out.println("添加覆盖物");

                listener = new MapEventListener();
                baiduMap.setOnMapClickListener(listener);
                baiduMap.setOnMarkerClickListener(listener);
                baiduMap.setOnMapLongClickListener(listener);
                baiduMap.setOnMyLocationClickListener(listener);
                baiduMap.setOnMapLoadedCallback(listener);
                baiduMap.setOnMapStatusChangeListener(listener);

                // The camera is placed on the saved position first; starting the client afterwards
                // lets a fresh fix move the map from there.
                updateMapViewStatus();
                mLocClient.start();
            }
        });
    }

    /**
     * Loads the saved location into UserInfoKeeper and reads it back, falling back to
     * Constants.DEFAULT_LAT_LNG when none is present. The camera is set immediately, without
     * animation, at zoom 15, and the my-location layer is turned on so that onReceiveLocation can
     * feed it.
     */
    private void updateMapViewStatus() {
        UserInfoKeeper.getSavedLocation(getActivity().getApplicationContext());
        LatLng location = UserInfoKeeper.getLocationLatLng();
        if (location == null) {
            location = Constants.DEFAULT_LAT_LNG;
            if (location.latitude == 0.0 || location.longitude == 0.0) {
                location = Constants.DEFAULT_LAT_LNG;
            }
        }
        MapStatus mapStatus = new MapStatus.Builder()
                .target(location)
                .zoom(DEFAULT_ZOOM_LEVEL)
                .build();
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.setMapStatus(statusUpdate);
        baiduMap.setMyLocationEnabled(true);
    }

    /**
     * Inflates a bubble layout with no parent and sets its text; once the avatar load ends, it
     * renders the whole view into a bitmap marker at the note's position. The marker's extra
     * bundle carries the follow flag, the user id and MAP_MARKER_TYPE_CHAT.
     */
    public void addChatViewToMapWithNoteInfo(final NoteInfo noteInfo) {
        final View chatView = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_chat, null);
        TextView tv = (TextView) chatView.findViewById(R.id.bubble_event_text);
        final CircleImageView iv = (CircleImageView) chatView.findViewById(R.id.bubble_event_image);

        tv.setText(noteInfo.getMessage());
        // The bubble is added only in the load callbacks. When loading fails, it is placed with
        // the default avatar.
        ImageLoader.getInstance().loadImage(noteInfo.avatarurl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                onLoadingComplete(s, view, null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                } else {
                    iv.setImageBitmap(BaseTools.getImageFromResource(R.drawable.me_avatar,0,0));
                }
                //标记好需要显示在百度地图上的View
                final BitmapDescriptor chatViewDescriptor = BitmapDescriptorFactory.fromView(chatView);
                //把气泡view 变成bitmapdescriptor
                LatLng latLng = new LatLng(Double.valueOf(noteInfo.lat), Double.valueOf(noteInfo.lon));
                MarkerOptions markOptions = new MarkerOptions().perspective(true).position(latLng).icon(chatViewDescriptor);
                Bundle bundle = new Bundle();
                bundle.putString("attention", noteInfo.isAttentioned);
                bundle.putString("userid", noteInfo.userid + "");
                bundle.putInt("type", MapFragment.MAP_MARKER_TYPE_CHAT);
                // addOverlay returns the Overlay it created, which is a Marker here because the
                // options passed in are MarkerOptions.
                Marker marker = (Marker) baiduMap.addOverlay(markOptions);//显示气泡
                marker.setExtraInfo(bundle);

                if (chatMarkerList == null) {
                    chatMarkerList = new ArrayList<Marker>();
                }
//                只要更新气泡就把之前的删除
                for (int i = 0; i < chatMarkerList.size(); i++) {
                    if (chatMarkerList.get(i).getExtraInfo().get("userid").equals(noteInfo.userid + "")) {
                        chatMarkerList.get(i).remove();
                    }
                }
                chatMarkerList.add(marker);
            }

            // A cancelled load places no bubble.
            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }


    /**
     * Handles the user's own message. Input that is blank after StringUtils trimming only shows a
     * toast. Otherwise it draws the bubble locally at UserInfoKeeper's location with the user's
     * avatar, pushes the current location to the server and then posts the message. Unlike
     * addChatViewToMapWithNoteInfo, a failed avatar load places no bubble here.
     */
    public void addChatViewToMapWithUserInfoKeeper(String message) {
        if (StringUtils.trimSpaceWithString(message).length() == 0) {
//            根据用户输入的东西决定是否发送
            Toast.makeText(getActivity(), "还是说点什么吧", Toast.LENGTH_SHORT).show();
        } else {
//          以下就可以添加到地图上去啦
            final View chatView = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_chat, null);
            TextView tv = (TextView) chatView.findViewById(R.id.bubble_event_text);
            final CircleImageView iv = (CircleImageView) chatView.findViewById(R.id.bubble_event_image);
            tv.setText(message);
            ImageLoader.getInstance().loadImage(UserInfoKeeper.avatarUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (bitmap != null) {
                        //如果获取的头像是正确的，那就成功加载到气泡中
                        iv.setImageBitmap(bitmap);
                    } else {
                        iv.setImageBitmap(BaseTools.getImageFromResource(R.drawable.me_avatar,0,0));
                    }
                    final BitmapDescriptor chatViewDescriptor = BitmapDescriptorFactory.fromView(chatView);
                    //把气泡view 变成bitmapdescriptor
                    LatLng latLng = UserInfoKeeper.getLocationLatLng();
                    OverlayOptions markOptions = new MarkerOptions().perspective(true).position(latLng).icon(chatViewDescriptor);
                    Bundle bundle = new Bundle();
                    // The user's own bubble carries attention "false" and no "type" key.
                    bundle.putString("attention", "false");
                    bundle.putString("userid", UserInfoKeeper.userId + "");
                    Marker marker = (Marker) baiduMap.addOverlay(markOptions);//显示气泡
                    marker.setExtraInfo(bundle);
                    if (chatMarkerList == null) {
                        chatMarkerList = new ArrayList<>();
                    }
//                只要更新气泡就把之前的删除
                    for (int i = 0; i < chatMarkerList.size(); i++) {
                        if (chatMarkerList.get(i).getExtraInfo().get("userid").equals(UserInfoKeeper.getUserId() + "")) {
                            chatMarkerList.get(i).remove();
                        }
                    }
                    chatMarkerList.add(marker);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            // The location update and the message post are separate asynchronous requests, so
            // their order of arrival is not fixed.
            updateLocationOnChatMode();
            AsyncHttpClient client = new AsyncHttpClient();
            final String URL = "https://chatmap.example:443/api/chat/add/";
            RequestParams params = new RequestParams();
            params.put("message", message);
            if (!TextUtils.isEmpty(UserInfoKeeper.getToken())) {
                client.addHeader("token", UserInfoKeeper.getToken());
            }
            client.post(URL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Only a 401 reply shows the login toast; every other failure is silent.
                    if (statusCode == 401) {
                        Toast.makeText(getActivity(), "需要登录才可以聊天哟",  Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Posts the longitude and latitude from UserInfoKeeper.location, which onReceiveLocation sets,
     * and ignores the reply.
     */
    private void updateLocationOnChatMode() {
        AsyncHttpClient client = new AsyncHttpClient();
        final String URL = "https://chatmap.example:443/api/update/location/";
        RequestParams params = new RequestParams();
        params.put("lon", UserInfoKeeper.location.longitude);
        params.put("lat", UserInfoKeeper.location.latitude);
        if (!TextUtils.isEmpty(UserInfoKeeper.getToken())) {
            client.addHeader("token", UserInfoKeeper.getToken());
        }
        client.post(URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Acts only on an OK result from the filter screen that carries data. The "filter" extra
     * chooses the filter button icon: five built-in keys map to fixed drawables, an empty string
     * means all, and any other key is looked up in TagsManager and shown with its small icon.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SET_FILTER) {
            if (data != null) {
                String tagString = data.getStringExtra("filter");
                switch (tagString) {
                    case "food": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_food, 0, 0));
                        break;
                    }
                    case "goods": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_goods, 0, 0));
                        break;
                    }
                    case "service": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_service, 0, 0));
                        break;
                    }
                    case "mood": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_user, 0, 0));
                        break;
                    }
                    case "scenery": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_landscape, 0, 0));
                        break;
                    }
                    case "": {
                        filter_all_button.setImageBitmap(BaseTools.getImageFromResource(R.drawable.filter_all, 0, 0));
                        break;
                    }
                    default: {
                        TagInfo info = TagsManager.getManager().getTagInfoWithKey(tagString);
                        filter_all_button.setImageBitmap(info.getSmallIconBitmap());
                        break;
                    }
                }
            }
        }
        // Every result, whether handled above or not, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by the host through setOnMapModeChangeListener; toggleChatMode calls it on every toggle
     * with the new mode.
     */
    OnMapModeChangeListener onMapModeChangeListener;

    public void setOnMapModeChangeListener(OnMapModeChangeListener onMapModeChangeListener) {
        this.onMapModeChangeListener = onMapModeChangeListener;
    }

    interface OnMapModeChangeListener {
        public void onMapModeChange(MAP_MODE mapMode);
    }

    /**
     * Projects the four corners of the host's id_content view from screen pixels to map
     * coordinates and stores them in UserInfoKeeper, together with the map center and zoom. The
     * chat poll reads the right-down and left-up corners as its query box.
     */
    private void getScreenGeo() {
        View contentView =  DeeDauActivity.activity.findViewById(R.id.id_content);
        android.graphics.Point rightup = new android.graphics.Point(contentView.getRight(), contentView.getTop());
        android.graphics.Point leftdown = new android.graphics.Point(contentView.getLeft(), contentView.getBottom());
        android.graphics.Point rightdown = new android.graphics.Point(contentView.getRight(), contentView.getBottom());
        android.graphics.Point leftup = new android.graphics.Point(contentView.getLeft(), contentView.getTop());
        UserInfoKeeper.screenRightUp = baiduMap.getProjection().fromScreenLocation(rightup);
        UserInfoKeeper.screenRightDown = baiduMap.getProjection().fromScreenLocation(rightdown);
        UserInfoKeeper.screenLeftDown = baiduMap.getProjection().fromScreenLocation(leftdown);
        UserInfoKeeper.screenLeftUp = baiduMap.getProjection().fromScreenLocation(leftup);
        UserInfoKeeper.target = baiduMap.getMapStatus().target;
        UserInfoKeeper.currentZoomLevel = baiduMap.getMapStatus().zoom;
    }

    /**
     * When a popup that has this fragment as its dismiss listener closes, chat mode is left if it
     * is on; in any other mode nothing happens.
     */
    @Override
    public void onDismiss() {
        if (currentMode == MAP_MODE.MAP_MODE_CHAT) {
            toggleChatMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause is forwarded to the child map fragment by hand.
        baiduMapFragment.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        baiduMapFragment.onDestroy();
        // After this call, onEvent no longer receives posts meant for this fragment.
        EventBus.getDefault().unregister(this);
        // The chat poll and the location client end with the map.
        chatUpdateHandler.removeCallbacks(chatUpdateRunnable);
        mLocClient.stop();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * EventBus handler for MAP_MODE posts. CHAT or DISCOVER toggles that mode, so posting the mode
     * that is already current leaves it; NORMAL is ignored.
     */
    public void onEvent(MAP_MODE mode) {
        if (mode == MAP_MODE.MAP_MODE_CHAT) {
            toggleChatMode();
        } else if (mode == MAP_MODE.MAP_MODE_DISCOVER) {
            toggleDiscoverMode();
        }
    }
}
