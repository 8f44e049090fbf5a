/*
 * Posts app-wide events on the default EventBus: a user-info event built from UserInfoKeeper, and
 * MapFragment map-mode values for mode changes or for opening a mode.
 */
package com.talrevel.util;

import com.talrevel.activity.MapFragment;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfoMessageEvent;

import de.greenrobot.event.EventBus;

/**
 * 这里封装一些用于各个Activity之间通讯的通知对象
 */
public class NotificationUtils {
	private static MapFragment.MAP_MODE	mapMode;
	private static EventBus	eventBus = EventBus.getDefault();

	
	public static void postUserInfoChangedNotification(){
		// The user info is saved before the event is built, so storage is updated before any
		// subscriber is notified; the last four event fields are sent as empty strings.
		UserInfoKeeper.saveUserInfo();
		UserInfoMessageEvent userInfoMessageEvent = new UserInfoMessageEvent(UserInfoKeeper.getUserId(),
				UserInfoKeeper.getUserType(), UserInfoKeeper.getMail(), UserInfoKeeper.getNickName(),
				UserInfoKeeper.getGender(),UserInfoKeeper.getSignature() ,UserInfoKeeper.getAvatarUrl(),
				"",
				"","","");
		eventBus.post(userInfoMessageEvent);
	}

	public static void postMapModeChangedNotification(){
		mapMode = MapFragment.currentMode;
		eventBus.post(mapMode);
	}

	public static  void postOpenMapModeNotification(MapFragment.MAP_MODE openMode){
		eventBus.post(openMode);
	}

}
