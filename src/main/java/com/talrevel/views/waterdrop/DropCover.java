/*
 * Draws, in one red paint, a thick line from the drag's start to the finger, with a small circle
 * at the start and a larger one at the finger; WaterDrop sets the points through stretch on each
 * move.
 */
package com.talrevel.views.waterdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The full-window layer that draws a water drop stretched from its place to the finger while
 * it is dragged.
 */
public class DropCover extends View {

	public interface OnDragCompeteListener {
		void onDrag();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float fromX, fromY, toX, toY, radius;

	public DropCover(Context context) {
		super(context);
		paint.setColor(Color.rgb(230, 40, 40));
	}

	/**
	 * Each call redraws the whole shape; radius is both the line width and the finger circle's
	 * radius.
	 */
	void stretch(float fromX, float fromY, float toX, float toY, float radius) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStrokeWidth(radius);
		canvas.drawLine(fromX, fromY, toX, toY, paint);
		canvas.drawCircle(fromX, fromY, radius / 2, paint);
		canvas.drawCircle(toX, toY, radius, paint);
	}
}
