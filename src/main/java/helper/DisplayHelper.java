/*
 * Converts dp to whole pixels using the system display density, rounded to nearest.
 */
package helper;

import android.content.res.Resources;

public class DisplayHelper {
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
