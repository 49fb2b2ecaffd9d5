/*
 * Draws a circular progress indicator inside the largest square centred in the view. A thin grey
 * base ring sits on the square's border, and inside it an arc, or a pie when fill is set, sweeps
 * clockwise from twelve o'clock by mainProgress out of maxProgress. The setters change paint or
 * geometry and redraw. setMainProgress clamps its value and uses postInvalidate.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：外圈一个底环，间隔 sidePaintInterval 之后按进度从顶部顺时针画弧，
 * setFill(true) 时画成扇形。进度范围 0 - getMaxProgress()。
 */
public class CircleProgress extends View {
	private int maxProgress = 100;
	private int mainProgress;
	private boolean fill = false;
	private int paintWidth = 10;
	private int sidePaintInterval = 5;
	private Paint mainPaint;
	private Paint sidePaint;
	private RectF rect = new RectF();

	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainPaint = new Paint();
		mainPaint.setAntiAlias(true);
		mainPaint.setColor(Color.WHITE);
		sidePaint = new Paint();
		sidePaint.setAntiAlias(true);
		sidePaint.setStyle(Paint.Style.STROKE);
		sidePaint.setStrokeWidth(2);
		sidePaint.setColor(Color.LTGRAY);
	}

	public void setFill(boolean fill) {
		this.fill = fill;
		invalidate();
	}

	/**
	 * 环的粗细（像素）
	 */
	public void setPaintWidth(int width) {
		this.paintWidth = width;
		invalidate();
	}

	/**
	 * 底环与进度环之间的间隙（像素）
	 */
	public void setSidePaintInterval(int interval) {
		this.sidePaintInterval = interval;
		invalidate();
	}

	public void setPaintColor(int color) {
		mainPaint.setColor(color);
		invalidate();
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * May be called off the UI thread.
	 */
	public void setMainProgress(int progress) {
		// Out-of-range values are clamped: 150 becomes 100 and -3 becomes 0.
		this.mainProgress = Math.max(0, Math.min(progress, maxProgress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// For a 100×80 view, size is 80, left is 10 and top is 0.
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		// 底环
		rect.set(left + 1, top + 1, left + size - 1, top + size - 1);
		// Insetting by 1 keeps the 2 px base stroke, which is centred on the rect, inside the
		// square.
		canvas.drawArc(rect, 0, 360, false, sidePaint);
		// 进度：圆环时画在笔宽中线上，扇形时填满内圈
		float inset = 1 + sidePaintInterval + (fill ? 0 : paintWidth / 2f);
		// With the defaults, inset is 1 + 5 + 5 = 11, so the 10 px stroke covers 6 to 16 px in
		// from the edge. Fill mode uses 6 and fills everything inside that.
		rect.set(left + inset, top + inset, left + size - inset, top + size - inset);
		mainPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		mainPaint.setStrokeWidth(paintWidth);
		// 360f keeps the sweep from being cut down by integer division; 25 of 100 gives 90°, from
		// the top to three o'clock. useCenter is fill, which closes the arc into a pie.
		canvas.drawArc(rect, -90, 360f * mainProgress / maxProgress, fill, mainPaint);
	}
}
