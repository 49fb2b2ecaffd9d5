/*
 * Draws a horizontal row of sign-in step icons joined by short bars, with a "+points" label above
 * each icon, and can animate one bar filling in green. setStepNum stores the SignStep list, works
 * out the icon centers through calculatePositions and asks for a redraw. onDraw then picks
 * drawStatic or drawAnimated from the animating flag. Both draw passes read the shared steps,
 * stepXs, centerY and bar bounds, so positions must be computed before any draw that has steps.
 * startAnimation sets highlightIndex, and drawAnimated schedules a new frame each time until
 * animProgress passes MAX_STEP_VALUE.
 */
package com.meta.chat.view.signin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

import common.DensityUtil;
import common.SignStep;

public class StepsView extends View {
	// 线宽度
	public float lineWidth = DensityUtil.dp2px(getContext(), 2);
	// 图标宽度
	public float iconWidth = DensityUtil.dp2px(getContext(), 21.5f);
	// 图标高度
	public float iconHeight = DensityUtil.dp2px(getContext(), 24);
	public float labelSize = DensityUtil.dp2px(getContext(), 20.5f);
	public float smallGap = DensityUtil.dp2px(getContext(), 12);
	// 线长度
	public float lineLength = DensityUtil.dp2px(getContext(), 14);
	// 图标图片
	public Drawable finishDrawable;
	public Drawable unfinishDrawable;
	public Drawable pendingDrawable;
	public Drawable upDrawable;

	// ui数据
	public float centerY;// 线y位置中心
	public float lineTop;// 线y位置顶部
	public float lineBottom;// 线y位置底部

	public List<SignStep> steps;
	public List<Float> stepXs;// 每一步的x位置
	public int[] stepValues;
	public int stepCount = 0;


	public int greyColor = Color.parseColor("#999999");
	public int lightGreyColor = Color.parseColor("#cccccc");
	public int orangeColor = Color.parseColor("#f7b93c");
	public int greenColor = Color.parseColor("#41c961");

	public Paint linePaint;
	public Paint doneLinePaint;
	public Paint textPaint;

	/**
	 * While true, onDraw uses drawAnimated. drawAnimated clears it and resets animProgress to 0
	 * after the last frame.
	 */
	public boolean animating = false;
	/**
	 * Step whose incoming bar, starting at step highlightIndex - 1, fills during the animation,
	 * and whose icon turns finished on the last frame.
	 */
	public int highlightIndex;
	public int animProgress = 0;
	/**
	 * animProgress runs 0, 10, ..., 230 across frames, so one animation draws 24 frames.
	 */
	public static final int MAX_STEP_VALUE = 230;
	public static final int ANIM_STEP = 10;
	/**
	 * Bar advance per ANIM_STEP of progress, so progress 230 covers the whole lineLength. With the
	 * 14dp bar that is 14 / 230 * 10, about 0.61dp per frame. It is computed once from lineLength
	 * at construction.
	 */
	public float animStepWidth = lineLength / MAX_STEP_VALUE * ANIM_STEP;

	public StepsView(Context context) {
		this(context, null);
	}

