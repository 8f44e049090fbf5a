package com.talrevel.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler adapter with an optional header (position 0) and footer around its basic items;
 * basic item positions are list indexes, so adapter position = index + 1 with a header.
 */
public abstract class HeaderRecyclerViewAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_HEADER = Integer.MIN_VALUE;
	private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
	private static final int TYPE_ITEM_OFFSET = 2;

	public abstract boolean useHeader();

	public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

	public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

	public abstract boolean useFooter();

	public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerType);

	public abstract void onBindFooterView(RecyclerView.ViewHolder holder, int position);

	public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

	public abstract int getBasicItemCount();

	public abstract int getBasicItemType(int position);

	private int headerCount() {
		return useHeader() ? 1 : 0;
	}

	@Override
	public int getItemCount() {
		return headerCount() + getBasicItemCount() + (useFooter() ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		if (position < headerCount()) return TYPE_HEADER;
		if (position >= headerCount() + getBasicItemCount()) return TYPE_FOOTER;
		return getBasicItemType(position - headerCount()) + TYPE_ITEM_OFFSET;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) return onCreateHeaderViewHolder(parent, viewType);
		if (viewType == TYPE_FOOTER) return onCreateFooterViewHolder(parent, viewType);
		return onCreateBasicItemViewHolder(parent, viewType - TYPE_ITEM_OFFSET);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (position < headerCount()) {
			onBindHeaderView(holder, position);
		} else if (position >= headerCount() + getBasicItemCount()) {
			onBindFooterView(holder, position);
		} else {
			onBindBasicItemView(holder, position - headerCount());
		}
	}
}
