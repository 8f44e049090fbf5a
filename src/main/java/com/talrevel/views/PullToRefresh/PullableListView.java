package com.talrevel.views.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that asks its load listener for the next page once its last row shows (an empty list
 * too), showing a "加载中..." footer until the load finishes.
 */
public class PullableListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad(PullableListView view);
	}

	private OnLoadListener onLoadListener;
	private final TextView footer;
	private boolean canLoad = true;
	private boolean loading = false;

	public PullableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		footer = new TextView(context);
		footer.setText("加载中...");
		footer.setGravity(Gravity.CENTER);
		int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(0, pad, 0, pad);
		footer.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
		checkLoad();
	}

	/** Ends the current load; the next one may start. */
	public void finishLoading() {
		loading = false;
		footer.setVisibility(View.GONE);
	}

	/** No more pages: stops asking for them. */
	public void removeLoad() {
		canLoad = false;
		loading = false;
		footer.setVisibility(View.GONE);
	}

	/** Asks for pages again. */
	public void resumeLoad() {
		canLoad = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		checkLoad();
	}

	private void checkLoad() {
		if (onLoadListener == null || !canLoad || loading || getAdapter() == null || getChildCount() == 0) return;
		if (getLastVisiblePosition() >= getAdapter().getCount() - 1) {
			loading = true;
			footer.setVisibility(View.VISIBLE);
			onLoadListener.onLoad(this);
		}
	}
}
