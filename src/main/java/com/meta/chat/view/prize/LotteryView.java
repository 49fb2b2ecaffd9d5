/*
 * Draws a 3×3 prize board on a SurfaceView and moves a highlight round its outer ring. A tap on
 * the centre cell, or setLottery on an idle board, starts a Runnable on the main looper that moves
 * one ring cell per step. Once a target is set, the spin stops on that cell after at least
 * MIN_STEPS steps and reports it to the position listener. layoutSlots gives each of the first
 * nine prizes a square Rect once the view has a size, and draw repaints every cell from those
 * Rects, the highlight and each slot's colour, bitmap and name.
 */
package com.meta.chat.view.prize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import lottery.PrizeSlot;

/**
 * 九宫格抽奖：8 个奖品围着中间的"抽奖"格（下标 4）。点中间格开始转，
 * setLottery 给出停下的格子，转到那里后报告位置。
 */
public class LotteryView extends SurfaceView implements SurfaceHolder.Callback {

    public interface PrizeWinListener {
        void startLottery();
    }

    public interface PrizePositionListener {
        void onPositionChanged(int position);
    }

    /** The 8 outer cells of the 3×3 board, clockwise from the top left. */
    private static final int[] RING = {0, 1, 2, 5, 8, 7, 6, 3};
    /**
     * Milliseconds between steps, so one lap of eight cells takes 640 ms.
     */
    private static final int STEP_DELAY = 80;
    /** At least two rounds before stopping. */
    private static final int MIN_STEPS = 16;

    /**
     * Board order, row by row; the centre cell at index 4 is the start button.
     */
    private List<PrizeSlot> prizes;
    private PrizeWinListener prizeListener;
    private PrizePositionListener positionListener;
    /**
     * Main-looper handler, so the spin steps and the listener calls run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean running;
    /**
     * Position in RING; it is kept between spins, so a new spin carries on from the cell where the
     * last one stopped.
     */
    private int ringIndex;
    private int steps;
    /**
     * Board index to stop on; -1 keeps the spin going.
     */
    private int target = -1;
    /** The highlighted cell (board index), or -1. */
    private int highlight = -1;

    public LotteryView(Context context) {
        this(context, null);
    }

    public LotteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPrizes(List<PrizeSlot> prizes) {
        this.prizes = prizes;
        layoutSlots();
        draw();
    }

    public void setPrizeListener(PrizeWinListener listener) {
        this.prizeListener = listener;
    }

    public void setOnTransferWinningListener(PrizePositionListener listener) {
        this.positionListener = listener;
    }

    /**
     * The cell to stop on (board index, 0..8). The spin goes on until it gets there; a board at
     * rest starts spinning.
     */
    public void setLottery(int slotIndex) {
        // When called during a spin, only the stop cell changes and steps keep counting.
        this.target = slotIndex;
        if (!running) {
            startSpin();
        }
    }

    /** Stops the spin without a result. */
    public void stopLottery() {
        running = false;
        target = -1;
        highlight = -1;
        handler.removeCallbacks(spin);
        draw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lifted on the centre cell of a full nine-cell board at rest starts a spin.
        if (event.getAction() == MotionEvent.ACTION_UP && prizes != null && prizes.size() == 9 && !running) {
            Point pt = new Point((int) event.getX(), (int) event.getY());
            PrizeSlot centre = prizes.get(4);
            if (centre.getRect() != null && centre.containsPoint(pt)) {
                target = -1;
                startSpin();
                if (prizeListener != null) {
                    prizeListener.startLottery();
                }
            }
        }
        return true;
    }

    private void startSpin() {
        running = true;
        steps = 0;
        highlight = RING[ringIndex];
        draw();
        handler.postDelayed(spin, STEP_DELAY);
    }

    private Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            ringIndex = (ringIndex + 1) % RING.length;
            steps++;
            highlight = RING[ringIndex];
            draw();
            // Example: starting from ringIndex 0 with target 8 (RING position 4), the highlight
            // reaches 8 after 4, 12 and 20 steps. The first of these at or above 16 is 20, so the
            // spin stops there.
            if (target >= 0 && steps >= MIN_STEPS && highlight == target) {
                running = false;
                target = -1;
                if (positionListener != null) {
                    positionListener.onPositionChanged(highlight);
                }
            } else {
                handler.postDelayed(this, STEP_DELAY);
            }
        }
    };

    private void layoutSlots() {
        // Before layout the width is 0; onSizeChanged and surfaceChanged call this again later.
        if (prizes == null || getWidth() == 0) {
            return;
        }
        // Cells are square and centred: a 600×900 view gives cell 200, left 0 and top 150.
        int cell = Math.min(getWidth(), getHeight()) / 3;
        int left = (getWidth() - cell * 3) / 2;
        int top = (getHeight() - cell * 3) / 2;
        for (int i = 0; i < prizes.size() && i < 9; i++) {
            int x = left + (i % 3) * cell;
            int y = top + (i / 3) * cell;
            prizes.get(i).setRect(new Rect(x, y, x + cell, y + cell));
        }
    }

    private void draw() {
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // Clearing to transparent keeps the previous frame's highlight from remaining.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (prizes == null) {
                return;
            }
            for (int i = 0; i < prizes.size() && i < 9; i++) {
                PrizeSlot slot = prizes.get(i);
                Rect rect = slot.getRect();
                if (rect == null) {
                    continue;
                }
                Rect inner = new Rect(rect.left + 4, rect.top + 4, rect.right - 4, rect.bottom - 4);
                paint.setStyle(Paint.Style.FILL);
                // The highlighted cell gets the darker fill; a non-zero slot colour is then
                // painted over it.
                paint.setColor(i == highlight ? Color.parseColor("#ffffa000") : Color.parseColor("#fffff3d6"));
                canvas.drawRect(inner, paint);
                if (slot.getBgColor() != 0) {
                    paint.setColor(slot.getBgColor());
                    canvas.drawRect(inner, paint);
                }
                int textSize = inner.height() / 6;
                if (slot.getBitmap() != null) {
                    // The bitmap side leaves room for the name below it: an inner height of 192
                    // gives text size 32 and a 120px bitmap.
                    int size = inner.height() - textSize * 2 - 8;
                    int x = inner.centerX() - size / 2;
                    canvas.drawBitmap(slot.getBitmap(), null, new Rect(x, inner.top + 4, x + size, inner.top + 4 + size), null);
                }
                paint.setColor(Color.parseColor("#ff333333"));
                paint.setTextSize(textSize);
                canvas.drawText(slot.getName() == null ? "" : slot.getName(), inner.centerX(), inner.bottom - textSize / 2, paint);
            }
        } finally {
            // The canvas is posted in finally, so even the early return for null prizes shows the
            // cleared frame.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        layoutSlots();
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSlots();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the handler loop so that no step runs after the view has left the window.
        stopLottery();
    }
}
