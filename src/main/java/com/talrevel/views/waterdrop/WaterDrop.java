/*
 * A count label that follows the finger while dragged, with a DropCover added to the activity's
 * window to draw the stretch. The press records the start point and adds the cover, each move
 * translates the drop and restretches the cover, and release or cancel removes the cover and puts
 * the drop back, bursting only on a long enough release.
 */
package com.talrevel.views.waterdrop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count drop. Dragged far enough and let go, it bursts: it hides and tells its listener;
 * a short drag snaps back.
 */
public class WaterDrop extends FrameLayout {

	private final TextView text;
	private DropCover.OnDragCompeteListener listener;
	private DropCover cover;
	private float downX, downY;

	public WaterDrop(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(12);
		text.setGravity(Gravity.CENTER);
		text.setMinWidth(Math.round(22 * density));
		text.setMinHeight(Math.round(22 * density));
		GradientDrawable round = new GradientDrawable();
		round.setColor(Color.rgb(230, 40, 40));
		round.setCornerRadius(11 * density);
		text.setBackground(round);
		addView(text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setText(String count) {
		text.setText(count);
	}

	public void setOnDragCompeteListener(DropCover.OnDragCompeteListener listener) {
		this.listener = listener;
	}

	/**
	 * 60 dp in pixels: 180 at density 3.
	 */
	private float burstDistance() {
		return 60 * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are relative to the screen, so they stay steady while the drop
			// itself is translated.
			downX = event.getRawX();
			downY = event.getRawY();
			// Keeps a scrolling parent from taking over the gesture once the drag starts.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (getContext() instanceof Activity) {
				cover = new DropCover(getContext());
				((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(cover);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			setTranslationX(event.getRawX() - downX);
			setTranslationY(event.getRawY() - downY);
			if (cover != null) {
				cover.stretch(downX, downY, event.getRawX(), event.getRawY(), getHeight() / 2f);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel never bursts. At density 3 a release 120 px right and 160 px down is 200 px
			// away, past 180, so it bursts.
			boolean burst = event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > burstDistance();
			if (cover != null) {
				((ViewGroup) cover.getParent()).removeView(cover);
				cover = null;
			}
			// The translation resets on every release, so a burst drop is hidden at its home
			// place.
			setTranslationX(0);
			setTranslationY(0);
			if (burst) {
				setVisibility(View.GONE);
				if (listener != null) listener.onDrag();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
