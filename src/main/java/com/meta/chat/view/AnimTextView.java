/*
 * Text view that runs a rotate animation on each click and clears it when resetOnState receives 0.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralsanix.app.R;

/**
 * 可点击的动画按钮
 */
public class AnimTextView extends TextView {
	public Animation animation;
	public Context context;
	public AnimTextView(Context context) {
		super(context);
		this.context=context;
	}
	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	public void resetOnState(int micState){
		if(micState == 0){
			clearAnimation();
		}
	}
	
	@Override
	public boolean performClick() {
		// Loaded once on the first click and reused after that.
		if(animation == null)
			animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		this.setAnimation(animation);
		return super.performClick();
	}
}
