/*
 * Lets the user pick a place on a Baidu map and returns it to the calling activity. The map starts
 * at GPS coordinates from the intent, converted to Baidu coordinates, or at the stored user
 * location if either coordinate is zero. Each time the map stops moving, its center is
 * reverse-geocoded, and the nearby POIs fill the list and the search box. Typing after a tap on
 * the search box runs a nearby keyword search instead. Two flags coordinate these asynchronous
 * results: shouldSearch decides whether text changes start a search, and shouldUpdateList keeps
 * results from replacing the list after a row was picked.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.ExifInter;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseLocationActivity extends Activity implements BaiduMap.OnMapStatusChangeListener,
		OnGetGeoCoderResultListener, AdapterView.OnItemClickListener, TextWatcher, OnGetPoiSearchResultListener, View.OnClickListener, BaiduMap.OnMapTouchListener {
	
	/**
	 * Zoom level used for the map's starting status.
	 */
	private final static int DEFAULT_ZOOM_LEVEL = 17;

	private MapView mMapView;
	private ListView poiListView;
	private RelativeLayout anchorPoint;
	
	private GeoCoder geoCoder;
	private PoiSearch poiSearch;
	
	/**
	 * Backing list of the SimpleAdapter, holding "name" and "address" per row. poiList holds the
	 * PoiInfo at the same index, so both lists are always cleared and filled together, and a list
	 * position indexes either one.
	 */
	private List<Map<String, Object>> listItems;
	private List<PoiInfo> poiList;
	
	private EditText searchEditText;
	private Button cancelButton;
	private Button commitButton;
	private ImageButton locateButton;
	
	/**
	 * The POI the commit button returns; while it is null, judgeCanCommit disables the button.
	 */
	private PoiInfo selectedPoiInfo;
	private LatLng baiduLatLng;
	
	/**
	 * Becomes true only when the search box is tapped. Map moves and row picks reset it, so text
	 * set by code does not start a keyword search.
	 */
	private boolean shouldSearch;
	/**
	 * Set to false by picking a row, so that results arriving afterwards don't overwrite the
	 * user's choice. A map touch or a tap on the search box sets it back to true.
	 */
	private boolean shouldUpdateList = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_location);
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
		listItems = new ArrayList<Map<String, Object>>();
		poiList = new ArrayList<PoiInfo>();
		
		initViews();
		getDataFromIntent(getIntent());
	}
	
	private void initViews() {
		cancelButton = (Button) findViewById(R.id.choose_location_cancel);
		commitButton = (Button) findViewById(R.id.choose_location_commit);
		searchEditText = (EditText) findViewById(R.id.choose_search_editText);
		poiListView = (ListView) findViewById(R.id.choose_location_pioListView);
		anchorPoint = (RelativeLayout) findViewById(R.id.anchor_point);
		mMapView = (MapView) findViewById(R.id.choose_location_mapView);
		locateButton = (ImageButton) findViewById(R.id.choose_location_locateButton);
		
		mMapView.showZoomControls(false);
		mMapView.getMap().setOnMapStatusChangeListener(this);
		mMapView.getMap().setOnMapTouchListener(this);
		poiListView.setOnItemClickListener(this);
		searchEditText.clearFocus();
		searchEditText.setOnClickListener(this);
		searchEditText.addTextChangedListener(this);
		cancelButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		locateButton.setOnClickListener(this);
		// The adapter keeps the listItems object, so later code must mutate that same list and
		// call notifyDataSetChanged rather than assign a new list.
		poiListView.setAdapter(new SimpleAdapter(this, listItems, 
				R.layout.list_item_style_two_line, new String[] { "name", "address" },
				new int[] {R.id.main_title,R.id.sub_title}));
		anchorPoint.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_bubble_flash));
	}	
	
	private void getDataFromIntent(Intent intent){
		// getDoubleExtra yields 0 when the extra is absent, which the check below treats as no GPS
		// fix.
		Double rawGpsLat = intent.getDoubleExtra("rawGpsLat", 0);
		Double rawGpsLon = intent.getDoubleExtra("rawGpsLon", 0);
		LatLng rawGpsLatLng = new LatLng(rawGpsLat, rawGpsLon);
		System.out.println("rawGpsLatLng = " + rawGpsLatLng.toString());
		baiduLatLng = ExifInter.gpsToBaidu(rawGpsLatLng);
		MapStatus status;
		// Both coordinates must be nonzero to use the GPS point. For example, a latitude of 0
		// makes the map fall back to UserInfoKeeper.location.
		if ((rawGpsLat!=0)&&(rawGpsLon!=0)) {
			status = new MapStatus.Builder().target(baiduLatLng).zoom(DEFAULT_ZOOM_LEVEL).build();
		} else {
			status = new MapStatus.Builder().target(UserInfoKeeper.location).zoom(DEFAULT_ZOOM_LEVEL).build();
		}
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(status);
		mMapView.getMap().setMapStatus(mMapStatusUpdate);
		reverseGeoFromTarget(baiduLatLng);
	}

	@Override
	public void onMapStatusChangeStart(MapStatus mapStatus) {
		
	}

	@Override
	public void onMapStatusChange(MapStatus mapStatus) {
		
	}
	
	@Override
	public void onMapStatusChangeFinish(MapStatus mapStatus) {
		LatLng currentTarget = mapStatus.target;
		// Clearing the flag before the geocode result writes into the search box keeps
		// afterTextChanged from turning that text into a keyword search.
		shouldSearch = false;
		reverseGeoFromTarget(currentTarget);
	}

	private void reverseGeoFromTarget(LatLng currentTarget) {
		ReverseGeoCodeOption option = new ReverseGeoCodeOption();
		option.location(currentTarget);
		geoCoder.reverseGeoCode(option);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
		// When a row was just picked, results are ignored, including the one that follows the map
		// animating to that row.
		if (shouldUpdateList) {
			listItems.clear();
			poiList.clear();
			selectedPoiInfo = null;
			StringBuilder stringBuilder = new StringBuilder();
			if (reverseGeoCodeResult.getPoiList() != null) {
				for (int i=0; i < reverseGeoCodeResult.getPoiList().size(); i++) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					listItem.put("name", reverseGeoCodeResult.getPoiList().get(i).name);
					listItem.put("address", reverseGeoCodeResult.getPoiList().get(i).address);
					listItems.add(listItem);
					poiList.add(reverseGeoCodeResult.getPoiList().get(i));
				}
				// The first POI is preselected, and its name is shown with 附近 appended unless it
				// already ends with it. So "X" becomes "X附近", while "X附近" stays unchanged.
				if (reverseGeoCodeResult.getPoiList().size() > 0) {
					String itemString = reverseGeoCodeResult.getPoiList().get(0).name;
					stringBuilder.append(itemString);
					if (!itemString.endsWith("附近")) {
						stringBuilder.append("附近");
					}
					selectedPoiInfo = reverseGeoCodeResult.getPoiList().get(0);
				}
			}
			SimpleAdapter listAdapter = (SimpleAdapter) poiListView.getAdapter();
			listAdapter.notifyDataSetChanged();
			// setText fires afterTextChanged, which re-evaluates the commit button against the
			// selection made above.
			searchEditText.setText(stringBuilder.toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both flags are cleared: the text set next must not search, and the reverse geocode after
		// the map move must not replace the list.
		shouldSearch = false; 
		shouldUpdateList = false;
		// The name comes from listItems and the PoiInfo from poiList at the same position, which
		// relies on the two lists being kept in step.
		searchEditText.setText(listItems.get(position).get("name").toString());
		selectedPoiInfo = poiList.get(position);
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(selectedPoiInfo.location);
		mMapView.getMap().animateMapStatus(update);
		judgeCanCommit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (shouldSearch) {
			// The selection is dropped while searching, so commit stays disabled until a result
			// row is picked.
			selectedPoiInfo = null;
			PoiNearbySearchOption searchOption = new PoiNearbySearchOption()
					.keyword(s.toString())
					.location(mMapView.getMap().getMapStatus().target)
					.pageNum(0)
					.pageCapacity(20);
			// The PoiSearch is created on the first search and reused afterwards.
			if (poiSearch == null) {
				poiSearch = PoiSearch.newInstance();
				poiSearch.setOnGetPoiSearchResultListener(this);
			}
			poiSearch.searchNearby(searchOption);
		}
		judgeCanCommit();
	}

	private void judgeCanCommit() {
		if (selectedPoiInfo != null) {
			commitButton.setEnabled(true);
		} else {
			commitButton.setEnabled(false);
		}
	}
	
	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// Results are dropped once a row has been picked, or after a map move has cleared
		// shouldSearch.
		if (shouldUpdateList) {
			if (shouldSearch) {
				// This local list shadows the field, so the field is reached through this.poiList.
				List<PoiInfo> poiList = poiResult.getAllPoi();
				listItems.clear();
				this.poiList.clear();
				if (poiList != null) {
					for (int i=0; i<poiList.size(); i++) {
						Map<String, Object> listItem = new HashMap<String, Object>();
						listItem.put("name", poiList.get(i).name);
						listItem.put("address", poiList.get(i).address);
						listItems.add(listItem);
						this.poiList.add(poiList.get(i));
					}
				}
				System.out.println("onGetPoiResult");
				SimpleAdapter listAdapter = (SimpleAdapter) poiListView.getAdapter();
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_location_cancel:
			finish();
			break;
			
		case R.id.choose_location_commit:
			// Reads selectedPoiInfo without a null check and relies on judgeCanCommit having
			// enabled the button only when it is set.
			double lat = selectedPoiInfo.location.latitude;
			double lon = selectedPoiInfo.location.longitude;
			Intent intent = new Intent();
			intent.putExtra("locationLat", lat);
			intent.putExtra("locationLon", lon);
			// The returned name is the search box text, which can be the 附近 form rather than the
			// bare POI name.
			intent.putExtra("name", searchEditText.getText().toString());
			intent.putExtra("address", selectedPoiInfo.address);
			setResult(RESULT_OK, intent);
			finish();
			break;
			
		case R.id.choose_search_editText:
			// A tap on the box turns both searching and list updates back on.
			shouldSearch = true;
			shouldUpdateList = true;
			break;
			
		case R.id.choose_location_locateButton:
			toLocateUserLocation();
			break;

		default:
			break;
		}
	}

	private void toLocateUserLocation() {
		// Does nothing when no user location has been stored.
		if (UserInfoKeeper.location != null) {
			mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(UserInfoKeeper.location));
		}
	}

	@Override
	public void onTouch(MotionEvent motionEvent) {
		// Any touch on the map lets the next reverse-geocode result refresh the list again.
		shouldUpdateList = true;
	}

}