	public StepsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StepsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// initPaints runs after the field initializers, so the colors and dp sizes it reads are
		// already set.
		initPaints();
	}

	/**
	 * Creates empty step lists so drawing and layout never meet a null list. It also builds the
	 * grey and green bar paints and the label paint, and loads the icon drawables.
	 */
	private void initPaints() {
		steps = new ArrayList<SignStep>();
		stepXs = new ArrayList<Float>();

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(greyColor);
		linePaint.setStrokeWidth(2);
		linePaint.setStyle(Paint.Style.FILL);

		doneLinePaint = new Paint();
		doneLinePaint.setAntiAlias(true);
		doneLinePaint.setColor(greenColor);
		doneLinePaint.setStrokeWidth(2);
		doneLinePaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(lightGreyColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(DensityUtil.sp2px(getContext(), 8));

		finishDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sign_finish);
		unfinishDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sign_unfinish);
		pendingDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sign_unfinish);
		upDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sign_up);
	}

	/**
	 * Icon i is centered at iconWidth / 2 + i * (iconWidth + lineLength), so each bar exactly
	 * fills the gap between two icons. With 21.5dp icons and 14dp bars the centers are 10.75dp,
	 * 46.25dp and 81.75dp. stepXs always gets at least one entry, even when stepCount is 0. onDraw
	 * returns early in that case, so the list is never read against an empty steps list.
	 */
	public void calculatePositions() {
		// 18dp of top space plus half the 24dp icon puts the row center at 30dp. The bar spans 1dp
		// above and below it.
		centerY = DensityUtil.dp2px(getContext(), 18) + iconHeight / 2;
		float lineOffset = (lineWidth / 2);
		lineTop = centerY - lineOffset;
		lineBottom = centerY + lineOffset;
		stepXs.clear();
		float iconMargin = iconWidth / 2;
		float firstStepX = iconMargin + DensityUtil.dp2px(getContext(), 0);
		stepXs.add(firstStepX);
		float stepX = firstStepX;
		for (int i = 1; i < stepCount; i++) {
			stepX = stepX + iconWidth + lineLength;
			stepXs.add(stepX);
		}
	}

	@Override
	public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	/**
	 * A null list is ignored and the previous steps stay. The list is kept by reference. stepCount
	 * must be set before calculatePositions, which loops on it. postInvalidate allows calls from a
	 * non-UI thread.
	 */
	public void setStepNum(List<SignStep> sts) {
		if (sts == null) {
			return;
		}
		steps = sts;
		stepCount = steps.size();
		stepValues = DensityUtil.getValues(steps);
		calculatePositions();
		postInvalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (stepCount == 0) {
			return;
		}
		if (animating) {
			drawAnimated(canvas);
		} else {
			drawStatic(canvas);
		}
	}

	@SuppressLint("DrawAllocation")
	private void drawStatic(Canvas canvas) {
		for (int i = 0; i < stepXs.size(); i++) {
			// Right edge of icon i, where the bar toward step i + 1 starts.
			float stepX = stepXs.get(i) + iconWidth / 2;
			if (i != stepXs.size() - 1) {
				// The bar after icon i is green only when the next step has status 1. The last
				// icon has no bar.
				if (steps.get(i + 1).getStatus() == 1) { // 画线
					canvas.drawRect(stepX, lineTop, stepX + lineLength, lineBottom, doneLinePaint);
				} else {
					canvas.drawRect(stepX, lineTop, stepX + lineLength, lineBottom, linePaint);
				}
			}

			float iconX = stepXs.get(i);
			// Icon bounds centered on stepXs[i] and centerY, cut to whole pixels.
			Rect rect = new Rect((int) (iconX - (iconWidth / 2)), (int) (centerY - iconHeight / 2), (int) (iconX + (iconWidth / 2)), (int) (centerY + iconHeight / 2));


			SignStep st = steps.get(i);
			// Status -1 and 0 use their own drawables and 1 uses the finished one. Any other
			// status draws no icon but still gets a grey label.
			if (st.getStatus() == -1) {
				pendingDrawable.setBounds(rect);
				pendingDrawable.draw(canvas);
			} else if (st.getStatus() == 0) {
				unfinishDrawable.setBounds(rect);
				unfinishDrawable.draw(canvas);
			} else if (st.getStatus() == 1) {
				finishDrawable.setBounds(rect);
				finishDrawable.draw(canvas);
			} 

			// 积分文字
			if (st.getStatus() == 1) {
				textPaint.setColor(greenColor);
			} else {
				textPaint.setColor(greyColor);
			}
			// The label starts 10dp left of the icon center, with its baseline 0.5dp above the
			// icon top. With the default sizes that baseline is at 17.5dp.
			canvas.drawText("+" + st.getPoints(), iconX - DensityUtil.dp2px(getContext(), 10), this.centerY - this.iconHeight / 2 - DensityUtil.dp2px(getContext(), 0.50f), textPaint);
		}

	}

	@SuppressLint("DrawAllocation")
	private void drawAnimated(Canvas canvas) {
		for (int i = 0; i < stepXs.size(); i++) {
			float stepX = stepXs.get(i) + iconWidth / 2;
			if (i != stepXs.size() - 1) {
				if (steps.get(i + 1).getStatus() == 1) { // 画线
					canvas.drawRect(stepX, lineTop, stepX + lineLength, lineBottom, doneLinePaint);
				} else if (i == highlightIndex - 1) {
					float animX = stepX + animStepWidth * (animProgress / ANIM_STEP);
					canvas.drawRect(stepX, lineTop, animX, lineBottom, doneLinePaint);
					canvas.drawRect(animX, lineTop, stepX + lineLength, lineBottom, linePaint);
				} else {
					canvas.drawRect(stepX, lineTop, stepX + lineLength, lineBottom, linePaint);
				}
			}

			float iconX = stepXs.get(i);
			Rect rect = new Rect((int) (iconX - (iconWidth / 2)), (int) (centerY - iconHeight / 2), (int) (iconX + (iconWidth / 2)), (int) (centerY + iconHeight / 2));

			SignStep st = steps.get(i);
			// On the final frame, at progress 230, the highlighted step is drawn finished and its
			// label green, whatever its status.
			if (i != highlightIndex || animProgress != MAX_STEP_VALUE) {
				if (st.getStatus() == -1) {
					pendingDrawable.setBounds(rect);
					pendingDrawable.draw(canvas);
				} else if (st.getStatus() == 0) {
					unfinishDrawable.setBounds(rect);
					unfinishDrawable.draw(canvas);
				} else if (st.getStatus() == 1) {
					finishDrawable.setBounds(rect);
					finishDrawable.draw(canvas);
				} 
			} else {
				finishDrawable.setBounds(rect);
				finishDrawable.draw(canvas);
			}

			// 积分文字
			if (st.getStatus() == 1 || (i == highlightIndex && animProgress == MAX_STEP_VALUE)) {
				textPaint.setColor(greenColor);
			} else {
				textPaint.setColor(greyColor);
			}
			canvas.drawText("+" + st.getPoints(), iconX - DensityUtil.dp2px(getContext(), 10), this.centerY - this.iconHeight / 2 - DensityUtil.dp2px(getContext(), 0.50f), textPaint);

		}
		// Progress advances after drawing, so the frame at 230 is the last one and the next value,
		// 240, ends the loop. After that, drawStatic draws each step by its status alone.
		animProgress += ANIM_STEP;
		if (animProgress <= MAX_STEP_VALUE) {
			postInvalidate();
		} else {
			animating = false;
			animProgress = 0;
		}
	}

	/**
	 * Frames are driven by drawAnimated's own postInvalidate calls. Calling this during an
	 * animation changes highlightIndex but keeps the current progress.
	 */
	public void startAnimation(int index) {
		animating = true;
		highlightIndex = index;
		postInvalidate();
	}
}
