/*
 * Shows the signed-in user's notifications with pull-to-refresh and paged load-more, plus a like
 * counter and a clear-all action. Loads go through getNotifyList, which sends a GET with page and
 * pageNum and passes the response to parseNotifyList. That method joins each notify entry with
 * userList and noteList by id, appends NotifyInfo objects to notifyInfos (the adapter's list), and
 * ends the loading state. The page field is shared: load-more raises it, refresh and user-info
 * events set it to 1, a failed load-more lowers it, and page 1 replaces the list.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.NoticeListAdapter;
import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NotifyInfo;
import com.talrevel.db.UserInfoMessageEvent;
import com.talrevel.deedau.R;
import com.talrevel.deedau.push.PushReceiver;
import com.talrevel.util.BaseTools;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.talrevel.views.waterdrop.DropCover;
import com.talrevel.views.waterdrop.WaterDrop;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment implements PtrHandler {

	/**
	 * Static, so it is reassigned whenever the view is inflated and holds the latest instance.
	 */
	public static WaterDrop likeDrag;

	private static NoticeListAdapter noticeAdapter;
	private RelativeLayout likeLayout;
	private PullableListView  noticeList;
	private List<NotifyInfo>  notifyInfos;
	private LinearLayout unloginMainLayout;
	private MyCustomPtrFrameLayout refreshLayout;
	
	/**
	 * The last page requested; 0 only until the first load.
	 */
	private int page = 0;
	/**
	 * Items per page; a response with fewer items than this marks the last page.
	 */
	private final int pageNum = 6;
	
	private  RelativeLayout title_layout;

	private static final int UPDATE_NOTIFY = 1;
	private Handler notifyHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	
	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_notice, container, false);
		 initViews(view);
		 return view;
	}
	
	private void initViews(final View view) {
		
		initActionBar(view);

	    likeDrag = (WaterDrop)view.findViewById(R.id.noticeLikeDrag);
		likeLayout = (RelativeLayout)view.findViewById(R.id.noticeLike);
		refreshLayout = (MyCustomPtrFrameLayout)view.findViewById(R.id.noticeRefreshLayout);
		// The list shows only for a signed-in user; onResume applies this again on every resume.
		refreshLayout.setVisibility(UserInfoKeeper.isLogin()?View.VISIBLE:View.GONE);

		String likeNumber = UserInfoKeeper.getNotifyNumber(getActivity(),"notify_like_number");
		// The stored count is a string. Empty hides the drop, a positive number shows it with that
		// text, and zero leaves the layout's visibility as it is.
		if (!TextUtils.isEmpty(likeNumber)){
			int number = Integer.valueOf(likeNumber);
			if( number > 0 ){
				likeDrag.setText(likeNumber);
				likeDrag.setVisibility(View.VISIBLE);
			}
		} else {
			likeDrag.setVisibility(View.INVISIBLE);
		}
		likeDrag.setOnDragCompeteListener(new DropCover.OnDragCompeteListener() {
			@Override
			public void onDrag() {
				// Dragging the drop away zeroes the stored and static like counts and takes the
				// likes off the total. Example: a total of 5 with 2 likes becomes 3 and the badge
				// stays visible; a total of 2 with 2 likes becomes 0 and the badge hides.
				UserInfoKeeper.setNotifyNumber(getActivity(),"notify_like_number", "0");
				PushReceiver.noticeTotalNumber = PushReceiver.noticeTotalNumber - PushReceiver.noticelikeNumber;
				PushReceiver.noticelikeNumber = 0;
				UserInfoKeeper.setNotifyNumber(getActivity(), "notify_total_number", ""+PushReceiver.noticeTotalNumber);
				DeeDauActivity.noticeBadge.setText(""+PushReceiver.noticeTotalNumber);
				if(PushReceiver.noticeTotalNumber > 0) {
					DeeDauActivity.noticeBadge.show(true);
				} else {
					DeeDauActivity.noticeBadge.hide(true);
				}
				PushReceiver.noticelikeNumber = 0;
			}
		});

		likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only for a signed-in user, opening the like screen does the same count
				// bookkeeping as the drag. It then hides the drop but leaves the badge text
				// unchanged.
				if ( UserInfoKeeper.isLogin() ) {
						startActivity(new Intent(DeeDauActivity.context,NoticeLikeActivity.class));
						UserInfoKeeper.setNotifyNumber(getActivity(),"notify_like_number", "0");
						PushReceiver.noticeTotalNumber = PushReceiver.noticeTotalNumber - PushReceiver.noticelikeNumber;
						UserInfoKeeper.setNotifyNumber(getActivity(), "notify_total_number", ""+PushReceiver.noticeTotalNumber);
						PushReceiver.noticelikeNumber = 0;
						if(PushReceiver.noticeTotalNumber > 0) {
							DeeDauActivity.noticeBadge.show(true);
						} else {
							DeeDauActivity.noticeBadge.hide(true);
						}
						likeDrag.setVisibility(View.GONE);
				}
			}
		});
		
		noticeList = (PullableListView)view.findViewById(R.id.listNoticeLinerLayout);
		
		notifyInfos = new ArrayList<NotifyInfo>();
				
		noticeAdapter = new NoticeListAdapter(DeeDauActivity.context,notifyInfos);
		noticeList.setAdapter(noticeAdapter);
		
		noticeList.setOnLoadListener(new PullableListView.OnLoadListener() {
			public void onLoad(PullableListView pullableListView) {
				try {
					// The page number is raised before the request and rolled back if the load
					// fails.
					page ++;
					System.out.println("触发加载更多 page = "+page);
					getNotifyList(page,pageNum);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		unloginMainLayout = (LinearLayout)view.findViewById(R.id.notifyUnLoginLayout);
		// Starts visible; onResume and onHiddenChanged hide it once the user is signed in.
		unloginMainLayout.setVisibility(View.VISIBLE);
		signup = (Button)view.findViewById(R.id.notifyToSignup);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeeDauActivity.context, VistorActivity.class));
			}
		});

		// The fragment itself decides when a pull may start and runs the page-1 reload.
		refreshLayout.setPtrHandler(this);
	}

	private void initActionBar(final View view){
		title_layout = (RelativeLayout)view.findViewById(R.id.layout_title);
		TextView title = (TextView)title_layout.findViewById(R.id.txt_title);
		title.setText("消息");

		TextView clear  = (TextView)title_layout.findViewById(R.id.txt_right);
		clear.setText("清空");
		// The clear action is made visible only for a signed-in user.
		if (UserInfoKeeper.isLogin()) {
			clear.setVisibility(View.VISIBLE);
		}
		clear.setOnClickListener(clearClickListener);
	}

	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeeDauActivity.context);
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

					// Clearing acts locally first: it empties the list, stores "0" as the total
					// and hides the like drop, then calls JsonList.finishNotify. A failure there
					// is only logged, and the local list stays empty.
					notifyInfos.clear();
					noticeAdapter.notifyDataSetChanged();

					UserInfoKeeper.setNotifyNumber(getActivity(),"notify_total_number", "0");
					likeDrag.setVisibility(View.GONE);

					try {
						JsonList.finishNotify();
					} catch (Exception e) {
						Log.e("DeeDau","JsonList finish notify Exception" + e.toString());
					}
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reapplied whenever the fragment is shown or hidden, so the sign-in prompt follows the
		// current login state.
		if(UserInfoKeeper.isLogin()) {
			unloginMainLayout.setVisibility(View.GONE);
		} else {
			unloginMainLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private Button signup;
public void getNotifyList(int page,int pageNum) throws Exception{ //获取通知列表
		
		AsyncHttpClient client = new AsyncHttpClient();
		String url ="https://api-host.example:443/api/notify/news/";
		RequestParams requestParams = new RequestParams();
		// The token header is sent only for a signed-in user with a non-empty token.
		if(UserInfoKeeper.isLogin()){
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()){
				client.addHeader("token", tokenName);
			}
		}
		requestParams.put("page", page);
		requestParams.put("pageNum", pageNum);
		
		client.get(url, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {	
				if (statusCode == 200) {	
					String json = new String(responseBody);
					// While the badge is shown, a successful load sets the total to the like count
					// alone. Example: a total of 7 with 3 likes becomes 3.
					if ( DeeDauActivity.noticeBadge.isShown() ){
						PushReceiver.noticeTotalNumber = PushReceiver.noticelikeNumber;
						UserInfoKeeper.setNotifyNumber(getActivity(), "notify_total_number", ""+PushReceiver.noticeTotalNumber);
						DeeDauActivity.noticeBadge.setText(""+PushReceiver.noticeTotalNumber);
						if(PushReceiver.noticeTotalNumber > 0) {
							DeeDauActivity.noticeBadge.show(true);
						} else {
							DeeDauActivity.noticeBadge.hide(true);
						}
					}
					try {
						parseNotifyList(json);
					} catch (Exception e) {
						Log.w("DeeDau", "get notify fail " + e.toString());
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// With no refresh running, the failure came from load-more, so the page is rolled
				// back and the next load asks for it again. Example: a failed page 3 leaves page
				// at 2. The refresh state is ended in both cases.
				if (!refreshLayout.isRefreshing()) {
					NoticeFragment.this.page--;
					noticeList.finishLoading();
				}
				refreshLayout.refreshComplete();
				Log.w("DeeDau", "get notify fail " + error.toString());
			}
		});
		
	}

	@SuppressLint("NewApi")
	public void parseNotifyList(String json) throws Exception {
		// With no connection, the response is dropped with a toast, and the list and loading state
		// stay as they were.
		if (!BaseTools.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), "网络连接不可用，请检查网络设置。", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Page 1 replaces the list, whether it came from a refresh or an event, and later
				// pages append. This check reads the field, not the page that was requested.
				if (page == 1)
					notifyInfos.clear();

				JSONObject jsonObject = new JSONObject(json);
				Log.i("Json Object :", jsonObject.toString());

				JSONArray notifyArray = jsonObject.getJSONArray("notifyList");
				JSONArray userArray = jsonObject.getJSONArray("userList");
				JSONArray noteArray = jsonObject.getJSONArray("noteList");

				for (int i = 0; i < notifyArray.length(); i++) {

					JSONObject notifyArrayitem = notifyArray.getJSONObject(i);
					String comment = notifyArrayitem.getString("comment");
					String type = notifyArrayitem.getString("type");
					String datetime = notifyArrayitem.getString("dateTime");
					int commentid = notifyArrayitem.getInt("commentId");
					int tocommentuser = notifyArrayitem.getInt("toCommentUser");
					int userid = notifyArrayitem.getInt("userId");
					int noteid = notifyArrayitem.getInt("noteId");
					String userimage = "";
					String usernickname = "";
					String noteimageurl = "";
					boolean iattention = false;
					int userType = 0;
					// Only comment and follow entries look up the sender and the note; other types
					// keep the empty strings, false and 0 set above.
					if (type.equals("comment") || type.equals("follow")) {

						// 获取用户头像、是否已关注、用户昵称
						for (int j = 0; j < userArray.length(); j++) {
							JSONObject userArrayitem = userArray
									.getJSONObject(j);
							int usersid = userArrayitem.getInt("id");
							// Linear search by user id; the first match wins, and with no match
							// the defaults stay.
							if (usersid == userid) {
								userimage = userArrayitem.getString("avatar");
								iattention = userArrayitem
										.getBoolean("iFollow");
								// A non-empty avatar name becomes a full URL made of the static
								// base, the user id, /avatar/ and the name. Example: user 42 with
								// a.png gives a path ending in /static/42/avatar/a.png.
								if (userimage != null && !userimage.isEmpty()) {
									userimage = "https://api-host.example:443/static/"
											+ userid + "/avatar/" + userimage;
								}
								usernickname = userArrayitem
										.getString("nickName");
								userType = userArrayitem.getInt("userType");
								break;
							}

						}

						// 获取note图片url
						for (int k = 0; k < noteArray.length(); k++) {
							JSONObject noteArrayitem = noteArray
									.getJSONObject(k);
							int listnoteid = noteArrayitem.getInt("id");
							int listuserid = noteArrayitem.getInt("userId");
							// The note is matched by id, and its image URL is built under the note
							// owner's userId rather than the notifying user's.
							if (noteid == listnoteid) {
								JSONArray imageArray = noteArrayitem
										.getJSONArray("images");
								// Reads only the first image of the note; a note with no images
								// throws, and the outer catch drops the rest of the page.
								imageArray.getJSONObject(0)
										.getString("thumUrl");
								String picUrl = imageArray.getJSONObject(0)
										.getString("url");
								noteimageurl = "https://api-host.example:443/static/"
										+ listuserid + "/images/" + picUrl;
								break;
							}
						}
					}

					// iattention is passed as the string "true" or "false".
					NotifyInfo notifyInfo = new NotifyInfo(comment, userid,
							datetime, tocommentuser, type, noteid, userimage,
							noteimageurl, usernickname, userType, iattention
									+ "", commentid);
					notifyInfos.add(notifyInfo);

				}

				if (noticeAdapter != null) {
					noticeAdapter.notifyDataSetChanged();
					// Fewer than pageNum items means there are no more pages, so load-more is
					// removed. Example: 4 items with pageNum 6 stop it, while 6 items keep it; a
					// refresh restores it through resumeLoad.
					if (notifyArray.length() < pageNum)
						noticeList.removeLoad();
					else
						noticeList.finishLoading();
					// Ends the pull-to-refresh animation when this load came from a refresh.
					if (refreshLayout.isRefreshing()) {
						refreshLayout.refreshComplete();
					}
				}

			} catch (Exception e) {
				// On a parse error, the entries added before it stay in the list and the adapter
				// is told. Loading and refresh are both ended so that no spinner stays on screen.
				noticeAdapter.notifyDataSetChanged();
				noticeList.finishLoading();
				refreshLayout.refreshComplete();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (UserInfoKeeper.isLogin()) {
			refreshLayout.setVisibility(View.VISIBLE);
			unloginMainLayout.setVisibility(View.GONE);
		} else {
			refreshLayout.setVisibility(View.GONE);
			unloginMainLayout.setVisibility(View.VISIBLE);
		}
	
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
       
        super.onSaveInstanceState(outState);
    }
	
	private void clearNotifys(){
		if ( notifyInfos!= null )
			notifyInfos.clear();
 		if ( noticeAdapter!= null )
		    noticeAdapter.notifyDataSetChanged();
	}	
	
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
		// A pull may start only when the list has items and its first row sits exactly at the top,
		// so an empty list cannot be pulled.
		return noticeList.getAdapter().getCount() > 0 && noticeList.getFirstVisiblePosition() == 0 &&
				noticeList.getChildAt(0).getTop() == 0;
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
		try {

			// Load-more is restored before page 1 is requested, because an earlier short page may
			// have removed it.
			noticeList.resumeLoad();
			page = 1;
			getNotifyList(page,pageNum);
		} catch (Exception e) {
			Log.e("Notice Fragment :","Refresh exception");
		}
	}

	@Override
	public void onEvent(UserInfoMessageEvent event) {
		// A user-info event reloads from page 1, which replaces the list.
		super.onEvent(event);
		try {
			page = 1;
			getNotifyList(page,pageNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
