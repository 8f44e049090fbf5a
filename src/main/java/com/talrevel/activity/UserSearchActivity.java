/*
 * Takes a user search key and opens AddUsersActivity with it under "searchkey". The edit field
 * gets focus and the soft keyboard opens on start. The go control is enabled only while the field
 * has text. Go closes the keyboard and finishes this screen whether or not a search started, and a
 * touch that no view handles also finishes it.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;

/**
 * 用户搜索
 */
public class UserSearchActivity extends Activity {
	
	private EditText searchEdt;
	private TextView searchGo;
	private ImageButton searchStart;
	private ImageButton searchTextCancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionbar_searchuser);
		initViews();
		initListener();
		// Focus is taken before the keyboard opens so that the keyboard types into this field.
		searchEdt.requestFocus();
		BaseTools.openSystemBoard(UserSearchActivity.this);
	}

	private void initViews() {
		searchEdt = (EditText) findViewById(R.id.searchUserKey);
		searchEdt.requestFocus();
		searchStart = (ImageButton) findViewById(R.id.searchUserStartImg);
		searchTextCancel = (ImageButton) findViewById(R.id.searchUserCloseImg);
		searchGo = (TextView) findViewById(R.id.searchUserGo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Activity.onTouchEvent only receives touches that no view in the window handled, so
	    // tapping an empty area closes the screen.
	    finish();
	    return true;
	    
	}
	private void initListener() {
		// A tap on the start icon has no effect.
		searchStart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		searchGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseTools.closeSystemBoard(UserSearchActivity.this);
				// An empty key starts no search.
				if(!searchEdt.getText().toString().isEmpty()){
					Intent searchInt = new Intent(UserSearchActivity.this,
							AddUsersActivity.class);
					searchInt.putExtra("searchkey", searchEdt.getText().toString());
					startActivity(searchInt);
				}
				finish();
			}
		});
		
		// Clearing the text also disables the go control through the watcher below.
		searchTextCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdt.setText("");
			}
		});

		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Until the text first changes, the go control keeps whatever enabled state the
				// layout gives it.
				try {
					if (s.length() > 0) {
						searchGo.setEnabled(true);
					} else {
						searchGo .setEnabled(false);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
