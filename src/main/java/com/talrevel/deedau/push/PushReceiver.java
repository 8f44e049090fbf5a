package com.talrevel.deedau.push;

import android.content.Context;
import android.view.View;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.ListFragment;
import com.talrevel.activity.NoticeFragment;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.views.BadgeView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's bind result and the server's notices ({"type": "like", "comment",
 * "follow" or "recommend"}), counts them, keeps the counts and shows them on the badges.
 */
public class PushReceiver extends PushMessageReceiver {
	public static int noticeTotalNumber = 0;
	public static int noticelikeNumber = 0;
	public static int noticeRecommendNumber = 0;

	@Override
	public void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId) {
		if (errorCode == 0) {
			UserInfoKeeper.channelId = channelId;
			UserInfoKeeper.push_userId = userId;
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String type;
		try {
			type = new JSONObject(message).optString("type");
		} catch (JSONException e) {
			return;
		}
		if ("recommend".equals(type)) {
			noticeRecommendNumber++;
			UserInfoKeeper.noticeRecommendNumber = "" + noticeRecommendNumber;
			UserInfoKeeper.setNotifyNumber(context, "notify_recommend_number", "" + noticeRecommendNumber);
			show(DeeDauActivity.listBadge, noticeRecommendNumber);
			show(ListFragment.recommendBadgeView, noticeRecommendNumber);
			return;
		}
		if ("like".equals(type)) {
			noticelikeNumber++;
			UserInfoKeeper.setNotifyNumber(context, "notify_like_number", "" + noticelikeNumber);
			if (NoticeFragment.likeDrag != null) {
				NoticeFragment.likeDrag.setText("" + noticelikeNumber);
				NoticeFragment.likeDrag.setVisibility(View.VISIBLE);
			}
		}
		noticeTotalNumber++;
		UserInfoKeeper.setNotifyNumber(context, "notify_total_number", "" + noticeTotalNumber);
		show(DeeDauActivity.noticeBadge, noticeTotalNumber);
	}

	private static void show(BadgeView badge, int count) {
		if (badge == null) return;
		badge.setText("" + count);
		badge.show(true);
	}
}
