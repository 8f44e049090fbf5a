/*
 * Hosts two swipeable tabs, a circle list and a recommend list, each with its own indicator view.
 * A badge on the recommend tab shows a stored notice count. Tab clicks, page swipes and the
 * initial login check all go through setCurrentPage, which shows only the chosen indicator and
 * moves the pager, so indicator and page stay in step. The pager adapter serves both fragments
 * from a list rebuilt on each view creation, through the child fragment manager.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.views.BadgeView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class ListFragment extends BaseFragment implements View.OnClickListener{
	
	private ViewPager mViewPager;
	private List<View> indicates;
	Fragment circleFragment;
	Fragment recommendFragment;
	private ArrayList<Fragment> fragmentList;
	/**
	 * Static, so it points at the badge made by the most recent onCreateView.
	 */
	public static BadgeView recommendBadgeView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initContainerView(inflater, container);
	}
	
	@NonNull
	private View initContainerView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.activity_list, container, false);
		
		final TextView indicate_circle = (TextView) view.findViewById(R.id.indicate_circle);
		final TextView indicate_recommend = (TextView) view.findViewById(R.id.indicate_recommend);
		RelativeLayout circleIndicateLayout = (RelativeLayout) view.findViewById(R.id.circle_indicate_layout);
		RelativeLayout recommendIndicateLayout = (RelativeLayout) view.findViewById(R.id.recommend_indicate_layout);
		recommendBadgeView = new BadgeView(getActivity(), recommendIndicateLayout);
		// An empty or null count leaves the badge untouched; a positive count is shown, and zero
		// or below hides it. A non-numeric value makes Integer.valueOf throw.
		if (!TextUtils.isEmpty(UserInfoKeeper.noticeRecommendNumber)) {
			if (Integer.valueOf(UserInfoKeeper.noticeRecommendNumber) > 0) {
				recommendBadgeView.setText(UserInfoKeeper.noticeRecommendNumber);
				recommendBadgeView.show(true);
			} else {
				recommendBadgeView.hide(false);
			}			
		} 
		
		circleIndicateLayout.setOnClickListener(this);
		recommendIndicateLayout.setOnClickListener(this);
		
		// List order matches pager positions: index 0 is the circle tab and index 1 the recommend
		// tab.
		indicates = new ArrayList<View>();
		indicates.add(indicate_circle);
		indicates.add(indicate_recommend);
		
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		fragmentList = new ArrayList<Fragment>();
		circleFragment = new CircleFragment();
		recommendFragment = new RecommendFragment();
		
		fragmentList.add(circleFragment);
		fragmentList.add(recommendFragment);
		
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList));
		mViewPager.setOnPageChangeListener(new MyPageChangeListener());
		mViewPager.setCurrentItem(0);  
		mViewPager.requestDisallowInterceptTouchEvent(true);

		// Logged-in users start on the circle page and others on the recommend page; this
		// overrides the setCurrentItem(0) above.
		if (UserInfoKeeper.isLogin()) {
			setCurrentPage(0);
		} else {
			setCurrentPage(1);
		}
		
		return view;
	}
	
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Set only by the two-argument constructor; getCount and getItem need it to be non-null.
		 */
		private ArrayList<Fragment> fragmentsList  ;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}
	
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * A swipe calls setCurrentPage, which also calls setCurrentItem on the page the pager
		 * already shows.
		 */
		@Override
		public void onPageSelected(int position) {
			setCurrentPage(position);
		}

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_indicate_layout:
			setCurrentPage(0);
			break;
		case R.id.recommend_indicate_layout:
			setCurrentPage(1);
			break;	
		}
	}
	
	/**
	 * Position must be 0 or 1, or indicates.get throws; both indicators are hidden first so
	 * exactly one ends up visible.
	 */
	private void setCurrentPage(int position) {
		indicates.get(0).setVisibility(View.INVISIBLE);
		indicates.get(1).setVisibility(View.INVISIBLE);
		indicates.get(position).setVisibility(View.VISIBLE);
		mViewPager.setCurrentItem(position);  
	}


}
