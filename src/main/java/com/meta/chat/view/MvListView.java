/*
 * Lets a ListView grow to the height of all its rows, because measuring swaps the parent's height
 * limit for a very large AT_MOST one.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all its rows, so it can sit inside a ScrollView at full height.
 */
public class MvListView extends ListView {

	public MvListView(Context context) {
		super(context);
	}

	public MvListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MvListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by two keeps the size below the two high bits where MeasureSpec stores the
		// mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
