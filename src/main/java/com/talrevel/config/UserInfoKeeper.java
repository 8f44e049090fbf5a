/*
 * Keeps the current user's profile, login tokens, push binding ids and last known location in
 * static fields that every part of the process reads and writes directly. The getSaved methods
 * restore these fields from SharedPreferences: profile and tokens from the "userInfo" file,
 * location from "deedauLoc". The save methods write them back, so fields changed in memory persist
 * only after a save call. requestGeoLocation starts an asynchronous Baidu reverse geocode, and its
 * callback later fills address. The check methods derive the login and binding state from the
 * token and push id fields.
 */
package com.talrevel.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.talrevel.activity.DeeDauActivity;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * 
 *         keep all user information data and message.
 * 
 */

public class UserInfoKeeper implements OnGetGeoCoderResultListener{

	// save unread message number
	public static String notifyTotalNumberText = "";
	public static String notifyLikeNumberText = "";
	public static String noticeRecommendNumber = "";
	/**
	 * Changed only through saveToken, getSavedUserInfo and clearAll; whether it is empty decides
	 * isLogin.
	 */
	private static String token = "";

	public static String userId = "";

	/**
	 * Whether it is empty decides isThirdPartyLogin; saveWeixinToken keeps it in step with the
	 * stored "weixintoken" key.
	 */
	private static String weixintoken = "";
	public static String weixinnickname = "";
	public static String weixinimgurl = "";
	public static String weixinsex = "";
	public static String weixinopenid = "";
	/**
	 * Both start as null, and isBinded is true only when each is non-null and non-empty.
	 */
	public static String channelId=null;
	public static String push_userId=null;
	
	/**
	 * Counters and userType are kept as strings, and "0" matches the default getSavedUserInfo uses
	 * when a key is missing.
	 */
	public static String userType = "0";
	public static String nickName = "";
	public static String mail = "";
	public static String gender = "";
	public static String signature = "";
	public static String coverUrl = "";
	public static String coverPath = "";
	public static String avatarUrl = "";
	public static String friendsNum = "0";
	public static String followersNum = "0";
	public static String favoriteNum = "0";
	public static String footNum = "0";

	public static float currentZoomLevel = -1;
	
	public static String country = "";
	public static String province = "";
	public static String city = "";
	public static String cityCode = "";
	public static String region = "";
	public static String street = "";
	public static String streetNum = "";
	public static String address = "";
	public static String poiName = "";
	public static LatLng location;
	public static LatLng screenLeftUp;
	public static LatLng screenLeftDown;
	public static LatLng screenRightUp;
	public static LatLng screenRightDown;
	public static LatLng target;

	private static GeoCoder mSearch = null;

	/**
	 * Stores the coordinate first because the no-argument overload geocodes whatever the static
	 * location holds.
	 */
	public static void requestGeoLocation(LatLng latlng) {
		location = latlng;
		requestGeoLocation();
	}

