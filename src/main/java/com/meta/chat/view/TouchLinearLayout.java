/*
 * LinearLayout that watches the touches passing to its children and reports a fast rightward swipe
 * to an OnRightTouchListener. A VelocityTracker is obtained on the first event of a gesture, fed
 * every intercepted event and recycled on ACTION_UP.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout
{
	private static final int minDistance = 150;
	private static final int minVelocity = 200;
	private OnRightTouchListener rightTouchListener;
	private float downX, moveX;
	private VelocityTracker velocityTracker;

	public TouchLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchLinearLayout(Context context)
	{
		super(context);
	}

	private void trackVelocity(MotionEvent event)
	{
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void releaseVelocityTracker()
	{
		// 回收VelocityTracker对象
		velocityTracker.recycle();
		velocityTracker = null;
	}

	/**
	 * Velocity is in pixels per second (computeCurrentVelocity(1000)) and taken as an absolute
	 * value, so the direction is checked only through distance.
	 */
	private int getScrollVelocity()
	{
		velocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) velocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	public interface OnRightTouchListener
	{
		public void onRightSwipe();
	}

	public OnRightTouchListener getOnRightTouchListener()
	{
		return rightTouchListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		trackVelocity(ev);
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// 设置监听必须要记录按下的坐标
				downX = ev.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:
				moveX = ev.getRawX();
				// Example: a down at raw x 100 and a move at 300 give a distance of 200, which is
				// over 150, so the listener fires if the speed is over 200 px/s. It can fire again
				// on later moves of the same gesture.
				int distance = (int) (moveX - downX);
				float velocity = getScrollVelocity();
				if (distance > minDistance && velocity > minVelocity && rightTouchListener != null)
				{
					rightTouchListener.onRightSwipe();
				}
				break;
			case MotionEvent.ACTION_UP:
				releaseVelocityTracker();
				break;
		}

		// Returning false means this layout never takes the gesture away from its children; it
		// only observes it.
		return false;
	}

	public void setOnRightTouchListener(OnRightTouchListener onRightTouchListener)
	{
		this.rightTouchListener = onRightTouchListener;
	}
}
