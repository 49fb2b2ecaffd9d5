/*
 * Stores and loads images in an "images" folder, using FileCache's singleton pattern and folder
 * handling. Reads take the folder explicitly, usually from getDir(), and return null when the key
 * has no file. Reads either decode at full size or sample down through ImageUtil. Bitmaps are
 * saved as JPEG bytes from ImageUtil.toByteArray, and drawables as the bytes from
 * CommonUtils.drawableToPng.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import app.util.CommonUtils;
import app.util.ImageUtil;

import java.io.File;
import java.io.IOException;

/**
 * Disk cache of images, named by the md5 of their URL, under "images" in the cache path.
 */
public class ImageCache extends FileCache {

    /**
     * Kept apart from FileCache.instance, so FileCache.getInstance and ImageCache.getInstance
     * return different objects that use different folders.
     */
    private static ImageCache instance;

    private ImageCache(Context context) {
        // Makes getDir resolve to the "images" subfolder of the cache path.
        super(context, "images");
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null)
            instance = new ImageCache(context);
        return instance;
    }

    /** Null when absent; width and height of 0 decode at full size. */
    public Bitmap decodeBitmap(File dir, String key, int width, int height) {
        File file = new File(dir, key);
        if (!file.isFile())
            return null;
        // A non-positive size on either side decodes at full size; for example, (200, 0) ignores
        // the 200.
        if (width <= 0 || height <= 0)
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        // Samples by powers of two: a 1000x800 file asked for at 200x200 decodes at sample 4,
        // about 250x200.
        return ImageUtil.decodeScaledBitmap(file.getAbsolutePath(), width, height);
    }

    public Drawable loadDrawable(File dir, String key) {
        File file = new File(dir, key);
        // createFromPath also returns null for a file it cannot decode.
        return file.isFile() ? Drawable.createFromPath(file.getAbsolutePath()) : null;
    }

    public void saveBitmap(Bitmap bitmap, String key) throws IOException {
        // JPEG has no alpha channel, so transparent pixels are not kept.
        saveBytes(ImageUtil.toByteArray(bitmap), key);
    }

    public void saveDrawable(Drawable drawable, String key) throws IOException {
        saveBytes(CommonUtils.drawableToPng(drawable), key);
    }
}
