/*
 * Turns a vertical drag at either end of one child AdapterView into a reload or a next-page
 * request. onInterceptTouchEvent watches moves. Once startPull finds the list at its top or bottom
 * and a matching listener set, it takes the gesture. onTouchEvent then shows the header or footer
 * with a hint, and on a long enough release it marks that side refreshing and calls its listener.
 * While either side is refreshing no new pull starts, until the matching complete method clears
 * the flag and hides the view.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsanix.app.R;

/**
 * Wraps one list: pulling down at its top shows the header and asks for a reload, pulling up at
 * its bottom shows the footer and asks for the next page. The owner ends each with
 * onHeaderRefreshComplete / onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface HeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface FooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Direction of the current gesture: startPull sets it once, and it is reset only on
	 * ACTION_DOWN or after release.
	 */
	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	private View headerView, footerView;
	private TextView headerText, footerText, headerUpdated;
	private ProgressBar headerProgress, footerProgress;
	private AdapterView<?> adapterView;
	private HeaderRefreshListener headerListener;
	private FooterRefreshListener footerListener;
	private int touchSlop, threshold;
	private float downY;
	private int pull = PULL_NONE;
	private boolean headerRefreshing, footerRefreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// threshold is 60dp in pixels and is compared with half the finger's travel, so at density
		// 2 a release counts only after 240px of drag.
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.view_refresh_header, this, false);
		headerText = (TextView) headerView.findViewById(R.id.refresh_text);
		headerUpdated = (TextView) headerView.findViewById(R.id.refresh_updated);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.refresh_progress);
		footerView = inflater.inflate(R.layout.view_refresh_footer, this, false);
		footerText = (TextView) footerView.findViewById(R.id.refresh_text);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.refresh_progress);
		headerView.setVisibility(GONE);
		footerView.setVisibility(GONE);
		// The header goes in at index 0 here, before the layout's own children are inflated, so it
		// stays above the list.
		addView(headerView, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after inflation, so the footer lands below every child from XML.
		addView(footerView);
		// If several children are AdapterViews, the last one wins.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	public void setOnHeaderRefreshListener(HeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(FooterRefreshListener listener) {
		footerListener = listener;
	}

	public void setLastUpdated(String lastUpdated) {
		headerUpdated.setText("更新于：" + lastUpdated);
	}

	private boolean isAtTop() {
		// No list or no rows counts as being at the top, so an empty list can still be pulled
		// down.
		if (adapterView == null || adapterView.getChildCount() == 0)
			return true;
		return adapterView.getFirstVisiblePosition() == 0
				&& adapterView.getChildAt(0).getTop() >= adapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		// An empty list is never at the bottom, so no footer pull starts on it.
		if (adapterView == null || adapterView.getCount() == 0 || adapterView.getChildCount() == 0)
			return false;
		View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
		return adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
				&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
	}

	/** Starts a pull when a move goes past the touch slop at the list's top or bottom. */
	private boolean startPull(MotionEvent e) {
		float dy = e.getY() - downY;
		// dy is positive when the finger moved down; a pull needs both a listener and the list at
		// the matching end.
		if (dy > touchSlop && headerListener != null && isAtTop()) {
			pull = PULL_DOWN;
		} else if (dy < -touchSlop && footerListener != null && isAtBottom()) {
			pull = PULL_UP;
		}
		return pull != PULL_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (headerRefreshing || footerRefreshing)
			return false;
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pull = PULL_NONE;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the rest of the gesture from the list, so later moves arrive in
			// onTouchEvent.
			return startPull(e);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Reached directly when the list does not take the touch (for example an empty list).
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pull = PULL_NONE;
			return true;
		}
		// With no pull yet, each move tries startPull; downY was already set on ACTION_DOWN,
		// either in the intercept or here.
		if (pull == PULL_NONE && (headerRefreshing || footerRefreshing
				|| e.getAction() != MotionEvent.ACTION_MOVE || !startPull(e)))
			return true;
		// Halving makes the header follow the finger at half speed; for example, 300px of drag
		// gives a distance of 150.
		int distance = (int) Math.abs(e.getY() - downY) / 2;
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (pull == PULL_DOWN) {
				headerView.setVisibility(VISIBLE);
				headerProgress.setVisibility(GONE);
				headerText.setText(distance >= threshold ? "松开后刷新" : "下拉可以刷新");
			} else {
				footerView.setVisibility(VISIBLE);
				footerProgress.setVisibility(GONE);
				footerText.setText(distance >= threshold ? "松开后加载" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never starts a refresh; it only hides the view.
			boolean release = e.getAction() == MotionEvent.ACTION_UP && distance >= threshold;
			if (pull == PULL_DOWN) {
				if (release) {
					headerRefreshing = true;
					headerProgress.setVisibility(VISIBLE);
					headerText.setText("正在刷新…");
					// The listener runs synchronously, and the header stays shown until
					// onHeaderRefreshComplete.
					headerListener.onHeaderRefresh(this);
				} else {
					headerView.setVisibility(GONE);
				}
			} else {
				if (release) {
					footerRefreshing = true;
					footerProgress.setVisibility(VISIBLE);
					footerText.setText("正在加载…");
					footerListener.onFooterRefresh(this);
				} else {
					footerView.setVisibility(GONE);
				}
			}
			pull = PULL_NONE;
			return true;
		}
		return true;
	}

	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		headerView.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		footerView.setVisibility(GONE);
	}
}
