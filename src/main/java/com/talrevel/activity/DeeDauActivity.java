package com.talrevel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.talrevel.Managers.TagsManager;
import com.talrevel.adapter.MeListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.DatabaseHelper;
import com.talrevel.db.MomentNoteInfo;
import com.talrevel.db.UserInfo;
import com.talrevel.deedau.R;
import com.talrevel.deedau.push.PushReceiver;
import com.talrevel.util.BaseTools;
import com.talrevel.views.BadgeView;

import java.sql.SQLException;
import java.util.ArrayList;

import me.iwf.photopicker.utils.PhotoPickerIntent;

/**
 * The main screen: the map, list, notice and me tabs over a bottom bar with the post button.
 */
public class DeeDauActivity extends FragmentActivity implements View.OnClickListener, MapFragment.OnMapModeChangeListener {

	private static final int REQUEST_CODE_POST_PHOTO = 11;
	private static final String KEY_FIRST_RUN = "is_first_run";

	public static Context context;
	public static Activity activity;
	public static Dao<MomentNoteInfo, Integer> momentmgr;
	public static Dao<UserInfo, Integer> usermgr;
	public static BadgeView noticeBadge;
	public static BadgeView listBadge;
	public static RecyclerView recyclerView;
	public static Handler autoScrollHandler;
	public static Runnable autoScrollRunnable;
	public static boolean isFirstRun;
	public static int screenWidth;

	private MapFragment mapFragment;
	private ListFragment listFragment;
	private NoticeFragment noticeFragment;
	private UserInfoFragment userInfoFragment;
	private Fragment shown;
	private PopupWindow chatInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		screenWidth = BaseTools.getScreenWidth(this);
		try {
			DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			momentmgr = helper.getDao(MomentNoteInfo.class);
			usermgr = helper.getDao(UserInfo.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		setContentView(R.layout.activity_main);

		recyclerView = (RecyclerView) findViewById(R.id.main_recyclerView);
		autoScrollHandler = new Handler();
		autoScrollRunnable = new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollBy(BaseTools.dip2px(DeeDauActivity.this, 1f), 0);
				autoScrollHandler.postDelayed(this, 1);
			}
		};

		for (int id : new int[] {R.id.tab_map, R.id.tab_list, R.id.tab_post, R.id.tab_notice, R.id.tab_me}) {
			findViewById(id).setOnClickListener(this);
		}
		restoreBadges();

		mapFragment = new MapFragment();
		listFragment = new ListFragment();
		noticeFragment = new NoticeFragment();
		userInfoFragment = new UserInfoFragment();
		mapFragment.setOnMapModeChangeListener(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.id_content, mapFragment)
				.add(R.id.id_content, listFragment).hide(listFragment)
				.add(R.id.id_content, noticeFragment).hide(noticeFragment)
				.add(R.id.id_content, userInfoFragment).hide(userInfoFragment)
				.commit();
		shown = mapFragment;

		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, "YOUR_BAIDU_PUSH_API_KEY");
		TagsManager.getManager().updateTags();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
		if (isFirstRun) {
			prefs.edit().putBoolean(KEY_FIRST_RUN, false).commit();
			startActivity(new Intent(this, UserGuideActivity.class));
		}
	}

	/** The counters saved by the push receiver and the screens come back with their badges. */
	private void restoreBadges() {
		PushReceiver.noticeTotalNumber = savedCount("notify_total_number");
		PushReceiver.noticelikeNumber = savedCount("notify_like_number");
		PushReceiver.noticeRecommendNumber = savedCount("notify_recommend_number");
		UserInfoKeeper.noticeRecommendNumber = "" + PushReceiver.noticeRecommendNumber;
		noticeBadge = new BadgeView(this, findViewById(R.id.tab_notice));
		listBadge = new BadgeView(this, findViewById(R.id.tab_list));
		noticeBadge.setText("" + PushReceiver.noticeTotalNumber);
		listBadge.setText("" + PushReceiver.noticeRecommendNumber);
		if (PushReceiver.noticeTotalNumber > 0) noticeBadge.show(false);
		if (PushReceiver.noticeRecommendNumber > 0) listBadge.show(false);
	}

	private int savedCount(String key) {
		String saved = UserInfoKeeper.getNotifyNumber(this, key);
		return TextUtils.isEmpty(saved) ? 0 : Integer.valueOf(saved);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_map:
			show(mapFragment, R.id.tab_map_text);
			break;
		case R.id.tab_list:
			show(listFragment, R.id.tab_list_text);
			break;
		case R.id.tab_notice:
			show(noticeFragment, R.id.tab_notice_text);
			break;
		case R.id.tab_me:
			show(userInfoFragment, R.id.tab_me_text);
			break;
		case R.id.tab_post:
			if (UserInfoKeeper.isLogin()) {
				PhotoPickerIntent intent = new PhotoPickerIntent(this);
				intent.setPhotoCount(1);
				intent.setShowCamera(true);
				startActivityForResult(intent, REQUEST_CODE_POST_PHOTO);
			} else {
				Toast.makeText(this, "尚未登录或已注销，请登录后发布", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void show(Fragment fragment, int tabTextId) {
		if (fragment != shown) {
			getSupportFragmentManager().beginTransaction().hide(shown).show(fragment).commit();
			shown = fragment;
		}
		for (int id : new int[] {R.id.tab_map_text, R.id.tab_list_text, R.id.tab_notice_text, R.id.tab_me_text}) {
			((TextView) findViewById(id)).setTextColor(id == tabTextId ? Color.rgb(255, 170, 0) : Color.rgb(51, 51, 51));
		}
	}

	@Override
	public void onMapModeChange(MapFragment.MAP_MODE mapMode) {
		if (mapMode == MapFragment.MAP_MODE.MAP_MODE_CHAT) {
			showChatInput();
		} else if (chatInput != null) {
			chatInput.dismiss();
			chatInput = null;
		}
	}

	/** The chat input over the bottom bar; sending puts the message on the map, dismissing leaves the chat. */
	private void showChatInput() {
		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(Color.WHITE);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		final EditText message = new EditText(this);
		message.setHint("说点什么吧");
		Button send = new Button(this);
		send.setText("发送");
		bar.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapFragment.addChatViewToMapWithUserInfoKeeper(message.getText().toString());
				message.setText("");
			}
		});
		chatInput = new PopupWindow(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		chatInput.setOutsideTouchable(true);
		chatInput.setOnDismissListener(mapFragment);
		View bottomBar = findViewById(R.id.main_bottombar);
		chatInput.showAtLocation(bottomBar, Gravity.BOTTOM, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MeListAdapter.REQUEST_CODE_DELETE_NOTE) {
			userInfoFragment.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (requestCode == REQUEST_CODE_POST_PHOTO) {
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				if (photos != null && !photos.isEmpty()) {
					startActivity(new Intent(this, PostNoteActivity.class).putStringArrayListExtra("SELECTED_PHOTOS", photos));
				}
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
