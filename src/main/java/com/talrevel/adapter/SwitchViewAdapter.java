/*
 * Feeds a RecyclerView with one image per MapNoteInfo. onCreateViewHolder inflates
 * one_list_no_button and caches its picture view in the holder. onBindViewHolder then loads the
 * note's image URL into that view through ImageLoader using the shared options. The list from the
 * constructor is kept as is and must be non-null, since getItemCount calls size() on it.
 */
package com.talrevel.adapter;

import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.db.MapNoteInfo;
import com.talrevel.deedau.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class SwitchViewAdapter extends RecyclerView.Adapter {
	List<MapNoteInfo> mdata;
	/**
	 * Built once and reused on every bind. me_imgdefault shows while loading or on failure, and
	 * considerExifParams applies a JPEG's EXIF rotation or flip.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.me_imgdefault) // 设置图片在下载期间显示的图片
	.showImageOnFail(R.drawable.me_imgdefault) // 设置图片加载/解码过程中错误时候显示的图片
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
	.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
	.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
	.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
	.build(); // 构建完成
   public  SwitchViewAdapter(List<MapNoteInfo> mapdata)
   {
	   this.mdata=mapdata;
   }
	class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View itemView) {
			super(itemView);
		}
		public TextView tv;
		public ImageView iv;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates against the parent to get its layout params but does not attach, since
		// RecyclerView adds the view itself.
		View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_list_no_button,parent, false);
		ViewHolder holder = new ViewHolder(inflate);	
		holder.iv=(ImageView) inflate.findViewById(R.id.picImageNoButton);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MapNoteInfo note = mdata.get(position);
		// The cast holds because this adapter's onCreateViewHolder always creates this ViewHolder
		// type.
		ImageLoader.getInstance().displayImage(note.getImageurl(),((ViewHolder) holder).iv, options);
	}
	@Override
	public int getItemCount() {
		return mdata.size();
	}

}
