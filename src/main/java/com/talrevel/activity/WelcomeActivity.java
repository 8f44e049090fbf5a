/*
 * Shows the welcome layout, loads the saved location and user info, then asks the server for a
 * background image name. If that image is already stored under the files directory's background
 * folder, it replaces the layout after 3 s and the main screen follows 1.5 s later. Otherwise the
 * main screen follows after 1.5 s while the image downloads and is saved for a later launch. A
 * JSON error or a network failure also moves on after 1.5 s. A Throwable that reaches the outer
 * catch is posted as feedback, with device and app version details, before moving on.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ImageUtils;
import com.talrevel.util.NetUtils;
import com.talrevel.util.NetUtils.NetWorkCallBack;
import com.talrevel.util.StringUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	
	/**
	 * Delay in milliseconds before DeeDauActivity is opened on every path.
	 */
	private static final long DELAY_MILLIS = 1500; // 停留时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);
		
		UserInfoKeeper.getSavedLocation(this);  //获得定位信息并存储
		UserInfoKeeper.getSavedUserInfo(this);  //获得用户信息并存储
		
		try{
			
			// The path ends in a separator so a file name can be appended directly.
			final String imagePath = getFilesDir() + File.separator + "background" + File.separator;
			//通过网络获取背景图
			File file = new File(imagePath);
			
			// mkdir creates only the last level, which is enough because getFilesDir already
			// exists.
			if(!file.exists()) file.mkdir();//判断文件夹是否存在，如果不存在，创建文件夹
			
			String url = "/api/background/";
			NetUtils.getRequestWithUrl(url, null, new NetWorkCallBack() {
				
				@Override
				public void onNetWorkSuccess(int status, String result) {
					try {
						JSONObject jsob = new JSONObject(result);
						final String advertImage = jsob.getString("backgroundImage");
						final String imageUrl = StringUtils.generateBackgroundUrl(advertImage);
						
						String filename = "";
						// Strips the extension for the lookup: "bg.jpg" has its last dot at 2,
						// giving "bg". A name with no dot gives -1 and leaves filename empty.
						int lastDot = advertImage.lastIndexOf('.');
						if ((lastDot > -1) && (lastDot < (advertImage.length()))) {
							filename = advertImage.substring(0, lastDot);
						}

						// The lookup uses the base name, while saving and loading below use the
						// full advertImage name.
						boolean isSet = ImageUtils.findPhotoFromSDCard(imagePath, filename);
						
						if (!isSet) { // 没有图片时
							// The timer is scheduled before the download begins, so leaving the
							// screen never waits on the image. A failed load saves nothing, and
							// the next launch downloads the image again.
							delayToEnterMainActivity(DELAY_MILLIS);
							ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									
									//保存到本地
									ImageUtils.savePicToSdcard(loadedImage, imagePath, advertImage);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									
								}
							});
						} else {
							Bitmap bitmap =  BaseTools.getImageFromFile(new File(imagePath, advertImage), 0, 0);
							
							final ImageView advertImageView = new ImageView(WelcomeActivity.this);
							LayoutParams layoutParams = new LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							advertImageView.setScaleType(ScaleType.CENTER_CROP);
							advertImageView.setLayoutParams(layoutParams);
							advertImageView.setImageBitmap(bitmap);
							
							// The welcome layout stays up for 3000 ms before the stored image is
							// shown, then 1500 ms more, so this path takes about 4.5 s in total.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									setContentView(advertImageView);
									delayToEnterMainActivity(DELAY_MILLIS);
								}
							}, 3000); 	
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						delayToEnterMainActivity(DELAY_MILLIS);
					}
				}
				
				@Override
				public void onNetWorkLoading(int bytesWritten, int totalSize) {
					
				}
				
				@Override
				public void onNetWorkFail(int status) {

					delayToEnterMainActivity(DELAY_MILLIS);
				}
			});
		} catch (Throwable e) { //捕获异常错误，发给后台
			
			// Captures the full stack trace as text so it can be sent in the feedback body.
			Writer info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);  
			e.printStackTrace(printWriter);
			
			String exceptStr = info.toString();
			
			String phone = Build.MODEL;//得到型号  
			String sdk = Build.VERSION.SDK;//得到版本号   
			String version = Build.VERSION.RELEASE;//得到版本系统 
			String appVersion = getAppVersionName(this);
			
			exceptStr = "错误信息" + exceptStr 
			+ "  " + "手机型号:" + phone + ",SDK版本:" + sdk + ",系统版本:" + version + ",软件版本:" + appVersion;
			
			RequestParams params = new RequestParams();
			params.put("feedbackText", exceptStr);
			String feedback = "/api/feedback/";
			
			// Sent without waiting: the callbacks ignore the result, and the timer below starts at
			// once.
			NetUtils.postRequestWithUrl(feedback, params, new NetWorkCallBack() {
			     
			     @Override
			     public void onNetWorkSuccess(int status, String result) {
			    
			     }
			     
			     @Override
			     public void onNetWorkLoading(int bytesWritten, int totalSize) {

			     }
			     
			     @Override
			     public void onNetWorkFail(int status) {

			     }
			});
			
			delayToEnterMainActivity(DELAY_MILLIS);
		}
		
	}
	
	/**
	 * Posts to the main-thread Handler; finish() removes the welcome screen so Back does not
	 * return to it. A welcome screen the user has left by then starts nothing.
	 */
	private void delayToEnterMainActivity(long delay) {
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isFinishing()) return;
				Intent intent = new Intent(WelcomeActivity.this, DeeDauActivity.class);
				startActivity(intent);
				finish();
			}
		}, delay); 
	}

	/**
	 * Returns the installed package's versionName, or an empty string when the lookup throws or
	 * the name is null or empty.
	 */
	private String getAppVersionName(Context context) {
		String versionName = "";
		try { 
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
			versionName = pi.versionName; 
			// TextUtils.isEmpty is also true for null, so a null versionName becomes "".
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			} 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		
		return versionName;
	}
}
