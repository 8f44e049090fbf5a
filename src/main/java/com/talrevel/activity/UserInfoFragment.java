/*
 * Shows the signed-in user's profile header and a paged list of that user's notes, or a signed-out
 * placeholder with a sign-up button. The header is filled from the static fields of UserInfoKeeper
 * by updateView, or reset by setView when no one is logged in. Notes arrive only through
 * getUserNoteList: pull-to-refresh and onEvent request page 1, and load-more requests the next
 * page. The async success callback hands the JSON to parseUserNoteList. That method rewrites the
 * UserInfoKeeper counters, appends NoteInfo entries to notesInfos (the list MeListAdapter was
 * built over), and calls updateView again so the new counts appear. onActivityResult removes a
 * note that another screen reports as deleted.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.MeListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.db.UserInfoMessageEvent;
import com.talrevel.deedau.R;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页，显示本人的userinfo
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener, PtrHandler {
    TextView actionBarText;
    private TextView nickName;
    private TextView sign;
    private TextView followerText;
    private TextView friendsText;
    private TextView favoriteText;
    private TextView footText;
    private CircleImageView userAvatar;
    private ImageView vipView;
    private ImageView genderImage;
    private RelativeLayout layout_title;
    private ImageView searchUser;
    private ImageView setting;
    private LinearLayout unloginMainLayout;
    private Button signup;
    private MyCustomPtrFrameLayout refreshLayout;
    private PullableListView notesList;
    /**
     * Built over notesInfos in initViews; code that changes notesInfos calls notifyDataSetChanged
     * on this adapter afterwards.
     */
    public MeListAdapter notesAdapter;
    public List<NoteInfo> notesInfos;
    
    /**
     * Index of the last requested page: refresh and onEvent set it to 1, load-more adds one, and a
     * failed load-more takes one off again.
     */
    private int page = 0;
    private int timeout = 5000;
    /**
     * Page size sent as "pageNum"; a response with fewer notes than this is treated as the last
     * page and turns load-more off.
     */
    private int pageNum = 6;
    private TextView titleView;

    /**
     * Avatar display options: me_avatar stands in while loading, for an empty URI and on failure,
     * and RGB_565 uses two bytes per pixel instead of four.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.me_avatar) // 设置图片下载期间显示的图片
            .showImageForEmptyUri(R.drawable.me_avatar) // 设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.me_avatar) // 设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示
            .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
            .build();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The order matters: updateView uses views found by both init methods, including setting
        // and searchUser from initActionBar.
        View rootView = inflater.inflate(R.layout.activity_me, container, false);
        initActionBar(rootView);
        initViews(rootView);
        updateView();
        return rootView;
    }

    /**
     * Sets the left title icon to open user search and the right one to open settings, and titles
     * the bar with the nickname when logged in.
     */
    private void initActionBar(View rootView) {
        layout_title = (RelativeLayout) rootView.findViewById(R.id.layout_title);
        searchUser = (ImageView) layout_title.findViewById(R.id.img_left);
        searchUser.setImageResource(R.drawable.icon_adduser);
        searchUser.setOnClickListener(UserInfoFragment.this);
        setting = (ImageView) layout_title.findViewById(R.id.img_right);
        setting.setImageResource(R.drawable.me_setting);
        setting.setVisibility(View.VISIBLE);
        setting.setOnClickListener(UserInfoFragment.this);
        titleView = (TextView) layout_title.findViewById(R.id.txt_title);
        // When logged out, searchUser keeps its layout visibility here; setView, reached through
        // updateView, then hides it.
        if(UserInfoKeeper.isLogin()){
        	titleView.setText(UserInfoKeeper.getNickName());
        	searchUser.setVisibility(View.VISIBLE);
        }else{
        	titleView.setText("个人资料");
        }
    }

    @Override
    public void onClick(View v) {
        // Settings and user search open for anyone; the header, followers, friends, favorites and
        // footprint entries do nothing unless a user is logged in.
        switch(v.getId()){
            case R.id.img_right:
                startActivity(new Intent(getActivity(),SettingActivity.class));
                break;
            case R.id.meHeadLayout:
                    if(UserInfoKeeper.isLogin()){
                        startActivity(new Intent(getActivity(),MyInfoActivity.class));
                    }
                break;
            case R.id.img_left:
                    startActivity(new Intent(getActivity(),UserSearchActivity.class));
                break;
            case R.id.meFollowersLayout:
                    if(UserInfoKeeper.isLogin()){
                        Intent followersIntent = new Intent(getActivity(),FollowersActivity.class);
                        // Both the followers and the friends screens get the current user's id and
                        // nickname under the keys "userid" and "nickname".
                        followersIntent.putExtra("userid", UserInfoKeeper.userId);
                        followersIntent.putExtra("nickname",UserInfoKeeper.nickName);
                        startActivity(followersIntent);
                    }

                break;
            case R.id.meFriendsLayout:
                    if(UserInfoKeeper.isLogin()){
                        Intent friendsIntent = new Intent(getActivity(),AttentionedActivity.class);
                        friendsIntent.putExtra("userid",UserInfoKeeper.userId);
                        friendsIntent.putExtra("nickname",UserInfoKeeper.nickName);
                        startActivity(friendsIntent);
                    }
                break;
            case R.id.meFavoriteLayout:
                    if(UserInfoKeeper.isLogin()){
                    	startActivity(new Intent(DeeDauActivity.context,FavoriteActivity.class));
                    }
                break;
            case R.id.meFootLayout:
                    if(UserInfoKeeper.isLogin()){
                        Intent footIntent = new Intent(getActivity(),MapFootActivity.class);
                        footIntent.putExtra("userid", UserInfoKeeper.userId);
                        // The footprint screen also gets the stored note count under "footnum".
                        footIntent.putExtra("footnum", UserInfoKeeper.footNum);
                        footIntent.putExtra("nickname",UserInfoKeeper.nickName);
                        startActivity(footIntent);
                    }
                break;
        }
    }

    @SuppressLint("ResourceAsColor") 
    private void initViews(View rootView) {
        userAvatar = (CircleImageView) rootView.findViewById(R.id.meHeadImage);
        vipView =(ImageView)rootView.findViewById(R.id.vipIcon);
        nickName = (TextView) rootView.findViewById(R.id.meNickName);
        sign = (TextView) rootView.findViewById(R.id.meSign);
        followerText = (TextView) rootView.findViewById(R.id.meFollowersNum);
        friendsText = (TextView) rootView.findViewById(R.id.meFriendsNum);
        favoriteText = (TextView) rootView.findViewById(R.id.meFavoriteNum);
        footText = (TextView) rootView.findViewById(R.id.meFootNum);
        genderImage = (ImageView) rootView.findViewById(R.id.meGender);
        ((LinearLayout)rootView.findViewById(R.id.meHeadLayout)).setOnClickListener(UserInfoFragment.this);
        ((LinearLayout) rootView.findViewById(R.id.meFollowersLayout)).setOnClickListener(UserInfoFragment.this);
        ((LinearLayout) rootView.findViewById(R.id.meFriendsLayout)).setOnClickListener(UserInfoFragment.this);
        ((LinearLayout) rootView.findViewById(R.id.meFavoriteLayout)).setOnClickListener(UserInfoFragment.this);
        ((LinearLayout) rootView.findViewById(R.id.meFootLayout)).setOnClickListener(UserInfoFragment.this);
        //我的笔记列表
        notesList = (PullableListView) rootView.findViewById(R.id.meMyNotes);
        // Later code clears, adds to and removes from this same list instance, then notifies the
        // adapter.
        notesInfos= new ArrayList<NoteInfo>();
        notesAdapter = new MeListAdapter(getActivity(),notesInfos,notesList);
        notesList.setAdapter(notesAdapter);
        //下拉刷新
        refreshLayout = (MyCustomPtrFrameLayout)rootView.findViewById(R.id.meSwipeRefreshLayout);
        refreshLayout.setPtrHandler(this);
        //加载更多
        notesList.setOnLoadListener(new PullableListView.OnLoadListener() {
			@Override
			public void onLoad(PullableListView pullToRefreshLayout) {
				Log.d("DeeDau", "load my notes");
				// The page advances before the request is made; for example, a load-more from page
				// 2 requests page 3, and the failure handler restores 2.
				page++;
				// The request runs asynchronously, so this catch only sees exceptions raised while
				// building it, not network or parse errors.
				try {
					getUserNoteList(page,pageNum);
				} catch (Exception e) {
					Log.e("DeeDau", "FavoriteActivity onCreate()\n"+e.toString());
				}
			}
        });
        //显示未登录信息
        unloginMainLayout = (LinearLayout) rootView.findViewById(R.id.userUnLoginLayout);
        // Only reachable in the signed-out layout; it opens VistorActivity.
        signup = (Button) rootView.findViewById(R.id.userToSignup);
        signup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeeDauActivity.context,VistorActivity.class));
			}
		});
    }

    /**
     * With a logged-in user, copies every header value from UserInfoKeeper into the views;
     * otherwise falls back to the placeholder state.
     */
    private void updateView() {
    	if(UserInfoKeeper.isLogin()){
    		unloginMainLayout.setVisibility(View.GONE);
			setting.setVisibility(View.VISIBLE);
			searchUser.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.VISIBLE);
			
    		ImageLoader.getInstance().displayImage(UserInfoKeeper.getAvatarUrl(), userAvatar, options);
            // A null or empty signature blanks the line rather than leaving the previous text.
            if(UserInfoKeeper.signature!= null && !UserInfoKeeper.signature.isEmpty()){
                sign.setText(UserInfoKeeper.signature);
            }else{
            	sign.setText("");
            }
            
            // A null or empty nickname shows the fixed fallback label instead.
            if(UserInfoKeeper.getNickName() != null && !UserInfoKeeper.nickName.isEmpty()){
                nickName.setText(UserInfoKeeper.getNickName());
            }else{
            	nickName.setText("地道用户");
            }
            
            // The stored string is parsed, so a value of "007" shows as 7 and "-2" shows as "0"; a
            // null value leaves the previous text.
            if(UserInfoKeeper.friendsNum!=null){
                int currentNum = Integer.valueOf(UserInfoKeeper.friendsNum);
                if(currentNum > 0){
                    friendsText.setText(Integer.valueOf(UserInfoKeeper.friendsNum) + "");
                }else{
                    friendsText.setText("0");
                }
            }

            // The followers, favorites and footprint counts are shown as stored, and a null value
            // leaves the current text in place.
            if(UserInfoKeeper.followersNum!=null){
                followerText.setText(UserInfoKeeper.followersNum);
                System.out.println("followerText setText() = " + UserInfoKeeper.followersNum);
            }

            if(UserInfoKeeper.favoriteNum!=null){
                favoriteText.setText(UserInfoKeeper.favoriteNum);
                System.out.println("favoriteText setText() = " +  UserInfoKeeper.favoriteNum);
            }
            
            if(UserInfoKeeper.footNum != null){
                footText.setText(UserInfoKeeper.footNum);
                System.out.println("footText setText() = " +  UserInfoKeeper.footNum);
            }
            // Only user type 1 shows the VIP icon; any other type leaves the icon's visibility as
            // it was.
            if(Integer.valueOf(UserInfoKeeper.getUserType()) == 1){
                vipView.setVisibility(View.VISIBLE);
            }

            // Any gender value other than exactly "male" gets the female icon.
            if(UserInfoKeeper.gender.equals("male")){
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_male));
            }else{
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_female));
            }
            if (!TextUtils.isEmpty(UserInfoKeeper.getNickName()) && actionBarText != null)
                actionBarText.setText(UserInfoKeeper.getNickName());
    	}else{
    		setView();
    	}
    }
    /**
     * Signed-out placeholder: default avatar, texts and zero counts, the sign-up layout shown, and
     * the notes list and search icon hidden.
     */
    private void setView(){
		userAvatar.setImageResource(R.drawable.me_avatar);
        nickName.setText("昵称");
        sign.setText("发现，我们更地道");
        footText.setText("0");
        followerText.setText("0");
        friendsText.setText("0");
        favoriteText.setText("0");
        titleView.setText("个人资料");
        genderImage.setImageResource(R.drawable.icon_female);
        vipView.setVisibility(View.INVISIBLE);
        
        unloginMainLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        searchUser.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
    }
    
    /**
     * Sends a GET for one page of the current user's notes, with page and pageNum as query
     * parameters. The response is handled later on the callback, not before this method returns.
     */
    public void getUserNoteList(int page , int pageNum) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String userid = UserInfoKeeper.getUserId();
		String url = "https://notes-api.example:443/api/user/notes/" + userid + "/";
		RequestParams params = new RequestParams();
		params.put("page", page);
		params.put("pageNum", pageNum);
		// The token header is sent only for a logged-in user with a non-empty token.
		if (UserInfoKeeper.isLogin()) {
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty())
				client.addHeader("token", tokenName);
		}
		client.setTimeout(timeout);
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only status 200 is parsed; any other success status is ignored.
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						// Passes the page this request asked for, taken from the parameter, so a
						// later change to the field does not affect whether the list is cleared.
						parseUserNoteList(json, "mynote", page);
					} catch (Exception e) {
						Log.e("DeeDau", "UserInfoFragment json failed"+e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failure toast is shown only for pull-to-refresh failures. A failed load-more is
				// finished and its page rolled back.
				if(refreshLayout.isRefreshing()){
	            	refreshLayout.refreshComplete();
	            	Toast.makeText(DeeDauActivity.context, "更新失败，请检查网络", Toast.LENGTH_SHORT).show();
				} else {
					// The qualified name reaches the field because the method parameter page hides
					// it.
					UserInfoFragment.this.page--;
					notesList.finishLoading();
				}
				Log.e("DeeDau", "服务器连接失败: "+error.getMessage());
			}
		});
	}
    /**
     * Page 1 clears the list first, so a refresh replaces the notes while later pages append.
     * Every getXxx call throws JSONException on a missing key, and the catch below handles that.
     */
    public void parseUserNoteList(String json, String notetype,int page) throws Exception{
    	if(page==1)
    		notesInfos.clear();
        try {  
            JSONObject jsonObject = new JSONObject(json); 
            JSONArray noteArray = jsonObject.getJSONArray("noteList");
            JSONArray userArray = jsonObject.getJSONArray("userList");
            int followerNum = jsonObject.getInt("followerCount");
            int friendsNum = jsonObject.getInt("followingCount");
            int favoriteNum = jsonObject.getInt("favoriteCount");
            int footNum = jsonObject.getInt("noteCount");
            // The counts are stored as strings because updateView passes them straight to setText.
            UserInfoKeeper.followersNum = followerNum + "";
            UserInfoKeeper.friendsNum = friendsNum + "";
            UserInfoKeeper.footNum = footNum +"";
            // A favorite count of -1 leaves the previously stored value untouched.
            if(favoriteNum != -1)
            	UserInfoKeeper.favoriteNum = favoriteNum+"";
            System.out.println("parseUserNoteList = " + jsonObject.toString());
            // Parsing json  
            for (int i = 0; i < noteArray.length(); i++) {
                JSONObject noteArrayitem = noteArray.getJSONObject(i);
                String message = noteArrayitem.getString("message");
                String location = noteArrayitem.getString("location");
                String datetime = noteArrayitem.getString("dateTime");
                String strLat = noteArrayitem.getString("lat");
                String strLon = noteArrayitem.getString("lon");
                // Only the first tag is kept; an empty tags array gives "".
                String tag = "";
                if (noteArrayitem.getJSONArray("tags").length() > 0)
                	tag = noteArrayitem.getJSONArray("tags").getString(0);
                int commentnum = noteArrayitem.getInt("commentNum"); 
                int likenum = noteArrayitem.getInt("likeNum");
                int userid = noteArrayitem.getInt("userId");
                int noteid = noteArrayitem.getInt("id");
                boolean ilike = noteArrayitem.getBoolean("iLike");
                boolean icomment = noteArrayitem.getBoolean("iComment");
                boolean ifollow = noteArrayitem.getBoolean("iFollow");
                boolean ifavorite = noteArrayitem.getBoolean("iFavorite");
                //parse image first
                JSONArray imageArray = noteArrayitem.getJSONArray("images");
                // Each note must carry at least one image. An empty "images" array throws
                // JSONException, and the rest of this response is then dropped; the notes read
                // so far are shown.
                String imageUrl = imageArray.getJSONObject(0).getString("url");
                // Width and height are kept as strings and passed to NoteInfo with the URLs.
                String imageWidth = imageArray.getJSONObject(0).getString("width");
                String imageHeight = imageArray.getJSONObject(0).getString("height");
                String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");
                String picThumbUrl = "";
                String picUrl = "";
                String nickName = "";
                String userImageRealUrl="";
                // Every entry parsed here is marked as the user's own note.
                String isMyNote="true";
                int userType = 0;
                if(thumbUrl!=null&& picUrl!= null){
                	// Builds a full URL from the author id and the file name; for example, id 42
                	// and thumUrl "a.jpg" give .../static/42/thumb/a.jpg.
                	picThumbUrl = "https://notes-api.example:443/static/" + userid + "/thumb/" + thumbUrl;
                }
                if(imageUrl != null){
                	picUrl = "https://notes-api.example:443/static/" + userid + "/images/" + imageUrl;  
                }
                //parse userinfo second
                for (int j = 0; j < userArray.length(); j++) {
                 	JSONObject userArrayitem = userArray.getJSONObject(j);
                 	int userinfoid = userArrayitem.getInt("id");
                 	if(userid != userinfoid)
                 		continue;
                	userType = userArrayitem.getInt("userType");
                    nickName = userArrayitem.getString("nickName");
                    String userImageUrl = userArrayitem.getString("avatar");
                    if (userImageUrl != null && !userImageUrl.isEmpty())
                    	userImageRealUrl = "https://notes-api.example:443/static/" + userid + "/avatar/" + userImageUrl;
                	break;
                 }
                //parse note item 
                String ilikestr = "false";
                String icommentstr ="false";
                if(ilike) 
         		   ilikestr = "true"; 
                if(icomment) 
         		   icommentstr = "true"; 
         		NoteInfo noteitem = new NoteInfo(noteid,page+"",message,picUrl,location,datetime,
         		  		   picThumbUrl,likenum+"",commentnum+"",ilikestr,icommentstr,userid+"",nickName,
         		  		   userType,userImageRealUrl,"",isMyNote,ifavorite+"",ifollow+"",notetype,imageHeight,imageWidth,strLat,strLon,tag); 
         		if(notesInfos!=null) 
         			notesInfos.add(noteitem); 

            }
			// Example: with pageNum 6, a page of 4 notes calls removeLoad to end load-more, while
			// a full page of 6 only finishes the current load.
			if (notesAdapter != null) {
				notesAdapter.notifyDataSetChanged();
				if (noteArray.length() < pageNum)
					notesList.removeLoad();
				else {
					notesList.finishLoading();
				}
				//刷新完成
				if (refreshLayout.isRefreshing())
					refreshLayout.refreshComplete();
			}
			// Re-renders the header so the counts stored above become visible.
			updateView();
        } catch (JSONException e) {  
            Log.e("DeeDau", "json favorite parse failed"+e.getMessage());  
            notesAdapter.notifyDataSetChanged();
            notesList.finishLoading();
            if (refreshLayout.isRefreshing())
                refreshLayout.refreshComplete();
        } 
	}
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout swipeRefreshLayout,
			View content, View header) {
		// Refresh may start only when the list has items, its first row is at the top, and that
		// row is not scrolled; an empty list therefore can't be pulled to refresh.
		return notesList.getAdapter().getCount()>0  
                && notesList.getFirstVisiblePosition() == 0 &&  
                      notesList.getChildAt(0).getTop() == 0;
	}
	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		Log.d("DeeDau", "refresh my notes");
		// Restarts from page 1, and resumeLoad turns back on a load-more that removeLoad may have
		// disabled on an earlier short page.
		page = 1;
		try {
			getUserNoteList(page,pageNum);
			notesList.resumeLoad();
		} catch (Exception e) {
			Log.e("DeeDau", "FavoriteActivity onCreate()\n"+e.toString());
		}
	}
    @Override
    public void onEvent(UserInfoMessageEvent event) {
    	super.onEvent(event);
    	if(UserInfoKeeper.isLogin()){
    		ImageLoader.getInstance().displayImage(event.getAvatarUrl(), userAvatar, options);
        	if(event.getGender().equals("male")){
        		genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_male));
        	}else{
        		genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_female));
        	}
        	// The title reads the event's nickName field, while the label below uses its getter.
        	titleView.setText(event.nickName);
        	nickName.setText(event.getNickName());
        	sign.setText(event.getSignature());
        	unloginMainLayout.setVisibility(View.GONE);
        	refreshLayout.setVisibility(View.VISIBLE);
        	searchUser.setVisibility(View.VISIBLE);
        	try {
        		notesInfos.clear();
        		notesAdapter.notifyDataSetChanged();
				page = 1;
				getUserNoteList(page,pageNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}else{
    		setView();
    	}
    }
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	  super.onActivityResult(requestCode, resultCode, data);  
	  switch (requestCode) {  
	  case MeListAdapter.REQUEST_CODE_DELETE_NOTE:  
	   if (resultCode == Activity.RESULT_OK) {  
		   	System.out.println("刷新note 列表");
			int noteid = 0;
			if(data!=null){
				noteid = data.getIntExtra("noteid", 0);
			}
	        for (NoteInfo info : notesInfos) {
	      		if(info.noteid == noteid){
	      			notesInfos.remove(info);
	      			notesAdapter.notifyDataSetChanged();
	      			// Leaving the loop right after remove is required, since continuing a for-each
	      			// over a list it changed throws ConcurrentModificationException.
	      			break;
	      		}
	        }
	   }  
	   break;  
	  }  
	}
}
