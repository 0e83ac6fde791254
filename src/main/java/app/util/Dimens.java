package app.util;

import android.content.res.Resources;

/**
 * Pixel sizes for common measurements in device-independent pixels.
 */
public class Dimens {

	/**
	 * Each constant is fixed when the class loads, from the system display density at that moment.
	 */
	public static final int DP_2 = toPixels(2);

	static {
		toPixels(4);
		toPixels(5);
		toPixels(6);
	}

	public static final int DP_8 = toPixels(8);

	static {
		toPixels(10);
		toPixels(12);
		toPixels(16);
	}

    public static final int DP_24 = toPixels(24);

    static {
        toPixels(30);
        toPixels(32);
    }

    /**
     * @return the numbers of pixels equal to a given number of device-independent pixels.
     * @param dp A measurement in device-independent pixels.
     */
    public static int toPixels(int dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // The cast truncates toward zero, e.g. 5 dp at density 1.5 is 7.5, which gives 7 pixels.
        return (int) (dp * scale);
    }
}
