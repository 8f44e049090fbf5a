/*
 * Header for a pull-to-refresh frame, showing a GIF and a status line that follow the frame's
 * callbacks. Reset and completion show the still loading_1 image, and the start of a refresh swaps
 * in the loading image. The text switches between pull-down and release prompts as the pull
 * crosses the refresh offset, and which prompt appears depends on the frame's isPullToRefresh
 * mode.
 */
package com.talrevel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrevel.deedau.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import pl.droidsonroids.gif.GifImageView;

public class MyCustomPtrUIHeader extends FrameLayout implements PtrUIHandler {
	GifImageView gifView;
	private TextView textView;

    public MyCustomPtrUIHeader(Context context) {
        super(context);
        initViews(null);
    }

    public MyCustomPtrUIHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public MyCustomPtrUIHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    /**
     * Attributes are not used, so every constructor builds the same view.
     */
    protected void initViews(AttributeSet attrs) {
        initViews();
    }

    private void initViews() {
    	// Inflating with this view as root returns the header itself, so the lookups below search
    	// its newly added children.
    	View view = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this);
    	gifView = (GifImageView)view.findViewById(R.id.gif_view);
    	gifView.setImageResource(R.drawable.loading_1);
    	textView = (TextView)view.findViewById(R.id.text_view);
    	textView.setText("下拉刷新");
    }
    @Override
    public void onUIReset(PtrFrameLayout ptrFrameLayout) {
    	gifView.setImageResource(R.drawable.loading_1);
    	textView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    	textView.setVisibility(View.VISIBLE);
    	if(frame.isPullToRefresh()){
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down_to_refresh));
    	}
    	else{
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down));
    	}
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
    	textView.setText(R.string.cube_ptr_refreshing);
    	gifView.setImageResource(R.drawable.loading);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
    	gifView.setImageResource(R.drawable.loading_1);
    	if(frame.isPullToRefresh()){
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down_to_refresh));
    	}
    	else{
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down));
    	}
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Only crossings of the refresh offset change the text, and only while the finger is down
        // in prepare status. With an offset of 100, moving from 110 to 95 shows the pull-down
        // prompt and moving from 100 to 101 shows the release prompt; landing exactly on 100
        // changes nothing.
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            	showPullDownText(frame);
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            	showReleaseText(frame);
            }
        }

    }


    private void showPullDownText(PtrFrameLayout frame) {
        textView.setVisibility(View.VISIBLE);
    	if(frame.isPullToRefresh()){
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down_to_refresh));
    	}
    	else{
    		textView.setText(getResources().getString(R.string.cube_ptr_pull_down));
    	}
    }


    private void showReleaseText(PtrFrameLayout frame) {
        // In pull-to-refresh mode the release prompt is skipped, leaving the pull-down text in
        // place.
        if (!frame.isPullToRefresh()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.cube_ptr_release_to_refresh);
        }
    }
}
