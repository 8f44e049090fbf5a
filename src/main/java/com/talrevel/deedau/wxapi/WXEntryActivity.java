/*
 * Handles WeChat SDK callbacks and, after a successful authorization response, runs three
 * asynchronous HTTP calls in a chain: exchange the returned code for an access token and openid,
 * fetch the WeChat profile, then post the openid to the app's third-party login endpoint. Each
 * step is started from the previous step's success handler and reads what that step stored in
 * instance fields, so the order token, user info, login is fixed by the callbacks. Results are
 * stored through UserInfoKeeper and broadcast as a UserInfoMessageEvent on the default EventBus.
 * Every failure path finishes the activity, and so does a completed login.
 */
package com.talrevel.deedau.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.talrevel.activity.VistorActivity;
import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfoMessageEvent;
import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private IWXAPI api;
    /**
     * Holds the authorization code from SendAuth.Resp. onResp also reads it to decide whether to
     * finish at once: null or empty means no request chain was started.
     */
    private String code;
    /**
     * These WeChat fields are filled by the token and user-info responses and read by the later
     * steps, so they are only valid once the earlier step's success handler has run.
     */
    private String weixinaccessToken;
	private String weixinopenid;
	private String weixinnickname;
	private String weixinheadimgurl;
	private String weixinsex;
	private String token_url = "https://api.weixin.qq.com/sns/oauth2/access_token?";
	private String userinfo_url = "https://api.weixin.qq.com/sns/userinfo?";
	public static AsyncHttpClient mHttpc = new AsyncHttpClient();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set; this activity never
        // sets one.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.w("DeeDau", "wechat onCreate");
        // handleIntent inspects the intent and calls back onReq or onResp on this handler.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
        
        initActionBar();
    }
	
	private void initActionBar() {
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.w("DeeDau", "wechat onNewIntent");
    	
        // The activity may be reused for a new WeChat callback, so the new intent replaces the old
        // one before it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		Log.w("DeeDau", "wechat onReq");
		
		switch (req.getType()) {
		case 3: // get message from WeChat
			goToGetMsg();		
			break;
		case 4: // show message from WeChat
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.w("DeeDau", "wechat onResp");
		
		// Only ERR_OK carrying a SendAuth.Resp starts the token exchange. Cancel, denial and other
		// codes leave code as it was.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof SendAuth.Resp) {
				Log.w("DeeDau", "bundle is not empty");
				// The SDK field named token carries the authorization code that getWeiXinToken
				// sends as its code parameter.
				code = ((SendAuth.Resp) resp).token;
				if (code != null && !code.isEmpty()) {
					try {
						getWeiXinToken();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.w("DeeDau", "bundle is empty");
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			break;
		default:
			break;
		}
		
		// With no code the activity closes immediately; otherwise it stays open until an
		// asynchronous handler finishes it. Because code is a field, a later non-auth response
		// after a successful one keeps the old code and does not finish here.
		if (code == null || code.isEmpty()) {
			finish();
		}
	}
	
	public void getWeiXinToken() throws Exception {
		Log.w("DeeDau", "wechat getWeiXinToken");
		
        AsyncHttpClient client = new AsyncHttpClient();
		// The URL is built by plain concatenation with the code appended unencoded. The empty
		// RequestParams adds nothing to the query.
		String mUrl = token_url + "appid=" + "YOUR_WECHAT_APP_ID" + "&secret=" + "YOUR_WECHAT_APP_SECRET"  + "&code=" + code + "&grant_type=authorization_code";
		RequestParams params = new RequestParams();
		client.get(mUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				// Only status 200 is parsed. Any other status reaching onSuccess neither continues
				// the chain nor finishes the activity.
				if (statusCode == 200) {
					result = new String(responseBody);
					try {
						Log.w("DeeDau", "wechat weixinToken onSuccess");
						
						JSONObject jsObject = new JSONObject(result);
						// getString throws JSONException when the key is absent, for example in an
						// error reply without access_token, and the catch then finishes the
						// activity.
						weixinaccessToken = jsObject.getString("access_token");
						UserInfoKeeper.setWeixinToken(weixinaccessToken);
						weixinopenid = jsObject.getString("openid");
						// Runs only after both the token and the openid are stored, since
						// getWeiXinUserInfo reads both fields.
						getWeiXinUserInfo();
					} catch (Exception e) {
						Log.e("DeeDau", "Get weixin token failed. ");
						WXEntryActivity.this.finish();
					}	
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("DeeDau", "Get weixin token failed. " + error.toString());
				WXEntryActivity.this.finish();
			}
		});
	}
	
	private void getWeiXinUserInfo() {
		Log.w("DeeDau", "wechat getWeiXinUserInfo");
		
        AsyncHttpClient client = new AsyncHttpClient();
		// Uses the fields set by the token step. Calling this method before that step completes
		// would send null values.
		String mUrl = userinfo_url + "access_token=" + weixinaccessToken + "&openid=" + weixinopenid;
		RequestParams params = new RequestParams();
		client.get(mUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				if (statusCode == 200) {
					Log.w("DeeDau", "wechat getWeixinUserInfo onSuccess");
					
					result = new String(responseBody);
					try {
						JSONObject jsObject = new JSONObject(result);
						weixinnickname = jsObject.getString("nickname");
						weixinheadimgurl = jsObject.getString("headimgurl");
						weixinsex = jsObject.getString("sex");
						
						//save nickname
						UserInfoKeeper.setWeixinNickName(weixinnickname);
						UserInfoKeeper.setWeixinToken(weixinaccessToken);
						//save userinfo
						Log.w("DeeDau", "get weixin userInfo");
						UserInfoKeeper.setWeixinImgUrl(weixinheadimgurl);
						
						UserInfoKeeper.setWeixinOpenid(weixinopenid);
						//save user gender
						if (weixinsex.equalsIgnoreCase("1")) {
							UserInfoKeeper.setGender("male");
						} else {
							UserInfoKeeper.setGender("female");
						}
						
						// WeChat profile data is persisted before doLogin, so it remains stored
						// even if the app login fails.
						UserInfoKeeper.saveWeixinUserInfo();
						
						doLogin();
						
						Log.w("DeeDau", "weixin headimgurl is:" + weixinheadimgurl);
					} catch (Exception e) {
						Log.e("DeeDau", "Get weixin userinfo failed. ");
						WXEntryActivity.this.finish();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("DeeDau", "Get weixin userinfo failed. " + error.toString());
				WXEntryActivity.this.finish();
			}
		});
	}
	
	public void doLogin() {
		Log.w("DeeDau", "wechat doLogin");

		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://api.example:443/api/thirdpartlogin/";
		RequestParams params = new RequestParams();
		params.put("authId",weixinopenid);
		// The login is keyed by the WeChat openid alone. The access token is not sent to the app
		// server.
		params.put("thirdPartType",1);
		client.post(url,params,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				if (statusCode == 200) {
					Log.w("DeeDau", "wechat doLogin Success");
					
					result = new String(responseBody);
					try {
						JSONObject jsObject = new JSONObject(result);
						// Every userInfo field is read with getString before errorcode is checked.
						// A reply missing userInfo or any of these keys goes to the catch and
						// finishes without posting an event.
						String errorCode = jsObject.getString("errorcode");
						JSONObject bodyObject = jsObject.getJSONObject("userInfo");
						String userid=bodyObject.getString("id");
						String gender=bodyObject.getString("gender");
						String signature=bodyObject.getString("signature");
						String nickName=bodyObject.getString("nickName");
						String avatar=bodyObject.getString("avatar");
						String cover=bodyObject.getString("cover");

						if(errorCode.equals("0")){
							// saveToken is called once for each response header named token,
							// compared case-insensitively.
							for(int i = 0; i < headers.length; ++i) {
								Header s = headers[i];
								if(s.getName().equalsIgnoreCase("token")) {
									UserInfoKeeper.saveToken(s.getValue());
								}
							}
							UserInfoKeeper.setUserId(userid);
							UserInfoKeeper.setSignature(signature);
							Log.w("DeeDau", "avatar" + avatar);
							UserInfoKeeper.setNickName(weixinnickname);
							// The profile sync sends the WeChat nickname, not the nickName
							// returned by the server.
							JsonList.updateProfile(weixinnickname, UserInfoKeeper.signature, UserInfoKeeper.gender, null, null);
							// An empty server avatar means the WeChat head image becomes the
							// avatar URL and is also downloaded and uploaded. Otherwise the URL is
							// built from the user id and the server's file name.
							if(avatar.isEmpty()){
								UserInfoKeeper.setAvatarUrl(weixinheadimgurl);
								downloadimg();
							}else if(null!=avatar && !avatar.isEmpty()){
								UserInfoKeeper.setAvatarUrl("https://api.example:443/static/"+userid+"/avatar/"+avatar);
							}
							UserInfoKeeper.saveUserInfo();
						}
						
						//Exit vistor activity
						if (null != VistorActivity.activity) {
							VistorActivity.activity.finish();
						}
						
						//Post the user info
						UserInfoMessageEvent event =
								new UserInfoMessageEvent(
										UserInfoKeeper.getUserId(),
										UserInfoKeeper.getUserType(),
										UserInfoKeeper.getMail(),
										UserInfoKeeper.getNickName(),
										UserInfoKeeper.getGender(),
										UserInfoKeeper.getSignature(),
										UserInfoKeeper.getAvatarUrl(), "", "", "", "");
						// The event is built from UserInfoKeeper getters, so on a nonzero
						// errorcode it carries whatever values were stored earlier.
						EventBus.getDefault().post(event);
						PushManager.resumeWork(getApplicationContext());
						WXEntryActivity.this.finish();
					} catch (JSONException e) {
						Log.e("DeeDau", "Weixin login failed");
						WXEntryActivity.this.finish();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Finishing here ends the flow after network failure or an error status from the
				// login call.
				WXEntryActivity.this.finish();
				error.printStackTrace();
			}
		});

	}
	
	private void downloadimg() {
		Log.w("DeeDau", "wechat downloadimg");
		
		// Without a head image URL there is nothing to download, and updateProfile is not called.
		if(null==weixinheadimgurl || weixinheadimgurl.isEmpty()) {
			return;
		}
		
		ImageLoader.getInstance().loadImage(weixinheadimgurl,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// On a failed download the profile update is sent with every argument null.
				JsonList.updateProfile(null, null, null, null, null);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				Log.w("DeeDau", "wechat download finish");
				
				FileOutputStream fos;
				
				// The file name comes from the current time formatted with this pattern plus a
				// .jpg suffix, so each download gets a time-based name.
				String current_time = DateFormat.format("yyyyMMdd_hhmmss_wechat", Calendar.getInstance(Locale.CHINA))
						.toString() + ".jpg";
				// Writes into the app-specific external DCIM directory.
				File mfile = new File(WXEntryActivity.this.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath(),current_time);
				try {
					fos = new FileOutputStream(mfile);
					// JPEG quality 100 keeps the highest quality the encoder allows.
					bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					Log.e("DeeDau","download weixin avatar Exception"+e.toString());
				}
				// This runs after the try block whether or not writing the file succeeded, and
				// passes the saved file's path to the profile update.
				JsonList.updateProfile(null, null, null, mfile.getPath(), null);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item finishes the activity and reports the event as handled; other items go
		// to the default handling.
		boolean isExit = true; 
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			isExit = super.onOptionsItemSelected(item);
			break;
		}
		
		return isExit;
	}

	private void goToGetMsg() {
		Log.w("DeeDau", "go to get msg");
		// A get-message request from WeChat is answered only by closing this activity.
		finish();
	}
	
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;		
		// The cast requires the message's media object to be a WXAppExtendObject; any other type
		// throws ClassCastException.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		
		StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);

		Log.w("DeeDau", "go to show msg");
		finish();
	}
}
