/*
 * Lets the user caption a picture passed in by intent extras, choose where it was taken, and
 * upload it as a note. onCreate loads the bitmap, rotates it by its EXIF orientation and reads its
 * EXIF GPS strings. The first window focus then writes a size-limited JPEG and a 200x200
 * thumbnail, whose paths imagePath and imageThumbPath later feed createNote. The location label is
 * filled from UserInfoKeeper, from a reverse geocode of the image coordinates, from a list of
 * nearby POIs or from a fresh location fix, and falls back to the Google geocoding service when a
 * reverse geocode gives no address or POIs. The temporary files are deleted after the upload
 * finishes either way, or when the user backs out with home.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.config.Constants;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ExifInter;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the location label and as the geocoder listener for nearSearch,
 * whose results drive the POI picker dialog.
 */
public class PostImageActivity extends Activity implements View.OnClickListener, OnGetGeoCoderResultListener {

	
	private ImageView postImage;
	private EditText postMsg;
	private RadioGroup locationRadioGroup;
	/**
	 * tempRadio is checked after a POI is picked so that neither the image nor the user radio
	 * stays selected; onCheckedChanged ignores its id, so checking it leaves the label as the
	 * picker set it.
	 */
	private RadioButton locationImageRadio,locationUserRadio,tempRadio;

	/**
	 * Both come from the launching intent's extras; from is acted on only when it is camera or
	 * gallery.
	 */
	private String uriPath;
	private String from;
	/**
	 * Width-scaled and rotated picture; it is the source for both the uploaded JPEG and the
	 * thumbnail and is recycled on home navigation.
	 */
	private Bitmap bitmap;
	private TextView postLocationTxt;
	
	/**
	 * nearSearch turns the user's location into nearby POIs and gpsSearch turns the image's EXIF
	 * coordinates into an address; both are created lazily on first use and destroyed in
	 * onDestroy.
	 */
	private GeoCoder nearSearch=null,gpsSearch=null;
	private ProgressDialog poiSearchDialog;//加载对话框
	/**
	 * imageLon and imageLat hold the raw EXIF strings and are parsed with Double.valueOf at each
	 * use; imageAddress caches the resolved image address so later selections of the image radio
	 * skip the geocode. The two paths stay empty until compress has written both files.
	 */
	private String imagePath="",imageThumbPath="",imageLon,imageLat,imageAddress;//imagePath 为压缩后图片路径，imageThumbPath为缩略图
	
	/**
	 * Size window in KB for the uploaded JPEG, compared with the encoded byte count divided by
	 * 1024 using integer division, so 200.9 KB counts as 200 and passes.
	 */
	private final int compressMaxSize = 200,compressMinSize=100;
	/**
	 * Makes compression run only on the first focus gain, not each time the user returns to the
	 * activity.
	 */
	private boolean firstRun=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		initViews();
		// Must follow initViews, because it writes into postImage and postLocationTxt.
		initContent();
		
