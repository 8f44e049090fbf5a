/*
 * Backs a ListView with either a Baidu POI search result or a suggestion result. getCount, getItem
 * and getView all check poiResult first, so a POI result wins whenever both are set. Each addData
 * replaces the held result rather than adding to it, and clearData drops both. As with any
 * BaseAdapter, the caller must notify the list after these calls. POI rows show the distance from
 * UserInfoKeeper.location, the name and the address; suggestion rows show key, city and district.
 */
package com.talrevel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.SuggestionResult;

public class MapSearchResultAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater = null;
	private SuggestionResult suggestionResult = null;
	private PoiResult poiResult = null;
	
	public MapSearchResultAdapter(Context context,PoiResult poiResult){
		this.layoutInflater = LayoutInflater.from(context);
		this.poiResult = poiResult;
	}
	
	public MapSearchResultAdapter(Context context,SuggestionResult suggestionResult){
		this.layoutInflater = LayoutInflater.from(context);
		this.suggestionResult = suggestionResult;
	}
	
	public void addData(PoiResult poiResult){
		this.poiResult = poiResult;
	}
	
	public void clearData() {
		this.poiResult = null;
		this.suggestionResult = null;
	}
	
	/**
	 * Because poiResult is checked first, a suggestion set here stays hidden until clearData has
	 * dropped any POI result.
	 */
	public void addData(SuggestionResult suggestionResult){
		this.suggestionResult = suggestionResult;
	}
	
	@Override
	public int getCount() {
		// With no result held, the count is 0 and the list is empty.
		int size = 0;
		if(poiResult!=null){
			size = poiResult.getAllPoi().size();
		}else if (suggestionResult!=null) {
			size = suggestionResult.getAllSuggestions().size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		if(poiResult!=null){
			object = poiResult.getAllPoi().get(position);
		}else if (suggestionResult!=null) {
			object = suggestionResult.getAllSuggestions().get(position);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflating with a null parent drops the root's XML layout params, which is why the
			// lint warning is suppressed.
			convertView = layoutInflater.inflate(R.layout.one_search_result, null);
			viewHolder = new ViewHolder();  
			viewHolder.distanceView=(TextView)convertView.findViewById(R.id.searchResultDistance);
			viewHolder.regionView = (TextView)convertView.findViewById(R.id.searchResultRegion);	
			viewHolder.poiView=(TextView)convertView.findViewById(R.id.searchResultPoi);		
			convertView.setTag(viewHolder); 
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(poiResult!=null){
			if (UserInfoKeeper.location != null) {
				// The distance is shown in metres below 1000 (999 gives "999m"), otherwise in
				// whole kilometres by integer division (2499 gives "2km").
				int distance = BaseTools.calculateDistance(poiResult.getAllPoi().get(position).location, UserInfoKeeper.location);
				if(distance<1000){
					viewHolder.distanceView.setText(distance+"m");
				}else{
					viewHolder.distanceView.setText((distance/1000)+"km");
				}
			}else{
				// Without a saved location, the distance view shows a not-located label instead of
				// a number.
				viewHolder.distanceView.setText("未定位");
			}
			viewHolder.poiView.setText(poiResult.getAllPoi().get(position).name);
			viewHolder.regionView.setText(poiResult.getAllPoi().get(position).address);
		}else if (suggestionResult!=null&&suggestionResult.getAllSuggestions().get(position).key!=null
				&&suggestionResult.getAllSuggestions().get(position).district!=null
				&&!suggestionResult.getAllSuggestions().get(position).key.equals("")
				&&!suggestionResult.getAllSuggestions().get(position).district.equals("")) {
			// Only key and district are checked for null and emptiness; city is shown as is, and
			// district goes into the distance view.
			viewHolder.poiView.setText(suggestionResult.getAllSuggestions().get(position).key);
			viewHolder.regionView.setText(suggestionResult.getAllSuggestions().get(position).city);
			viewHolder.distanceView.setText(suggestionResult.getAllSuggestions().get(position).district);
		} else {
			// An incomplete suggestion shows no text rather than a reused row's.
			viewHolder.poiView.setText("");
			viewHolder.regionView.setText("");
			viewHolder.distanceView.setText("");
		}
		return convertView;
	}

	/**
	 * Cached in the row's tag so reused rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView distanceView,poiView,regionView;
	}
}
