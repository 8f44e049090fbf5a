/*
 * Binds "like" notifications into the comment-style notice row. For any other type, getView
 * returns the incoming convertView unchanged. Otherwise it reuses or builds a ViewHolder and fills
 * in the time, the liker's avatar, the note image, the comment and the nickname from the
 * NotifyInfo at that position. Tapping the avatar opens OthersActivity for the liker's user id.
 * Tapping the row opens DetailsActivity for the note by its id, and both launches use the static
 * DeeDauActivity.context.
 */
package com.talrevel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.talrevel.db.NotifyInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class NoticeLikeAdapter extends BaseAdapter {

	private final LayoutInflater layoutInflater;
	/**
	 * Notifications as passed in; getCount and getItem treat null as empty, while getView indexes
	 * it directly.
	 */
	private final List<NotifyInfo> notifyInfos;

	public NoticeLikeAdapter(Context context, List<NotifyInfo> notifyInfos) {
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
		// Only entries whose type equals "like" are bound; getType() must be non-null here. For
		// other entries the call hands back whatever convertView it received, without inflating or
		// binding.
		if (!notifyInfos.get(position).getType().equals("like")) {
			return convertView;
		}
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.one_notice_style_comment, null);
			holder.nickNameText = (TextView) convertView
					.findViewById(R.id.noticeNickName);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.noticeEventDetail);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.noticeTimeText);
			holder.eventText = (TextView) convertView
					.findViewById(R.id.noticeEventText);
			holder.userAvatar = (ImageView) convertView
					.findViewById(R.id.noticeAvatarImg);
			holder.eventImg = (ImageView) convertView
					.findViewById(R.id.noticeEventImg);
			// The event label is the same for every row of this adapter, so it is written once at
			// inflation rather than on each bind.
			holder.eventText.setText("踩了你");
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (notifyInfos.get(position).getDateTime() != null) {
			holder.timeText.setText(""
					+ BaseTools.getStandardDate(notifyInfos.get(position)
							.getDateTime()));
		}
		if (notifyInfos.get(position).getUseravatar() != null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_default)
					.showImageOnFail(R.drawable.img_default)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(
					notifyInfos.get(position).getUseravatar(),
					holder.userAvatar, options);
		}
		// The note image is always requested; img_default shows while loading or on failure, and
		// both option sets cache in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoader.getInstance().displayImage(
				notifyInfos.get(position).getNoteimageurl(), holder.eventImg,
				options);
		// The message line is shown only for a non-empty comment. Otherwise it is cleared and set
		// to GONE so it takes no space in the row.
		if(notifyInfos.get(position).getComment()!=null&&!notifyInfos.get(position).getComment().equals("")){
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(notifyInfos.get(position).getComment());
		}else{
			holder.messageText.setText("");
			holder.messageText.setVisibility(View.GONE);
		}
		if (notifyInfos.get(position).getUsernickname() != null) {
				holder.nickNameText.setText(notifyInfos.get(position)
						.getUsernickname());
		} else {
			// A null nickname falls back to a fixed placeholder label.
			holder.nickNameText.setText("匿名");
		}
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						OthersActivity.class);
				intent.putExtra("userid", ""
						+ notifyInfos.get(position).getUserid());
				intent.putExtra("attention", "");
				DeeDauActivity.context.startActivity(intent);
			}
		});
		// The row layout is looked up on each bind rather than cached in the holder. Its listener,
		// like the avatar's, is replaced each time so it captures the current position.
		LinearLayout rootViewLayout = (LinearLayout) convertView
				.findViewById(R.id.noticeItemLayout);
		rootViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						DetailsActivity.class);
				// Sends -99 under "postion" and the note id as text, where MeListAdapter sends a
				// real list position and the whole note.
				intent.putExtra("postion", -99);
				intent.putExtra("noteid", ""
						+ notifyInfos.get(position).getNoteid());
				DeeDauActivity.context.startActivity(intent);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView nickNameText;
		TextView timeText;
		ImageView userAvatar;
		ImageView eventImg;
		TextView eventText;
		TextView messageText;
	}
}
