/*
 * Holds a single process-wide list of server-defined tags and maps tag keys to titles and bitmaps.
 * getManager lazily creates the one instance under a lock and creates the empty list, so it must
 * run before the list is used. updateTags empties the list and fetches the tag JSON.
 * parseFilterItem then appends a TagInfo for each entry and starts three asynchronous image loads
 * that fill its bitmaps later. The lookup methods answer five fixed keys from bundled drawables
 * and built-in titles, and fall back to the server data or remote images for any other key.
 */
package com.talrevel.Managers;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.talrevel.db.TagInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsManager {
	private static TagsManager manager;
	private static Object INSTANCE_LOCK = new Object();
	/**
	 * Null until getManager first runs. Afterwards updateTags clears and refills it, and callers
	 * of getTagsInfo read it directly, so every caller shares the same tags.
	 */
	private static ArrayList<TagInfo> tagsArray;

	public static TagsManager getManager() {
		synchronized (INSTANCE_LOCK) {
			// The null check and the creation both happen inside the lock, so two threads calling
			// at once still get one instance and one list.
			if (manager == null) {
				manager = new TagsManager();
				initTagsManager();
			}
			return manager;
		}
	}

	private static void initTagsManager() {
		tagsArray=new ArrayList<TagInfo>();
	}
	/**
	 * Reads the tagList array from the response and appends one TagInfo per entry after the
	 * built-in ones. A missing field throws JSONException, which ends the whole loop: entries
	 * already appended stay, later ones are dropped, and the error is only logged.
	 */
	private void parseFilterItem(JSONObject jsonObj ){
		try {
			JSONArray tagListArray = jsonObj.getJSONArray("tagList");
			int length = tagListArray.length();
			for (int i = 0; i < length; i++) {
				// the first five tags are built in
				if(i<5)continue;
				JSONObject tagItemObj = tagListArray.getJSONObject(i);
				System.out.println(tagItemObj.toString());
				String tagTitle=tagItemObj.getString("tagText");
				String iconPath=tagItemObj.getString("tagCircleBigx3Path");
				String tagKey=tagItemObj.getString("key");
				// Each of the three file names is joined onto its own static folder. The big
				// circle path is also stored as the TagInfo icon path.
				final String circleBigPath="https://app.example:443/static/tag/tagCircleBigx3/"+iconPath;
				final String squarePath="https://app.example:443/static/tag/tagSquarex3/"+tagItemObj.getString("tagSquarex3Path");
				String circleSmallPath="https://app.example:443/static/tag/tagCircleSmallx3/"+tagItemObj.getString("tagCircleSmallx3Path");
				// The item is added to the list before any image arrives, so its bitmaps start
				// unset and are filled by the callbacks below.
				final TagInfo item=new TagInfo(circleBigPath,tagTitle,tagKey);
				// The big circle image fills the icon bitmap. On failure the default drawable is
				// used instead, and a cancelled load leaves the bitmap unset.
				ImageLoader.getInstance().loadImage(circleBigPath, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						item.setIconBitmap(BaseTools.getImageFromResource(
								R.drawable.img_default, 0, 0));
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						item.setIconBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				// The square image fills the small icon bitmap, with the same default-on-failure
				// rule.
				ImageLoader.getInstance().loadImage(squarePath, new ImageLoadingListener() {					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						item.setSmallIconBitmap(BaseTools.getImageFromResource(
								R.drawable.img_default, 0, 0));
					}					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						item.setSmallIconBitmap(loadedImage);
					}					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				// The small circle image fills the tag bitmap, again falling back to the default
				// drawable on failure.
				ImageLoader.getInstance().loadImage(circleSmallPath, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						item.setTagBitmap(BaseTools.getImageFromResource(
								R.drawable.img_default, 0, 0));
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						item.setTagBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				
				tagsArray.add(item);
			}
		
			
		} catch (JSONException e) {
			Log.e("DeeDau", "parse filter item error"+e.toString());
		}
	}
	public ArrayList<TagInfo> getTagsInfo(){
		return tagsArray;
	}
	/**
	 * The list is emptied at once, before the request returns, so readers see no tags until
	 * parseFilterItem runs in onSuccess. A failed request leaves the list empty.
	 */
	public void updateTags(){
		tagsArray.clear();
		AsyncHttpClient client = new AsyncHttpClient();
		String tagUrl = "https://app.example:443/api/tags";
		client.get(tagUrl, new JsonHttpResponseHandler() {			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				parseFilterItem(response);
			}		
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
	}
	/**
	 * The five fixed keys get bundled drawables. Any other key returns the icon bitmap downloaded
	 * in parseFilterItem, which is null while that load is still pending or if it was cancelled.
	 */
	public Bitmap getTagBitmapWithTagInfo(TagInfo info){
		Bitmap bitmap=null;
		switch (info.getKey()) {
		case "food":
			bitmap=BaseTools.getImageFromResource(
					R.drawable.filterpage_food, 0, 0);		
			break;
		case "scenery":
			bitmap=BaseTools.getImageFromResource(
					R.drawable.filterpage_landscape, 0, 0);			
			break;
		case "service":
			bitmap=BaseTools.getImageFromResource(
					R.drawable.filterpage_service, 0, 0);			
			break;
		case "mood":
			bitmap=BaseTools.getImageFromResource(
					R.drawable.filterpage_user, 0, 0);		
			break;
		case "goods":
			bitmap=BaseTools.getImageFromResource(
					R.drawable.filterpage_goods, 0, 0);			
			break;
		default:
			System.out.println(info.getIconPath());
			bitmap=info.getIconBitmap();
			
		}
		return bitmap;
		
	}
	/**
	 * Fixed keys get built-in titles; any other key returns the title that was read from tagText.
	 */
	public String getTagTitleWithTagInfo(TagInfo info){
		String title="";
		switch (info.getKey()) {
		case "food":
			title="美食";		
			break;
		case "scenery":
			title="风景";
			break;
		case "service":
			title="服务·休闲";
			break;
		case "mood":
			title="心情·分享";	
			break;
		case "goods":
			title="商品";
			break;
		default:
			title=info.getTitle();
			break;
		}
		return title;
		
	}
	public Bitmap getTagSmallBitmapWithKey(String key,boolean isColorfulIcon){
		Bitmap bitmap=null;
		switch (key) {
		case "food":
			if(isColorfulIcon)
			bitmap=BaseTools.getImageFromResource(
					R.drawable.tag_food, 0, 0);	
			else
				bitmap=BaseTools.getImageFromResource(
						R.drawable.filter_food, 0, 0);	
			break;
		case "scenery":
			if(isColorfulIcon){
			bitmap=BaseTools.getImageFromResource(
					R.drawable.tag_landscape, 0, 0);			
			}
			else{
				bitmap=BaseTools.getImageFromResource(
						R.drawable.filter_landscape, 0, 0);	
			}			
			break;
		case "service":
			if(isColorfulIcon){
			bitmap=BaseTools.getImageFromResource(
					R.drawable.tag_service, 0, 0);			
			}
			else{
				bitmap=BaseTools.getImageFromResource(
						R.drawable.filter_service, 0, 0);	
			}	
			break;
		case "mood":
			if(isColorfulIcon){
			bitmap=BaseTools.getImageFromResource(
					R.drawable.tag_user, 0, 0);		
			}
			else{
				bitmap=BaseTools.getImageFromResource(
						R.drawable.filter_user, 0, 0);	
			}
			break;
		case "goods":
			if(isColorfulIcon){
			bitmap=BaseTools.getImageFromResource(
					R.drawable.tag_goods, 0, 0);			
			}
			else{
				bitmap=BaseTools.getImageFromResource(
						R.drawable.filter_goods, 0, 0);	
			}
			break;
		default:
			String lowercase=key.toLowerCase();
			if(isColorfulIcon){
				bitmap=ImageLoader.getInstance().loadImageSync("https://app.example:443/static/tag/tagCircleSmallx3/"+
						"tag_small_"+lowercase+"@3x.png");
				
			}
			else{	
				bitmap=ImageLoader.getInstance().loadImageSync("https://app.example:443/static/tag/tagSquarex3/"+
						"filter_"+lowercase+"@3x.png");
			}				
		}
		return bitmap;
	}
	/**
	 * Linear search by key over the shared list, where the first match wins. When none matches, a
	 * new TagInfo with three empty strings is returned rather than null.
	 */
	public TagInfo getTagInfoWithKey(String key){
		for(int i=0;i<tagsArray.size();i++){
			if(tagsArray.get(i).getKey().equals(key))	return tagsArray.get(i);
		}
		return new TagInfo("","","");
	}
	
}