		// Depends on uriPath and from, which initContent sets from the intent.
		getGpsInfo();

	}
	
	/**
	 * 读取传入的图片并显示，初始化位置文字
	 */
	private void initContent(){
		try{
		Bundle bundle = this.getIntent().getExtras(); 
		// A missing bundle or from extra throws inside this try, which only leaves the image blank
		// and logs the error.
		uriPath= bundle.getString("path");
		from= bundle.getString("from");
		if(from.equals("camera")||from.equals("gallery")){
			// Releases any earlier bitmap before it is replaced.
			if(bitmap!=null)
				bitmap.recycle();
			ExifInter exif=new ExifInter(uriPath);
			int degree=exif.getExifOrientation();
			Log.w("DeeDau", "post image orientation "+degree);
			bitmap= BaseTools.getImageFromFileSetWidth(uriPath, DeeDauActivity.screenWidth);
			if(degree!=0)
				bitmap=BaseTools.adjustPhotoRotation(bitmap, degree);
		}
		// Runs for any source; a null bitmap simply clears the view.
		postImage.setImageBitmap(bitmap);
		}catch (Exception e) {
			Log.e("DeeDau","post image get Intent error: "+e.toString());
		}
		Log.i("DeeDau","post Location"+UserInfoKeeper.getAddress());
		// Shows the cached user address or the placeholder that invites a tap; onMenuItemSelected
		// and createNote treat that placeholder text as having no location.
		if(UserInfoKeeper.getAddress()!=null&&UserInfoKeeper.getAddress()!="")
			postLocationTxt.setText(UserInfoKeeper.getAddress());
		else
			postLocationTxt.setText("未定位,点击重新获取");
		// Underlines the label to mark it as tappable.
		postLocationTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	
	/**
	 * View的响应事件、控件初始化在此
	 */
	private void initViews(){
		postLocationTxt=(TextView)findViewById(R.id.postLocationText);
		postImage=(ImageView)findViewById(R.id.postpicImage);
		postMsg=(EditText)findViewById(R.id.postMsgEdt);
		locationRadioGroup=(RadioGroup)findViewById(R.id.postLocationRadioGroup);
		locationImageRadio=(RadioButton)findViewById(R.id.postLocationImage);
		locationUserRadio=(RadioButton)findViewById(R.id.posetLocationUserButton);
		tempRadio=(RadioButton)findViewById(R.id.postRadioTemp);
		postImage.setOnClickListener(this);
		postLocationTxt.setOnClickListener(this);
		
		// One spinner dialog is shared by the POI search, the image reverse geocode and the
		// location fix; it is shown before each lookup.
		poiSearchDialog=new ProgressDialog(PostImageActivity.this);
		poiSearchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		poiSearchDialog.setTitle("正在搜索地点中....");
		locationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				
				// Selecting the image radio geocodes the EXIF coordinates only while imageAddress
				// is still empty; later selections just reuse the cached address.
				if(id==locationImageRadio.getId()){
					if(gpsSearch==null)
						gpsSearch=GeoCoder.newInstance();
					if(imageAddress==null||imageAddress.isEmpty()){
						if(poiSearchDialog!=null)
							poiSearchDialog.show();
						if(gpsSearch!=null)
							gpsSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener(){
								@Override
								public void onGetReverseGeoCodeResult(
									ReverseGeoCodeResult result) {
									// On a failed lookup only a toast is shown.
									if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
										Toast.makeText(PostImageActivity.this, "获取图片位置信息失败", Toast.LENGTH_SHORT).show();
									}else{
										// An empty address falls back to the Google geocoder with
										// the same EXIF coordinates, tagged image so the result
										// lands in imageAddress.
										if(result.getAddress()==null||result.getAddress().isEmpty()){
											LatLng loc=new LatLng(Double.valueOf(imageLat),Double.valueOf(imageLon));
											getGoogleAddress(loc, "image");
										}else{
											if(poiSearchDialog!=null)
												poiSearchDialog.dismiss();
											imageAddress=result.getAddress();
											postLocationTxt.setText(imageAddress);
										}
									}
								}
								
								@Override
								public void onGetGeoCodeResult(
									GeoCodeResult result) {
									
								}
							});
						// Parsing the EXIF strings throws NumberFormatException for bad text or
						// NullPointerException for null; either is logged and no geocode is
						// started.
						try{
							LatLng loc=new LatLng(Double.valueOf(imageLat),Double.valueOf(imageLon));
							gpsSearch.reverseGeoCode(new ReverseGeoCodeOption().location(loc));
						}catch(Exception e){
							Log.e("DeeDau","parse image location Exception"+e.toString());
						}
					}
					// Runs right after the asynchronous request is started, so on a first
					// selection it only shows an address that was already cached; the callback
					// sets the label later.
					if(imageAddress!=null&&!imageAddress.isEmpty())
						postLocationTxt.setText(imageAddress);
				}else if(id==locationUserRadio.getId()){
					// The user radio restores the cached user address or the placeholder.
					if(UserInfoKeeper.getAddress()!=null&&UserInfoKeeper.getAddress()!=""){
						postLocationTxt.setText(UserInfoKeeper.getAddress());
					}else{
						postLocationTxt.setText("未定位,点击重新获取");
					}
				}
			}});
		
		// These click listeners refresh the label when the already checked radio is tapped again,
		// a case that does not fire onCheckedChanged.
		locationUserRadio.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(UserInfoKeeper.getAddress()!=null&&UserInfoKeeper.getAddress()!="")
					postLocationTxt.setText(UserInfoKeeper.getAddress());
			}});
		locationImageRadio.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(imageAddress!=null&&!imageAddress.isEmpty())
					postLocationTxt.setText(imageAddress);
			}
		});
	}
	
	private void getGpsInfo(){
		// Reads the EXIF longitude and latitude strings of the original file at uriPath.
		ExifInter exif=new ExifInter(uriPath);
		if(exif!=null){
			imageLon=exif.getAttribute("longitude");
			imageLat=exif.getAttribute("latitude");
		}
		// The image radio is offered only for gallery images with both coordinates present; camera
		// shots and images without GPS hide it, so createNote then sends the user's location
		// instead.
		if(imageLon!=null&&imageLat!=null&&!imageLon.isEmpty()&&!imageLat.isEmpty())
		{
			if(from.equals("gallery"))
				locationImageRadio.setVisibility(View.VISIBLE);
			else
				locationImageRadio.setVisibility(View.GONE);
			Log.i("DeeDau","got image GPS Info lat: "+imageLat+" lon"+imageLon);
		}else{
			locationImageRadio.setVisibility(View.GONE);
			Log.i("DeeDau","didn't get image GPS Info");
		}
	}
	
	private void compress(){
		Log.w("DeeDau","start compress image");
		// option is the JPEG quality and rate the divisor applied to both sides when downscaling;
		// rate starts at 3, so the first downscale divides by 4.
		int option=100,rate=3;
		try{
			
			// Files go to the app's external DCIM directory, named by the current time with a
			// 12-hour hh field; the thumbnail name adds _thumb.
			File sdDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
				String fileName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
				File outputImage = new File(sdDir.getPath(), fileName);
				String thumbName=DateFormat.format("yyyyMMdd_hhmmss_thumb", Calendar.getInstance(Locale.CHINA)) + ".jpg";
				File outputThumbImage=new File(sdDir.getPath(), thumbName);
			FileOutputStream out=new FileOutputStream(outputImage);
			FileOutputStream outThum=new FileOutputStream(outputThumbImage);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayOutputStream baosThum = new ByteArrayOutputStream();
			// thumb starts from the full bitmap, so the quality loop below re-encodes the
			// full-size picture when no downscale happens.
			Bitmap thumb=Bitmap.createBitmap(bitmap);
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			Log.w("DeeDau", "first size:"+baos.toByteArray().length/1024);
			// First step: while the quality-100 encoding exceeds 4096 KB, shrink by the next
			// integer divisor; a 3000x4000 bitmap is tried at 750x1000 with rate 4, then 600x800
			// with rate 5, and so on.
			while(baos.toByteArray().length / 1024>4096) {	//先调整尺寸
				rate++;
				baos.reset();
				thumb=ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth()/rate, bitmap.getHeight()/rate);
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				Log.w("DeeDau", "rate while size:"+baos.toByteArray().length/1024+"rate"+rate);
			}

			// Second step: while over 200 KB, lower quality by 10 per pass; the floor check runs
			// before lowering, so quality 40 still drops to 30 and the next pass stops, making 30
			// the lowest quality used.
			while (baos.toByteArray().length / 1024 > compressMaxSize) {	//再调整质量	
				if(option<40){
					Log.w("DeeDau","too small option: "+rate+" size"+baos.toByteArray().length/1024+" option"+option);
					break;
				}
				baos.reset();//重置baos即清空baos
				option-=10;
				thumb.compress(Bitmap.CompressFormat.JPEG, option, baos);
				Log.w("DeeDau","option while  rate"+rate+"size   "+baos.toByteArray().length/1024+" option"+option);
			
			}
			// Third step: if the result is under 100 KB, re-encode once at 5 points higher
			// quality, e.g. 60 becomes 65; when no quality step ran, option is 100 and becomes
			// 105, so nothing is re-encoded.
			if (baos.toByteArray().length / 1024 < compressMinSize) {
				option=option+5;
				if(option<100){
					baos.reset();
					thumb.compress(Bitmap.CompressFormat.JPEG, option, baos);
					Log.w("DeeDau","option small than min size  rate"+rate+"size   "+baos.toByteArray().length/1024+" option"+option);
				}
				
			}
			// The main file holds whatever baos holds after the three steps, which can still
			// exceed 200 KB when quality reached its floor.
			out.write(baos.toByteArray());
			out.flush();
			out.close();
			// The thumbnail is always a 200x200 centre crop of the full bitmap at quality 80,
			// independent of the steps above.
			thumb=ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, baosThum);
			
			Log.w("DeeDau","thumb size: "+baosThum.toByteArray().length/1024+"other info: "+"option"+option+"  "+"rate"+rate);
			outThum.write(baosThum.toByteArray());
			outThum.flush();
			outThum.close();
			// The paths are set only after both files are written, so an exception anywhere above
			// leaves them empty; posting and home navigation read these fields to decide what to
			// upload or delete.
			imagePath =outputImage.getPath();
			imageThumbPath=outputThumbImage.getPath();
			if(thumb!=null)
				thumb.recycle();
			baos.close();
			baosThum.close();
			Log.w("DeeDau","image path"+imagePath+" imageThumbPath"+imageThumbPath);
		}catch (Exception e) {
			Log.e("DeeDau","Post image file save Exception"+e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the label re-resolves the location: with a known user location it asks
		// nearSearch for nearby POIs, answered in onGetReverseGeoCodeResult; otherwise it starts a
		// location fix answered by MyLocationListenner.
		if(v==postLocationTxt){
			if(poiSearchDialog!=null)
				poiSearchDialog.show();
			try{
				if(UserInfoKeeper.location!=null){
					if(nearSearch==null)
						nearSearch=GeoCoder.newInstance();
					if(nearSearch!=null)
						nearSearch.setOnGetGeoCodeResultListener(this);
					nearSearch.reverseGeoCode(new ReverseGeoCodeOption().location(UserInfoKeeper.location));
				}
				else{
					poiSearchDialog.show();
					if (mLocClient == null){
						// The client is built once with GPS on, bd09ll coordinates, a 1000 ms scan
						// interval and full address output; later taps only restart it, and the
						// listener stops it after the first fix.
						mLocClient = new LocationClient(DeeDauActivity.context);//设置定位SDK
						mLocClient.registerLocationListener(myListener);    //注册监听函数
						LocationClientOption option = new LocationClientOption();
						option.setOpenGps(true);                 
						option.setCoorType("bd09ll");
						option.setScanSpan(1000);
						option.setAddrType("all");//获取中文定位结果
						mLocClient.setLocOption(option);
						mLocClient.start();
					}else{
						mLocClient.start();
					}
					
				}	
				}catch(Exception e){
					Log.e("DeeDau","poiName search error"+e.toString());
				}
		}else if(v==postMsg){
			
		}else if(v==postImage){
			
		}
	}
	
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event){
		// Called for touches no child view consumed; it hides the soft keyboard, and returning
		// true marks the event handled.
		BaseTools.closeSystemBoard(this);
		postMsg.setScrollY(2);	
	    return true;  
	}
	
	private void judgeImagePath() {
		// compress runs on this thread, so paths still empty here mean it has not run or has
		// failed: it is run once more, then compressRunnable is dropped. Empty paths post nothing.
		if((imagePath==null||imageThumbPath==null||imagePath.isEmpty()||imageThumbPath.isEmpty())&&compressRunnable!=null){
			compressRunnable.run();
		}
		compressRunnable=null;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()){
		case R.id.action_post:
			// Posting needs a login, a known user address and a label that is neither empty nor
			// the placeholder; the activity finishes right after createNote starts the
			// asynchronous upload.
			if(UserInfoKeeper.isLogin()){
				judgeImagePath();
				if(UserInfoKeeper.getAddress()!=null&&!UserInfoKeeper.getAddress().isEmpty()){
					if(postLocationTxt.getText().toString().isEmpty()||postLocationTxt.getText().toString().equals("未定位,点击重新获取")){
						Toast.makeText(PostImageActivity.this, "网络故障或未定位，请检查网络后重新定位", Toast.LENGTH_SHORT).show();
					}else{
						if(imagePath!=null&&imageThumbPath!=null&&!imagePath.isEmpty()&&!imageThumbPath.isEmpty()){
								createNote(imagePath,imageThumbPath);
							}
							finish();
					}
				}else{
					Toast.makeText(PostImageActivity.this, "网络故障或未定位，请检查网络后重新定位", Toast.LENGTH_SHORT).show();
				}
			}
			else
				Toast.makeText(PostImageActivity.this, "尚未登录或已注销，请登录后发布", Toast.LENGTH_SHORT).show();
			break;
		
		default:break;
		}
		// Delegating to the superclass is what forwards other items, such as home, to
		// onOptionsItemSelected.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
    protected void onStop(){
    	super.onStop();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.post_image, menu);
    	return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret;
		switch(item.getItemId()){
		// Home hides the keyboard, deletes any compressed files already written and frees the
		// bitmap before closing without posting.
		case android.R.id.home:
			InputMethodManager imm = (InputMethodManager) this.getSystemService(
    				Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
				    this.getCurrentFocus().getWindowToken(),
				    InputMethodManager.HIDE_NOT_ALWAYS);
			try{
    			if(imagePath!=null&&!imagePath.isEmpty()){
    				File avaFile=new File(imagePath);
    				if(avaFile.exists())
    					avaFile.delete();
    			}
				if(imageThumbPath!=null&&!imageThumbPath.isEmpty()){
    				File coverFile=new File(imageThumbPath);
    				if(coverFile.exists())
    					coverFile.delete();
				}
    			}catch(Exception e){
    				Log.e("DeeDau","JsonList updateProfile delete sd card image: "+e.toString());
    			}
			if(bitmap!=null)
				bitmap.recycle();
			finish();
			ret = true;
			break;		
			
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
    /**
     * Sends the note as a multipart POST with the caption, coordinates, location text, image size
     * and both files; the token header is added only for a logged-in user with a non-empty token.
     */
    public void createNote(final String imagePath,final String imageThumbPath){
    		AsyncHttpClient client = new AsyncHttpClient(); 
    		String url="https://api.example:443/api/note/";
    		if(UserInfoKeeper.isLogin()){
    			String tokenName=UserInfoKeeper.getToken();
    			if(!tokenName.isEmpty())
    				client.addHeader("token", tokenName);
    		}
        	RequestParams params = new RequestParams();
        	params.put("message", postMsg.getText().toString());
        	
        	// With the image radio checked, lon and lat carry the EXIF position converted by
        	// gpsToBaidu while lonGps and latGps carry the raw EXIF values; otherwise the user's
        	// location, or Constants.DEFAULT_LAT_LNG when there is none, is sent.
        	if(locationImageRadio.isChecked()){
        		LatLng loc=new LatLng(Double.valueOf(imageLat),Double.valueOf(imageLon));
        		LatLng baiduLoc=ExifInter.gpsToBaidu(loc);
        		params.put("lon", baiduLoc.longitude);
        		params.put("lat", baiduLoc.latitude);
        		params.put("lonGps", Double.valueOf(imageLon));
        		params.put("latGps", Double.valueOf(imageLat));
        		Log.e("DeeDau", params.toString());
        	}else{
        		if(UserInfoKeeper.location!=null){
        			params.put("lon", UserInfoKeeper.location.longitude);
        			params.put("lat", UserInfoKeeper.location.latitude);
        		}else{
        			params.put("lon", Constants.DEFAULT_LAT_LNG.longitude);
        			params.put("lat", Constants.DEFAULT_LAT_LNG.latitude);
        		}
        			
        	}

        	// The location, the files and the request itself are sent only when the label is not
        	// the placeholder; otherwise nothing is uploaded.
        	if(!postLocationTxt.getText().toString().equals("未定位,点击重新获取")){
        		params.put("location", postLocationTxt.getText().toString());
        	try{
        		if(imagePath!=null&&!imagePath.isEmpty()){
        			BitmapFactory.Options opts=new BitmapFactory.Options(); 
                	// decodeFile fills outWidth and outHeight with the size of the compressed
                	// file, which are sent as width and height.
                	BitmapFactory.decodeFile(imagePath, opts);
                	opts.inJustDecodeBounds=true;
                	params.put("width", opts.outWidth);
                	params.put("height", opts.outHeight);
        			File imageFile=new File(imagePath);
        			params.put("image", imageFile,"multipart/form-data");
                	params.setContentEncoding("utf-8");
        		}    
        		if(imageThumbPath!=null&&!imageThumbPath.isEmpty()){
    				File thumbFile=new File(imageThumbPath);
    				params.put("thumbImage", thumbFile,"multipart/form-data");
                	params.setContentEncoding("utf-8");
    			}
        		}catch(IOException e){
        			Log.e("DeeDau", "create note Exception"+e.toString());
        		}
        	// Both outcomes delete the two local files; on status 200 the JSON errorcode field is
        	// checked, with 0 marking success.
        	client.post(url, params, new AsyncHttpResponseHandler() {
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    				
    					if(imagePath!=null&&!imagePath.isEmpty()){
    						File avaFile=new File(imagePath);
    						if(avaFile.exists())
    							avaFile.delete();
    					}
						if(imageThumbPath!=null&&!imageThumbPath.isEmpty()){
    						File coverFile=new File(imageThumbPath);
    						if(coverFile.exists())
    							coverFile.delete();
						}
    					if(statusCode == 200) {
    						String res = new String(responseBody);		
    						try{
    							if(new JSONObject(res).getString("errorcode").equals("0")){
    								new Message().what=2;
    							}else{
    								new Message().what=3;
    							}
    						}catch (Exception e) {
    							Message msg = new Message();
    							msg.what=3;
    						}
    					
    				}       
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers,
    				byte[] responseBody, Throwable error) {
    					if(imagePath!=null&&!imagePath.isEmpty()){
    						File avaFile=new File(imagePath);
    						if(avaFile.exists())
    							avaFile.delete();
    					}
						if(imageThumbPath!=null&&!imageThumbPath.isEmpty()){
    						File coverFile=new File(imageThumbPath);
    						if(coverFile.exists())
    							coverFile.delete();
						}
    				Log.e("DeeDau","create note failure "+error.toString());
    					new Message().what =3;
    						}    		
    			@Override
    			public void onProgress(int bytesWritten, int totalSize){
    				new Message().what =1;
    			}
    		});
        	}

    }

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			if(poiSearchDialog!=null)
				poiSearchDialog.dismiss();
			Toast.makeText(PostImageActivity.this, "抱歉，由于网络或地理位置原因，未能搜索到其他位置信息。", Toast.LENGTH_SHORT).show();
		} else{
			// A result without a POI list falls back to Google with the user's location, tagged
			// near so the address is also stored in UserInfoKeeper.address.
			if(result.getPoiList()==null){
				getGoogleAddress(UserInfoKeeper.location,"near");
			}else{
				if(poiSearchDialog!=null)
					poiSearchDialog.dismiss();
				// The dialog lists POI names in result order, so which indexes the same list.
				String[] addrmsg=new String[result.getPoiList().size()];
				for(int i=0;i<result.getPoiList().size()&&result.getPoiList().size()>i;i++)
					addrmsg[i]=result.getPoiList().get(i).name;
				new AlertDialog.Builder(PostImageActivity.this).setTitle("请选择地址").setItems(addrmsg, new DialogInterface.OnClickListener(){//弹出选择位置列表
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// The picked name is prefixed with UserInfoKeeper.city unless it already
		            	// holds the city with 市 stripped or the province; with city 杭州市, 西湖
		            	// becomes 杭州市西湖 while 杭州西湖 is kept as is. With no city the bare name is
		            	// used.
		            	String loc=result.getPoiList().get(which).name,city=UserInfoKeeper.city;
		            	if(city!=null){
		            		city=city.replaceAll("市", "");
		            		Log.e("DeeDau",""+city);
			            	if(loc.indexOf(city)==-1){
			            		if(UserInfoKeeper.province!=null){
			            			if(loc.indexOf(UserInfoKeeper.province)==-1)
			            				postLocationTxt.setText(UserInfoKeeper.city+loc);
			            			else
			            				postLocationTxt.setText(loc);
			                	}else{
			                		postLocationTxt.setText(UserInfoKeeper.city+loc);
			                	}	
			            	}else{
			            		postLocationTxt.setText(""+loc);
			            	}
		            	}else
		            		postLocationTxt.setText(result.getPoiList().get(which).name);
		            	tempRadio.setChecked(true);
		            }
		        }).setNegativeButton("取消", null).show();
			}
		}
	}
	
	/**
	 * Reverse-geocodes a point through the Google geocoding service; type image stores the address
	 * in imageAddress and type near in UserInfoKeeper.address, and both set the label.
	 */
	public void getGoogleAddress(final LatLng location,final String type){
		if(poiSearchDialog!=null)
			poiSearchDialog.dismiss();
			Log.w("DeeDau","start Google Geo");
			// Without a network only a log line is written and the label is left unchanged.
			if(!BaseTools.isNetworkConnected(DeeDauActivity.context)){
			Log.e("DeeDau","网络连接不可用，请检查网络!!!");
		}else{
    		AsyncHttpClient client = new AsyncHttpClient(); 
        	String url="http://maps.google.cn/maps/api/geocode/json";
	    	RequestParams params = new RequestParams();
        	params.put("language", "zh-CN");
        	// The service expects latitude first, then longitude, joined by a comma.
        	params.put("latlng", location.latitude+","+location.longitude);
        	params.put("sensor", "false");
        	client.setTimeout(5000); 
			client.get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String res = new String(responseBody);
						JSONObject addressJson;
						Log.i("DeeDau",res);
						try {
							addressJson = new JSONObject(res);
                            int  l = 0;
    						if(addressJson.getString("status").equals("OK"))//status这个json对象获取操作状态
    						{
    							// Scans the results and stops at the first whose first type is an
    							// administrative area of level 3, 2 or 1, saving its index in
    							// level3, level2 or level1 in that order; because the loop breaks
    							// at the first match, at most one index is set.
    							int level3=-1,level2=-1,level1=-1;
    							JSONArray jsonArray = addressJson.getJSONArray("results");
    							for(l = 0; l < jsonArray.length(); l++){ 
    								JSONObject jsonObject=jsonArray.getJSONObject(l);
                                if (jsonObject.getJSONArray("types").get(0).equals("administrative_area_level_3")){
                                	Log.i("DeeDau","get Google Level3 "+l);
                                	level3=l;
                                	break;
                                }else   if (jsonObject.getJSONArray("types").get(0).equals("administrative_area_level_2")){
                                	Log.i("DeeDau","get Google Level2 "+l);
                                	level2=l;
                                	break;
                                }else   if (jsonObject.getJSONArray("types").get(0).equals("administrative_area_level_1")){
                                	Log.i("DeeDau","get Google Level1 "+l);
                                	level1=l;
                                	break;
                                }
                            }
                            String address;
                            if(level3!=-1)
                            	address=jsonArray.getJSONObject(level3).getString("formatted_address");
                            else if(level2!=-1)
                            	address=jsonArray.getJSONObject(level2).getString("formatted_address");
                            else if(level1!=-1)
                            	address=jsonArray.getJSONObject(level1).getString("formatted_address");
                            else{
                            	// With no administrative match, the first result's formatted
                            	// address is used.
                            	Log.i("DeeDau","get Google Level Fail");
                            	address=jsonArray.getJSONObject(0).getString("formatted_address");
                            }
                            if(type.equals("image")){
                            	imageAddress=address;
                            	postLocationTxt.setText(imageAddress);
                            }else if(type.equals("near")){
                            	UserInfoKeeper.address=address;
                            	postLocationTxt.setText(address);   		
                            }
                            return;
    						}
    						else {
    							// On a non-OK status the label and stored user address become a
    							// text with the user's longitude and latitude truncated to whole
    							// degrees, e.g. 120.16 becomes 120, whatever the type.
    							postLocationTxt.setText(
    									"未知区域，东经："+(int)UserInfoKeeper.location.longitude
    									+ " 北纬："+(int)UserInfoKeeper.location.latitude);
    							UserInfoKeeper.address="未知区域，东经："+(int)UserInfoKeeper.location.longitude
										+ " 北纬："+(int)UserInfoKeeper.location.latitude;
    							Log.e("DeeDau","Google Address status code Exception");
    							}
    						}catch(JSONException e){
    							Log.e("DeeDau","get google address"+e.toString());
    					}
					}

				

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(DeeDauActivity.context,"获取地理位置信息失败",Toast.LENGTH_LONG).show();
				}   
				
			});
		}
	}
	
	/**
	 * 保存信息至UserInfoKeeper
	 * @param location
	 */
	private void keepInfo(BDLocation location)
	{
		// Copies the fix's address parts and coordinates into UserInfoKeeper, where initContent,
		// onClick, createNote and the POI picker read them.
		UserInfoKeeper.setCity(location.getCity());
		UserInfoKeeper.setCityCode(location.getCityCode());
		UserInfoKeeper.setAddress(location.getAddrStr());
		UserInfoKeeper.setProvince(location.getProvince());
		UserInfoKeeper.setRegion(location.getDistrict());
		UserInfoKeeper.setStreet(location.getStreet());
		UserInfoKeeper.setStreetNum(location.getStreetNumber());
		UserInfoKeeper.setLocationLatLng(new LatLng(
				location.getLatitude(),
				location.getLongitude()));
		Log.i("DeeDau", "Adress: " + UserInfoKeeper.getAddress());	
	}
	
	/**
	 * Runs compress directly when called, on the caller's thread.
	 */
	private Runnable compressRunnable=new Runnable(){

		@Override
		public void run() {
			compress();
		}

		
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Runs compress once, on the first focus gain; it executes on the main thread and blocks
	    // it until both files are written.
	    if(firstRun&&hasFocus){
	    	firstRun=false;
	    	compressRunnable.run();
	    }
	}
	
	@Override
	protected void onDestroy(){
		// Releases both geocoders and stops a running location client before teardown.
		if(nearSearch!=null)
			nearSearch.destroy();
		if(gpsSearch!=null)
			gpsSearch.destroy();
		compressRunnable=null;
		if(mLocClient!=null&&mLocClient.isStarted()){
			mLocClient.stop();
		}
		super.onDestroy();
	}
	
	private LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    
    //定位监听接口
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
        	// Each fix stops the client, so the 1000 ms scan yields one update per tap.
        	poiSearchDialog.dismiss();
        	mLocClient.stop();
        	// Codes 62, 63 and 162 to 167 are only logged; any other code is taken as a usable
        	// fix.
        	if (location.getLocType() == 62){	//错误码62，定位失败
        		Log.w("DeeDau","定位失败");
        	}else if (location.getLocType() == 63){
        		Log.w("DeeDau","定位网络错误");
        	}else if ( location.getLocType() >= 162 && location.getLocType() <= 167){
        		Log.w("DeeDau","服务端定位错误");
        	}else{
        		// A usable fix is saved to UserInfoKeeper before the label is set, so the next tap
        		// on the label takes the POI path.
        		keepInfo(location);
        		if(location.getAddrStr()!=null&&location.getAddrStr()!="")
        			postLocationTxt.setText(location.getAddrStr());
        	}
		}
		public void onReceivePoi(BDLocation poiLocation) {}
		
	}
}
