/*
 * Vertical picker built on a ScrollView. setItems pads the list with offset blank rows at each
 * end, adds one centered TextView per entry and sizes the view to show offset*2+1 rows. Scrolling
 * recolors the row under the selection band. When a touch ends, scrollTask polls until scrolling
 * stops, snaps to the nearest row and notifies an OnWheelViewListener. A custom background draws
 * two lines marking the band. Call setOffset before setItems, and call setItems only once the view
 * has LinearLayout layout params.
 */
package com.meta.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.CommonUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {

    /**
     * A class with an empty method, so callers override only onSelected. The index it receives
     * counts the blank padding rows, so with offset 1 the first real item arrives as 1.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

    public static final String TAG = WheelView.class.getSimpleName();

    public static final int DEFAULT_OFFSET = 1;
    private static final int SCROLL_UP = 0;
    private static final int SCROLL_DOWN = 1;

    private Context context;
    private LinearLayout itemContainer;

    public List<String> items;

    public int offset = DEFAULT_OFFSET; // 偏移量（需要在最前和最后面补全）
    /**
     * Index into the padded items list, not into the caller's list; getSeletedIndex subtracts
     * offset to get the caller's index.
     */
    public int selectedIndex = DEFAULT_OFFSET;

    public int visibleItemCount; // 每页显示的数量
    /**
     * Stays 0 until the first row is created, and every row is assumed to have this height.
     */
    public int itemHeight = 0; // 每行高度
    public int lastScrollY; // 滚动的Y值高度
    public int scrollDelay = 50; // 滚动时间

    public Runnable scrollTask;

    private int scrollDirection = -1;

    public int[] selectionBounds; // 选择区域的边界
    private OnWheelViewListener wheelListener;
    public int viewWidth;

    public Paint linePaint;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private TextView createItemView(String item) {
        TextView view = new TextView(context);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setText(item);
        view.setGravity(Gravity.CENTER);

        int padding = CommonUtils.dpToPx(15);
        view.setPadding(padding, padding, padding, padding);
        // 计算每个文本高度
        if (itemHeight == 0) {
            // Only the first row is measured, and its natural height is used for all rows.
            measureItem(view);
            itemHeight = view.getMeasuredHeight();
            Logger.debug(TAG, "itemHeight: " + itemHeight);

            // The container and this view get height itemHeight*visibleItemCount, for example 3
            // rows of 100 px give 300 px. visibleItemCount must already be set, which
            // populateItems does first.
            itemContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight * visibleItemCount));
            // The cast requires this view's layout params to be LinearLayout.LayoutParams and
            // already set, so the wheel must sit in a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
            this.setLayoutParams(new LinearLayout.LayoutParams(lp.width,
                    itemHeight * visibleItemCount));
        }

        return view;
    }

    private void init(Context context) {
        this.context = context;

        Logger.debug(TAG, "parent: " + this.getParent());
        this.setVerticalScrollBarEnabled(false);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        this.addView(itemContainer);

        // Polls every scrollDelay ms. While scrollY still differs from the last sample, it records
        // the new value and reschedules itself; once two samples match, it snaps.
        scrollTask = new Runnable() {
            public void run() {
                int newY = getScrollY();
                if (lastScrollY - newY == 0) {
                    final int remainder = lastScrollY % itemHeight;
                    final int divided = lastScrollY / itemHeight;

                    // Example with itemHeight 100 and offset 1: a stop at 130 has remainder 30,
                    // not over 50, so it snaps back to 100 and selects padded index 2. A stop at
                    // 160 has remainder 60, so it snaps to 200 and selects index 3.
                    if (remainder == 0) {
                        selectedIndex = divided + offset;
                        dispatchSelected(WheelView.this);
                    } else {
                        if (remainder > itemHeight / 2) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    WheelView.this.smoothScrollTo(0, lastScrollY - remainder + itemHeight);
                                    selectedIndex = divided + offset + 1;
                                    dispatchSelected(WheelView.this);
                                }
                            });
                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    WheelView.this.smoothScrollTo(0, lastScrollY - remainder);
                                    selectedIndex = divided + offset;
                                    dispatchSelected(WheelView.this);
                                }
                            });
                        }
                    }
                } else {
                    lastScrollY = getScrollY();
                    postDelayed(scrollTask, scrollDelay);
                }
            }
        };
    }

    private void populateItems() {
        // Set before any row is created, because createItemView uses it to size the wheel on the
        // first row.
        visibleItemCount = offset * 2 + 1; // 显示的总行数
        for (String item : items) {
            itemContainer.addView(this.createItemView(item));
        }

        // Colors the rows for scroll position 0, so the first real item starts highlighted.
        updateItemColors(0);
    }

    private void measureItem(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Measures with no width limit and, unless a fixed height is given, unbounded height, so
        // the result is the row's natural text height including padding.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        view.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Cached on the first call. With offset 1 and itemHeight 100 the band spans y 100 to 200, the
     * middle of three rows. Later changes to offset or itemHeight do not update it.
     */
    private int[] computeSelectionBounds() {
        if (selectionBounds == null) {
            selectionBounds = new int[2];
            selectionBounds[0] = offset * itemHeight;
            selectionBounds[1] = (offset + 1) * itemHeight;
        }
        return selectionBounds;
    }

    /**
     * 获取显示的所有项目
     */
    private List<String> getItems() {
        return items;
    }

    private void notifySelected() {
        if (wheelListener != null) {
            wheelListener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    private void updateItemColors(int scrollY) {
        // Picks the row under the band the same way scrollTask snaps: round to the nearest row and
        // add offset. For example, scrollY 160, itemHeight 100 and offset 1 give remainder 60, so
        // child 3 is highlighted.
        int divided = scrollY / itemHeight;
        int firstItemPosition = divided + offset;
        int remainder = scrollY % itemHeight;
        divided = scrollY / itemHeight;
        int position;
        if (remainder == 0) {
            position = divided + offset;
        } else {
            if (remainder > itemHeight / 2) {
                position = divided + offset + 1;
            } else {
                position = firstItemPosition;
            }
        }

        int size = itemContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            TextView itemView = (TextView) itemContainer.getChildAt(i);
            if (itemView == null) {
                return;
            }

            if (position == i) {
                itemView.setTextColor(Color.parseColor("#0288ce"));
            } else {
                itemView.setTextColor(Color.parseColor("#333333"));
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        // Fling speed is cut to a third, so the wheel travels fewer rows per flick.
        super.fling(velocityY / 3);
    }

    public int getOffset() {
        return offset;
    }

    public OnWheelViewListener getOnWheelViewListener() {
        return wheelListener;
    }

    public int getSeletedIndex() {
        return selectedIndex - offset;
    }

    /**
     * Reads the padded list at selectedIndex, which yields the caller's item because the padding
     * shifts both by offset.
     */
    public String getSeletedItem() {
        return items.get(selectedIndex);
    }

    /**
     * Also called on each ACTION_UP. Calling it after a programmatic scroll makes the listener
     * fire once the scroll settles.
     */
    public void startScrollCheck() {
        lastScrollY = getScrollY();
        postDelayed(scrollTask, scrollDelay);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        updateItemColors(y);
        if (y > oldy) {
            scrollDirection = SCROLL_DOWN;
        } else {
            scrollDirection = SCROLL_UP;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug(TAG, "w: " + w + ", h: " + h + ", oldw: " + oldw + ", oldh: " + oldh);
        viewWidth = w;
        // Passing null rebuilds the line background with the new width; the override below ignores
        // the argument.
        setBackgroundDrawable(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is acted on here, and every event still reaches ScrollView, so normal
        // scrolling and flinging keep working.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                startScrollCheck();
                break;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 方法重载，背景是透明的，画两根线
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Before the first size change, the width falls back to the screen width, which requires
        // the context to be an Activity.
        if (viewWidth == 0) {
            viewWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
            Logger.debug(TAG, "viewWidth: " + viewWidth);
        }

        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(Color.parseColor("#83cde6"));
            linePaint.setStrokeWidth(CommonUtils.dpToPx(1));
        }

        // Whatever drawable is passed in, the background becomes transparent with two lines from
        // 1/6 to 5/6 of the width at the band edges.
        super.setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawLine(viewWidth * 1 / 6, WheelView.getSelectionBounds(WheelView.this)[0], viewWidth * 5 / 6,
                        WheelView.getSelectionBounds(WheelView.this)[0], linePaint);

                canvas.drawLine(viewWidth * 1 / 6, WheelView.getSelectionBounds(WheelView.this)[1], viewWidth * 5 / 6,
                        WheelView.getSelectionBounds(WheelView.this)[1], linePaint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        });
    }

    /**
     * 设置数据，不支持后期再添加数据
     */
    public void setItems(List<String> list) {
        if (null == items) {
            items = new ArrayList<String>();
        }

        // The caller's list is copied rather than kept, so later changes to it have no effect. For
        // example, with offset 1 the list [a, b] becomes ["", a, b, ""].
        items.clear();
        items.addAll(list);

        // 前面和后面补全
        for (int i = 0; i < offset; i++) {
            items.add(0, "");
            items.add("");
        }

        populateItems();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        wheelListener = onWheelViewListener;
    }

    /**
     * position counts the caller's items. The scroll is posted so it runs after pending layout,
     * and this call does not notify the listener itself.
     */
    public void setSeletion(final int position) {
        selectedIndex = offset + position;

        this.post(new Runnable() {
            @Override
            public void run() {
                WheelView.this.smoothScrollTo(0, position * itemHeight);
            }
        });
    }

    public static void dispatchSelected(WheelView view) {
        view.notifySelected();
    }

    public static int[] getSelectionBounds(WheelView view) {
        return view.computeSelectionBounds();
    }
}