	public static void requestGeoLocation() {
		// Each call builds a fresh GeoCoder and registers a new listener instance. The callbacks
		// write only static fields, so any instance can receive them. The result arrives
		// asynchronously, so address is not yet updated when this method returns.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new UserInfoKeeper());
		ReverseGeoCodeOption option;
		// With no location nothing is requested, and address keeps its previous value.
		if (location != null) {

			option = new ReverseGeoCodeOption().location(location);
			mSearch.reverseGeoCode(option);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoResult) {
		// A null or failed result leaves location as it was. requestGeoLocation issues only
		// reverse requests, so this forward-geocode callback is not triggered by them.
		if (geoResult == null
				|| geoResult.error != SearchResult.ERRORNO.NO_ERROR) {

		} else {
			location = new LatLng(geoResult.getLocation().latitude,
					geoResult.getLocation().longitude);
		}

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
		// Only address is filled from a reverse result; province, city and the other parts are not
		// touched here, and a failure keeps the old address.
		if (reverseResult == null
				|| reverseResult.error != SearchResult.ERRORNO.NO_ERROR) {
		} else {
			address = reverseResult.getAddress();
		}
	}

	public static String getCountry() {
		return country;
	}
	
	public static void setCountry(String mcountry) {
		country = mcountry;
	}
	
	public static String getProvince() {
		return province;
	}

	public static void setProvince(String mprovince) {
		province = mprovince;
	}

	public static String getCity() {
		return city;
	}

	public static void setCity(String mcity) {
		city = mcity;
	}

	public static String getRegion() {
		return region;
	}

	public static void setRegion(String mregion) {
		region = mregion;
	}
	
	public static String getAddress() {
		return address;
	}

	public static void setAddress(String maddress) {
		address = maddress;
	}

	public static LatLng getLocationLatLng() {
		return location;
	}
	
	/**
	 * Concatenates the parts without separators in the order province, city, region, street,
	 * streetNum, skipping null fields. For example, province "P", city "C" and the rest "" yield
	 * "PC".
	 */
	public static String getLocation()
	{
		String locationStr = null;
		if(province!=null)
		{
			locationStr = province;
		}
		
		if(city!=null)
		{
			locationStr = locationStr + city;
		}
		
		if(region!=null)
		{
			locationStr = locationStr + region;
		}
		
		if(street!=null)
		{
			locationStr = locationStr + street;
		}
		
		if(streetNum!=null)
		{
			locationStr = locationStr + streetNum;
		}
		
		return locationStr;
	}
	
	/**
	 * Same concatenation as getLocation, with country placed in front of province.
	 */
	public static String getInternalLocation()
	{
		String locationStr = null;
		if(country!=null)
		{
			locationStr = country;
		}
		
		if(province!=null)
		{
			locationStr = locationStr + province;
		}
		
		if(city!=null)
		{
			locationStr = locationStr + city;
		}
		
		if(region!=null)
		{
			locationStr = locationStr + region;
		}
		
		if(street!=null)
		{
			locationStr = locationStr + street;
		}
		
		if(streetNum!=null)
		{
			locationStr = locationStr + streetNum;
		}
		return locationStr;
	}

	public static void setLocationLatLng(LatLng mlocation) {
		location = mlocation;
	}
	
	public static String getCityCode()
	{
		return cityCode;
	}
	
	public static void setCityCode(String mcityCode)
	{
		cityCode = mcityCode;
	}
	
	public static String getStreet()
	{
		return street;
	}
	
	public static void setStreet(String mstreet)
	{
		street = mstreet;
	}
	
	public static String getStreetNum()
	{
		return streetNum;
	}
	
	public static void setStreetNum(String mstreetNum)
	{
		streetNum = mstreetNum;
	}

	/**
	 * Writes to "deedauLoc" under keys that getSavedLocation must read back unchanged, including
	 * "provice". Coordinates are cast to float, so restored values keep only about seven
	 * significant digits. When location is null the lat and lng keys keep whatever was stored
	 * before. Failures are logged, not thrown.
	 */
	public static void saveLocation(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences("deedauLoc",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			editor.putString("country", country);
			editor.putString("provice", province);
			editor.putString("city", city);
			editor.putString("cityCode", cityCode);
			editor.putString("region", region);
			editor.putString("street", street);
			editor.putString("streetNum", streetNum);
			editor.putString("address", address);
			if (location != null) {
				editor.putFloat("lat", (float) location.latitude);
				editor.putFloat("lng", (float) location.longitude);
			}
			editor.commit();
			Log.i("DeeDau", "call LocationInfoKepper saveLocation");
		} catch (Exception e) {
			Log.e("DeeDau", "UserInfoKeeper saveLocation" + e.toString());
		}
	}

	/**
	 * Each field is overwritten only when its key holds a value, so in-memory values survive for
	 * keys that were never saved.
	 */
	public static void getSavedLocation(Context context) {
		SharedPreferences sp = context.getSharedPreferences("deedauLoc",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.getString("country", null) != null) {
				setCountry(sp.getString("country", null));
			}
			if (sp.getString("provice", null) != null) {
				setProvince(sp.getString("provice", null));
			}
			if (sp.getString("city", null) != null) {
				setCity(sp.getString("city", null));
			}
			if (sp.getString("cityCode", null) != null) {
				setCityCode(sp.getString("cityCode", null));
			}
			if (sp.getString("region", null) != null) {
				setRegion(sp.getString("region", null));
			}
			if (sp.getString("street", null) != null) {
				setStreet(sp.getString("street", null));
			}
			if (sp.getString("streetNum", null) != null) {
				setStreetNum(sp.getString("streetNum", null));
			}
			if (sp.getString("address", null) != null) {
				setAddress(sp.getString("address", null));
			}

			// 0 is the default for a missing key, so a coordinate is restored only when both
			// values are non-zero. A point with a latitude or longitude of exactly 0 is therefore
			// not restored.
			if (sp.getFloat("lat", 0) != 0 && sp.getFloat("lng", 0) != 0) {
				LatLng mlocation = new LatLng(sp.getFloat("lat", 0),
						sp.getFloat("lng", 0));
				setLocationLatLng(mlocation);
			}
		}
		Log.i("DeeDau", "get sharedPreference" + address);
	}

