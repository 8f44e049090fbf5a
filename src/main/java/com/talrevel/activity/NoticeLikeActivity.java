/*
 * Shows a list of "like" notifications for the logged-in user. On creation the activity sets up a
 * title bar with a back button, then starts an asynchronous GET for the notification feed and
 * binds an adapter to a shared list. When the response arrives, parseNotifyList joins each
 * notification with its user and note entries, appends the results to that list and refreshes the
 * adapter. A confirmation dialog can empty the list locally.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.adapter.NoticeLikeAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NotifyInfo;
import com.talrevel.deedau.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeLikeActivity extends Activity {

	private NoticeLikeAdapter noticeAdapter;
	private ListView noticeList;
	/**
	 * Backs the adapter. The same instance is cleared in place rather than replaced, so the
	 * adapter keeps pointing at the list that parseNotifyList fills.
	 */
	private List<NotifyInfo> notifyInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_like_activity);
		initActionBar();
		initViews();

	}

	private void initViews() {

		noticeList = (ListView) findViewById(R.id.noticeLikeList);
		notifyInfos = new ArrayList<NotifyInfo>();
		// getNotifyList only starts the request, so the adapter is built over an empty list. Rows
		// appear once the response is parsed and notifyDataSetChanged runs.
		try {
			getNotifyList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		noticeAdapter = new NoticeLikeAdapter(this,notifyInfos);
		noticeList.setAdapter(noticeAdapter);
	}
	private void initActionBar() {
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.layout_title);
		ImageView backView = (ImageView) layoutTitle.findViewById(R.id.img_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView txtTitle = (TextView) layoutTitle.findViewById(R.id.txt_title);
		txtTitle.setText("踩我的");
	}

	
	/**
	 * After confirmation this clears only the in-memory list and redraws; no request is sent here.
	 */
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(NoticeLikeActivity.this);

			builder.setMessage("清空后您将不会看到这些通知");

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Xoa danh sach thong bao
					notifyInfos.clear();
					noticeAdapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The response is handled in the callback, so this returns before any data arrives. Callers
	 * cannot read notifyInfos right after it.
	 */
	public void getNotifyList() throws Exception {
		// Khoi tao danh sach thong bao
		if (notifyInfos != null) {
			notifyInfos.clear();
		} else {
			notifyInfos = new ArrayList<NotifyInfo>();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://notes-server.example:443/api/notify/likes/";
		RequestParams params = new RequestParams();
		// Them token vao header
		if (UserInfoKeeper.isLogin()) {
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only a 200 response is parsed, and the body is decoded with the platform default
				// charset. Parse or network failures are only logged, so the list stays as it was.
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						parseNotifyList(json);
					} catch (Exception e) {
						Log.w("DeeDau", "get notify fail " + e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.w("DeeDau", "get notify fail " + error.toString());
			}

		});
	}

	/**
	 * Expects a JSON object with notifyList, userList and noteList arrays. For each notification
	 * it looks up the matching user by id and the matching note by id, builds a NotifyInfo and
	 * appends it. This relies on noticeAdapter being set before a response is parsed.
	 */
	@SuppressLint("NewApi")
	public void parseNotifyList(String json) throws Exception {
		// Doi tuong Json
		try {
			JSONObject jsonObject = new JSONObject(json);
			Log.i("Json Object :", jsonObject.toString());
			JSONArray notifyArray = jsonObject.getJSONArray("notifyList");
			JSONArray userArray = jsonObject.getJSONArray("userList");
			JSONArray noteArray = jsonObject.getJSONArray("noteList");
			// A JSONException anywhere, such as a missing key, ends the whole loop. Items already
			// added are kept and the adapter is still notified.
			for (int i = 0; i < notifyArray.length(); i++) {
				JSONObject notifyArrayitem = notifyArray.getJSONObject(i);
				String comment = notifyArrayitem.getString("comment");
				String type = notifyArrayitem.getString("type");
				System.out.println("Type = " + type);
				String datetime = notifyArrayitem.getString("dateTime");
				int commentid = notifyArrayitem.getInt("commentId");
				int tocommentuser = notifyArrayitem.getInt("toCommentUser");
				int userid = notifyArrayitem.getInt("userId");
				int noteid = notifyArrayitem.getInt("noteId");
				// Thông tin về user
				String userimage = "";
				String usernickname = "";
				String noteimageurl = "";
				boolean iattention = false;
				int userType = 0;
				// Only entries whose type is exactly "like" are added; all other types are
				// skipped.
				if (type.equals("like")) {
					// Hinh anh va nick name user
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject userArrayitem = userArray.getJSONObject(j);
						int usersid = userArrayitem.getInt("id");
						if (usersid == userid) {
							userimage = userArrayitem.getString("avatar");
							iattention = userArrayitem.getBoolean("iFollow");
							// The avatar is prefixed only when non-empty. For example, userid 7
							// and avatar "a.jpg" give ".../static/7/avatar/a.jpg". If no user
							// matches, the image and nickname stay "", iattention stays false and
							// userType stays 0.
							if (userimage != null && !userimage.isEmpty()) {
								userimage = "https://notes-server.example:443/static/" + userid + "/avatar/"
										+ userimage;
							}
							usernickname = userArrayitem.getString("nickName");
							userType = userArrayitem.getInt("userType");
							break;
						}
					}
					for (int k = 0; k < noteArray.length(); k++) {
						// Hinh anh bai viet
						JSONObject noteArrayitem = noteArray.getJSONObject(k);
						int listnoteid = noteArrayitem.getInt("id");
						int listuserid = noteArrayitem.getInt("userId");
						// The note image path uses the note's own userId, not the notifier's. Only
						// the first entry of images is used, and an empty array throws the
						// JSONException that ends parsing.
						if (noteid == listnoteid) {
							// anh
							JSONArray imageArray = noteArrayitem.getJSONArray("images");
							imageArray.getJSONObject(0).getString("thumUrl");
							String picUrl = imageArray.getJSONObject(0).getString("url");
							noteimageurl = "https://notes-server.example:443/static/" + listuserid + "/images/"
									+ picUrl;
							break;
						}
					}
					// The follow flag is passed as the text "true" or "false".
					NotifyInfo notifyInfo = new NotifyInfo(comment, userid, datetime, tocommentuser, type, noteid,
							userimage, noteimageurl, usernickname, userType, "" + iattention, commentid);
					notifyInfos.add(notifyInfo);
				}
			}
		} catch (JSONException e) {

		}
		// Runs after both a complete parse and a JSONException, so the list is redrawn either way.
		noticeAdapter.notifyDataSetChanged();
	}

}
