/*
 * Static helpers for strings, images, files, dates, screen units, collections, streams and MD5
 * hashing. The pixel and dp conversions read display metrics from the MsApplication instance, so
 * they need the application to exist. The other methods depend only on their arguments and the
 * clock.
 */
package app.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.meta.chat.app.MsApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * 工具方法类
 */
public class CommonUtils {

	/**
	 * True for null or zero-length text; a string of spaces counts as not blank.
	 */
	public static Boolean isBlank(String fid){
		return !TextUtils.isEmpty(fid) ? false : true;
	}
	
	/**
	 * Java将Bitmap转换成byte[]
	 */
	public static byte[] drawableToPng(Drawable drawable) {		
		if(drawable == null) {return null;}
		try{
			// A drawable that is not a BitmapDrawable fails this cast, and the method returns
			// null. PNG is lossless, so the quality of 100 has no effect.
			Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		} catch(Exception ex) {
			return null;}
	}
	
	/**
	 * 将文件从 in 复制到 out
	 * 
	 * @param in
	 *            源文件
	 * @param out
	 *            目标文件
	 */
	public static void copyFile(File in, File out, Boolean force) {
		// A missing, non-regular or unreadable source returns without copying or reporting
		// anything, and copy errors are swallowed too.
		if (!in.exists())
			return;
		if (!in.isFile())
			return;
		if (!in.canRead())
			return;
		if (!out.getParentFile().exists()) {
			out.getParentFile().mkdirs();
		}
		// With force false an existing target is not deleted, but FileOutputStream still truncates
		// and overwrites it.
		if (out.exists() && force) {
			out.delete();
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {

		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatTime(long time, String formatString) {

		Date date = new Date(time);

		SimpleDateFormat formatter = new SimpleDateFormat(formatString);

		return formatter.format(date);
	}
	
	public static int pxToDp(float pxValue) {
		// 获取屏幕密度
		DisplayMetrics dm = MsApplication.getInstance().getResources().getDisplayMetrics();
		float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		// Adding 0.5 before truncation rounds to the nearest value: 100 px at density 1.5 gives
		// 66.67 + 0.5, so 67.
		return (int) (pxValue / density + 0.5f);
	}	

	public static int dpToPx(int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, MsApplication.getInstance().getResources().getDisplayMetrics()));
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatRelativeTime(long ms){
        long todayStart = getTodayStartMillis();
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        // Earlier days show month and day. For today, interval is the seconds elapsed: over four
        // hours shows HH:mm, over an hour shows whole hours, over a minute shows whole minutes,
        // and up to a minute shows "刚刚". For example, 9000 s gives floor(2.5) = 2 hours. A later
        // time today makes interval negative and falls back to the month-day format.
        if(ms < todayStart) {
            result = sdf.format(new Date(ms));
        } else {
        	long interval = (System.currentTimeMillis() - ms) / 1000;        	
        	
        	if (interval > 3600 * 4) {        	
        		sdf = new SimpleDateFormat("HH:mm");
        		result = sdf.format(new Date(ms));
        	}
        	else {        	
	        	if (interval > 3600)
	        		result = (int)Math.floor(interval / 3600.0f) + "小时前";
	        	else if (interval > 60)
	        		result = (int)Math.floor(interval / 60) + "分钟前";
	        	else if (interval >= 0)
	        		result = "刚刚";
	        	else
	        		result = sdf.format(new Date(ms));
        	}
        }
        return result;		
	}
	
	public static long getTodayStartMillis() {
		Calendar todayStart = Calendar.getInstance();
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		// MILLISECOND is not cleared, so the result lies up to 999 ms past local midnight.
		todayStart.set(Calendar.SECOND, 0);
		return todayStart.getTimeInMillis();
	}
	
	static public int indexOf(Object o, Collection<?> c) {
		int idx = 0;
		for(Object aC : c) {
			// Compares using each element's equals, in iteration order. Returns -1 for no match or
			// an empty collection, and a null element throws NullPointerException when reached.
			if(aC.equals(o)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * 将InputStream转换成byte数组
	 * 
	 * @param inStream
	 *            InputStream
	 * @return byte[]
	 * @throws IOException
	 */
	public static final byte[] readBytes(InputStream inStream)
			throws IOException {
		int count = 0;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];

		// now read the content from the input stream
		while ((count = inStream.read(buffer, 0, 100)) > 0) {
			outStream.write(buffer, 0, count);
		}

		return outStream.toByteArray();
	}

	/**
	 * 将InputStream转换成String
	 * 
	 * @throws IOException
	 */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		// Decoded once, with the platform default charset, so a character split across two reads
		// stays whole.
		return out.toString();
	}
	
	public static String md5(String pass) {  
        // 加密后的字符串  
		StringBuilder sb = new StringBuilder(32);
		try {			
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] ret = md5.digest(pass.getBytes("utf-8"));
	
			for (int i = 0; i < ret.length; i++) {
				// & binds before |, so each byte becomes 0x100 to 0x1FF, and dropping the leading
				// 1 keeps two hex digits with their zero: 0x0A gives "10a", then "0a". Any
				// exception, including a null pass, returns null.
				sb.append(Integer.toHexString(0xFF & ret[i] | 0x100).toLowerCase().substring(1,3));
			}					
		} catch (Exception e) {
			return null;
		}
  
        return sb.toString();
    }
}