	/**
	 * DeeDauActivity.context must already be set, or this call fails. Saves profile fields and
	 * counters but neither token nor any weixin field. commit writes synchronously before
	 * returning.
	 */
	public static void saveUserInfo() {

		SharedPreferences mySharedPreferences = DeeDauActivity.context
				.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("id", userId);
		editor.putString("gender", gender);
		editor.putString("signature", signature);
		editor.putString("nickName", nickName);
		editor.putString("cover", coverUrl);
		editor.putString("avatar", avatarUrl);
		editor.putString("email", mail);

		editor.putString("favoriteCount", favoriteNum);
		editor.putString("followerCount", followersNum);
		editor.putString("followingCount", friendsNum);
		editor.putString("userType", "" + userType);
		editor.commit();
	}

	/**
	 * Stores weixinopenid under the key "weixinid". getSavedUserInfo restores only weixintoken
	 * from this group.
	 */
	public static void saveWeixinUserInfo() {
		SharedPreferences mySharedPreferences = DeeDauActivity.context
				.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putString("headimgurl", weixinimgurl);
		editor.putString("weixinnickname", weixinnickname);
		editor.putString("weixinsex", weixinsex);
		editor.putString("weixintoken", weixintoken);
		editor.putString("weixinid", weixinopenid);
		editor.commit();
	}

	/**
	 * Null and empty input are both stored as "", which makes isLogin false afterward. Memory and
	 * the stored value are updated together.
	 */
	public static void saveToken(String token) {
		if (token == null || token.isEmpty()) {
			SharedPreferences mySharedPreferences = DeeDauActivity.context
					.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("token", "");
			editor.commit();
			UserInfoKeeper.token = "";
		} else {
			SharedPreferences mySharedPreferences = DeeDauActivity.context
					.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("token", token);
			editor.commit();
			UserInfoKeeper.token = token;
		}
	}

	/**
	 * Same pattern as saveToken for the weixin token, which decides isThirdPartyLogin.
	 */
	public static void saveWeixinToken(String token) {
		if (token == null || token.isEmpty()) {
			SharedPreferences mySharedPreferences = DeeDauActivity.context
					.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("weixintoken", "");
			editor.commit();
			UserInfoKeeper.weixintoken = "";
		} else {
			SharedPreferences mySharedPreferences = DeeDauActivity.context
					.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("weixintoken", token);
			editor.commit();
			UserInfoKeeper.weixintoken = token;
		}
	}

