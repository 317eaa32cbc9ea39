/*
 * Both methods report the shorter side of the screen, which is the width in portrait and the
 * height in landscape.
 */
package valnorex.android.phonecodeslib.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class WindowsUtils {

	public static int getWindowWidth(Activity activity, int default_width) {
		int retval = default_width;
		// Falls back to default_width on API level 13 or lower, or when there is no activity or
		// window manager; the result is in pixels.
		if (Build.VERSION.SDK_INT>13 && activity!=null && activity.getWindowManager()!=null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			if (width<height) {
				retval = width;
			} else {
				retval = height;
			}
		}
		return retval;
	}

	// convert to DP
	public static int getWindowWidthInDp(Activity activity) {
		int retval;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Dividing pixels by density gives dp, which is then truncated, so 1080 by 1920 pixels at
		// density 3.0 gives 360.
		float valueHeight = dm.heightPixels / dm.density;
		float valueWidth = dm.widthPixels / dm.density;
		if (valueWidth<valueHeight) {
			retval = (int) valueWidth;
		} else {
			retval = (int) valueHeight;
		}
		return retval;
	}


}
