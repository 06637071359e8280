/*
 * One place that reads the package name, which IpcSupport and ServiceManager use as the main
 * process name and the provider authority prefix.
 */
package com.seltatra.commons.utils;

import android.content.Context;

public class PackageNames {
    /**
     * @return the context's package name
     */
    public static String get(Context context) {
        return context.getPackageName();
    }
}
