/*
 * Records whether a measure pass has happened since the last layout: onMeasure sets measured and
 * onLayout clears it before delegating. isMeasured is therefore true only between a measure and
 * the layout that follows it.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ModifyListView extends ListView {
	/**
	 * Public, so callers can also read or reset it directly.
	 */
	public boolean measured;  
	  
	public ModifyListView(Context context) {
		super(context);
	}
	
	
	public boolean isMeasured() {
		return measured;
	}

	public ModifyListView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	  

	public ModifyListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {  
        measured = false;  
        super.onLayout(changed, l, t, r, b);  
    }  
  
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        measured = true;  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
    }  

}
