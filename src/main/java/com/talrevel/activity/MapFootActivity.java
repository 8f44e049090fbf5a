/*
 * Shows one user's posted notes on a map. The user id, expected note count and nickname come from
 * the intent extras. The notes are fetched over HTTP and parsed on a worker thread, and the list
 * goes back to the main thread through mHandler. mHandler centres the map on the first note and
 * adds a thumbnail marker for each note; tapping a marker opens SwitchActivity. A toggle button
 * switches to a discover mode: markers are cleared and the notes inside the visible bounds fill a
 * self-scrolling horizontal list. Each note scrolled into view gets a bubble view on the map,
 * cached per note id in mapNoteViewHashMap.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.GalleryAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MapNoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ImageUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度地图
 */
public class MapFootActivity extends Activity implements View.OnClickListener{
    /**
     * Map view whose lifecycle is forwarded from onResume, onPause and onDestroy.
     */
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * The only message code mHandler handles. It is sent after a parse, with the note list, and
     * also empty when the JSON fails to parse.
     */
    static final int MESSAGE_UPDATE_MARKER = 1;

    private ImageButton discoverButton; // 探索模式按钮
    private RecyclerView discoverView; // 水平滚动View

    /**
     * Gates restarting the auto-scroll when the list goes idle. It is set true by a finger move on
     * the list and when leaving discover mode, and false when entering discover mode or tapping an
     * item.
     */
    private boolean isAutoScrolling;
    /**
     * Created on the main thread in onCreate, so the scroll runnable runs on the UI thread, where
     * RecyclerView.scrollBy has to be called.
     */
    private Handler autoScrollHandler;
    private Runnable autoScrollRunnable;

    /**
     * The four corners are filled by getScreenGeo from the map projection and read by the bounds
     * test in startDiscoverMode.
     */
    private LatLng screenLeftUp;// 屏幕左上
    private LatLng screenRightUp;// 屏幕右上
    private LatLng screenRightDown;// 屏幕右下
    private LatLng screenLeftDown;// 屏幕左下

    /**
     * Rebuilt each time discover mode opens. The list listeners treat adapter position p as index
     * p - 1 in this list, so position 0 is never a note.
     */
    private ArrayList<MapNoteInfo> notesInfoInScreen;

    /** 每一个气泡对应mapView中的一个View */
    private HashMap<Integer, LinearLayout> mapNoteViewHashMap;
    private boolean isOpenDiscoverMode;


	private String userid;
	/**
	 * Kept as a string from the intent. The parse thread compares it with the server's noteCount
	 * and overwrites it when the server reports more.
	 */
	private String footNum;
	private String nickName;
	
	/**
	 * Created lazily by the parse thread and only appended to. A non-null list therefore holds at
	 * least one note.
	 */
	private List<MapNoteInfo> notesInfos;
	private ProgressDialog progressDialog;
    private MapNoteInfo latestNoteInfo;
    private ImageView backView;
    private TextView titleView;
    /**
     * Static and reassigned for every thumbnail that finishes loading; each marker takes the
     * descriptor current when it is added.
     */
    private static BitmapDescriptor mCurrentMarker;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();  

