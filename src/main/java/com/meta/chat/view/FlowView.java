/*
 * Lays out children left to right in rows, wrapping when the next child would pass the right edge,
 * with left, right, centre or full alignment per row. onMeasure measures each child at its
 * preferred size and then sizes the group with View's default rules. onLayout places rows on a
 * fixed pitch of spacing plus the latest child's height and then reports the height the rows need
 * through callback.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowView extends ViewGroup {

    public int horizontalSpacing = 10;// 每个控件之间的水平间隙
    public int verticalSpacing = 10;// 每个控件之间的竖直间隙
    public AlignStyle alignStyle = AlignStyle.left;// 对齐方式
    /**
     * May be null; when set, it receives a Message after every layout whose obj is the needed
     * height as an Integer.
     */
    public Handler.Callback callback;

    public enum AlignStyle {left, right, center, full}

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public FlowView(Context context) {
        super(context);
    }

    /**
     * 设置控件横竖间距
     */
    public void setSpacing(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        ArrayList<View> lineViews = new ArrayList<View>();// 存放一行需要显示的view
        // Starts at l so that comparing against r measures the row against the view's width.
        int lineWidth = l;// 记录当前行的存储控件的长度
        int lineCount = 0;// 已排好的行数
        int measuredHeight = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // The row pitch uses the height of the child being examined, so rows of mixed heights
            // still share one spacing.
            measuredHeight = childHeight;
            int lineBottom = (verticalSpacing + measuredHeight) * (lineCount + 1);// 当前行的底部

            // Width 300, spacing 10 and children 100 wide: the first two fit (100, then 210), but
            // the third gives 200 + 100 + 20 = 320 and breaks, so the first row is laid out and
            // the third child starts the next.
            boolean isBreak = (lineWidth + childWidth + horizontalSpacing * lineViews.size() > r) ? true : false;// 需要换行
            if ((!isBreak) && (i != childCount - 1)) {// 如果不是换行且不是最后一个元素，将该元素存入集合，继续获取下一个元素
                lineViews.add(child);
                lineWidth += childWidth;
                continue;
            }

            if ((i == childCount - 1) && (!isBreak)) {// 如果当前元素不换行且是最后一个元素，将该元素存入集合，然后设置控件中元素的存放方式
                lineViews.add(child);
                lineWidth += childWidth;
            }

            int startLeft = 0;
            int element_h_space = horizontalSpacing;// 水平间距
            if (alignStyle == AlignStyle.full) {
                // full spreads the leftover width over the gaps: width 300 and three 60-pixel
                // children leave 120, giving gaps of 60; a single child uses a divisor of 1.
                element_h_space = (r - lineWidth) / (lineViews.size() > 1 ? lineViews.size() - 1 : 1);
            } else if (alignStyle == AlignStyle.right) {
                // right and centre shift the row start by all or half of the width left after the
                // fixed gaps.
                startLeft = r - lineWidth - (lineViews.size() - 1) * horizontalSpacing;
            } else if (alignStyle == AlignStyle.center) {
                startLeft = (r - lineWidth - (lineViews.size() - 1) * horizontalSpacing) / 2;
            }

            // 对当前行存放的每一个控件进行Layout
            for (int j = 0; j < lineViews.size(); j++) {
                View element = lineViews.get(j);
                // Each element is placed with its bottom at lineBottom and its top one pitch
                // height above.
                element.layout(startLeft, lineBottom - measuredHeight, startLeft + element.getMeasuredWidth(), lineBottom);
                startLeft += element.getMeasuredWidth() + element_h_space;
            }
            lineViews.clear();
            // The child that caused the break opens the next row; after the last child this re-add
            // has no effect because the loop ends.
            lineWidth = childWidth + l;
            lineViews.add(child);
            lineCount++;

            // A final child that had to wrap is never put in lineViews, so it is placed here alone
            // on one more row.
            if ((i == childCount - 1) && isBreak) {// 如果是最后一个元素且需要换行，为最后一个元素单独一行
                lineCount++;
                int startTop = (verticalSpacing + measuredHeight) * lineCount;
                int lastLeft = 0;
                if (alignStyle == AlignStyle.right) {
                    lastLeft = r - child.getMeasuredWidth() - l;
                } else if (alignStyle == AlignStyle.center) {
                    lastLeft = (r - l - child.getMeasuredWidth()) / 2;
                }

                child.layout(lastLeft, startTop - measuredHeight, lastLeft + child.getMeasuredWidth(), startTop);
            }
        }

        // Runs on every layout pass; the Message is built directly and delivered synchronously,
        // not through a Handler.
        if (callback != null) {
            Message msg = new Message();
            // the rows laid out, from the parent's top: the height the parent needs to hold them
            msg.obj = lineCount * (measuredHeight + verticalSpacing) + t + ((View) getParent()).getPaddingBottom();
            callback.handleMessage(msg);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            // A 0 spec is UNSPECIFIED with size 0, which lets each child take its preferred size
            // before onLayout reads it.
            view.measure(0, 0);// 对子控件进行测量
        }
        // View's default measuring ignores the children, so the height the rows need reaches the
        // owner only through callback.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置填充类型
     */
    public void setAlignStyle(AlignStyle alignStyle) {
        this.alignStyle = alignStyle;
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }
}
