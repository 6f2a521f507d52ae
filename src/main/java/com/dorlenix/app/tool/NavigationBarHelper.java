package com.dorlenix.app.tool;

import android.content.Context;
import android.content.res.Resources;

/** The height of the system's navigation bar, from the system's navigation_bar_height dimension. */
public class NavigationBarHelper {
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
