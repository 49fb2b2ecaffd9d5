/*
 * Scales dp by the display density and sp by the scaled density to get pixels, and copies each
 * SignStep's points into an int array in list order.
 */
package common;

import android.content.Context;

import java.util.List;

/**
 * dp/sp 转像素
 */
public class DensityUtil {

	public static float dp2px(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float sp2px(Context context, float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * 每一步的积分
	 */
	public static int[] getValues(List<SignStep> steps) {
		int[] values = new int[steps.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = steps.get(i).getPoints();
		}
		return values;
	}
}
