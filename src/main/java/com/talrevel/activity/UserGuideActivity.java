/*
 * Shows one of three guide tips, each paired with the button it points at, chosen by the int extra
 * KEY_SELECTED_TIP. Tapping the discover or chat button posts the matching MapFragment.MAP_MODE
 * value on the default EventBus and closes. The filter button opens FilterMenuActivity and closes.
 * initViews runs first so showTips has views to change, and initDatas runs after it so the extra
 * replaces the 0 that initViews stores.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.talrevel.deedau.R;

import de.greenrobot.event.EventBus;

public class UserGuideActivity extends Activity implements View.OnClickListener{
	/**
	 * Intent extra key that callers use for the tip index. Values 0, 1 and 2 choose a tip, and 3
	 * or more closes the guide at once.
	 */
	public static final String KEY_SELECTED_TIP = "selectedTips";
	private ImageView tips_filter;
	private ImageView tips_discover;
	private ImageView tips_chat;
	private ImageView filter_Button;
	private ImageView chat_Button;
	private ImageView discover_Button;
	private View root_view;	
	private int tipNum;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		initViews();
		initDatas();
		showTips(tipNum);
	}
	private void initDatas() {
		Intent intent = getIntent();
		// Defaults to 0, the discover tip, when the extra is missing.
		tipNum = intent.getIntExtra(KEY_SELECTED_TIP,0);
	}
	/**
	 * 初始化View
	 */
	private void initViews(){
		tips_filter = (ImageView) findViewById(R.id.tips_filter);
		tips_chat = (ImageView) findViewById(R.id.tips_chat);
		tips_discover = (ImageView) findViewById(R.id.tips_discover);
		
		filter_Button = (ImageView) findViewById(R.id.filter_all_button);
		chat_Button = (ImageView) findViewById(R.id.chat_mode_button);
		discover_Button = (ImageView) findViewById(R.id.discover_mode_button);
		
		root_view = findViewById(R.id.user_guide_root_view);
		// The root view is registered too, but its id falls to the default branch of onClick, so a
		// tap outside the buttons does nothing.
		root_view.setOnClickListener(this);
		filter_Button.setOnClickListener(this);
		chat_Button.setOnClickListener(this);
		discover_Button.setOnClickListener(this);
		
		// These starting values show the filter tip. showTips replaces them for any tipNum below
		// 3.
		tips_filter.setVisibility(View.VISIBLE);
		filter_Button.setVisibility(View.VISIBLE);
		tips_chat.setVisibility(View.INVISIBLE);
		chat_Button.setVisibility(View.INVISIBLE);
		discover_Button.setVisibility(View.INVISIBLE);
		tips_discover.setVisibility(View.INVISIBLE);
		tipNum = 0 ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_guide, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discover_mode_button://改为探索界面，finish
			
			// Subscribers to MAP_MODE on the default bus receive the new mode, and then the guide
			// closes.
			EventBus.getDefault().post(MapFragment.MAP_MODE.MAP_MODE_DISCOVER);
			finish();
			
			break;
		case R.id.chat_mode_button://改为聊天界面，finish
			
			EventBus.getDefault().post(MapFragment.MAP_MODE.MAP_MODE_CHAT);
			finish();
			
			break;
		case R.id.filter_all_button://改为筛选界面，finish
			
			Intent intent = new Intent(UserGuideActivity.this,FilterMenuActivity.class);
			startActivity(intent);
			finish();
			
			break;
		default:
			break;
		}
		
	}
	/**
	 * 执行tips引导
	 */
	public void showTips(int tipNum){
		// The parameter shadows the field. Example: 0 shows discover and 1 shows chat. 2, or any
		// negative value, falls to the last branch and shows filter. 3 or more means no tip is
		// left, and the activity closes.
		if(tipNum < 3){
			if(tipNum == 0){
				discover_Button.setVisibility(View.VISIBLE);
				tips_discover.setVisibility(View.VISIBLE);
				tips_chat.setVisibility(View.INVISIBLE);
				chat_Button.setVisibility(View.INVISIBLE);
				tips_filter.setVisibility(View.INVISIBLE);
				filter_Button.setVisibility(View.INVISIBLE);
			}else if (tipNum == 1){
				tips_chat.setVisibility(View.VISIBLE);
				chat_Button.setVisibility(View.VISIBLE);
				tips_filter.setVisibility(View.INVISIBLE);
				filter_Button.setVisibility(View.INVISIBLE);
				discover_Button.setVisibility(View.INVISIBLE);
				tips_discover.setVisibility(View.INVISIBLE);
			}else{
				tips_filter.setVisibility(View.VISIBLE);
				filter_Button.setVisibility(View.VISIBLE);
				tips_chat.setVisibility(View.INVISIBLE);
				chat_Button.setVisibility(View.INVISIBLE);
				discover_Button.setVisibility(View.INVISIBLE);
				tips_discover.setVisibility(View.INVISIBLE);
			}
		}else{//如果没有未展示的tip...
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key this returns false without calling the superclass, so Activity's
		// default back handling does not start and the guide is left through its buttons. Other
		// keys keep the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
