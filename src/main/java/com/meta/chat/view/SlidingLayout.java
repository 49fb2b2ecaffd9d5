/*
 * FrameLayout that scrolls its content horizontally with an ease-in-out Scroller exposed to
 * callers. A caller starts a scroll on getScroller() and invalidates. computeScroll then applies
 * each frame's x offset and posts another redraw until the Scroller reports it is finished.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 采用Scroller的滑动布局。
 */
public class SlidingLayout extends FrameLayout {

    private Scroller scroller;

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    public SlidingLayout(Context context) {
        super(context);
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The vertical scroll is always forced to 0, so only the Scroller's x value takes effect.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    public Scroller getScroller() {
        return scroller;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
