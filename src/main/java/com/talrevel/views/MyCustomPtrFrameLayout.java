/*
 * Pull-to-refresh frame that, in every constructor, installs a MyCustomPtrUIHeader both as its
 * header view and as a UI handler, so the header receives each pull and refresh state change;
 * getHeader exposes that header to callers.
 */
package com.talrevel.views;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class MyCustomPtrFrameLayout extends PtrFrameLayout{
	private MyCustomPtrUIHeader myCustomPtrUIHeader;
	public MyCustomPtrFrameLayout (Context context) {
        super(context);
        initViews();
    }

    public MyCustomPtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MyCustomPtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
    	myCustomPtrUIHeader = new MyCustomPtrUIHeader(getContext());
        setHeaderView(myCustomPtrUIHeader);
        addPtrUIHandler(myCustomPtrUIHeader);
    }
    public MyCustomPtrUIHeader getHeader() {
    	return myCustomPtrUIHeader;
    }

}
