package com.talrevel.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talrevel.db.UserInfoMessageEvent;

import de.greenrobot.event.EventBus;

/**
 * A tab fragment that hears of login, logout and profile changes for its whole life.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEvent(UserInfoMessageEvent event) {
	}
}
