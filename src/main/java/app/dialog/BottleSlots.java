/*
 * Animates coin bitmaps that fall and spin inside a strip 120dp high. start records how many coins
 * to show, empties the particle list and clears the frame clock. onDraw builds the particles on
 * the first frame that has a width, moves each one by its speed times the time since the last
 * frame, and draws it rotated about its own centre. While particles exist and the view has a
 * parent, each frame posts the next one 16 ms later, so the animation runs until the view is
 * detached or the count is 0.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.View;

import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 飘落的金币（打捞到金币时的弹窗里）
 */
public class BottleSlots extends View {

    /**
     * May be null if decoding fails, and then onDraw draws nothing.
     */
    private Bitmap coinBitmap;
    /**
     * An empty list means the particles are made on the next frame that has a width; start empties
     * it so a restart rebuilds them all.
     */
    private List<Particle> particles = new ArrayList<Particle>();
    /**
     * With a count of 0 the list stays empty, so onDraw never schedules another frame.
     */
    private int count;
    /**
     * 0 marks the first frame, which then moves nothing because no time has passed yet.
     */
    private long lastTime;
    /**
     * One matrix is reset and reused for every coin on every frame, so onDraw allocates nothing
     * per frame.
     */
    private Matrix matrix = new Matrix();

    public BottleSlots(Context context) {
        super(context);
        coinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gold_icon);
    }

    /**
     * Starts count coins falling. They are made on the first frame, once the width is known.
     */
    public void start(int count) {
        this.count = count;
        particles.clear();
        // Without this reset, the first frame after a restart would use the gap since the old run
        // ended and make every coin jump.
        lastTime = 0;
        invalidate();
    }

    /**
     * Added in code with no layout params: takes the width it is given and a strip 120dp high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 120dp in pixels, for example 360 at density 3.0.
        int height = (int) (120 * getResources().getDisplayMetrics().density);
        // getDefaultSize takes the parent's width for both AT_MOST and EXACTLY specs; resolveSize
        // keeps the 360px height unless the parent allows less or sets an exact size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0, and coins placed across a width of 0 would all bunch at
        // the left edge.
        if (coinBitmap == null || getWidth() == 0) {
            return;
        }
        if (particles.isEmpty()) {
            for (int i = 0; i < count; i++) {
                particles.add(Particle.create(getWidth(), coinBitmap, getContext()));
            }
        }
        long now = SystemClock.uptimeMillis();
        // Frames 16 ms apart give 0.016 s, so a coin with fallSpeed 300 moves 4.8 px; units are
        // pixels and degrees per second.
        float seconds = lastTime == 0 ? 0 : (now - lastTime) / 1000f;
        lastTime = now;
        for (Particle particle : particles) {
            particle.y += particle.fallSpeed * seconds;
            particle.tiltAngle += particle.spinAngle * seconds;
            // A coin that has left the bottom starts again above the top.
            if (particle.y > getHeight()) {
                // Putting the top at -height starts the coin just above the visible strip, so it
                // slides back into view.
                particle.y = -particle.height;
            }
            // Moving to the origin, rotating, and then moving to x,y plus half the size spins the
            // coin about its own centre, with its top-left at (x, y) when the angle is 0.
            matrix.setTranslate(-particle.width / 2f, -particle.height / 2f);
            matrix.postRotate(particle.tiltAngle);
            matrix.postTranslate(particle.x + particle.width / 2f, particle.y + particle.height / 2f);
            canvas.drawBitmap(particle.bitmap, matrix, null);
        }
        // A null parent means the view has been removed, and stopping here ends the redraw loop.
        if (!particles.isEmpty() && getParent() != null) {
            // 16 ms is about 60 frames per second.
            postInvalidateDelayed(16);
        }
    }
}
