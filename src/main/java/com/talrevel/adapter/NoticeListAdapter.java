/*
 * Shows a notification list with two row layouts. getItemViewType maps "comment" entries to the
 * comment layout and every other type to the follow layout. Because getViewTypeCount reports two
 * types, ListView only hands back a recycled convertView from a row of the same type. getView
 * builds a holder for a fresh row or takes it from the tag, then calls setFollowViewHolder or
 * setCommentViewHolder to fill it. Clicks open OthersActivity or DetailsActivity through the
 * static DeeDauActivity.context. Follow rows also read the signed-in user's type and avatar from
 * UserInfoKeeper.
 */
package com.talrevel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.DetailsActivity;
import com.talrevel.activity.OthersActivity;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NotifyInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {

	/**
	 * Built once per adapter and shared by every row. me_avatar stands in while loading, for a
	 * null or empty URI, and on failure, so displayImage can be called with a missing URL and a
	 * recycled avatar is still replaced.
	 */
	DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.me_avatar) // 设置图片在下载期间显示的图片
			.showImageForEmptyUri(R.drawable.me_avatar) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.me_avatar) // 设置图片加载/解码过程中错误时候显示的图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build();

	/**
	 * Same settings with img_default, used for the note thumbnail on comment rows.
	 */
	DisplayImageOptions eventOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_default) // 设置图片在下载期间显示的图片
			.showImageForEmptyUri(R.drawable.img_default) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.img_default) // 设置图片加载/解码过程中错误时候显示的图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build(); // 构建完成

	private final LayoutInflater layoutInflater;
	private final List<NotifyInfo> notifyInfos;

	public NoticeListAdapter(Context context, List<NotifyInfo> notifyInfos) {
		this.layoutInflater = LayoutInflater.from(context);
		this.notifyInfos = notifyInfos;
	}

	@Override
	public int getCount() {
		return notifyInfos != null ? notifyInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notifyInfos != null ? notifyInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type is computed first because it picks both the layout to inflate and the holder
		// class the tag is cast to.
		int noticeType = getItemViewType(position);
		if (convertView == null) {
			switch (noticeType) {
			case NOTICE_TYPE_FOLLOW:
				FollowViewHolder followViewHolder = new FollowViewHolder();
				// Inflates through the parent's context rather than the layoutInflater field.
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.one_notice_style_follow, null);
				followViewHolder.nickNameText = (TextView) convertView
						.findViewById(R.id.noticeNickName);
				followViewHolder.timeText = (TextView) convertView
						.findViewById(R.id.noticeTimeText);
				followViewHolder.userAvatar = (CircleImageView) convertView
						.findViewById(R.id.noticeAvatarImg);
				followViewHolder.myAvatar = (CircleImageView) convertView
						.findViewById(R.id.noticeEventImg);
				followViewHolder.leftVipView = (ImageView) convertView
						.findViewById(R.id.userVipIcon);
				followViewHolder.rightVipView = (ImageView) convertView
						.findViewById(R.id.toUserVipIcon);
				followViewHolder.rootViewLayout = (LinearLayout) convertView
						.findViewById(R.id.noticeItemLayout);
				// Fills the new holder before it is stored in the tag, the same way a recycled
				// holder is filled.
				setFollowViewHolder(position, followViewHolder);
				convertView.setTag(followViewHolder);
				break;
			case NOTICE_TYPE_COMMENT:
				CommentViewHolder commentViewHolder = new CommentViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.one_notice_style_comment, null);
				commentViewHolder.nickNameText = (TextView) convertView
						.findViewById(R.id.noticeNickName);
				commentViewHolder.messageText = (TextView) convertView
						.findViewById(R.id.noticeEventDetail);
				commentViewHolder.timeText = (TextView) convertView
						.findViewById(R.id.noticeTimeText);
				commentViewHolder.userAvatar = (CircleImageView) convertView
						.findViewById(R.id.noticeAvatarImg);
				commentViewHolder.eventImg = (ImageView) convertView
						.findViewById(R.id.noticeEventImg);
				commentViewHolder.eventText = (TextView) convertView
						.findViewById(R.id.noticeEventText);
				commentViewHolder.leftVipView = (ImageView) convertView
						.findViewById(R.id.vipIcon);
				commentViewHolder.rootViewLayout = (LinearLayout) convertView
						.findViewById(R.id.noticeItemLayout);
				setCommentViewHolder(position, commentViewHolder);
				convertView.setTag(commentViewHolder);
				break;
			}
		} else {
			// A recycled view reaches this branch only with a holder of the matching class, since
			// ListView keeps recycled rows per view type.
			switch (noticeType) {
			case NOTICE_TYPE_FOLLOW:
				FollowViewHolder followViewHolder = (FollowViewHolder) convertView
						.getTag();
				setFollowViewHolder(position, followViewHolder);
				break;
			case NOTICE_TYPE_COMMENT:
				CommentViewHolder commentViewHolder = (CommentViewHolder) convertView
						.getTag();
				setCommentViewHolder(position, commentViewHolder);
				break;
			}
		}
		return convertView;
	}

	private void setCommentViewHolder(final int position,
			CommentViewHolder commentViewHolder) {
		// A final local captured by both listeners, so a click opens the user or note from this
		// bind, not from an earlier use of the row.
		final NotifyInfo notifyInfo = notifyInfos.get(position);
		// The nickname and time are emptied when missing, so a recycled row keeps no previous
		// row's values for them.
		if (!TextUtils.isEmpty(notifyInfo.getUsernickname())) {
			commentViewHolder.nickNameText.setText(notifyInfo.getUsernickname());
		} else {
			commentViewHolder.nickNameText.setText("");
		}
		// The VIP badge shows only for userType 1; any other value hides it.
		if (notifyInfo.getUserType() == 1) {
			commentViewHolder.leftVipView.setVisibility(View.VISIBLE);
		} else {
			commentViewHolder.leftVipView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(notifyInfo.getDateTime())) {
			commentViewHolder.timeText.setText(BaseTools.getStandardDate(""
					+ notifyInfo.getDateTime()));
		} else {
			commentViewHolder.timeText.setText("");
		}
		// Called even when a URL is missing; avatarOptions and eventOptions then show their
		// placeholder.
		ImageLoader.getInstance().displayImage(notifyInfo.getUseravatar(),
				commentViewHolder.userAvatar, avatarOptions);
		ImageLoader.getInstance().displayImage(notifyInfo.getNoteimageurl(),
				commentViewHolder.eventImg, eventOptions);
		// A tocommentuser of -1 selects one fixed event label, and any other value selects the
		// other.
		if (notifyInfo.getTocommentuser() == -1) {
			commentViewHolder.eventText.setText("评论了你");
		} else {
			commentViewHolder.eventText.setText("回复了你");
		}
		// An empty comment only hides the message view. Its old text stays but is not visible, and
		// the next non-empty bind overwrites it.
		if (!TextUtils.isEmpty(notifyInfo.getComment())) {
			commentViewHolder.messageText.setVisibility(View.VISIBLE);
			commentViewHolder.messageText.setText(notifyInfo.getComment());
		} else {
			commentViewHolder.messageText.setVisibility(View.GONE);
		}
		commentViewHolder.userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						OthersActivity.class);
				intent.putExtra("userid", ""
						+ notifyInfo.getUserid());
				intent.putExtra("attention", "");
				DeeDauActivity.context.startActivity(intent);
			}
		});
		commentViewHolder.rootViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						DetailsActivity.class);
				// Same -99 "postion" value and text note id as NoticeLikeAdapter, so the note is
				// identified only by its id.
				intent.putExtra("postion", -99);
				intent.putExtra("noteid", ""
						+ notifyInfo.getNoteid());
				DeeDauActivity.context.startActivity(intent);
			}
		});
	}

	// 通知数据赋值
	private void setFollowViewHolder(final int position,
			FollowViewHolder followViewHolder) {
		// Follow rows show two avatars and two VIP badges: the notifying user's and the signed-in
		// user's.
		final NotifyInfo notifyInfo = notifyInfos.get(position);
		if (!TextUtils.isEmpty(notifyInfo.getUsernickname())) {
			followViewHolder.nickNameText.setText(notifyInfo.getUsernickname());
		} else {
			followViewHolder.nickNameText.setText("");
		}
		if (notifyInfo.getUserType() == 1) {
			followViewHolder.leftVipView.setVisibility(View.VISIBLE);
		} else {
			followViewHolder.leftVipView.setVisibility(View.GONE);
		}
		// The right badge reflects the signed-in user, compared as the string "1" from
		// UserInfoKeeper. The left badge uses the notification's integer userType.
		if ("1".equals(UserInfoKeeper.getUserType())) {
			followViewHolder.rightVipView.setVisibility(View.VISIBLE);
		} else {
			followViewHolder.rightVipView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(notifyInfo.getDateTime())) {
			followViewHolder.timeText.setText(BaseTools.getStandardDate(""
					+ notifyInfo.getDateTime()));
		} else {
			followViewHolder.timeText.setText("");
		}
		// One listener is shared by the row layout and the avatar. Both open the notifying user's
		// profile with an empty "attention" extra.
		View.OnClickListener nickClickEvent = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						OthersActivity.class);
				intent.putExtra("userid", ""
						+ notifyInfo.getUserid());
				intent.putExtra("attention", "");
				DeeDauActivity.context.startActivity(intent);
			}
		};
		followViewHolder.rootViewLayout.setOnClickListener(nickClickEvent);
		followViewHolder.userAvatar.setOnClickListener(nickClickEvent);
		ImageLoader.getInstance().displayImage(
				notifyInfos.get(position).getUseravatar(),
				followViewHolder.userAvatar, avatarOptions);
		// The signed-in user's avatar from UserInfoKeeper, the same on every follow row.
		ImageLoader.getInstance().displayImage(UserInfoKeeper.getAvatarUrl(),
				followViewHolder.myAvatar, avatarOptions);
	}

	// 不同的的布局样式总数
	private final static int NOTICE_TYPE_FOLLOW = 0x00;
	/**
	 * Type ids must run from 0 to NOTICE_TYPE_COUNT - 1, because ListView uses them as indexes
	 * into its per-type recycle lists.
	 */
	private final static int NOTICE_TYPE_COMMENT = 0x01;
	private final static int NOTICE_TYPE_COUNT = 0x02;

	@Override
	public int getViewTypeCount() {
		return NOTICE_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Any type other than "follow" or "comment" falls through to the follow layout; for
		// example, a "like" entry is drawn as a follow row. getType() must be non-null.
		NotifyInfo notifyInfo = notifyInfos.get(position);
		if (notifyInfo.getType().equals("follow")) {
			return NOTICE_TYPE_FOLLOW;
		} else if (notifyInfo.getType().equals("comment")) {
			return NOTICE_TYPE_COMMENT;
		}
		return NOTICE_TYPE_FOLLOW;
	}

	/** 关注、取消关注、被踩等消息提醒 **/
	private static class FollowViewHolder {
		TextView nickNameText;
		TextView timeText;
		CircleImageView userAvatar, myAvatar;
		TextView eventText;
		TextView messageText;
		LinearLayout rootViewLayout;
		ImageView leftVipView, rightVipView;
	}

	/** 评论自己笔记的消息提醒 **/
	private static class CommentViewHolder {
		TextView nickNameText;
		TextView timeText;
		CircleImageView userAvatar;
		ImageView eventImg;
		TextView eventText;
		TextView messageText;
		LinearLayout rootViewLayout;
		ImageView leftVipView;
	}

}
