/*
 * Sends the user's actions to a REST server on background requests through AsyncHttpClient, then
 * updates cached state when the server replies. Each public static method builds its own client
 * and form parameters, adds the session token header, and posts or deletes. Results arrive later
 * in a response handler, so callers get no return value and cannot tell whether the request
 * worked. Profile updates overwrite the cached profile and token in UserInfoKeeper and broadcast a
 * change notification. Favorite and follow calls adjust counters stored as strings, and note
 * deletion removes the matching row from DeeDauActivity.momentmgr.
 */
package com.talrevel.config;

import android.text.TextUtils;
import android.util.Log;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.db.MomentNoteInfo;
import com.talrevel.util.NotificationUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method reads and writes the shared static state in
 * UserInfoKeeper.
 */
public class JsonList 
{

	public static void deleteNoteInDao(final String noteid)
	{

	}
	
	public static void deleteNoteInView(final String noteid)
	{

	}
	
	/**
	 * Sends only the fields that were supplied. An empty nickName or gender is left out, but
	 * signature is sent whenever it is non-null, so an empty signature still goes to the server.
	 */
	public static void updateProfile(final String nickName, final String signature,
			 final String gender, final String avatarPath,
			 final String coverPath) {
	
		Log.i("DeeDau", "update profile");
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://app-server.example:443/api/update/profile/";
		if (UserInfoKeeper.isLogin()) 
		{ // 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) 
			{
				client.addHeader("token", tokenName);
			}
		}
		
		RequestParams params = new RequestParams();
		
		if (!TextUtils.isEmpty(nickName)) {
			params.put("nickName", nickName);
		}
		if (signature != null) {
			params.put("signature", signature);
		}
		if (!TextUtils.isEmpty(gender)) {
			params.put("gender", gender);
		}

		// Adding a File part throws FileNotFoundException when the path does not exist. If the
		// avatar file is missing, the catch skips the cover as well, yet the text fields are still
		// posted below.
		try 
		{
			if (avatarPath != null && !avatarPath.isEmpty()) {
				File avaFile = new File(avatarPath);
				params.put("avatar", avaFile, "multipart/form-data");
			}
			if (coverPath != null && !coverPath.isEmpty()) {
				File coverFile = new File(coverPath);
				params.put("cover", coverFile, "multipart/form-data");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The handler runs after this method has returned, so the cached profile only changes once
		// the server responds.
		client.post(url, params, new AsyncHttpResponseHandler() 
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (statusCode == 200) {
					String json = new String(response);
					try {
						JSONObject jsonObject = new JSONObject(json);
						// All six userInfo fields are read before errorcode is checked. A missing
						// key throws JSONException, which the catch below logs, so nothing is
						// saved from a partial reply.
						String errorCode = jsonObject.getString("errorcode");
						JSONObject contentObject = jsonObject.getJSONObject("userInfo");

						String useridServer = contentObject.getString("id");
						String genderServer = contentObject.getString("gender");
						String signatureServer = contentObject.getString("signature");
						String nicknameServer = contentObject.getString("nickName");
						String avatarServer = contentObject.getString("avatar");
						String coverServer = contentObject.getString("cover");
						if (errorCode.equals("0")) {
							// Header names are compared without regard to case. Every header named
							// token overwrites the stored token in turn, so the last one wins.
							for (int j = 0; j < headers.length; j++) {
								if (headers[j].getName().equalsIgnoreCase("token")) {
									
									String tokenValue = headers[j].getValue();

									UserInfoKeeper.saveToken(tokenValue);
								}
							}
							UserInfoKeeper.setUserId(useridServer);
							UserInfoKeeper.setGender(genderServer);
							UserInfoKeeper.setSignature(signatureServer);
							UserInfoKeeper.setNickName(nicknameServer);
							if (avatarServer != null && !avatarServer.isEmpty()) {
								// Turns the server's file name into a full URL. For example, id
								// "42" and avatar "a.jpg" give a path ending in
								// static/42/avatar/a.jpg. An empty name leaves the cached URL
								// unchanged.
								String avatarUrl = "https://app-server.example:443/static/" + useridServer
										+ "/avatar/" + avatarServer;
								UserInfoKeeper.setAvatarUrl(avatarUrl);
							}
							if (coverServer != null && !coverServer.isEmpty()) {
								String coverUrl = "https://app-server.example:443/static/" + useridServer
										+ "/cover/" + coverServer;
								UserInfoKeeper.setCoverUrl(coverUrl);
							}
							// The save runs after every setter, so all the new values are stored
							// together. The notification comes last so that listeners read the
							// updated values.
							UserInfoKeeper.saveUserInfo();
							NotificationUtils.postUserInfoChangedNotification();
						} 
					} catch (Exception e) {
						Log.e("DeeDau", "JsonList updateProfile  "+ e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				e.printStackTrace();
			}
		});
	}
	
	
	/**把群發通知設置為完成**/
	public static void finishNotify() throws Exception{
		// Posts an empty form; only the token header identifies the user. The reply body is never
		// read, and only success is logged.
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/notify/finish/";
		RequestParams params = new RequestParams();
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}	
		
		client.post(url,params,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(statusCode == 200)
				{
					Log.d("DeeDau","finish notify success!!");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				
			}
		});
	}

	

	/**
	 * noteid must not be null because isEmpty is called on it. An empty id sends the request with
	 * no noteId field.
	 */
	public static void addFavorite(final String noteid) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/note/favorite/";
		RequestParams params = new RequestParams();
		if (!noteid.isEmpty()) {
			params.put("noteId", noteid);
		}
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}	

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200)
				{
					// favoriteNum is kept as a decimal string, so it is parsed, incremented and
					// written back; "3" becomes "4". Only the HTTP status is checked, never the
					// response body.
					UserInfoKeeper.favoriteNum = "" + (Integer.valueOf(UserInfoKeeper.favoriteNum) + 1);
					Log.d("DeeDau", "add favorite Success");
				}
			}
			

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}
		});
	}

	/**
	 * The id becomes part of the URL path, so "17" targets .../note/favorite/17/. The params
	 * object is built but not passed to delete.
	 */
	public static void deleteFavorite(String favoriteid) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/note/favorite/" + favoriteid + "/";
		RequestParams params = new RequestParams();
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}

		client.delete(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200)
				{
					// This is the reverse of addFavorite's update; for example, "4" becomes "3"
					// after a 200 reply.
					UserInfoKeeper.favoriteNum = "" + (Integer.valueOf(UserInfoKeeper.favoriteNum) - 1);
					Log.d("DeeDau", "delete favorite Success");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}
		});
	}

	/**
	 * The server copy is deleted first, and the local row is removed only after a 200 reply. A
	 * failed request leaves the local note in place.
	 */
	public static void deleteNote(final String noteid) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/note/" + noteid + "/";
		RequestParams params = new RequestParams();
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}

		client.delete(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				 if (statusCode == 200)
				{
					Log.d("DeeDau", "delete note Success");
					try {
						// Drop the local copy of the deleted note
						List<MomentNoteInfo> noteObjectList = DeeDauActivity.momentmgr.queryBuilder()
								.where().eq("noteid",noteid).query();
						// Only the first row whose noteid matches is deleted. An empty result
						// changes nothing.
						if (noteObjectList.size() > 0) 
						{						
							DeeDauActivity.momentmgr.delete(noteObjectList.get(0));
						}
						
					} catch (SQLException e) {
						Log.e("DeeDau", e.toString());
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}
		});
	}

	/**
	 * userid must not be null because isEmpty is called on it. It is sent as followingUserId.
	 */
	public static void followUser(final String userid) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();

		String url ="https://app-server.example:443/api/follow/";
		RequestParams params = new RequestParams();
		if (!userid.isEmpty()) {
			params.put("followingUserId", userid);
		}
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200)
				{	
					// friendsNum is a decimal string incremented on every 200 reply, so following
					// the same user twice counts twice.
					UserInfoKeeper.friendsNum = "" + (Integer.valueOf(UserInfoKeeper.friendsNum) + 1);
					
					Log.d("DeeDau", "follow user success " + userid);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}
		});
	}

	/**
	 * Same request shape as followUser but against the notfollow endpoint, and the counter goes
	 * down instead of up.
	 */
	public static void notfollowUser(final String userid) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/notfollow/";
		
		RequestParams params = new RequestParams();
		if (!userid.isEmpty()) {
			params.put("followingUserId", userid);
		}
		
		if (UserInfoKeeper.isLogin()) {
			// 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200)
				{
					UserInfoKeeper.friendsNum = "" + (Integer.valueOf(UserInfoKeeper.friendsNum) - 1);
					Log.d("DeeDau", "Not follow user Success");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}
		});
	}
	
	
	
	/**
	 * liketag describes the note's current state. For example, noteid 5 with liketag false posts
	 * to like/5/, while true posts to unlike/5/.
	 */
	public static void postLike(final int noteid, final boolean liketag) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://app-server.example:443/api/note/like/" + noteid + "/";
		System.out.println("like URL:"+url	);
		// An already liked note gets unliked
		if (liketag)
		{
			url = "https://app-server.example:443/api/note/unlike/"+ noteid + "/";
			System.out.println("unlike URL:"+url	);
		}
		
		if (UserInfoKeeper.isLogin()) { // 如果登陸了，则添加認證
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}
		RequestParams params = new RequestParams();

		// The body is an empty form; the note id and the action are carried entirely in the URL.
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				if (statusCode == 200) {
					String json = new String(response);
					// A reply that is not JSON, or that lacks errorcode, is caught here and
					// printed without affecting any cached state.
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errorCode = jsonObject.getString("errorcode");
						if (errorCode.equals("0")) {
							
						} else {
							
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				e.printStackTrace();
			}
		});
	}
	

}
