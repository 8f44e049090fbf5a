/*
 * Builds a rounded red count label and adds it to the top right corner of a target layout as soon
 * as it is constructed; it starts GONE, and show and hide switch its visibility.
 */
package com.talrevel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small red count badge at the top right of its target view, hidden until shown.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable round = new GradientDrawable();
		round.setColor(Color.rgb(230, 40, 40));
		// Pixel sizes are dp times density: at density 2 the corner radius is 20 px and the
		// minimum width 36 px.
		round.setCornerRadius(10 * density);
		setBackground(round);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setMinWidth(Math.round(18 * density));
		setPadding(Math.round(5 * density), 0, Math.round(5 * density), 0);
		setVisibility(View.GONE);
		attach(target);
	}

	/** The app badges RelativeLayouts (its tabs and the recommend indicator). */
	private void attach(View target) {
		// The target is cast to RelativeLayout, so any other kind of target throws
		// ClassCastException from the constructor.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout) target).addView(this, lp);
	}

	public void show(boolean animate) {
		setVisibility(View.VISIBLE);
	}

	public void hide(boolean animate) {
		setVisibility(View.GONE);
	}

	public void hide() {
		hide(false);
	}
}
