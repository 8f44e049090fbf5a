/*
 * Lets the user type a place name, searches for it and, when a result is tapped, closes itself and
 * moves the shared map to that place. Each text edit posts searchEnable. searchEnable first runs a
 * keyword POI search over a box built from three fixed points. If that fails, it falls back to a
 * city-scoped suggestion search, and either result fills the same adapter. Tapping a POI row uses
 * its coordinates directly, while tapping a suggestion row geocodes it first. The searchingNow
 * flag, read and written by all these callbacks, stops a new search from starting while one is in
 * flight.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.MapSearchResultAdapter;
import com.talrevel.config.Constants;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

/**
 * Search screen that does not touch the map until the user picks a result; it then finishes and
 * drives MapFragment.baiduMap through delayed posts.
 */
public class MapSearchActivity extends Activity {
	private EditText searchEdt = null;
	private ImageButton searchStart = null;
	private ImageButton searchTextCancel = null;
	private TextView searchClose = null;
	private GeoCoder mGeoSearch = null;
	private PoiSearch mPoiSearch = null;
	private SuggestionSearch mSuggestionSearch;
	private ListView searchResultList = null;
	private MapSearchResultAdapter adapter;
	/**
	 * True from the moment a search is issued until a result is shown or given up; while set, text
	 * edits post no new search.
	 */
	private boolean searchingNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionbar_map);
		initViews();
		initListener();
		initListItemListener();
		BaseTools.openSystemBoard(MapSearchActivity.this);
	}

	private void initViews() {
		searchEdt = (EditText) findViewById(R.id.searchLoc);
		searchStart = (ImageButton) findViewById(R.id.searchStartImg);
		searchTextCancel = (ImageButton) findViewById(R.id.searchCloseImg);
		searchClose = (TextView) findViewById(R.id.searchCanCel);
		searchResultList = (ListView) findViewById(R.id.searchResultList);
	}

	private void initListener() {
		searchStart.setOnClickListener(new View.OnClickListener() {
			// Has an empty body, so searches start only from text changes.
			@Override
			public void onClick(View v) {
			}
		});
		searchClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseTools.closeSystemBoard(MapSearchActivity.this);
				MapSearchActivity.this.finish();
			}
		});
		searchTextCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which posts searchEnable; with empty text
				// that run only empties the list.
				searchEdt.setText("");
			}
		});

		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// While a search is pending the edit is ignored, so the list reflects the text
					// that started the search, not later keystrokes.
					if (searchingNow) {
						return;
					} else {
						// Posting defers the search to the main looper so it runs after the
						// current text change has been applied.
						new Handler().post(searchEnable);
					}
				} catch (Exception e) {

				}
			}
		});
	}
	
	/**
	 * Empties the list, then for non-empty text starts a POI bound search whose listener may chain
	 * into a suggestion search. Both listeners are created before the request, so either path can
	 * reach the adapter.
	 */
	private Runnable searchEnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Emptying the list first means a cleared field, or a search that finds nothing,
				// leaves no stale rows.
				if (adapter != null) {
					adapter.clearData();
					searchResultList.setAdapter(adapter);
				}
				if (!searchEdt.getText().toString().equals("") && searchEdt.getText()!=null) {
					searchingNow = true;
					// A fresh SuggestionSearch is made on every run and destroyed in its own
					// callback, so each search owns one instance.
					mSuggestionSearch = SuggestionSearch.newInstance();
					mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
						@Override
						public void onGetSuggestionResult(
								SuggestionResult result) {
							mSuggestionSearch.destroy();
							searchingNow = false;
							// A null result or one without suggestions shows a short toast; the
							// list stays empty from the clear at the start.
							if (result != null
									&& result.getAllSuggestions() != null) {
								if (result != null) {
									// The adapter is created once and then reused by clearing and
									// refilling it, whether the data came from POI or suggestion
									// results.
									if (adapter == null) {
										adapter = new MapSearchResultAdapter(
												MapSearchActivity.this, result);
									} else {
										adapter.clearData();
										adapter.addData(result);
									}
									searchResultList.setAdapter(adapter);
								}
							} else {
								Toast.makeText(MapSearchActivity.this,
										"没找到此地址，试下搜索其他吧", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
					
					mPoiSearch = PoiSearch.newInstance();
					mPoiSearch
							.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
								@Override
								public void onGetPoiResult(PoiResult result) {
									mPoiSearch.destroy();
									// A failed or empty POI search falls back to a suggestion
									// search on the same keyword. It is scoped to the stored city,
									// or to a fixed city when that is null, and searchingNow stays
									// true until that second callback runs.
									if (result == null
											|| result.error != SearchResult.ERRORNO.NO_ERROR) {
										if (UserInfoKeeper.city != null) {
											mSuggestionSearch
													.requestSuggestion((new SuggestionSearchOption())
															.keyword(searchEdt
																	.getText()
																	.toString())
															.city(UserInfoKeeper.city));
										} else {
											mSuggestionSearch
													.requestSuggestion((new SuggestionSearchOption())
															.keyword(searchEdt
																	.getText()
																	.toString())
															.city("珠海"));
										}
									}
									if (result != null
											&& result.error == SearchResult.ERRORNO.NO_ERROR) {
										// Only a successful POI search ends the search here; the
										// failure path leaves the flag for the suggestion callback
										// to clear.
										searchingNow = false;
										if (adapter == null) {
											adapter = new MapSearchResultAdapter(
													MapSearchActivity.this,
													result);
										} else {
											adapter.clearData();
											adapter.addData(result);
										}
										searchResultList.setAdapter(adapter);
									}
								}

								@Override
								public void onGetPoiDetailResult(
										PoiDetailResult result) {

								}
							});
					// The builder yields the smallest box holding the three constant points; that
					// box is the area the keyword is searched in.
					LatLngBounds bounds = new LatLngBounds.Builder()
							.include(Constants.CHINA_NORTHEAST_LAT_LNG)
							.include(Constants.CHINA_SOUTH_LAT_LNG)
							.include(Constants.CHINA_WEST_LAT_LNG)
							.build();

					// Issued after both listeners are attached, so even a quick reply finds them
					// in place.
					mPoiSearch
							.searchInBound((new PoiBoundSearchOption())
									.bound(bounds)
									.keyword(searchEdt.getText().toString())
									.pageNum(0));
				}
			} catch (Exception e) {
				
			}
		}
	};

	private void initListItemListener() {
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are PoiInfo when the POI search filled the adapter, or SuggestionInfo when
				// the suggestion search did; any other type is ignored.
				final Object result = adapter.getItem(position);
				if (result instanceof PoiInfo) {
					// Finishing first and posting the map moves lets the map screen come back
					// before it animates. The zoom to level 18 fires after 100 ms and the pan to
					// the place after 300 ms, so the zoom always starts first.
					MapSearchActivity.this.finish();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
							MapFragment.baiduMap.animateMapStatus(u);
						}
					}, 100);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(((PoiInfo) result).location);
							MapFragment.baiduMap.animateMapStatus(u);
							 BaseTools.closeSystemBoardDelay(DeeDauActivity.activity);
						}
					}, 300);
				} else if (result instanceof SuggestionResult.SuggestionInfo) {
					// Setting the text fires the watcher, which posts a new search unless one is
					// still pending.
					searchEdt.setText("" + ((SuggestionResult.SuggestionInfo) result).key);
					mGeoSearch = GeoCoder.newInstance();
					mGeoSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
						@Override
						public void onGetReverseGeoCodeResult(
								ReverseGeoCodeResult reGeoresult) {
						}

						@Override
						public void onGetGeoCodeResult(
								final GeoCodeResult geoResult) {
							if (geoResult == null
									|| geoResult.error != SearchResult.ERRORNO.NO_ERROR) {
								// On a failed geocode a long toast is shown, the flag is reset and
								// the field cleared, which posts a search that only empties the
								// list.
								Toast.makeText(MapSearchActivity.this,
										"抱歉，未能在地图上找到结果，搜搜别的吧",
										Toast.LENGTH_LONG).show();
								searchingNow = false;
								searchEdt.setText("");
							} else {
								// Uses the same finish-then-animate order as a POI tap, with the
								// geocoded location as the target.
								MapSearchActivity.this.finish();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										final MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
										MapFragment.baiduMap.animateMapStatus(u);
									}
								}, 100);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										final MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(geoResult.getLocation());
										MapFragment.baiduMap.animateMapStatus(u);
										BaseTools.closeSystemBoardDelay(DeeDauActivity.activity);
									}
								}, 300);
							}
						}
					});

					// Geocodes the suggestion's key within the suggestion's own city; the map is
					// moved only from the geocode callback's location.
					mGeoSearch
							.geocode((new GeoCodeOption())
									.city(""
											+ ((SuggestionResult.SuggestionInfo) result).city)
									.address(""
											+ ((SuggestionResult.SuggestionInfo) result).key));

				}
			}
		});
	}
}
