/*
 * Shows the user's own notes as list rows. getView reuses each row through a ListHolder kept in
 * the view's tag, then fills in the thumbnail, message, formatted time, distance with place name,
 * and like and comment counts from the NoteInfo at that position. Tapping the location line opens
 * MapNoteActivity with the note as the Serializable extra "info". Tapping the row opens
 * DetailsActivity for a result. Distance depends on the shared UserInfoKeeper.location, and both
 * launches go through the static DeeDauActivity fields.
 */
package com.talrevel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.DetailsActivity;
import com.talrevel.activity.MapNoteActivity;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.List;

public class MeListAdapter extends BaseAdapter {

	private final LayoutInflater layoutInflater;
	/**
	 * Kept as passed in, not copied, and read on every call. getCount treats null as empty, but
	 * getItem and getView index it directly, so those two expect it to be non-null.
	 */
	private final List<NoteInfo> noteInfo;
	/**
	 * Request code 12, passed to startActivityForResult when a row opens DetailsActivity.
	 */
	public static final int REQUEST_CODE_DELETE_NOTE = 12;

	public MeListAdapter(Context context, List<NoteInfo> noteInfo,
			ListView meNoteListView) {
		this.layoutInflater = LayoutInflater.from(context);
		this.noteInfo = noteInfo;
	}

	@Override
	public int getCount() {
		return noteInfo != null ? noteInfo.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return noteInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns null when the list is null and an empty string when position is past the end, for
	 * example position 5 in a 3-item list. Otherwise noteid is appended to "" so a number becomes
	 * its decimal text.
	 */
	public String getNoteId(int position) {
		if (noteInfo != null) {
			if (noteInfo.size() > position) {
				return "" + noteInfo.get(position).noteid;
			}
		} else {
			return null;
		}
		return "";
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListHolder holder = null;
		// Inflates only when ListView offers no recycled row. The seven child views are looked up
		// once and cached in the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.me_list, null);
			holder = new ListHolder();
			holder.pictureView = (ImageView) convertView
					.findViewById(R.id.meNotePicture);
			holder.describeView = (TextView) convertView
					.findViewById(R.id.meNoteMessage);
			holder.locationView = (TextView) convertView
					.findViewById(R.id.meNoteLocation);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.meNoteDate);
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.meNoteItems);
			holder.commentNumView=(TextView) convertView
					.findViewById(R.id.note_comment_num);
			holder.likeNumView=(TextView) convertView
					.findViewById(R.id.note_like_num);
			convertView.setTag(holder);
		} else {
			holder = (ListHolder) convertView.getTag();
		}
		// A non-empty thumbnail URL goes through ImageLoader, which shows img_default while
		// loading or on failure. Otherwise the placeholder is decoded and set directly, so a
		// recycled row never keeps the previous note's picture.
		if (noteInfo.get(position).imageThumbUrl != null
				&& !noteInfo.get(position).imageThumbUrl.isEmpty()) {
			// - 显示图片的配置
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_default)
			.showImageOnFail(R.drawable.img_default)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(
					noteInfo.get(position).imageThumbUrl, holder.pictureView,
					options);
		} else {
			Bitmap placeHolder = BitmapFactory.decodeResource(
					DeeDauActivity.context.getResources(),
					R.drawable.img_default);
			holder.pictureView.setImageBitmap(placeHolder);
		}
		if (noteInfo.get(position).message != null) {
			holder.describeView.setText(noteInfo.get(position).message);
		} else {
			holder.describeView.setText("");
		}
		String time = noteInfo.get(position).datetime;
		if (time != null && !time.isEmpty()) {
			holder.timeView.setText("" + BaseTools.getPreciseDate(time));
		} else {
			holder.timeView.setText("");
		}
		// Builds "<distance>   <place>". The distance appears only when lat, lon and the user's
		// own location are all present, and the three spaces are always added: with no user
		// location and place "Park" the text is "   Park". Double.valueOf throws
		// NumberFormatException on non-numeric coordinates.
		String distanceText = "";
		LatLng objectLatLng;
		if (noteInfo.get(position).lat != null
				&& noteInfo.get(position).lon != null) {
			objectLatLng = new LatLng(Double
					.valueOf(noteInfo.get(position).lat), Double
					.valueOf(noteInfo.get(position).lon));
			if (UserInfoKeeper.location != null) {
				int distance = BaseTools.calculateDistance(
						UserInfoKeeper.location, objectLatLng);
				distanceText = BaseTools.getStandardDistance(distance);
			}
		}
		distanceText = distanceText + "   ";
		if (noteInfo.get(position).location != null
				&& !noteInfo.get(position).location.isEmpty()) {
			distanceText = distanceText + noteInfo.get(position).location;
		}

		holder.locationView.setText(distanceText);

		if (!TextUtils.isEmpty(noteInfo.get(position).likenum)) {
			holder.likeNumView.setText(noteInfo.get(position).likenum);
		} else {
			holder.likeNumView.setText("");
		}
		if (!TextUtils.isEmpty(noteInfo.get(position).commentnum)) {
			holder.commentNumView.setText(noteInfo.get(position).commentnum);
		} else {
			holder.commentNumView.setText("");
		}

		// Listeners are replaced on every bind, so a recycled row's click uses this call's
		// position rather than the one the row was first built for.
		holder.locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						MapNoteActivity.class);
				intent.putExtra("info",
						(Serializable) MeListAdapter.this.noteInfo
								.get(position));
				DeeDauActivity.context.startActivity(intent);
			}
		});

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,
						DetailsActivity.class);
				// The position travels under the key "postion" together with the whole note.
				intent.putExtra("postion", position);
				intent.putExtra("info",
						(Serializable) MeListAdapter.this.noteInfo
								.get(position));
				DeeDauActivity.activity.startActivityForResult(intent,
						REQUEST_CODE_DELETE_NOTE);
			}
		});
		return convertView;
	}

	/**
	 * Child views of one row, found once when it is inflated and kept in the view tag.
	 */
	private static class ListHolder {
		public ImageView pictureView;
		public TextView describeView;
		public TextView locationView;
		public TextView timeView;
		public LinearLayout itemLayout;
		public TextView likeNumView;
		public TextView commentNumView;
	}
}
