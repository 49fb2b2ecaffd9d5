/*
 * Lets a GridView grow to the height of all its cells by measuring against a very large AT_MOST
 * height instead of the parent's.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures all its cells, so it shows at full height inside a scrolling parent.
 */
public class PhotoWall extends GridView {

	public PhotoWall(Context context) {
		super(context);
	}

	public PhotoWall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoWall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 still fits the size bits of a MeasureSpec, whose two high bits
		// hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
