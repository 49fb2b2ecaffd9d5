/*
 * Shows two meet lists, city and mine, one at a time under a pair of tabs, with a sliding cursor
 * marking the active tab. The tabs' selected state is the shared state: switchTab sets it, and the
 * pull-to-refresh callbacks read it to decide which list reloads or loads its next page, passing 1
 * for the city list and 0 for the user's own. A new meet created in MeetLaunchActivity comes back
 * under request code 1001 and is added to the user's list.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.ListenerItem;
import app.model.UserGroup;

import com.meta.chat.view.MeetListView;
import com.meta.chat.view.PullToRefreshView;
import com.ralsanix.app.R;

/**
 * 约会页面，包含城市约会和我的约会两个列表。
 */
public class MeetFragment extends BaseFragment implements View.OnClickListener, PullToRefreshView.FooterRefreshListener, PullToRefreshView.HeaderRefreshListener {
	public Animation slideAnim;
	public View cursor;
	public TextView cityTab, myTab;
	public int cursorOffset = 0, selectedPosition = 0;
	private MeetListView myList, cityList;
	private PullToRefreshView myRefresh, cityRefresh;
	public long creationTime = System.currentTimeMillis();
	public String pageKey;
	
	@Override
	public void initData() {
		cityTab = (TextView) findView(R.id.cityMeet);
		myTab = (TextView) findView(R.id.myMeet); 

		// The launch button is wired only when appId is not "4", while getTabs offers the same
		// listener in every case.
		if (!AppConfig.appId.equals("4")) {
			findView(R.id.launchMeet).setOnClickListener(launchClickListener);
		} 

		cursor = findView(R.id.cursor);
		DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams layoutParams = cursor.getLayoutParams();
		// Cursor width and starting left margin are both one sixth of the screen width; on a
		// 1080-pixel screen that is 180 pixels wide, starting at x 180.
		layoutParams.width = mDisplayMetrics.widthPixels / 6;
		cursorOffset = mDisplayMetrics.widthPixels / 6;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
		lp.setMargins(cursorOffset, 0, 0, 0);

		myList = (MeetListView) findView(R.id.meetMyListView);
		cityList = (MeetListView) findView(R.id.meetCityListView);
		cityRefresh = (PullToRefreshView) findView(R.id.meetCityfreshView);
		myRefresh = (PullToRefreshView) findView(R.id.meetMyfreshView);
		myRefresh.setOnHeaderRefreshListener(this);
		myRefresh.setOnFooterRefreshListener(this);
		cityRefresh.setOnHeaderRefreshListener(this);
		cityRefresh.setOnFooterRefreshListener(this);

		cityTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		cityTab.setSelected(true);
		myTab.setSelected(false);
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Only the selected tab's refresh view is visible, so the selected state decides which
		// list answers, and the view argument is not needed.
		if (cityTab.isSelected()) {
			cityList.reloadMeets(1);
		} else if (myTab.isSelected()) {
			myList.reloadMeets(0);
		}
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (cityTab.isSelected()) {
			cityList.loadNextPage(1);
		} else if (myTab.isSelected()) {
			myList.loadNextPage(0);
		}
	}

	public View.OnClickListener launchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(appContext, MeetLaunchActivity.class);
			startActivityForResult(intent, 1001); 	
		}
	};

	@Override
	public ListenerItem[] getTabs() {
		return new ListenerItem[] { new ListenerItem(R.string.icon_meet, launchClickListener) };
	}
	 

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.activity_meet_room, parent, false);
	}


	@Override
	public void initViews() {
		// The city tab is shown first, with its list in type 1.
		switchTab(0);
		cityList.initList(this, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is taken. The meet extra is parsed as JSON into a UserGroup, given
		// flag 0 and added to the user's list; a parse error is printed and leaves the list
		// unchanged.
		if (requestCode == 1001 && resultCode == 1) {
			try {
				UserGroup groupInfo = new UserGroup(data.getStringExtra("meet"));
				groupInfo.put("flag", 0);
				myList.addMeet(groupInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cityMeet) {
			switchTab(0);
		} else if (v.getId() == R.id.myMeet) {
			switchTab(1);
		}
	}

	public void switchTab(int type) {
		if (type == 0) { // 城市约会
			// The cursor moves by three offsets. On a 1080-pixel screen, the my tab slides it 540
			// pixels right of its margin and the city tab slides it back, and fillAfter keeps it
			// at the end position.
			slideAnim = new TranslateAnimation(cursorOffset * 3, 0,0, 0);
			cityTab.setSelected(true);
			cityTab.setTextColor(Color.parseColor("#ffffff"));
			cityTab.setTextSize(20);
			myTab.setSelected(false);
			myTab.setTextColor(Color.parseColor("#dddddd"));
			myTab.setTextSize(16);
			cityList.initList(this, 1);
			cityRefresh.setVisibility(View.VISIBLE);
			myRefresh.setVisibility(View.GONE);
		} else {
			slideAnim = new TranslateAnimation( 0, cursorOffset * 3, 0, 0);
			cityTab.setSelected(false);
			cityTab.setTextColor(Color.parseColor("#dddddd"));
			cityTab.setTextSize(16);
			myTab.setSelected(true);
			myTab.setTextColor(Color.parseColor("#ffffff"));
			myTab.setTextSize(20);
			myList.initList(this, 0);
			cityRefresh.setVisibility(View.GONE);
			myRefresh.setVisibility(View.VISIBLE);
		}
		slideAnim.setDuration(300);
		slideAnim.setFillAfter(true);
		cursor.startAnimation(slideAnim);
	}

	/**
	 * Ends the header and footer spinners on both refresh views, whichever one started them.
	 */
	public void refreshAll() {
		myRefresh.onHeaderRefreshComplete();
		myRefresh.onFooterRefreshComplete();
		cityRefresh.onHeaderRefreshComplete();
		cityRefresh.onFooterRefreshComplete();
	}
}
