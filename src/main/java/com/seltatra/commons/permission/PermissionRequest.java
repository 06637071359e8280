/*
 * Splits the permissions into those already granted and those to ask for, and launches only the
 * latter. On the result, it merges both back into one denied list for the callback. With
 * afterPause on, request clears ActivityLifecycleManager's paused flag before launching and
 * onResult reads it afterwards. request must therefore come before onResult on the same object.
 */
package com.seltatra.commons.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.seltatra.commons.activity.ActivityLifecycleManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One permission request of an activity, launched through the launcher that the activity
 * registered for RequestMultiplePermissions.
 */
public class PermissionRequest {
    public interface PermissionCallback {
        /**
         * @param denied the permissions not granted; empty when every permission is granted
         * @param blocked true when afterPause is on and the result came with no dialog shown
         */
        void onResult(List<Permission> denied, boolean blocked);
    }

    private final ActivityResultLauncher<String[]> launcher;
    private final Permission[] permissions;
    private final PermissionCallback callback;
    /**
     * Names found granted at request time. They are not launched, so the result map lacks them and
     * onResult counts them as granted. Names are only ever added here.
     */
    private final Set<String> grantedBefore = new HashSet<>();
    private boolean afterPause = false;
    private boolean ignoreCoarseLocation = false;

    public PermissionRequest(ActivityResultLauncher<String[]> launcher, Permission[] permissions, PermissionCallback callback) {
        this.launcher = launcher;
        this.permissions = permissions;
        this.callback = callback;
    }

    /**
     * @param afterPause whether a result counts as answered by the user only after the system's
     *                   dialog paused the activity; one that comes without a pause is blocked
     */
    public PermissionRequest setAfterPause(boolean afterPause) {
        this.afterPause = afterPause;
        return this;
    }

    /**
     * @param ignoreCoarseLocation whether a denied ACCESS_COARSE_LOCATION is left out of denied
     */
    public PermissionRequest setIgnoreCoarseLocation(boolean ignoreCoarseLocation) {
        this.ignoreCoarseLocation = ignoreCoarseLocation;
        return this;
    }

    /**
     * Launches the launcher with the permissions not yet granted; when all are granted, the
     * callback hears so at once.
     */
    public void request(AppCompatActivity activity) {
        List<String> names = new ArrayList<>();
        for (Permission permission : permissions) {
            if (activity.checkSelfPermission(permission.getName()) == PackageManager.PERMISSION_GRANTED) {
                grantedBefore.add(permission.getName());
            } else {
                names.add(permission.getName());
            }
        }
        if (names.isEmpty()) {
            callback.onResult(new ArrayList<>(), false);
            return;
        }
        // Cleared just before the launch, so a pause seen afterwards falls after this request was
        // made.
        if (afterPause) {
            ActivityLifecycleManager.getInstance().setPaused(false);
        }
        launcher.launch(names.toArray(new String[0]));
    }

    public void onResult(Map<String, Boolean> result) {
        List<Permission> denied = new ArrayList<>();
        for (Permission permission : permissions) {
            String name = permission.getName();
            // A name missing from result maps to null, which Boolean.TRUE.equals counts as denied.
            if (grantedBefore.contains(name) || Boolean.TRUE.equals(result.get(name))) {
                continue;
            }
            if (ignoreCoarseLocation && Manifest.permission.ACCESS_COARSE_LOCATION.equals(name)) {
                continue;
            }
            denied.add(permission);
        }
        // Example: with afterPause on, CAMERA granted and ACCESS_FINE_LOCATION denied with no
        // pause in between give denied [ACCESS_FINE_LOCATION] and blocked true. With afterPause
        // off, blocked is always false.
        callback.onResult(denied, afterPause && !ActivityLifecycleManager.getInstance().isPaused());
    }
}
