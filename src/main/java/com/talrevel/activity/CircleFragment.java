/*
 * Shows the moments tab. Creating the view loads the stored moments, newest first, into the static
 * list and adapter, and for a logged-in user also requests moments through ListJson. A pull-down
 * refresh restarts at page 1, loading more asks for the next page, and a user info event clears
 * the list and starts over. updateMoment reloads the moment table into the same list object the
 * adapter shows. A signup layout is shown instead of the list while the user is not logged in,
 * checked at creation and on each resume.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrevel.adapter.ListAdapter;
import com.talrevel.config.ListJson;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MomentNoteInfo;
import com.talrevel.db.NoteInfo;
import com.talrevel.db.UserInfoMessageEvent;
import com.talrevel.deedau.R;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moment list tab. The list, adapter and page counter are static, so the network and event code
 * can update them from outside this fragment; the views and adapter are let go with the view.
 */
public class CircleFragment extends BaseFragment implements PtrHandler {
	/**
	 * Replaced by a new list on each view creation, but updateMoment and onEvent mutate it in
	 * place so that the adapter built over it sees the changes.
	 */
	public static List<NoteInfo> momentData;
	public static ListAdapter momentAdapter;

	public static PullableListView momentList;
	/**
	 * The last page requested: reset to 1 by a refresh or an event, and raised by each load-more.
	 */
	public static int momentPage = 1;

	private static boolean isFirstTime = true;

	public static MyCustomPtrFrameLayout momentRefreshLayout;
	private LinearLayout unloginMainLayout;
	private Button listToSignup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_circle, container,
				false);
		initViews(rootView);

		try {
			// 初始化列表
			initCircleListView(rootView, inflater);// 加载圈子列表
		} catch (SQLException e) {
			Log.e("DeeDau", "ListFragment onCreateView() initViewPager()\n"
					+ e.toString());
		}

		// Only logged-in users fetch from the network; if sending fails, the error is logged and
		// the list keeps the local data.
		if (UserInfoKeeper.isLogin()) {
			try {
				// Getting Moment
				ListJson.getMomentList(1, 6);// 联网请求圈子数据
			} catch (Exception e) {
				Log.e("DeeDau", "Circle Fragment get MomentList err"
						+ e.toString());
			}
		}
		return rootView;
	}

	@SuppressLint("InflateParams")
	private void initCircleListView(View rootView, LayoutInflater lf)
			throws SQLException {
		// If reading the database fails below, this empty list remains, so the adapter still gets
		// a list.
		momentData = new ArrayList<NoteInfo>();

		momentList = (PullableListView) rootView
				.findViewById(R.id.listInfoLinerLayout);
		try {
			momentData = getMomentData();// 取数据
		} catch (Exception e) {
			Log.e("DeeDau", "getMomentData() Exception \n" + e.toString());
		}

		// Each view gets an adapter over the list it fills.
		momentAdapter = new ListAdapter(getActivity(), momentData);
		momentList.setAdapter(momentAdapter);
		momentList.setOnLoadListener(new PullableListView.OnLoadListener() {

			@Override
			public void onLoad(PullableListView view) {
				try {
					// The page number is raised before the request and rolled back if sending it
					// throws.
					momentPage++;
					System.out.println("加载第" + momentPage + "页数据");
					ListJson.getMomentList(momentPage, 6);

				} catch (Exception e) {
					momentPage--;
					momentList.finishLoading();
					Log.e("DeeDau", "refresh moment Exception\n" + e.toString());
				}
			}
		});
		momentRefreshLayout = (MyCustomPtrFrameLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		momentRefreshLayout.disableWhenHorizontalMove(true);
		momentRefreshLayout.setPtrHandler(this);
	}

	private static List<NoteInfo> getMomentData() throws SQLException {
		List<NoteInfo> temp = new ArrayList<NoteInfo>();
		// orderBy with false sorts by datetime descending, so the newest moments come first.
		temp.addAll(DeeDauActivity.momentmgr.queryBuilder()
				.orderBy("datetime", false).query());
		return temp;
	}

	public static boolean updateMoment() {
		Log.w("DeeDau", "update moment");
		// Returns false before the view exists or after onDestroyView has nulled the adapter.
		if (momentAdapter == null || momentData == null) {
			return false;
		}
		// The list is cleared before the query, so an SQLException leaves it empty. Unlike the
		// first load, these rows keep queryForAll's order rather than being sorted by datetime.
		momentData.clear();
		momentAdapter.notifyDataSetChanged();
		try {
			List<MomentNoteInfo> moments = DeeDauActivity.momentmgr
					.queryForAll();
			// On an empty table the list stays cleared and false is returned.
			if (moments.size() > 0) {
				momentData.addAll(moments);
				momentAdapter.notifyDataSetChanged();
				return true;
			}
			return false;
		} catch (SQLException e) {
			Log.e("DeeDau", e.toString());
			return false;
		}
	}

	private void initViews(View rootView) {
		unloginMainLayout = (LinearLayout) rootView.findViewById(R.id.listUnLoginLayout);
		listToSignup = (Button) rootView.findViewById(R.id.listToSignup);
		listToSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeeDauActivity.context, VistorActivity.class));
			}
		});
		if (shouldShowUnloginLayout()) {
			unloginMainLayout.setVisibility(View.VISIBLE);
		}else{
			unloginMainLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Login state can change while the tab is away, so it is checked again here. The list is
		// made INVISIBLE rather than GONE.
		if (shouldShowUnloginLayout()) {
			unloginMainLayout.setVisibility(View.VISIBLE);
			momentList.setVisibility(View.INVISIBLE);
		}else{
			unloginMainLayout.setVisibility(View.GONE);
			momentList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 是否应该显示未登录时的界面
	 */
	private boolean shouldShowUnloginLayout() {
		return !UserInfoKeeper.isLogin();
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
			View header) {
		// A refresh is allowed only when the list has rows and is scrolled to the very top: the
		// first visible row is row 0 and its top edge is at 0. An empty list cannot be pulled to
		// refresh.
		return momentList.getAdapter().getCount() > 0
				&& momentList.getFirstVisiblePosition() == 0 && momentList
				.getChildAt(0).getTop() == 0;
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		Log.d("DeeDau", "call refresh moment");
		try {
			momentPage = 1;
			ListJson.getMomentList(momentPage, 6);
		} catch (Exception e) {
			// On success nothing here ends the refresh, so the indicator is only stopped in this
			// method when sending the request throws.
			momentRefreshLayout.refreshComplete();
			Log.e("DeeDau", "refresh moment Exception\n" + e.toString());
		}
	}

	@Override
	public void onDestroyView() {
		// The static views and adapter hold this view's activity, so they go with the view.
		if (momentRefreshLayout == getView().findViewById(R.id.swipeRefreshLayout)) {
			momentList = null;
			momentRefreshLayout = null;
			momentAdapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onEvent(UserInfoMessageEvent event) {
		// The list and page counter are reset before the request, so the reply fills the list from
		// page 1.
		momentData.clear();
		momentAdapter.notifyDataSetChanged();
		momentPage = 1;
		try {
			ListJson.getMomentList(1, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
