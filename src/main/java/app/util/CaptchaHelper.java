/*
 * Makes captcha pictures. createBitmap picks four characters, stores them as the current code, and
 * draws them onto a 200x80 grey bitmap with random colours, slight vertical jitter and four noise
 * lines. The one shared instance keeps only the latest code, so a caller must check input against
 * getCode after showing the newest picture.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a picture of a random 4-character code for the local captcha dialog; getCode returns the
 * code of the last picture drawn.
 */
public class CaptchaHelper {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int WIDTH = 200, HEIGHT = 80, LENGTH = 4;
	private static CaptchaHelper instance;
	private final Random random = new Random();
	private String code = "";

	public static CaptchaHelper getInstance() {
		if (instance == null) {
			instance = new CaptchaHelper();
		}
		return instance;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		// Replaces the previous code, so an older picture no longer matches.
		code = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(238, 238, 238));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(48);
		paint.setFakeBoldText(true);
		for (int i = 0; i < LENGTH; i++) {
			// Each channel stays below 160, so the text is darker than the 238 grey background.
			paint.setColor(Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
			// The characters start at x = 20, 64, 108 and 152; the baseline moves from 56 by -6 to
			// +5.
			canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 44, 56 + random.nextInt(12) - 6, paint);
		}
		// a few noise lines
		for (int i = 0; i < 4; i++) {
			// These channels go up to 199, so the lines can be lighter than the text.
			paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			paint.setStrokeWidth(2);
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH),
					random.nextInt(HEIGHT), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}
}
