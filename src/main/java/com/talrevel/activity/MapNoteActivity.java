/*
 * Shows one note's location on a full-screen map. It reads the NoteInfo passed as "info", centres
 * the map on its lat/lon at zoom 15, and loads the note's image asynchronously to use as the
 * marker icon. Tapping the marker opens DetailsActivity for the same note with position -1. The
 * map view's pause, resume and destroy follow the activity lifecycle, and the action bar's home
 * item closes the screen.
 */
package com.talrevel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.ImageUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MapNoteActivity extends Activity {
	private LatLng latLng;
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	/**
	 * The descriptor is static, so it is shared across instances; each completed image load
	 * replaces it.
	 */
	private static BitmapDescriptor mCurrentMarker;
	private NoteInfo note;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		note = (NoteInfo) getIntent().getExtras().get("info");
		// A null note gets a map with default options and no centre.
		if (note != null) {
			try {
				// A lat or lon that does not parse leaves the map at its default place.
				latLng = new LatLng(Double.valueOf(note.lat),
						Double.valueOf(note.lon));
				mMapView = new MapView(
						this,
						new BaiduMapOptions()
								.zoomControlsEnabled(false)
								.mapStatus(
										new MapStatus.Builder()
												.zoom(15).target(latLng).build()));
				
			} catch (Exception e) {
				Log.e("DeeDau",
						"MapNoteActivity create map Exception"+ e.toString());
				mMapView = new MapView(this, new BaiduMapOptions());
			}
		} else {
			mMapView = new MapView(this, new BaiduMapOptions());
		}
		
		// The MapView is built in code and not from a layout, so its start options take effect at
		// construction.
		setContentView(mMapView);
	
		mBaiduMap = mMapView.getMap();
		
		mBaiduMap
				.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					public boolean onMarkerClick(Marker marker) {
						Intent detailIntent = new Intent(MapNoteActivity.this,
								DetailsActivity.class);
						detailIntent.putExtra("info", note);
						// The key "postion" is used as spelled, and -1 is passed as the position.
						detailIntent.putExtra("postion", -1);
						startActivity(detailIntent);
						return true;
					}
				});
		// showMarker throws if note is null, since it reads note.imageurl; the error is caught and
		// logged so the map still shows.
		try{
		showMarker();}catch(Exception e){
			Log.e("DeeDau",
					"MapNoteActivity create marker Exception" + e.toString());}
		// 导航【返回】按钮
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("返回");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void showMarker() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.me_imgdefault)
				.showImageOnFail(R.drawable.me_imgdefault)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		// The marker is added only when the bitmap arrives; until then no marker is shown, and a
		// failed load adds none and only logs.
		ImageLoader.getInstance().loadImage(note.imageurl, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The anchor puts the icon's bottom edge on the point, 0.3707 of its width
						// from the left; the title carries the note id as text.
						mCurrentMarker = BitmapDescriptorFactory
								.fromBitmap(ImageUtils
										.getSuitableMarker(loadedImage));
						// 构建MarkerOption，用于在地图上添加Marker
						OverlayOptions markOption = new MarkerOptions()
								.position(latLng).icon(mCurrentMarker)
								.anchor(0.3707f, 1.0f)
								.title("" + note.noteid);
						// 在地图上添加Marker，并显示
						if (mBaiduMap != null) {
							mBaiduMap.addOverlay(markOption);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Any failure type not listed leaves message null, which is logged as
						// "null".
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
							// On out-of-memory it also clears the memory cache and requests
							// garbage collection before logging.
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
				});
	}

	/**
	 * 为actionBar加上点击的动作
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// activity 暂停时同时暂停地图控件
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activity 恢复时恢复地图控件
		mMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}

}
