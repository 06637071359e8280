/*
 * Tells the main process from the app's other ones by name: in a process named
 * "com.example.app:remote" of package com.example.app, this returns false.
 */
package com.seltatra.commons.ipc;

import android.app.Application;
import android.content.Context;

import com.seltatra.commons.utils.PackageNames;

public class IpcSupport {
    /**
     * @return true in the app's main process, whose process name is the package name
     */
    public static boolean isServerProcess(Context context) {
        return PackageNames.get(context).equals(Application.getProcessName());
    }
}