        userid = bundle.getString("userid");
        footNum = bundle.getString("footnum");
        nickName = bundle.getString("nickname");
        mapNoteViewHashMap =  new HashMap<Integer, LinearLayout>();
        // The runnable reposts itself every millisecond, so once posted it keeps scrolling until
        // removeCallbacks is called.
        autoScrollHandler = new Handler();
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each step moves the list right by the pixel amount BaseTools.dip2px returns for
                // 1.0f.
                discoverView.scrollBy(BaseTools.dip2px(MapFootActivity.this, 1.0f), 0);
                autoScrollHandler.postDelayed(this, 1);
            }
        };
        // Must come before initViews, whose findViewById lookups return null until the layout is
        // set.
        setContentView(R.layout.activity_map_foot);
        initViews();
        // The request is asynchronous, so the marker listener below is in place before any note
        // can arrive.
        getUserNotes();
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				try{
					Intent intent = new Intent(MapFootActivity.this, SwitchActivity.class);
					// 标题必须是数字形式的noteid，否则抛出异常
					Integer.valueOf(marker.getTitle());
					intent.putExtra("noteid", marker.getTitle());
					// When not null, notesInfos is the ArrayList made by the parse thread, so the
					// Serializable cast holds.
					intent.putExtra("mapInfos",(Serializable) notesInfos);
					MapFootActivity.this.startActivity(intent);
				}catch(Exception e){
					Log.e("DeeDau", "MapFootActivity click marker Exception" + e.toString());
				}
				// Returning true consumes the tap for every marker, including ones whose title
				// fails the number check.
				return true;
			}
		});
	}
	/**
	 * Picks the page size for the first request. For example, footnum "12" requests 12 notes and
	 * "0" requests 1. A non-numeric or missing footnum throws inside the try and only logs, so no
	 * request is sent.
	 */
	private void getUserNotes(){
        try{
        	int num = Integer.valueOf(footNum);
        	if(num <= 0){
        		Log.w("DeeDau", "foot num " + num);
				getUserNoteList(1, userid, 1);
        	}else{
				getUserNoteList(1, userid, num);
        	}
		}catch(Exception e){
			Log.e("DeeDau", "MapFootActivity getUserNoteList Exception" + e.toString());
		}
	}
	 private void initViews() {
        mMapView = (MapView) findViewById(R.id.map_foot_mapView);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        
        /* 设置标题 */
        backView = (ImageView) findViewById(R.id.img_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.txt_title); 
        titleView.setText(nickName+"的足迹");
        discoverButton = (ImageButton) findViewById(R.id.discover_mode);
        discoverButton.setOnClickListener(this);
        discoverView = (RecyclerView) findViewById(R.id.recylerView_horizontal);
        // Returns false so the RecyclerView still receives the touch and scrolls normally; the
        // listener only records that the user moved a finger.
        discoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("ActionDown");
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 用户在滑动
                        isAutoScrolling = true;
                        System.out.println("ACTION_MOVE");
                        break;

                }
                return false;
            }
        });

        // 创建一个线性布局管理器
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MapFootActivity.this);

        // 设置布局管理器
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        discoverView.setLayoutManager(mLayoutManager);
        // Stays up until mHandler receives MESSAGE_UPDATE_MARKER or the activity is destroyed.
        progressDialog = new ProgressDialog(MapFootActivity.this);
        progressDialog.setMessage("拼命加载中...");
        progressDialog.show();
       
	 }

	 
    /**
     * Loads the note's thumbnail asynchronously and, once decoded, turns it into a marker through
     * ImageUtils.getSuitableMarker. The marker is titled with the note id, which the marker click
     * listener needs to be numeric.
     */
    private void showMarker(final MapNoteInfo note, int num) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.me_imgdefault) // 设置图片下载期间显示的图片
        .showImageOnFail(R.drawable.me_imgdefault) // 设置图片加载或解码过程中发生错误显示的图片
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .build();

	    // lat and lon are strings. A non-numeric value throws NumberFormatException here, before
	    // any image load starts.
	    final LatLng latLng = new LatLng(Double.valueOf(note.lat), Double.valueOf(note.lon));
	    ImageLoader.getInstance().loadImage(note.imageThumbUrl, options, new ImageLoadingListener(){

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	mCurrentMarker = BitmapDescriptorFactory.fromBitmap(ImageUtils.getSuitableMarker(loadedImage));
        	    // Anchor (0.3707, 1.0) puts the point about 37% across the icon and at its bottom
        	    // edge onto the note's coordinates.
        	    OverlayOptions markOptions = new MarkerOptions().position(latLng).icon(mCurrentMarker).anchor(0.3707f,1.0f).title(""+note.noteid);
        	    // The load can finish after onDestroy has nulled mBaiduMap; the check then drops
        	    // the marker.
        	    if (mBaiduMap != null) {
        	        mBaiduMap.addOverlay(markOptions);
        	    }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason fail) {

                // FailReason types not listed leave message null, which the concatenation below
                // logs as "null".
                String message = null;
                switch (fail.getType()) {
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
                        // Dropping the in-memory image cache and requesting a collection frees
                        // room for later loads.
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();
                        message = "内存不足";
                        break;
                    case UNKNOWN:
                        message = "未知错误";
                        break;
                }
                Log.e("DeeDau", ""+message);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                
            }});
	}
    /**
     * Starts one independent load per note, so markers may appear in any order as their thumbnails
     * arrive.
     */
    private void showMarker(List<MapNoteInfo> notes) {
    	if(notes != null){
    		for (int i = 0; i < notes.size(); i++) {
    			showMarker(notes.get(i), i);
    		}
    	}

	}
	/**
	 * The auto-scroll runnable reposts itself, so it is removed here to stop it while the screen
	 * is not visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		 autoScrollHandler.removeCallbacks(autoScrollRunnable);
	}
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the map first makes late image callbacks and late messages skip the map instead
		// of touching a destroyed view.
		mBaiduMap = null;
		progressDialog.dismiss();
		ImageLoader.getInstance().stop();
		mMapView.onDestroy();
	}
	/**
	 * Built during construction on the main thread, so handleMessage runs there even though the
	 * parse thread sends the messages.
	 */
	private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case MESSAGE_UPDATE_MARKER:
    				progressDialog.dismiss();
    				// This local shadows the field. It is null when the JSON failed to parse, in
    				// which case only the dialog is dismissed.
    				List<MapNoteInfo> notesInfos = (List<MapNoteInfo>) msg.obj;
    				// A screen closed before the notes came has no map left to show them on.
    				if(notesInfos != null && mBaiduMap != null){
    					// Safe to index 0 because a non-null list always holds at least one note.
    					latestNoteInfo = notesInfos.get(0);
    					// Centres on the first parsed note at zoom level 7, animating over 500 ms.
    					MapStatus mMapStatus = new MapStatus.Builder().target(new LatLng(Double.valueOf(latestNoteInfo.lat),Double.valueOf(latestNoteInfo.lon)))  
    			                .zoom(7)  
    			                .build();
    					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory  
    			                .newMapStatus(mMapStatus);  
    					mBaiduMap.animateMapStatus(mMapStatusUpdate,500);
    					showMarker(notesInfos);
    				}
    			    break;
    		}
    	}
    };
    /**
     * 重新请求足迹列表
     * 
     * @param num 每页数量
     */
    private void postUserNote(final int num) {
        // Called from the parse thread. Posting moves the new request onto the main thread, where
        // the first request was also started.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	try{
                    getUserNoteList(1,userid,num);
            	}catch(Exception e){
            		Log.e("DeeDau", "MapFootActivity postUserNote Exception" + e.toString());
            	}
            }
        });
    }
    /**
     * Sends a GET with page and pageNum, plus a token header when a user is logged in with a
     * non-empty token. Only a 200 response is parsed; other success codes are ignored and failures
     * are only logged.
     */
    public void getUserNoteList(final int page, String userid, int pageNum) throws Exception{
		AsyncHttpClient client = new AsyncHttpClient();
		final String url = "https://notes-host.example:443/api/user/notes/" + userid + "/";
		RequestParams rq = new RequestParams();  
		rq.put("page", page);
		rq.put("pageNum", pageNum);
		if(UserInfoKeeper.isLogin()){
			String token = UserInfoKeeper.getToken();
			if(!token.isEmpty()){
				client.addHeader("token",token);
			}
		}
		client.get(url, rq, new AsyncHttpResponseHandler() {  
	        @Override  
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {    
	            if(statusCode == 200)
	            {
				    // Decodes with the platform default charset, which on Android is UTF-8.
				    String json = new String(responseBody);
		            try {
		            	parseUserNoteList(json, "mynote", page);
		            } catch (Exception e) {
		            	Log.e("DeeDau", "UserInfoFragment json failed" + e.toString());
		            }
	            }
	        }  
	        @Override  
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {   
	        	Log.e("DeeDau", "服务器连接失败: " + error.getMessage());
	        }  
	    }); 
	}
	public void parseUserNoteList(final String json, final String notetype, final int page) throws Exception {

		// Parsing runs on a new thread. The list is handed to the UI only through mHandler, and
		// re-requests go through postUserNote.
		new Thread(){
			
			public void run(){
					JSONObject result;
				try {
					result = new JSONObject(json);
					JSONArray noteList = result.getJSONArray("noteList");
	            	JSONArray userList = result.getJSONArray("userList");
	            	// noteCount is the server's total for the user, compared against the page size
	            	// that was requested.
	            	int footNum = result.getInt("noteCount");
	            	// Example: footnum "5" and noteCount 8. The code requests 8 notes, stores "8"
	            	// and returns without adding notes or sending a message, so the dialog waits
	            	// for the second response. That response's 8 is not above 8 and gets parsed.
	            	if(footNum > Integer.valueOf(MapFootActivity.this.footNum)){
	            		postUserNote(footNum);
	            		Log.e("DeeDau", "Intent foot num error. Intent footnum " + MapFootActivity.this.footNum + " get footnum " + footNum);
	            		MapFootActivity.this.footNum = String.valueOf(footNum);
	            		return;
	            	}
	            	for(int i = 0;i<noteList.length();i++)
		            {
		              JSONObject noteiteminfo = noteList.getJSONObject(i);
		              System.out.println("noteiteminfo" + (i) + " = " + noteiteminfo.toString());

		              String message = noteiteminfo.getString("message");
		              String location = noteiteminfo.getString("location");
		              String dateTime = noteiteminfo.getString("dateTime");
		              String lat =  noteiteminfo.getString("lat");
		              String lon = noteiteminfo.getString("lon");
		              int commentNum = noteiteminfo.getInt("commentNum");
		              int likeNum = noteiteminfo.getInt("likeNum");
		              
		              int userId = noteiteminfo.getInt("userId");
		              int id = noteiteminfo.getInt("id");
		              boolean iLike = noteiteminfo.getBoolean("iLike");
		              boolean iComment = noteiteminfo.getBoolean("iComment");
		              boolean iFollow = noteiteminfo.getBoolean("iFollow");
		              boolean iFavorite = noteiteminfo.getBoolean("iFavorite");

		              // Only the first image of each note is used. A note without images throws
		              // JSONException, and the whole parse ends in the catch below.
		              JSONArray imageList = noteiteminfo.getJSONArray("images");
		              String imageUrl = imageList.getJSONObject(0).getString("url");
		              String imageWidth = imageList.getJSONObject(0).getString("width");
		              String imageHeight = imageList.getJSONObject(0).getString("height");
		              String imageThumUrl = imageList.getJSONObject(0).getString("thumUrl");
		              String imageThumUrlReal = "";
		              String imageUrlReal = "";
		              String userName = "";
		              String userImageUrlReal = "";
		              int userType = 0;
		              String isMyNote = "false";
		              // Compares the logged-in user with the user whose notes are shown, so every
		              // note in one response gets the same value.
		              if(UserInfoKeeper.isLogin()){
		            	  if(UserInfoKeeper.userId.equals(userid)){
		            		  isMyNote = "true";
		            	  }
		              }

		              if(imageThumUrl != null && imageUrlReal != null){
		            	  // Builds the full thumbnail and image URLs from the note owner's id and
		            	  // the stored file names.
		            	  imageThumUrlReal = "https://notes-host.example:443/static/" + userId + "/thumb/" + imageThumUrl;
		              }
		              if(imageUrl != null){
		            	  imageUrlReal = "https://notes-host.example:443/static/" + userId + "/images/" + imageUrl;
		              }
		              // Linear search for the note owner in userList; the first match wins.
		              // Without a match the name and avatar stay empty and the type stays 0.
		              for(int j=0;j<userList.length();j++){
		            	  JSONObject userinfoObj = userList.getJSONObject(j);
		            	  int userInfoId = userinfoObj.getInt("id");
		            	  if(userId == userInfoId){
		            		  userType = userinfoObj.getInt("userType");
		            		  userName = userinfoObj.getString("nickName");
		            		  String userImageUrl = userinfoObj.getString("avatar");
		            		  if(userImageUrl != null && !userImageUrl.isEmpty()){
		            			  userImageUrlReal = "https://notes-host.example:443/static/" + userId + "/avatar/" + userImageUrl; 
		            		  }
		            		  break;
		            	  }
		              }
		              
		              
		              // MapNoteInfo takes these flags as the strings "true" or "false".
		              String haslike = "false";
		              String hascomment = "false";
		              if(iLike){
		            	  haslike = "true";
		              }
		              if(iComment){
		            	  hascomment = "true";
		              }
		              
		              // Positional constructor; page and the counts are passed as strings.
		              MapNoteInfo noteitem = new MapNoteInfo(id, ""+page, message, imageUrlReal,
		        			  location, dateTime, imageThumUrlReal, ""+ likeNum, ""+commentNum,
		        			  haslike, hascomment,""+userId, userName, userType, userImageUrlReal, "", isMyNote, iFavorite + "", iFollow+"",notetype,imageHeight, imageWidth,lat,lon, 0.0f,"");
		    		  if(notesInfos == null){
		      				notesInfos = new ArrayList<MapNoteInfo>();
		      				notesInfos.add(noteitem);
		      			
		      			}else{
		      				notesInfos.add(noteitem);
		      			}
		              }
		          	// The message carries the field list itself, so the handler reads the same
		          	// object this thread appended to.
		          	Message message = mHandler.obtainMessage();
					message.obj = notesInfos;
					message.what = MESSAGE_UPDATE_MARKER;
					mHandler.sendMessage(message);

				} catch (JSONException e) {
					Log.e("DeeDau", "json favorite parse failed" + e.getMessage());
					// Ends the wait: a message without notes only dismisses the loading dialog.
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_MARKER);
				}
			}
		}.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discover_mode:
			toggleDiscoverView();
			break;
		case R.id.img_back:
			finish();
			break;
	}
	}
	  /**
	   * Leaving discover mode removes the cached bubbles, re-adds the markers and stops the scroll
	   * loop. Entering it clears the markers, builds the gallery from the visible bounds and
	   * starts the loop.
	   */
	  private void toggleDiscoverView() {
	    	if (discoverView.getVisibility() == View.VISIBLE) {
	    		discoverButton.setBackgroundResource(R.drawable.map_discover);
	    		discoverView.setVisibility(View.GONE);
	    		isOpenDiscoverMode = false;
	    		clearMapNoteViewCache();
	    		showMarker(notesInfos);
	    		autoScrollHandler.removeCallbacks(autoScrollRunnable);
	    		isAutoScrolling = true;
	    	} else {
	    		discoverButton.setBackgroundResource(R.drawable.map_discover_on);
	    		discoverView.setVisibility(View.VISIBLE);
	            // Removes the thumbnail markers so the bubble views stand alone. showMarker
	            // re-adds them when discover mode closes.
	            mMapView.getMap().clear();
	    		isOpenDiscoverMode = true;
	    		startDiscoverMode();
	    		autoScrollHandler.postDelayed(autoScrollRunnable, 1);
	    		isAutoScrolling = false;
	    	}
	    }
	  /**
	   * Builds the gallery from notes inside the current visible bounds and wires its tap and
	   * scroll listeners. The listeners drive the bubble views on the map.
	   */
	  private void startDiscoverMode() {
	        getScreenGeo();// 获得屏幕经纬度范围
	        // 将当前屏幕范围内的点取出
	        notesInfoInScreen = new ArrayList<MapNoteInfo>();
	        if(notesInfos == null){
	        	Toast.makeText(this, "该用户暂无足迹", Toast.LENGTH_SHORT).show();
	        }else{
	        
		        for (int i = 0; i < notesInfos.size(); i++) {
		            MapNoteInfo mn = notesInfos.get(i);
		            // Strict bounds test that takes longitude from the top corners and latitude
		            // from the left corners. Example: with the top-left corner at (40.0, 116.0),
		            // the top-right longitude 117.0 and the bottom-left latitude 39.0, a note at
		            // (39.5, 116.5) is kept. A note at longitude 117.2, or one exactly on an edge,
		            // is left out.
		            if ((Double.valueOf(mn.lon) > screenLeftUp.longitude)
		                    && Double.valueOf(mn.lon) < screenRightUp.longitude
		                    && Double.valueOf(mn.lat) > screenLeftDown.latitude
		                    && Double.valueOf(mn.lat) < screenLeftUp.latitude) {
		            	notesInfoInScreen.add(mn);
		            }
		        }
		
		        // Built even when no note falls inside the bounds, giving an empty gallery.
		        final GalleryAdapter adapter = new GalleryAdapter(notesInfoInScreen, false);
		        adapter.setOnItemClickListener(new GalleryAdapter.MyItemClickListener() {

		            // Both fields live as long as this listener, so a tap can undo the previous
		            // selection. lastSelectedPosition is an index into notesInfoInScreen, with -1
		            // meaning nothing is selected yet.
		            int lastSelectedPosition = -1;
		            HashMap<String, View> selectedViewHashMap = new HashMap<String, View>(1);

		            @Override
		            public void onItemClick(View view, int position) {
		                // Example: tapping adapter position 3 selects notesInfoInScreen index 2.
		                int rightPosition = position - 1;
		                System.out.println("点击了第" + (rightPosition) + "张图片");
		                if (lastSelectedPosition != -1) {
		                    MapNoteInfo info = notesInfoInScreen.get(lastSelectedPosition);
		                    View v = mapNoteViewHashMap.get(info.getNoteid());
		                    if (v != null) {
		                        v.clearAnimation();
		                    }

		                    // The single entry under "deSelectedView" is the item view tapped
		                    // last, whose highlight is hidden here. notifyItemChanged then rebinds
		                    // that item at its adapter position, one above its index.
		                    View deSelectedView = selectedViewHashMap.get("deSelectedView");
		                    if (deSelectedView != null) {
		                        ImageView bgView = (ImageView) deSelectedView.findViewById(R.id.selected_bg);
		                        if (bgView != null) {
		                        	bgView.setVisibility(View.INVISIBLE);
		                        }
		                    }
		                    notesInfoInScreen.get(lastSelectedPosition).isSelected = false;
		                    adapter.notifyItemChanged(lastSelectedPosition + 1);
		                }

		                ImageView bgView = (ImageView) view.findViewById(R.id.selected_bg);
		                notesInfoInScreen.get(rightPosition).isSelected = true;
		                bgView.setVisibility(View.VISIBLE);
		                selectedViewHashMap.put("deSelectedView", view);
		                
		                // A tap stops the auto-scroll, and clearing the flag keeps the idle state
		                // from restarting it.
		                autoScrollHandler.removeCallbacks(autoScrollRunnable);
		        		isAutoScrolling = false;
		                
		                // Hides the text of every visible bubble, so after the add below only the
		                // tapped note's bubble shows its text.
		                Iterator<Integer> iterator = mapNoteViewHashMap.keySet().iterator();
		                while (iterator.hasNext()) {
		                    View view1 = mapNoteViewHashMap.get(iterator.next());
		                    if (view1 != null && view1.getVisibility() == View.VISIBLE) {
		                        TextView textView = ((TextView) view1.findViewById(R.id.bubble_event_text));
		                        if (textView != null) {
		                            textView.setVisibility(View.GONE);
		                        }
		                    }
		                }
		               
		                MapNoteInfo info = notesInfoInScreen.get(rightPosition);
		                addBubbleViewToMapView(info, R.anim.zoom_bubble_flash);
		                lastSelectedPosition = rightPosition;
		                
		            }
		        });
		        discoverView.setAdapter(adapter);

		        discoverView.setOnScrollListener(new RecyclerView.OnScrollListener() {

		            // The last first and last visible positions acted on, so each new edge
		            // position is handled once rather than on every scroll step.
		            int firstFlag = -1;
		            int lastFlag = -1;

		            @Override
		            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		                super.onScrolled(recyclerView, dx, dy);
		                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
		                int first = layoutManager.findFirstVisibleItemPosition();
		                int last = layoutManager.findLastVisibleItemPosition();

		                // A new last visible position above 0 means a note entered on the right.
		                // Example: last moving from 4 to 5 shows the bubble for index 4.
		                if (lastFlag != last && last > 0) {
		                    // 遍历当前地图上的气泡，将文字隐藏
		                    Iterator<Integer> iterator = mapNoteViewHashMap.keySet().iterator();
		                    while (iterator.hasNext()) {
		                        View view = mapNoteViewHashMap.get(iterator.next());
		                        if (view != null && view.getVisibility() == View.VISIBLE) {
		                            TextView textView = ((TextView) view.findViewById(R.id.bubble_event_text));
		                            if (textView != null) {
		                                textView.setVisibility(View.GONE);
		                            }
		                        }
		                    }
		                    MapNoteInfo info = notesInfoInScreen.get(last - 1);
		                    addBubbleViewToMapView(info, R.anim.zoom_bubble_appear);
		                    lastFlag = last;
		                }

		                // A first visible position above 1 means an item left on the left.
		                // Example: first becoming 3 hides the bubble for index 1, the item at
		                // adapter position 2.
		                if (firstFlag != first && first > 1) {
		                    MapNoteInfo info1 = notesInfoInScreen.get(first - 2);
		                    removeBubbleViewFromMapView(info1, 0);
		                    // When more than four positions are visible, the newest bubble on the
		                    // right is hidden as well. For example, first 3 and last 8 hide index
		                    // 7.
		                    if ((last - first) > 4) {
		                        MapNoteInfo info2 = notesInfoInScreen.get(last - 1);
		                        removeBubbleViewFromMapView(info2, 0);
		                    }
		                    firstFlag = first;
		                }
		            }

		            @Override
		            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		                super.onScrollStateChanged(recyclerView, newState);
		                // Idle restarts the loop only while isAutoScrolling is true, and a drag
		                // stops it.
		                switch (newState) {
		                    case RecyclerView.SCROLL_STATE_IDLE:
		                    	if(isAutoScrolling)
		                    		autoScrollHandler.postDelayed(autoScrollRunnable, 1);
		                        break;
		                    case RecyclerView.SCROLL_STATE_DRAGGING:
		                    	autoScrollHandler.removeCallbacks(autoScrollRunnable);
		                        break;
		                }
		            }
		        });
	        }

	    }
	  /**
	     * 获取屏幕经纬度范围
	     */
	    private void getScreenGeo() {
	        // Uses the map view's own layout edges as the four screen points and converts each to
	        // coordinates with the map projection. The view must already be laid out for these
	        // edges to be non-zero.
	        Point rightUpPoint = new Point(mMapView.getRight(), mMapView.getTop());
	        Point leftDownPoint = new Point(mMapView.getLeft(), mMapView.getBottom());
	        Point rightDownPoint = new Point(mMapView.getRight(), mMapView.getBottom());
	        Point leftUpPoint = new Point(mMapView.getLeft(), mMapView.getTop());

	        screenRightUp = mBaiduMap.getProjection().fromScreenLocation(rightUpPoint);
	        screenRightDown = mBaiduMap.getProjection().fromScreenLocation(rightDownPoint);
	        screenLeftDown = mBaiduMap.getProjection().fromScreenLocation(leftDownPoint);
	        screenLeftUp = mBaiduMap.getProjection().fromScreenLocation(leftUpPoint);
	    }
	    /**
	     * 将一个Note添加到地图上
	     */
	    public void addBubbleViewToMapView(final MapNoteInfo mapNoteInfo, int animResource) {
	        // 取出该Note已缓存的气泡
	        Integer mapNoteID = mapNoteInfo.getNoteid();
	        // Bubbles are cached per note id. The first call inflates and places one; later calls
	        // re-show the cached view instead of adding another.
	        LinearLayout v = mapNoteViewHashMap.get(mapNoteID);
	        
	        DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.map_eventrec) // 设置图片下载期间显示的图片
	        .showImageOnFail(R.drawable.map_eventrec) // 设置图片加载或解码过程中发生错误显示的图片
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .considerExifParams(true)
	        .build();
	        // First use: inflates the bubble and caches it before filling it, so later calls for
	        // this note take the else branch.
	        if (v == null) {
	        	v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.bubble_text_image, null);
	        	mapNoteViewHashMap.put(mapNoteID, v);
	        	if (!TextUtils.isEmpty(mapNoteInfo.getMessage())) {
	        		TextView tv = ((TextView) v.findViewById(R.id.bubble_event_text));
	        		tv.setVisibility(View.VISIBLE);
	        		tv.setText(mapNoteInfo.getMessage());
	        	}

	        	// Tapping the bubble image opens DetailsActivity for this note with position 0.
	        	ImageView imageView = ((ImageView) v.findViewById(R.id.bubble_event_image));
	        	imageView.setTag(mapNoteInfo);
	        	imageView.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			Intent intent = new Intent(MapFootActivity.this,DetailsActivity.class);
	        			intent.putExtra("info", mapNoteInfo);
		                intent.putExtra("postion",0);
	        			startActivity(intent);
	        		}
	        	});
	        	ImageLoader.getInstance().displayImage(mapNoteInfo.getImageThumbUrl(), imageView ,options);
	        	
	        	// 添加到mapView中
	        	ViewGroup.LayoutParams mapviewLp = new MapViewLayoutParams.Builder()
	        	.width(v.getWidth())
	        	.height(v.getHeight())
	        	.position(new LatLng(Double.valueOf(mapNoteInfo.lat),Double.valueOf(mapNoteInfo.lon)))
	        	.point(null)
	        	.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
	        	.yOffset(0)
	        	.build();
	        	// mapMode keeps the bubble fixed at the note's coordinates as the map pans and
	        	// zooms.
	        	mMapView.addView(v, mapviewLp);

	        	// 动画
	        	v.startAnimation(AnimationUtils.loadAnimation(MapFootActivity.this, animResource));
	        } else {
	        	// bring_to_front
	        	v.bringToFront();
	        	// A view hidden by removeBubbleViewFromMapView is made visible again. Its text is
	        	// re-shown only if it was set at inflation, so empty messages stay hidden.
	        	v.setVisibility(View.VISIBLE);
	        	TextView tv = (TextView) v.findViewById(R.id.bubble_event_text);
	        	if (tv != null) {
	        		if (!TextUtils.isEmpty(tv.getText())) {
	        			tv.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	v.startAnimation(AnimationUtils.loadAnimation(MapFootActivity.this, animResource));
	        }
	    }
	    /**
	     * 将一个Note从地图上隐藏
	     */
	    public void removeBubbleViewFromMapView(MapNoteInfo mapNoteInfo, int animResource) {
	        // Hides rather than removes, so the view stays cached in the map view and
	        // addBubbleViewToMapView can bring it back. The animation argument is not used.
	        Integer mapNoteID = mapNoteInfo.getNoteid();
	        LinearLayout v = mapNoteViewHashMap.get(mapNoteID);
	        if (v != null) {
	        	v.clearAnimation();
	        	v.setVisibility(View.INVISIBLE);
	        }
	    }
	    /**
	     * 清理所有缓存的气泡
	     */
	     private void clearMapNoteViewCache() {
	     // Detaches every cached bubble from the map view. Emptying the map afterwards makes the
	     // next discover mode inflate fresh views.
	     Iterator<Integer> iterator = mapNoteViewHashMap.keySet().iterator();
	     while (iterator.hasNext()) {
	         Integer mapNoteID = iterator.next();
	         View view = mapNoteViewHashMap.get(mapNoteID);
	         if (view != null) {
	             // 反注册View与点的绑定关系
	             view.clearAnimation();
	             mMapView.removeView(view);
	         }
	     }
	     mapNoteViewHashMap.clear();
	    }
}
