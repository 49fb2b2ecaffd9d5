/*
 * Circular progress indicator that draws a filled circle and, once progress is above zero, a
 * stroked arc and a centered percentage label. The arc starts at the top and sweeps clockwise in
 * proportion to progress out of 100. Radius, stroke width and colors come from DotView styled
 * attributes, which are read before the paints are built because the paints use them. setProgress
 * stores the value in this class without calling the superclass, then posts a redraw.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ralsanix.app.R;

/**
 * 圆弧进度条
 */
public class CircleScaleProgress extends ProgressBar {
	private int maxProgress = 100;
	private int currentProgress;
	private int centerX;
	private int centerY;
	private int fillColor;
	private int strokeColor;
	private float textWidth;
	private float textHeight;
	private float strokeWidth;
	private float radius;
	/**the radius for arc*/
	private float arcRadius;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	
	public CircleScaleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initPaints();
	}
	
	/**
	 * 获取属性
	 */
	private void readAttributes(Context context,  AttributeSet attrs){
		// Dimensions come back in pixels, with defaults of 80 and 10.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DotView, 0, 0);
		this.radius = a.getDimension(R.styleable.DotView_radius, 80.0f);
		this.strokeWidth = a.getDimension(R.styleable.DotView_strokeWidth, 10.0f);
		this.fillColor = a.getColor(R.styleable.DotView_fillColor, Color.WHITE);
		this.strokeColor = a.getColor(R.styleable.DotView_strokeColor, Color.WHITE);
		// The stroke is centered on the arc path, so this places the arc half a stroke outside the
		// circle, e.g. radius 80 and stroke 10 give 85, and the stroke covers 80 to 90.
		this.arcRadius = this.radius + this.strokeWidth / 2;
	}
	
	/**
	 * 初始化画笔
	 */
	private void initPaints(){
		this.fillPaint = new Paint();
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setColor(this.fillColor);
		this.fillPaint.setStyle(Paint.Style.FILL);
		
		this.strokePaint = new Paint();
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setColor(this.strokeColor);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(this.strokeWidth);
		
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		// The label's text size equals the circle radius in pixels.
		this.textPaint.setTextSize(this.radius);
		
		Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
		// Full line height from ascent to descent, rounded up, used only to position the label
		// vertically.
		this.textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		this.centerX = this.getWidth() / 2;
		this.centerY = this.getHeight() / 2;
		
		//draw Circle
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		
		//draw Arc
		if (currentProgress > 0) {
			RectF arcRectF = new RectF();
			arcRectF.left = centerX - arcRadius;
			arcRectF.top = centerY - arcRadius;
			// Works out to centerX + arcRadius, a square of side 2 * arcRadius around the center.
			arcRectF.right = centerX - arcRadius + arcRadius * 2;
			arcRectF.bottom = centerY - arcRadius + arcRadius * 2;
			// e.g. 25 of 100 gives a 90 degree sweep; -90 starts the arc at twelve o'clock.
			float sweepAngle = (float)currentProgress / (float)maxProgress * 360;
			canvas.drawArc(arcRectF, -90, sweepAngle, false, strokePaint);
			
			//draw progress text
			String progressText = currentProgress + "%";
			this.textWidth = this.textPaint.measureText(progressText, 0, progressText.length());
			// Centered horizontally by measured width; adding a quarter of the line height drops
			// the baseline so the glyphs sit near the vertical center.
			canvas.drawText(progressText, centerX - textWidth / 2, centerY + textHeight / 4, textPaint);
		}
	}
	
	@Override
	public void setProgress(int progress) {
		this.currentProgress = progress;
		this.postInvalidate();
	}
}
