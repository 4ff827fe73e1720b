package com.jalbevex.songs;

import android.content.Context;

/**
 * Layout settings read from resources: whether grids adapt their column count to the width, and
 * the width that the default column count is meant for.
 */
final class LayoutUtils {
    private LayoutUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
