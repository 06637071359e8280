/*
 * A central API-level check, so callers branch on Q through one method.
 */
package com.seltatra.commons.utils;

import android.os.Build;

public class BuildUtils {
    /**
     * @return true on API 29 (Android 10, Q) or later
     */
    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
