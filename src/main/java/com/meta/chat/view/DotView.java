/*
 * Draws a centred row of page-indicator dots from two bitmaps, highlighting the one at currentPos,
 * and reports taps on other dots through OnDotSelectedListener. onDraw records the row's left edge
 * in startX, and onTouchEvent maps a touch to a dot index using the edge from the latest draw. The
 * listener only reports the tap; the owner must call setPos to move the highlight.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsanix.app.R;

public class DotView extends View{
    private Bitmap onBitmap;
    private Bitmap offBitmap;
    private int dotCount;
    private int dotSpacing;
    private int currentPos = 0;
    private int startX;
    private OnDotSelectedListener dotListener;

    public DotView(Context context){
        super(context);
        initDots(context, null);
    }

    public DotView(Context context, AttributeSet attrs){
        super(context, attrs);
        initDots(context, attrs);
    }

    public DotView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initDots(context, attrs);
    }

    public interface OnDotSelectedListener{
        void onDotSelected(int pos);
    }

    public void initDots(Context context, AttributeSet attrs){
        // The styled attributes are obtained and recycled without being read, so the view always
        // starts with 6 dots spaced 6 pixels apart.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotView);

        final Resources resources = context.getResources();
        onBitmap = BitmapFactory.decodeResource(resources, R.drawable.dota_face_on);
        offBitmap = BitmapFactory.decodeResource(resources, R.drawable.dota_face_off);
        dotCount = 6;
        dotSpacing = 6;
        currentPos = 0;

        typedArray.recycle();

        setFocusable(true);
        setClickable(true);
    }

    public void setCount(int count){
        if(count > 0) {
            // Non-positive counts are ignored; currentPos is kept as is, so a position beyond the
            // new count highlights no dot.
            dotCount = count;
            invalidate();
        }
    }

    public void setCountAndPos(int count, int pos){
        if(count > 0)
            dotCount = count;
        // pos is checked against the passed count, so a non-positive count also leaves the
        // position unchanged.
        if(pos >= 0 && pos < count)
            currentPos = pos;

        invalidate();
    }

    public void setPos(int pos){
        if(pos >= 0 && pos < dotCount) {
            this.currentPos = pos;
            invalidate();
        }
    }

    public int getPos(){
        return currentPos;
    }

    public void setOnDotListener(OnDotSelectedListener listener){
        dotListener = listener;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Centres the row: width 200, bitmap width 10 and 6 dots give a 60 + 30 = 90 pixel row and
        // an offset of 55, so dot i is drawn at 55 + 16i; all dots are spaced by onBitmap's width.
        int offset = (getWidth() - (onBitmap.getWidth() * dotCount + dotSpacing * (dotCount - 1))) / 2;
        startX = offset;

        for (int i = 0; i < dotCount; i++) {
            Bitmap dot = currentPos == i ? onBitmap : offBitmap;
            canvas.drawBitmap(dot, offset + (onBitmap.getWidth() + dotSpacing) * i, 0, null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec) ;
        // Takes whatever width the parent offers and exactly one bitmap's height.
        setMeasuredDimension(width, onBitmap.getHeight());
    }

    /**
     * 点击dot选中相应dot监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchX = (int)event.getX();

        // Each dot owns a cell of bitmap width plus spacing; with the numbers above, x = 90 gives
        // (90 - 55) / 16 = 2. Every motion event inside the row is mapped, not only a press.
        if(touchX > startX && touchX < startX + (onBitmap.getWidth() + dotSpacing)*dotCount){
            int selectedPos = (touchX - startX) / (onBitmap.getWidth() + dotSpacing);
            // The event is consumed only when it names a different dot and a listener exists;
            // otherwise View handles it.
            if(currentPos != selectedPos && dotListener != null){
                dotListener.onDotSelected(selectedPos);
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
