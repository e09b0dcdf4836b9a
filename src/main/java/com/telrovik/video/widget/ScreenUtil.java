/*
 * Reads the screen's pixel size from the context's display metrics.
 */
package com.telrovik.video.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    private final DisplayMetrics metrics;

    public ScreenUtil(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    /** "width" or "height" of the screen in pixels. */
    public int getScreenSize(String which) {
        // Any argument other than exactly "width", including null, gives the height.
        return "width".equals(which) ? metrics.widthPixels : metrics.heightPixels;
    }
}
