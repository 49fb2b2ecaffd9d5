/*
 * Creates one falling sprite with a random size, a starting point above the top edge, a fall speed
 * and two random angles, and shares scaled bitmaps between sprites of equal width through a static
 * cache. Callers read and update the public fields to animate it.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;

import app.storage.DeviceInfo;

import java.util.HashMap;

/**
 * 飘落的物体
 */
public class Particle {

    public static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    public float tiltAngle;
    public float spinAngle;
    public float x;
    public float y;
    public int width;
    public int height;
    public float fallSpeed;
    public Bitmap bitmap;
    public static Particle create(float maxX, Bitmap resBitmap,Context context) {
        Particle particle = new Particle();

        int scrWidth = DeviceInfo.getDisplayMetrics(context).widthPixels;
        // Screens at least 1080 pixels wide get widths 5 to 84 and 60 extra height; narrower ones
        // get 5 to 54 and 40 extra. Example: width 40 on a bitmap twice as tall as wide gives
        // 40*2+40 = 120.
        if(scrWidth>=1080){
            particle.width = (int) (80 * (float)Math.random() + 5);
            float rate = (float) resBitmap.getHeight() / resBitmap.getWidth();
            particle.height = (int) (particle.width * rate + 60);
        }else{
        particle.width = (int) (50 * (float) Math.random() + 5);
        float rate = (float) resBitmap.getHeight() / resBitmap.getWidth();
        particle.height = (int) (particle.width * rate + 40);
        }
        // x falls in [0, maxX - width) so the sprite stays inside maxX; y falls between -2*height
        // and -height, fully above the top.
        particle.x = 0 + (float) Math.random() * (maxX - particle.width);
        particle.y = 0 - (particle.height + (float) Math.random() * particle.height);

        // Speed 50 to 200, tilt -90 to 90, spin -45 to 45.
        particle.fallSpeed = 50 + (float) Math.random() * 150;
        particle.tiltAngle = ((float) Math.random() * 180 - 90);
        particle.spinAngle = ((float) Math.random() * 90 - 45);

        // Keyed by width alone, so a later sprite of the same width reuses the bitmap first scaled
        // for that width.
        particle.bitmap = bitmapCache.get(particle.width);
        if (particle.bitmap == null) {
            particle.bitmap = Bitmap.createScaledBitmap(resBitmap, particle.width, particle.height, true);
            bitmapCache.put(particle.width, particle.bitmap);
        }
        return particle;
    }
}
