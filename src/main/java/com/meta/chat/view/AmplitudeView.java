/*
 * Draws a level meter from two bitmaps: the empty image is painted whole, then the full image is
 * clipped to progress segments out of ten. setProgress scales a raw value against max
 * (Short.MAX_VALUE) into a whole number of segments. onMeasure sizes the view to the empty bitmap
 * and sets the segment width, which must be nonzero for any fill to show.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsanix.app.R;

public class AmplitudeView extends ImageView {
	private Bitmap emptyBitmap;
	private Bitmap fullBitmap;
	
	private int progress = 0;
	private int max = Short.MAX_VALUE;
	
	private int segmentCount = 10;
	private int segmentWidth = 0;
	public AmplitudeView(Context context) {
		this(context,null);
	}
	
	
	public AmplitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res=context.getResources();
		emptyBitmap = BitmapFactory.decodeResource(res, R.drawable.amp_empty);
		fullBitmap =BitmapFactory.decodeResource(res,  R.drawable.amp_full);
		
	}

	public int getMax() {
		return max;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(emptyBitmap, 0, 0, null);
		canvas.save();
		canvas.clipRect(0, 0, progress * segmentWidth, getHeight());
		canvas.drawBitmap(fullBitmap, 0, 0, null);
		canvas.restore();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measureWidth = emptyBitmap.getWidth(), measureheight = emptyBitmap.getHeight();
		// Integer division drops remainder pixels, e.g. 105 px gives 10 px segments, so ten
		// segments fill only 100 px.
		segmentWidth = measureWidth / segmentCount;
		
		setMeasuredDimension(measureWidth, measureheight);
	}

	public void setProgress(int progress) {
		// Multiplication happens first to keep precision, e.g. 16384 * 10 / 32767 = 5 segments.
		this.progress = progress * segmentCount / max;
		invalidate();
	}

}
