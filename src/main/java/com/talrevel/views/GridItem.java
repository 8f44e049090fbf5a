/*
 * Compound view for one grid entry: it inflates an image-and-text layout into itself and shows a
 * title and an icon. When inflated from XML, it reads the title and icon attributes in the
 * constructor and applies them in onFinishInflate, once its child views can be looked up. When
 * made in code, callers set them through setTitle and setImage.
 */
package com.talrevel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.deedau.R;

public class GridItem extends RelativeLayout{
	
	private ImageView gridImageView;
	private TextView gridTextView;
	private String title;
	private Drawable image;

	public GridItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.filter_gird_item, this, true);
		// Made in code, so onFinishInflate never runs: the child views are looked up here.
		gridImageView = (ImageView)findViewById(R.id.filter_item_image_view);
		gridTextView = (TextView)findViewById(R.id.filter_item_text_view);
	}
	
	public GridItem (Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.filter_gird_item, this, true);
		// Views are not looked up in this constructor, so setTitle and setImage would fail on null
		// views until onFinishInflate runs.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GridItem);
		title = array.getString(R.styleable.GridItem_title);
		image = array.getDrawable(R.styleable.GridItem_icon);
		array.recycle();
	}
	public GridItem (Context context, AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.filter_gird_item, this, true);
		gridImageView = (ImageView)findViewById(R.id.filter_item_image_view);
		gridTextView = (TextView)findViewById(R.id.filter_item_text_view);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// An inflated item looks its child views up here, once its layout is inflated.
		gridImageView = (ImageView)findViewById(R.id.filter_item_image_view);
		gridTextView = (TextView)findViewById(R.id.filter_item_text_view);
		// Both must be given: with only a title or only an icon, nothing is applied and the
		// layout's own defaults show.
		if(!TextUtils.isEmpty(title) && image != null) {
			setTitle(title);
			setImage(image);
		}
	}

	public void setTitle(String title) {
		this.title = title;
		gridTextView.setText(title);
	}
	public void setImage(Drawable image) {
		this.image = image;
		gridImageView.setImageDrawable(image);
	}

}
