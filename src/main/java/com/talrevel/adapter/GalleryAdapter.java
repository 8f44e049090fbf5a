/*
 * Feeds a RecyclerView of note thumbnails through the header, basic item and footer hooks of
 * HeaderRecyclerViewAdapterV2. A header row is always used, and the constructor flag chooses which
 * of two header layouts fills it. Each item loads its thumbnail with ImageLoader using shared
 * options and shows a selection overlay when the note's isSelected is set. The list is kept by
 * reference, so changes to it appear after the adapter is notified. Each ViewHolder captures the
 * click listener when it is created, so setOnItemClickListener must be called before rows are
 * built.
 */
package com.talrevel.adapter;

import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrevel.db.MapNoteInfo;
import com.talrevel.deedau.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class GalleryAdapter extends HeaderRecyclerViewAdapterV2 {
	private ArrayList<MapNoteInfo> mDataset;
	private MyItemClickListener mItemClickListener;
	private boolean needHeaderView;
	
	public GalleryAdapter(ArrayList<MapNoteInfo> mapNoteInfos,boolean needHeaderView) {
		mDataset = mapNoteInfos;
		this.needHeaderView = needHeaderView;
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	@Override
	public boolean useHeader() {
		// Always true, so the header slot exists even when needHeaderView is false; only the
		// inflated layout changes.
		return true;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent,
			int headerType) {
		if(needHeaderView){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_header, parent, false);
			return new HeaderViewHolder(v);
		}else{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_header_void, parent, false);
			return new HeaderViewHolder(v);
		}
	}

	@Override
	public void onBindHeaderView(RecyclerView.ViewHolder headerViewHolder,
			int position) {
		
	}

	@Override
	public boolean useFooter() {
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent,
			int footerType) {
		return null;
	}

	@Override
	public void onBindFooterView(RecyclerView.ViewHolder footerViewHolder,
			int position) {

	}

	public static interface MyItemClickListener {
		public void onItemClick(View view, int position);
	}
	
	/**
	 * The same drawable covers both loading and failure. RGB_565 stores 2 bytes per pixel instead
	 * of 4, and EXIF orientation is applied when decoding.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.map_eventrec) 
	.showImageOnFail(R.drawable.map_eventrec)// 设置图片加载失败时显示的图片
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片的缩放方式
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.considerExifParams(true).build(); // 构建完成

	@Override
	public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_index_gallery_item, viewGroup, false);
		// The listener is read now, so a holder created before setOnItemClickListener keeps a null
		// listener and its clicks do nothing.
		ViewHolder vh = new ViewHolder(v, mItemClickListener);
		
		vh.imageView = (ImageView) v.findViewById(R.id.id_index_gallery_item_image);
		vh.selectedView = (ImageView) v.findViewById(R.id.selected_bg);
		
		return vh;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		ImageView imageView;
		ImageView selectedView;
		MyItemClickListener mListener;
		
		public ViewHolder(View v, MyItemClickListener listener) {
			super(v);
			mListener = listener;
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// Reports the position RecyclerView holds for this holder, together with the
				// tapped view.
				mListener.onItemClick(v, getPosition());
			}
		}
		
	}

	@Override
	public void onBindBasicItemView(RecyclerView.ViewHolder basicViewHolder,
			int position) {
		// position is used directly as an index into mDataset.
		ImageLoader.getInstance().displayImage(mDataset.get(position).getImageThumbUrl(), 
				((ViewHolder) basicViewHolder).imageView, options);
		
		// Both branches are needed because holders are recycled. INVISIBLE keeps the overlay's
		// space, so the layout does not shift.
		if (mDataset.get(position).isSelected) {
			((ViewHolder) basicViewHolder).selectedView.setVisibility(View.VISIBLE);
		} else {
			((ViewHolder) basicViewHolder).selectedView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getBasicItemCount() {
		return mDataset.size();
	}

	@Override
	public int getBasicItemType(int position) {
		// Every basic item returns the same type, so all items share one holder layout.
		return 6;
	}
	
	public void setOnItemClickListener(
			MyItemClickListener myItemClickListener) {
		this.mItemClickListener = myItemClickListener;
	}
}
