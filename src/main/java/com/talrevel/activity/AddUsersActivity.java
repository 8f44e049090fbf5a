/*
 * Shows the users that match a search key passed in the starting intent. onCreate reads the key,
 * builds the list and its adapter over usersInfo, then asks for the first page. searchUsersList
 * sends the request, and parseUserObject turns the reply into UserInfo rows or a not-found dialog.
 * The loading text doubles as a retry button: it is made unclickable while a request runs, and
 * clickable again with the failure text when the request or parsing fails.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevel.adapter.UserListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfo;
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

public class AddUsersActivity extends Activity {
	
	private String searchkey;
	private UserListAdapter adapter;
	private ListView userList;
	private TextView loadTex;
	/**
	 * Backing list handed to the adapter in initViews. Rows are appended to it and the adapter is
	 * then told to redraw.
	 */
	private List <UserInfo> usersInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.my_searchusers);
		
		usersInfo = new ArrayList<UserInfo>();
		
		try {
			// A missing extras bundle is only logged, leaving searchkey null.
			searchkey = (String)getIntent().getExtras().get("searchkey");
		} catch (Exception e) {
			Log.e("DeeDau","Add users Activity  Exception: "+e.toString() );
		}
		
		initViews();
		// If searchkey is null, isEmpty throws and the catch swallows it. So a missing or empty
		// key sends no request.
		try {
			if(!searchkey.isEmpty()){
			 searchUsersList(searchkey,1,10);
			}
		} catch (Exception e) {
		}
		

		
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
          finish();
          break;
        default:
          break;
          }
		return true;
	}
	/**
	 * Replaces the action bar title area with a custom text layout. The left text acts as a back
	 * button and the right text is hidden.
	 */
	@SuppressLint("NewApi") @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);        
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_text_title);
		TextView title = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionBarTextTitle);
		TextView rightText=(TextView)actionBar.getCustomView().findViewById(R.id.actionBarRightText);
		TextView leftText=(TextView)actionBar.getCustomView().findViewById(R.id.actionBarLeftText);
		title.setText("搜索结果");
		leftText.setText("返回");
		leftText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightText.setVisibility(View.GONE);

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.show();
		
		
	return true;
	}
	private void initViews() {
		userList = (ListView) this.findViewById(R.id.searchusersList);
		
		adapter = new UserListAdapter(usersInfo, this);
		userList.setAdapter(adapter);
		loadTex=(TextView)this.findViewById(R.id.searchuserLoadingText);
		// Tapping the loading text retries from page 1 with 10 results, the same request that
		// onCreate makes.
		loadTex.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadTex.setText("加载中...");
				try {
					if(!searchkey.isEmpty()){
					 searchUsersList(searchkey,1,10);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Disables retry taps while the request is in flight. The token header is added only for a
	 * logged-in user with a non-empty token. Only a 200 reply is parsed; transport failures
	 * restore the retry text and log the error.
	 */
	public void  searchUsersList(String searchstr,int  page, int pageNum) throws Exception{
		loadTex.setClickable(false);
		AsyncHttpClient client=new AsyncHttpClient();
		String url = "https://app.example:443/api/search/user/";
		RequestParams params = new RequestParams();
		params.put("page",page);
		params.put("pageNum", pageNum);
		params.put("searchKey", searchstr);
		if (UserInfoKeeper.isLogin()) {			
			String tokenName=UserInfoKeeper.getToken();
			if(!tokenName.isEmpty()){
				client.addHeader("token",  tokenName);
			}			
		}
		client.get(url, params, new AsyncHttpResponseHandler() {	
			@Override
			public void onSuccess(int statuscode, Header[] headers,
					byte[] responsebody) {
				if(statuscode==200){
					String responseStr=new String(responsebody);
					try {
						 parseUserObject(responseStr);
					} catch (Exception e) {
						
					}
				}
				
			}			
			@Override
			public void onFailure(int statuscode, Header[] headers,
					byte[] responsebody, Throwable error) {
				loadTex.setText("加载失败，点击重新加载");
				loadTex.setClickable(true);	
				Log.e("DeeDau","Add user client failure "+error.toString() );
			}
		});
		
	}
	
	/**
	 * An empty userList shows a dialog whose button closes the activity. Otherwise each entry
	 * becomes a UserInfo appended to usersInfo, and the adapter is notified once after the loop.
	 */
	public void parseUserObject(String responseString) throws Exception{
		// The loading text is hidden before parsing; a malformed body brings it back as the retry
		// control.
		loadTex.setVisibility(View.GONE);
		try {
			JSONObject responseobject=new JSONObject(responseString);
			
			JSONArray userArray=responseobject.getJSONArray("userList");
			if (userArray.length() <= 0) {
				new AlertDialog.Builder(this)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {								
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						finish();
					}
				}).setTitle("很抱歉，地道8没有该用户").show();
				
			} else {
				for(int j=0;j<userArray.length();j++){
					JSONObject userArrayitem = userArray.getJSONObject(j);
					int userinfoid=userArrayitem.getInt("id");
					String nickName = userArrayitem.getString("nickName");
					String userAvatar = userArrayitem.getString("avatar");
					int userType = userArrayitem.getInt("userType");
					boolean  iFollow=userArrayitem.getBoolean("iFollow");
					// The avatar stays an empty string when the server gives none. Otherwise it is
					// a static path of id, avatar folder and file name: id 42 with a.png gives
					// 42/avatar/a.png after the static base.
					String userAvatarUrl = "";
					if (userAvatar != null && !userAvatar.isEmpty())
						userAvatarUrl = "https://app.example:443/static/"+ userinfoid + "/avatar/"
								+ userAvatar;
					UserInfo  temp = new UserInfo();
					if (nickName != null)
						temp.nickname = nickName;
					if (userinfoid != -1)
						temp.userid = userinfoid;
					if (userAvatarUrl != null)
						temp.avatar = userAvatarUrl;
						temp.userType = userType;
						// The follow flag is kept as the text true or false.
						temp.isIAttentioned=""+iFollow;
						if(usersInfo!=null){
							// Rows are added only while a user is logged in. For a guest the list
							// stays empty even when the reply had entries.
							if(UserInfoKeeper.isLogin()){
								usersInfo.add(temp);
							}
						}
				
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				
				
			}
			
			
		} catch (JSONException e) {
			loadTex.setText("加载失败，点击重新加载");
			loadTex.setVisibility(View.VISIBLE);
			loadTex.setClickable(true);
		}
		
	}
	
}
