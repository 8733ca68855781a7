/*
 * Converts dp to pixels by the display density, adding 0.5 before truncating so the result rounds
 * to the nearest pixel.
 */
package com.app.commonlib.customer.util;

import android.content.Context;

public class DensityUtils {

    /**
     * dp to pixels at the screen's density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
