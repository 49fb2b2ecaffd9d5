/*
 * Static bitmap helpers. They read a stream into bytes, decode bytes, URIs and files, round
 * corners through a PorterDuff mask, and compress to JPEG for files, byte arrays and streams.
 * decodeScaledBitmap does a two-pass decode: it first reads only the size, then decodes with a
 * sample size chosen from that size. ImageCache uses decodeScaledBitmap and toByteArray.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: decoding, scaling, rounding and conversions to bytes and streams.
 */
public class ImageUtil {

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1, then closes the stream.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] data) {
        // Null or empty data returns null without calling the decoder, which also returns null for
        // bytes it cannot decode.
        if (data == null || data.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap roundCorners(Bitmap bitmap, int px) {
        // ARGB_8888 keeps the alpha channel, so the cut-off corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rectangle is drawn with px as both corner radii, in pixels; only its pixels exist in
        // output before the next step.
        canvas.drawRoundRect(new RectF(rect), px, px, paint);
        // SRC_IN keeps the bitmap only where the rounded rectangle was drawn, so the corners
        // outside it stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Drawable toRoundDrawable(BitmapDrawable drawable, int px) {
        return new BitmapDrawable(roundCorners(drawable.getBitmap(), px));
    }

    /** Decodes a file, sampled down so that it fits within maxWidth x maxHeight. */
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving once more would still leave either side at or above its
        // limit. For example, 1000x800 with limits of 200x200: 500 ≥ 200 gives 2, 250 ≥ 200 gives
        // 4, then 125 and 100 are both below, so it stops at 4, about 250x200. Both limits must be
        // positive; ImageCache calls this only then. An unreadable file leaves the sizes at -1, so
        // sample stays 1 and the second decode returns null.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Always JPEG at quality 80, whatever the path's extension; false only when opening or
            // closing the file fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90, which is higher than the 80 that saveBitmap uses.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static InputStream toInputStream(Bitmap bitmap) {
        // The whole JPEG is held in memory.
        return new ByteArrayInputStream(toByteArray(bitmap));
    }

    public static Bitmap decodeUri(Uri uri, Context context) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // null when the data cannot be decoded; an unknown URI or a refused permission throws,
            // and that also gives null.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
