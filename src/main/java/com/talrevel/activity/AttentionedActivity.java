/*
 * Shows a paged list of the users that a given user follows, with pull-to-refresh and load-more.
 * The shared page field drives paging: load-more raises it before each request, refresh resets it
 * to 1, and load-more failures lower it again. getFriendsList checks the network and sends the
 * request. parseUserObject clears the list on page 1, appends the new rows, then tells the refresh
 * header and the list footer whether more pages may follow. The user id and nickname come from the
 * intent extras and are read after the views are set up.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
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

public class AttentionedActivity extends Activity {
	private String userId;
	private String nickNameStr;
	private UserListAdapter adapter;
	private PullableListView friendsList;
	private MyCustomPtrFrameLayout friendsRefresh;
	private List<UserInfo> friendsInfo;
	// 标题
	private TextView titleTextView;
	/**
	 * Starts at 0, so the first load-more asks for page 1.
	 */
	private int page=0;
	/**
	 * Page size sent to the server. It is also used to decide whether the last page has been
	 * reached.
	 */
	private final int pageNum=20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_followers);
		initViews();
		try {
			Bundle bundle= this.getIntent().getExtras();
			userId = (String) bundle.get("userid");
			nickNameStr = (String) bundle.get("nickname");
			if(userId!=null){
				Log.i("DeeDau","AttentionedActivity get userid success "+userId );
				}
			else{
				Log.w("DeeDau","AttentionedActivity get userid fail ");
				}
		} catch (Exception e) {
			Log.e("DeeDau","AttentionedActivity userid Exception: "+e.toString() );
		}
		initActionBar();
	}
	private void initActionBar() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_title);
		titleTextView = (TextView) layout.findViewById(R.id.txt_title);
		// Viewing one's own list gets a fixed title. Anyone else's list uses the passed nickname
		// followed by a suffix.
		if(userId!=null&&userId.equals(UserInfoKeeper.getUserId())){
			titleTextView.setText("我关注的人");
		}else{
			titleTextView.setText(nickNameStr+"关注的人");
		}
	}
	@SuppressLint("ResourceAsColor") private void initViews() {
		friendsList = (PullableListView) this.findViewById(R.id.followerList);
		friendsInfo = new ArrayList<UserInfo>();
		adapter = new UserListAdapter(friendsInfo, this);
		friendsList.setAdapter(adapter);
		friendsRefresh= (MyCustomPtrFrameLayout) this
				.findViewById(R.id.followerRefresh);
		   friendsList.setOnLoadListener(
		   new PullableListView.OnLoadListener() { @Override public void
			   onLoad(PullableListView pullableListView) {
			    // The page is raised before the request and rolled back when it fails.
			    page++;	
			    try { 
					  getFriendsList(page,pageNum); 
				} catch (Exception e) {	
					Log.e("DeeDau","get friends list Exception"+e.toString()); 
				}
			   } });
		  // pull to refresh
			friendsRefresh.setPtrHandler(new PtrHandler() {
					
					// Refresh restarts from page 1 and calls resumeLoad, so load-more works again
					// after an earlier removeLoad.
					@Override
					public void onRefreshBegin(PtrFrameLayout frame) {
						 page = 1;									
						 // reset state of ListView
						 friendsList.resumeLoad();
						  try { 
							  getFriendsList(page,pageNum); 
						} catch (Exception e) {	
						  Log.e("DeeDau","get friends list Exception"+e.toString()); 
						} 
					}
					
					// Refresh is allowed only when the list has rows and is scrolled to its very
					// top. With an empty list the pull is refused.
					@Override
					public boolean checkCanDoRefresh(PtrFrameLayout frame,
							View content, View header) {
						return friendsList.getAdapter().getCount() > 0 &&
								friendsList.getFirstVisiblePosition() == 0 &&
								friendsList.getChildAt(0).getTop() == 0;
					}
				});

	}
	
	
	/**
	 * Inside this method the parameter page shadows the field. That is why the rollbacks write
	 * this.page and the outer class's page explicitly.
	 */
	public void getFriendsList(int page,int pageNum) throws Exception {
		// With no network, a refresh is stopped with a toast; a load-more is ended and its page
		// rolled back.
		if(!BaseTools.isNetworkConnected(DeeDauActivity.context)){           	
        	Log.e("DeeDau","网络连接不可用，请检查网络!!!");
        	if(friendsRefresh.isRefreshing()){
        		friendsRefresh.refreshComplete();
        		Toast.makeText(this, "网络故障，更新关注失败！", Toast.LENGTH_SHORT).show();
        	}else{
        		this.page--;
        		friendsList.finishLoading();
        	}
        }else{
        	AsyncHttpClient client = new AsyncHttpClient();
    		String url = "https://app.example:443/api/following/" + userId + "/";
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
    			public void onSuccess(int statuscode, Header[] headers,
    					byte[] responsebody) {
    				// Only a 200 reply is parsed. Exceptions from parsing other than JSONException
    				// are swallowed here.
    				if (statuscode == 200) {
    					String responseStr = new String(responsebody);
    					try {
    						parseUserObject(responseStr, "following");
    					} catch (Exception e) {

    					}
    				}

    			}

    			@Override
    			public void onFailure(int statuscode, Header[] headers,
    					byte[] responsebody, Throwable error) {
    				// Whether the failed call was a refresh or a load-more is told apart by the
    				// refresh header's state.
    				if(friendsRefresh.isRefreshing()){
    	        		friendsRefresh.refreshComplete();
    	        		Toast.makeText(AttentionedActivity.this, "更新关注失败！", Toast.LENGTH_SHORT).show();
    	        	}else{
    	        		AttentionedActivity.this.page--;
    	        		friendsList.finishLoading();
    	        	}
    			}
    		});

        }
	}

	public void parseUserObject(String responseString, String type)
			throws Exception {
		// Page 1 replaces the list; later pages append to it.
		if (page == 1) {
			friendsInfo.clear();
		}
		try {
			JSONObject responseobject = new JSONObject(responseString);
			JSONArray userArray = responseobject.getJSONArray("userList");
			for (int j = 0; j < userArray.length(); j++) {
				JSONObject userArrayitem = userArray.getJSONObject(j);
				
				int userinfoid = userArrayitem.getInt("id");
				String nickName = userArrayitem.getString("nickName");
				String userAvatar = userArrayitem.getString("avatar");
				int userType = userArrayitem.getInt("userType");
				boolean iFollow=userArrayitem.getBoolean("iFollow");
				// The avatar path is empty when none is given. Otherwise it is id, avatar folder
				// and file name after the static base.
				String userAvatarUrl = "";
				if (userAvatar != null && !userAvatar.isEmpty()) {
					userAvatarUrl = "https://app.example:443/static/"
							+ userinfoid + "/avatar/" + userAvatar;
				}
				UserInfo temp = new UserInfo();
				if (nickName != null)
					temp.nickname = nickName;
				if (userinfoid != -1)
					temp.userid = userinfoid;
				if (userAvatarUrl != null)
					temp.avatar = userAvatarUrl;
				temp.isIAttentioned=""+iFollow;
				temp.userType = userType;
				// When a logged-in user views their own following list, their own entry is
				// skipped: with UserInfoKeeper.userId 7 and userId 7, a row with id 7 is not
				// added. Other users' lists, and guests, get every row.
				if (friendsInfo != null){
					if(UserInfoKeeper.isLogin()){
						if(userId.equals(UserInfoKeeper.userId)){
							if(Integer.valueOf(UserInfoKeeper.userId)!=userinfoid){						
								friendsInfo.add(temp);
							}
						}else{
							friendsInfo.add(temp);
						}
					}else{
						friendsInfo.add(temp);
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if(friendsRefresh.isRefreshing()){
					friendsRefresh.refreshComplete();
				}
				// A short page ends paging. For example, 13 rows with pageNum 20 calls removeLoad,
				// while exactly 20 rows keeps load-more available.
				if(userArray.length()<pageNum){
					friendsList.removeLoad();
				}else{
					friendsList.finishLoading();
				}
			}

		} catch (JSONException e) {
			// A malformed reply still redraws whatever rows exist, and closes both the refresh
			// header and the loading footer.
			adapter.notifyDataSetChanged();
			if(friendsRefresh.isRefreshing()){
				friendsRefresh.refreshComplete();
			}
			friendsList.finishLoading();
		}
	}
}
