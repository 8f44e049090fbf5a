package com.talrevel.views;

import android.content.Context;
import android.widget.Scroller;

/**
 * A pager scroller that turns pages at a fixed, slower pace.
 */
public class ViewPagerScroller extends Scroller {
	private static final int DURATION_MILLIS = 800;

	public ViewPagerScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, DURATION_MILLIS);
	}
}