	/**
	 * Missing keys default to "" for text and "0" for counters. coverPath becomes null here, while
	 * clearAll sets it to "". If an exception occurs, fields read before it keep their new values
	 * and the rest keep their old ones.
	 */
	public static void getSavedUserInfo(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences("userInfo",
					Context.MODE_PRIVATE);
			token = sp.getString("token", "");
			userId = sp.getString("id", "");
			nickName = sp.getString("nickName", "");
			mail = sp.getString("email", "");
			gender = sp.getString("gender", "");
			signature = sp.getString("signature", "");
			avatarUrl = sp.getString("avatar", "");
			coverUrl = sp.getString("cover", "");
			favoriteNum = sp.getString("favoriteCount", "0");
			friendsNum = sp.getString("followingCount", "0");
			followersNum = sp.getString("followerCount", "0");
			userType = sp.getString("userType", "0");
			weixintoken = sp.getString("weixintoken", "");

			coverPath = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Logged in means only that the token is non-empty; null and "" both give false.
	 */
	public static boolean isLogin() {
		if (token != null && !token.isEmpty())
			return true;
		return false;
	}

	public static boolean isBinded()
	{
		if(channelId==null||channelId.isEmpty()||push_userId==null||push_userId.isEmpty())
		{
			return false;
		}else
		{
			return true;
		}
	}
	/**
	 * TextUtils.isEmpty treats null and "" alike, so either means no third-party login.
	 */
	public static boolean isThirdPartyLogin() {
		if (!TextUtils.isEmpty(weixintoken)) {
			return true;
		}
		return false;
	}

	public static void clearPath() {
		coverPath = "";
	}

	public static void clearCoverPath() {
		coverPath = "";
	}

	public static void clearAvatarPath() {
		coverPath = "";
	}

	/**
	 * Clears memory only; stored preferences stay unchanged until a save call writes them. The
	 * weixin nickname, image URL, openid, push ids and location fields are not reset.
	 */
	public static void clearAll() {
		token = "";
		userId = "";
		nickName = "";
		mail = "";
		gender = "";
		signature = "";
		coverUrl = "";
		coverPath = "";
		avatarUrl = "";
		friendsNum = "0";
		followersNum = "0";
		favoriteNum = "0";
		userType = "0";
		weixintoken = "";
	}

	/**
	 * Writes the token and weixin data in one commit. Called after clearAll, it stores an empty
	 * token, so the next getSavedUserInfo reports not logged in. Email is not written, so the
	 * stored email keeps its earlier value.
	 */
	public static void saveAll() {
		SharedPreferences mySharedPreferences = DeeDauActivity.context
				.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("id", userId);
		editor.putString("gender", gender);
		editor.putString("signature", signature);
		editor.putString("nickName", nickName);
		editor.putString("cover", coverUrl);
		editor.putString("avatar", avatarUrl);
		editor.putString("userType", String.valueOf(userType));
		editor.putString("token", token);
		editor.putString("favoriteCount", favoriteNum);
		editor.putString("followerCount", followersNum);
		editor.putString("followingCount", friendsNum);
		editor.putString("weixintoken", weixintoken);
		editor.putString("headimgurl", weixinimgurl);
		editor.putString("weixinnickname", weixinnickname);
		editor.putString("weixinsex", weixinsex);
		editor.commit();
	}

	public static String getUserType() {
		return userType;
	}

	public static void setUserType(String type) {
		userType = type;
	}

	public static String getToken() {
		return token;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static String getNickName() {
		return nickName;
	}
	
	public static String getPoiName()//获取当前poi点名字
	{
		return poiName;
	}
	
	public static void setPoiName(String poiName)
	{
		UserInfoKeeper.poiName = poiName;
	}

	public static void setNickName(String newNickName) {
		nickName = newNickName;
	}

	public static String getMail() {
		return mail;
	}

	public static void setMail(String newMail) {
		mail = newMail;
	}

	public static String getGender() {
		return gender;
	}

	public static void setGender(String newGender) {
		gender = newGender;
	}

	public static String getSignature() {
		return signature;
	}

	public static void setSignature(String newSignature) {
		signature = newSignature;
	}

	public static String getCoverUrl() {
		return coverUrl;
	}

	public static void setCoverUrl(String newCoverUrl) {
		coverUrl = newCoverUrl;
	}

	public static String getAvatarUrl() {
		return avatarUrl;
	}

	public static void setAvatarUrl(String newAvatarUrl) {
		avatarUrl = newAvatarUrl;
	}

	public static void setWeixinNickName(String newNickName) {
		weixinnickname = newNickName;
	}

	public static String getWeixinNickName() {
		return weixinnickname;
	}

	public static void setWeixinToken(String newToken) {
		weixintoken = newToken;
	}

	public static String getWeixinToken() {
		return weixintoken;
	}

	public static void setWeixinImgUrl(String newImgUrl) {
		weixinimgurl = newImgUrl;
	}

	public static String getWeixinImgUrl() {
		return weixinimgurl;
	}

	public static void setWeixinOpenid(String newWeixinOpenId) {
		weixinopenid = newWeixinOpenId;
	}

	public static String getWeixinOpenid() {
		return weixinopenid;
	}
	
	/**
	 * Reads the app's default SharedPreferences, a file separate from "userInfo", and returns ""
	 * when the key is absent.
	 */
	public static String getNotifyNumber(Context context, String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		return sp.getString(key, "");
	}
	
	/**
	 * Writes to the same default file that getNotifyNumber reads, so both calls must use the same
	 * key; commit writes synchronously.
	 */
	public static void setNotifyNumber(Context context, String key, String text){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, text);
        editor.commit();
	}
}
