package com.fenmevel.latihanyasin;

import android.content.Context;

/**
 * Screen facts that ColumnGridLayoutManager picks its column count by.
 */
final class DisplayUtils {
    // Width of a phone screen, the reference that the initial span count fits.
    private static final int REFERENCE_WIDTH_DP = 360;

    private DisplayUtils() {
    }

    /**
     * A smallest width of 600 dp or more counts as a large screen.
     */
    static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the reference width in pixels of this screen.
     */
    static int getReferenceWidth(Context context) {
        // For example, density 2.0 gives 720 px and density 1.5 gives 540 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
