/*
 * Shows a paged list of the users who follow the account whose id arrives in the launch extras.
 * Pulling down reloads page 1, and reaching the end of the list loads the next page. Both gestures
 * set the shared page field and call getFollowersList. That method sends a GET with the page and a
 * page size of 20 and, on success, passes the body to parseUserObject. parseUserObject fills the
 * same list the adapter was built over, so notifyDataSetChanged is enough to redraw. The page
 * field is read by parseUserObject rather than passed in, and it is stepped back after a failed
 * load-more so the next attempt asks for the same page again.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.UserListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends Activity {

	private TextView titleTextView;
	private PullableListView followerList;
	private MyCustomPtrFrameLayout followerRefresh;

	private String userId;
	private String nickNameStr;
	/**
	 * The adapter holds this same list instance, so rows are changed in place and never by
	 * replacing the list.
	 */
	private List<UserInfo> followersInfo;

	private UserListAdapter adapter = null;
	/**
	 * Starts at 0, so the first load-more raises it to 1 and fetches the first page.
	 */
	private int page = 0;
	private final int pageNum = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_followers);

		// Must exist before initViews, which hands this instance to the adapter.
		followersInfo = new ArrayList<UserInfo>();

		// With no extras, bundle is null, the exception is logged and userId stays null.
		try {
			Bundle bundle = this.getIntent().getExtras();
			userId = (String) bundle.get("userid");
			nickNameStr = (String) bundle.get("nickname");
			if (userId != null) {
				Log.i("DeeDau", "FollowersActivity get userid success "
						+ userId);
			} else {
				Log.w("DeeDau", "FollowersActivity get userid fail ");
			}
		} catch (Exception e) {
			Log.e("DeeDau", "Followers Activity userid Exception: " + e.toString());
		}

		initViews();
		initActionBar();
	}

	private void initActionBar() {
		RelativeLayout layout_title_root = (RelativeLayout) findViewById(R.id.layout_title);
		titleTextView = (TextView) layout_title_root
				.findViewById(R.id.txt_title);
		// TextUtils.equals also treats two nulls as equal, so a missing id with no stored user id
		// gets the own-list title.
		if (TextUtils.equals(userId, UserInfoKeeper.getUserId())) {
			titleTextView.setText("我的粉丝");
		} else {
			titleTextView.setText(nickNameStr + "的粉丝");
		}
	}

    @SuppressLint("ResourceAsColor")
    private void initViews() {

		followerList = (PullableListView) findViewById(R.id.followerList);
		adapter = new UserListAdapter(followersInfo, FollowersActivity.this);
		followerList.setAdapter(adapter);

		followerRefresh = (MyCustomPtrFrameLayout) findViewById(R.id.followerRefresh);

		followerList.setOnLoadListener(new PullableListView.OnLoadListener() {
			@Override
			public void onLoad(PullableListView view) {
				// The page number is raised before the request and rolled back if the load-more
				// fails.
				page = page + 1;
				try {
					getFollowersList(page, pageNum);
					System.out.println("触发加载更多的监听器,page = " + page);
				} catch (Exception e) {
					Toast.makeText(FollowersActivity.this,
                        "获取粉丝信息失败",
                        Toast.LENGTH_LONG).show();
				}
			}
		});

		followerRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Refresh is allowed only when the list has rows and its first row sits at the top
				// edge, so an empty list can be filled only through load-more.
				return followerList.getAdapter().getCount() > 0
						&& followerList.getFirstVisiblePosition() == 0
						&& followerList.getChildAt(0).getTop() == 0;
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Page 1 makes parseUserObject clear the old rows before adding the new ones.
				page = 1;
				followerList.resumeLoad();
				try {
					getFollowersList(page, pageNum);
					System.out.println("触发下拉刷新,page = " + page);
				} catch (Exception e) {
					Toast.makeText(FollowersActivity.this,
                        "获取粉丝信息失败",
                        Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void getFollowersList(int page, int pageNum) throws Exception {
		// When offline no request is sent: an ongoing refresh is closed, or a load-more is
		// finished and its page rolled back.
		if (!BaseTools.isNetworkConnected(DeeDauActivity.context)) {
			Log.e("DeeDau", "网络连接不可用，请检查网络!!!");
			// isRefreshing tells which gesture started this call, so the right indicator is
			// closed.
			if (followerRefresh.isRefreshing()) {
				followerRefresh.refreshComplete();
				Toast.makeText(this, "网络故障，更新收藏失败！",
						Toast.LENGTH_SHORT).show();
			} else {
				// this.page is needed because the parameter named page hides the field.
				this.page--;
				followerList.finishLoading();
			}
		} else {
			// A new client is made on each call; the token header is added only when logged in and
			// the token is not empty.
			AsyncHttpClient client = new AsyncHttpClient();
			String url = "https://api-server.example:443/api/follower/" + userId
					+ "/";
			RequestParams params = new RequestParams();
			params.put("page", page);
			params.put("pageNum", pageNum);
			if (UserInfoKeeper.isLogin()) {
				String tokenName = UserInfoKeeper.getToken();
				if (!tokenName.isEmpty()) {
					client.addHeader("token", tokenName);
				}
			}
			client.get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// A success with any other status parses nothing, and exceptions from parsing
					// are dropped here.
					if (statusCode == 200) {
						String json = new String(responseBody);
						try {
							parseUserObject(json, "follower");
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onFinish() {
					if (followerRefresh.isRefreshing()) {
						followerRefresh.refreshComplete();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (followerRefresh.isRefreshing()) {
						followerRefresh.refreshComplete();
						Toast.makeText(FollowersActivity.this, "更新粉丝失败！",
								Toast.LENGTH_SHORT).show();
					} else {
						// The field is named explicitly because the enclosing method's page
						// parameter hides it.
						FollowersActivity.this.page--;
						followerList.finishLoading();
					}
				}
			});
		}
	}

	/**
	 * The type argument is not read. The list is cleared only when page is 1, so refresh replaces
	 * the rows and later pages append to them. Any missing field throws a JSONException, which
	 * ends the page partway; the rows read so far are shown and the load is finished.
	 */
	public void parseUserObject(String json, String type) throws Exception {
		try {
			// Reads the field, not a parameter: a refresh has just set it to 1.
			if (page == 1) {
				followersInfo.clear();
			}
			Log.i("DeeDau", "get follow info data" + json);
			JSONObject jsonObject = new JSONObject(json);
			JSONArray userArray = jsonObject.getJSONArray("userList");
			for (int j = 0; j < userArray.length(); j++) {
				JSONObject userArrayitem = userArray.getJSONObject(j);
				int userinfoid = userArrayitem.getInt("id");
				String nickName = userArrayitem.getString("nickName");
				String userAvatar = userArrayitem.getString("avatar");
				int userType = userArrayitem.getInt("userType");
				boolean iFollow = userArrayitem.getBoolean("iFollow");

				// For example, id 42 and avatar a.png give .../static/42/avatar/a.png; an empty
				// file name leaves the URL empty.
				String userAvatarUrl = "";
				if (userAvatar != null && !userAvatar.isEmpty()) {
					userAvatarUrl = "https://api-server.example:443/static/"
							+ userinfoid + "/avatar/" + userAvatar;
				}

				UserInfo temp = new UserInfo();
				temp.userType = userType;
				if (nickName != null) {
					temp.nickname = nickName;
				}
				if (userinfoid != -1) {
					temp.userid = userinfoid;
				}
				if (userAvatarUrl != null) {
					temp.avatar = userAvatarUrl;
				}
				// Stored as the string "true" or "false".
				temp.isIAttentioned = "" + iFollow;
				if (followersInfo != null) {
					if (UserInfoKeeper.isLogin()) {
						// in one's own follower list, leave oneself out
						if (userId.equals(UserInfoKeeper.userId)) {
							// The stored own id is parsed as an int to compare with the row's
							// numeric id; a non-numeric stored id throws here.
							if (Integer.valueOf(UserInfoKeeper.userId)
									.intValue() != userinfoid) {
								followersInfo.add(temp);
							}
						} else {
							followersInfo.add(temp);
						}
					} else {
						followersInfo.add(temp);
					}
				}
			}

			if (null != adapter) {
				adapter.notifyDataSetChanged();
				// A page shorter than pageNum, for example 13 of 20 rows, is taken as the last
				// one, so load-more is removed; a full page keeps it available.
				if (userArray.length() < pageNum) {
					followerList.removeLoad();
				} else {
					followerList.finishLoading();
				}
			}

		} catch (JSONException e) {
			// Shows whatever rows were added before the missing field.
			adapter.notifyDataSetChanged();
			followerList.finishLoading();
		}
	}

}
