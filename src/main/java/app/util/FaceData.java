/*
 * Two static tables of drawable ids. ALL_FACES lists every face in a fixed order, and tabFaceIds
 * holds one array per tab, so a tab's faces are found by indexing it by tab number. Row 1 of
 * tabFaceIds is the ALL_FACES array itself, not a copy, so a change made through either reference
 * shows up in both. The final keyword fixes only the references; the array contents can still be
 * changed.
 */
package app.util;

import com.ralsanix.app.R;

/**
 * 表情数据：FaceView 每个表情 tab 的图片资源。tab 0 是最近使用的表情（FaceView 从记录填入），
 * tab 1 是全部表情，按编码顺序排列。资源名就是表情字符的 4 位十六进制编码（e001…e537）。
 */
public class FaceData {

	/**
	 * Holds 471 ids in six runs: e001–e05a at positions 0–89, e101–e15a at 90–179, e201–e253 at
	 * 180–262, e301–e34d at 263–339, e401–e44c at 340–415, and e501–e537 at 416–470. Every run
	 * starts again at its own 01, so a position cannot be worked out from a name by subtracting
	 * one offset across runs: e101 sits at 90. Within a run, the position is the run's start plus
	 * the last two hex digits minus 1; for example, e10a is at 90 + 10 - 1 = 99. An id added in
	 * the middle shifts every later position.
	 */
	public static final int[] ALL_FACES = {
			R.drawable.e001, R.drawable.e002, R.drawable.e003, R.drawable.e004, R.drawable.e005, R.drawable.e006, R.drawable.e007, R.drawable.e008,
			R.drawable.e009, R.drawable.e00a, R.drawable.e00b, R.drawable.e00c, R.drawable.e00d, R.drawable.e00e, R.drawable.e00f, R.drawable.e010,
			R.drawable.e011, R.drawable.e012, R.drawable.e013, R.drawable.e014, R.drawable.e015, R.drawable.e016, R.drawable.e017, R.drawable.e018,
			R.drawable.e019, R.drawable.e01a, R.drawable.e01b, R.drawable.e01c, R.drawable.e01d, R.drawable.e01e, R.drawable.e01f, R.drawable.e020,
			R.drawable.e021, R.drawable.e022, R.drawable.e023, R.drawable.e024, R.drawable.e025, R.drawable.e026, R.drawable.e027, R.drawable.e028,
			R.drawable.e029, R.drawable.e02a, R.drawable.e02b, R.drawable.e02c, R.drawable.e02d, R.drawable.e02e, R.drawable.e02f, R.drawable.e030,
			R.drawable.e031, R.drawable.e032, R.drawable.e033, R.drawable.e034, R.drawable.e035, R.drawable.e036, R.drawable.e037, R.drawable.e038,
			R.drawable.e039, R.drawable.e03a, R.drawable.e03b, R.drawable.e03c, R.drawable.e03d, R.drawable.e03e, R.drawable.e03f, R.drawable.e040,
			R.drawable.e041, R.drawable.e042, R.drawable.e043, R.drawable.e044, R.drawable.e045, R.drawable.e046, R.drawable.e047, R.drawable.e048,
			R.drawable.e049, R.drawable.e04a, R.drawable.e04b, R.drawable.e04c, R.drawable.e04d, R.drawable.e04e, R.drawable.e04f, R.drawable.e050,
			R.drawable.e051, R.drawable.e052, R.drawable.e053, R.drawable.e054, R.drawable.e055, R.drawable.e056, R.drawable.e057, R.drawable.e058,
			R.drawable.e059, R.drawable.e05a, R.drawable.e101, R.drawable.e102, R.drawable.e103, R.drawable.e104, R.drawable.e105, R.drawable.e106,
			R.drawable.e107, R.drawable.e108, R.drawable.e109, R.drawable.e10a, R.drawable.e10b, R.drawable.e10c, R.drawable.e10d, R.drawable.e10e,
			R.drawable.e10f, R.drawable.e110, R.drawable.e111, R.drawable.e112, R.drawable.e113, R.drawable.e114, R.drawable.e115, R.drawable.e116,
			R.drawable.e117, R.drawable.e118, R.drawable.e119, R.drawable.e11a, R.drawable.e11b, R.drawable.e11c, R.drawable.e11d, R.drawable.e11e,
			R.drawable.e11f, R.drawable.e120, R.drawable.e121, R.drawable.e122, R.drawable.e123, R.drawable.e124, R.drawable.e125, R.drawable.e126,
			R.drawable.e127, R.drawable.e128, R.drawable.e129, R.drawable.e12a, R.drawable.e12b, R.drawable.e12c, R.drawable.e12d, R.drawable.e12e,
			R.drawable.e12f, R.drawable.e130, R.drawable.e131, R.drawable.e132, R.drawable.e133, R.drawable.e134, R.drawable.e135, R.drawable.e136,
			R.drawable.e137, R.drawable.e138, R.drawable.e139, R.drawable.e13a, R.drawable.e13b, R.drawable.e13c, R.drawable.e13d, R.drawable.e13e,
			R.drawable.e13f, R.drawable.e140, R.drawable.e141, R.drawable.e142, R.drawable.e143, R.drawable.e144, R.drawable.e145, R.drawable.e146,
			R.drawable.e147, R.drawable.e148, R.drawable.e149, R.drawable.e14a, R.drawable.e14b, R.drawable.e14c, R.drawable.e14d, R.drawable.e14e,
			R.drawable.e14f, R.drawable.e150, R.drawable.e151, R.drawable.e152, R.drawable.e153, R.drawable.e154, R.drawable.e155, R.drawable.e156,
			R.drawable.e157, R.drawable.e158, R.drawable.e159, R.drawable.e15a, R.drawable.e201, R.drawable.e202, R.drawable.e203, R.drawable.e204,
			R.drawable.e205, R.drawable.e206, R.drawable.e207, R.drawable.e208, R.drawable.e209, R.drawable.e20a, R.drawable.e20b, R.drawable.e20c,
			R.drawable.e20d, R.drawable.e20e, R.drawable.e20f, R.drawable.e210, R.drawable.e211, R.drawable.e212, R.drawable.e213, R.drawable.e214,
			R.drawable.e215, R.drawable.e216, R.drawable.e217, R.drawable.e218, R.drawable.e219, R.drawable.e21a, R.drawable.e21b, R.drawable.e21c,
			R.drawable.e21d, R.drawable.e21e, R.drawable.e21f, R.drawable.e220, R.drawable.e221, R.drawable.e222, R.drawable.e223, R.drawable.e224,
			R.drawable.e225, R.drawable.e226, R.drawable.e227, R.drawable.e228, R.drawable.e229, R.drawable.e22a, R.drawable.e22b, R.drawable.e22c,
			R.drawable.e22d, R.drawable.e22e, R.drawable.e22f, R.drawable.e230, R.drawable.e231, R.drawable.e232, R.drawable.e233, R.drawable.e234,
			R.drawable.e235, R.drawable.e236, R.drawable.e237, R.drawable.e238, R.drawable.e239, R.drawable.e23a, R.drawable.e23b, R.drawable.e23c,
			R.drawable.e23d, R.drawable.e23e, R.drawable.e23f, R.drawable.e240, R.drawable.e241, R.drawable.e242, R.drawable.e243, R.drawable.e244,
			R.drawable.e245, R.drawable.e246, R.drawable.e247, R.drawable.e248, R.drawable.e249, R.drawable.e24a, R.drawable.e24b, R.drawable.e24c,
			R.drawable.e24d, R.drawable.e24e, R.drawable.e24f, R.drawable.e250, R.drawable.e251, R.drawable.e252, R.drawable.e253, R.drawable.e301,
			R.drawable.e302, R.drawable.e303, R.drawable.e304, R.drawable.e305, R.drawable.e306, R.drawable.e307, R.drawable.e308, R.drawable.e309,
			R.drawable.e30a, R.drawable.e30b, R.drawable.e30c, R.drawable.e30d, R.drawable.e30e, R.drawable.e30f, R.drawable.e310, R.drawable.e311,
			R.drawable.e312, R.drawable.e313, R.drawable.e314, R.drawable.e315, R.drawable.e316, R.drawable.e317, R.drawable.e318, R.drawable.e319,
			R.drawable.e31a, R.drawable.e31b, R.drawable.e31c, R.drawable.e31d, R.drawable.e31e, R.drawable.e31f, R.drawable.e320, R.drawable.e321,
			R.drawable.e322, R.drawable.e323, R.drawable.e324, R.drawable.e325, R.drawable.e326, R.drawable.e327, R.drawable.e328, R.drawable.e329,
			R.drawable.e32a, R.drawable.e32b, R.drawable.e32c, R.drawable.e32d, R.drawable.e32e, R.drawable.e32f, R.drawable.e330, R.drawable.e331,
			R.drawable.e332, R.drawable.e333, R.drawable.e334, R.drawable.e335, R.drawable.e336, R.drawable.e337, R.drawable.e338, R.drawable.e339,
			R.drawable.e33a, R.drawable.e33b, R.drawable.e33c, R.drawable.e33d, R.drawable.e33e, R.drawable.e33f, R.drawable.e340, R.drawable.e341,
			R.drawable.e342, R.drawable.e343, R.drawable.e344, R.drawable.e345, R.drawable.e346, R.drawable.e347, R.drawable.e348, R.drawable.e349,
			R.drawable.e34a, R.drawable.e34b, R.drawable.e34c, R.drawable.e34d, R.drawable.e401, R.drawable.e402, R.drawable.e403, R.drawable.e404,
			R.drawable.e405, R.drawable.e406, R.drawable.e407, R.drawable.e408, R.drawable.e409, R.drawable.e40a, R.drawable.e40b, R.drawable.e40c,
			R.drawable.e40d, R.drawable.e40e, R.drawable.e40f, R.drawable.e410, R.drawable.e411, R.drawable.e412, R.drawable.e413, R.drawable.e414,
			R.drawable.e415, R.drawable.e416, R.drawable.e417, R.drawable.e418, R.drawable.e419, R.drawable.e41a, R.drawable.e41b, R.drawable.e41c,
			R.drawable.e41d, R.drawable.e41e, R.drawable.e41f, R.drawable.e420, R.drawable.e421, R.drawable.e422, R.drawable.e423, R.drawable.e424,
			R.drawable.e425, R.drawable.e426, R.drawable.e427, R.drawable.e428, R.drawable.e429, R.drawable.e42a, R.drawable.e42b, R.drawable.e42c,
			R.drawable.e42d, R.drawable.e42e, R.drawable.e42f, R.drawable.e430, R.drawable.e431, R.drawable.e432, R.drawable.e433, R.drawable.e434,
			R.drawable.e435, R.drawable.e436, R.drawable.e437, R.drawable.e438, R.drawable.e439, R.drawable.e43a, R.drawable.e43b, R.drawable.e43c,
			R.drawable.e43d, R.drawable.e43e, R.drawable.e43f, R.drawable.e440, R.drawable.e441, R.drawable.e442, R.drawable.e443, R.drawable.e444,
			R.drawable.e445, R.drawable.e446, R.drawable.e447, R.drawable.e448, R.drawable.e449, R.drawable.e44a, R.drawable.e44b, R.drawable.e44c,
			R.drawable.e501, R.drawable.e502, R.drawable.e503, R.drawable.e504, R.drawable.e505, R.drawable.e506, R.drawable.e507, R.drawable.e508,
			R.drawable.e509, R.drawable.e50a, R.drawable.e50b, R.drawable.e50c, R.drawable.e50d, R.drawable.e50e, R.drawable.e50f, R.drawable.e510,
			R.drawable.e511, R.drawable.e512, R.drawable.e513, R.drawable.e514, R.drawable.e515, R.drawable.e516, R.drawable.e517, R.drawable.e518,
			R.drawable.e519, R.drawable.e51a, R.drawable.e51b, R.drawable.e51c, R.drawable.e51d, R.drawable.e51e, R.drawable.e51f, R.drawable.e520,
			R.drawable.e521, R.drawable.e522, R.drawable.e523, R.drawable.e524, R.drawable.e525, R.drawable.e526, R.drawable.e527, R.drawable.e528,
			R.drawable.e529, R.drawable.e52a, R.drawable.e52b, R.drawable.e52c, R.drawable.e52d, R.drawable.e52e, R.drawable.e52f, R.drawable.e530,
			R.drawable.e531, R.drawable.e532, R.drawable.e533, R.drawable.e534, R.drawable.e535, R.drawable.e536, R.drawable.e537,
	};

	/**
	 * The number of tabs is tabFaceIds.length, which is 2. Row 0 is a zero-length array here, so
	 * looping over it shows no faces, and tabFaceIds[0][0] would throw.
	 */
	public static final int[][] tabFaceIds = {
			{},
			ALL_FACES
	};
}
