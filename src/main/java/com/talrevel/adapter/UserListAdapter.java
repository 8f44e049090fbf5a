package com.talrevel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talrevel.activity.OthersActivity;
import com.talrevel.activity.VistorActivity;
import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfo;
import com.talrevel.deedau.R;

import java.util.List;

/**
 * Rows of users with avatar, nickname, VIP mark and follow button; a row opens that user's profile.
 */
public class UserListAdapter extends BaseAdapter {

	private final List<UserInfo> users;
	private final Activity activity;
	private final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.me_avatar)
			.showImageForEmptyUri(R.drawable.me_avatar)
			.showImageOnFail(R.drawable.me_avatar)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public UserListAdapter(List<UserInfo> users, Activity activity) {
		this.users = users;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.user_list_item, parent, false);
		}
		final UserInfo user = users.get(position);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.userListAvatar);
		TextView nickname = (TextView) convertView.findViewById(R.id.userListNickName);
		final TextView follow = (TextView) convertView.findViewById(R.id.userListFollow);
		convertView.findViewById(R.id.vipIcon).setVisibility(user.userType != 0 ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(user.avatar, avatar, avatarOptions);
		nickname.setText(user.nickname);
		follow.setText("true".equals(user.isIAttentioned) ? "已关注" : "关注");
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserInfoKeeper.isLogin()) {
					activity.startActivity(new Intent(activity, VistorActivity.class));
					return;
				}
				try {
					if ("true".equals(user.isIAttentioned)) {
						JsonList.notfollowUser(user.userid + "");
						user.isIAttentioned = "false";
					} else {
						JsonList.followUser(user.userid + "");
						user.isIAttentioned = "true";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, OthersActivity.class);
				intent.putExtra("userid", "" + user.userid);
				intent.putExtra("attention", user.isIAttentioned);
				intent.putExtra("nickname", user.nickname);
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
