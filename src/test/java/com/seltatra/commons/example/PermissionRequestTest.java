/*
 * Requests permissions for real ExampleActivity instances through ActivityLifecycleManager. It
 * answers them through Robolectric's recorded request and checks the denied list and blocked flag
 * the callback hears. grantFirstOnly plays the user, with or without the pause a system dialog
 * brings. heard collects each callback as denied names followed by a blocked marker.
 */
package com.seltatra.commons.example;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;

import com.seltatra.commons.activity.ActivityLifecycleManager;
import com.seltatra.commons.permission.Permission;
import com.seltatra.commons.permission.PermissionRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission requests of the example activity through ActivityLifecycleManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private final ActivityLifecycleManager manager = ActivityLifecycleManager.getInstance();
    private final List<ActivityController<ExampleActivity>> controllers = new ArrayList<>();
    /** What the callback heard: the denied names, then blocked. */
    private final List<String> heard = new ArrayList<>();
    /**
     * A callback with nothing denied adds only "blocked=..."; two requests in one test append one
     * after the other.
     */
    private final PermissionRequest.PermissionCallback callback = (denied, blocked) -> {
        for (Permission permission : denied) {
            heard.add(permission.getName());
        }
        heard.add("blocked=" + blocked);
    };

    /**
     * Takes every activity built in the test down to destroyed, so none stays started past the
     * test.
     */
    @After
    public void finishActivities() {
        for (ActivityController<ExampleActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Starts an example activity. Each takes one request: Android answers a second one at once
     * while the first has not been answered through the system.
     */
    private AppCompatActivity start() {
        // setup() leaves the activity resumed, so a later pause in grantFirstOnly is a real pause.
        controllers.add(Robolectric.buildActivity(ExampleActivity.class).setup());
        return controllers.get(controllers.size() - 1).get();
    }

    private static Permission[] permissions(String... names) {
        return Arrays.stream(names).map(Permission::new).toArray(Permission[]::new);
    }

    /**
     * The user answers the launch of the activity started last: the first permission granted, the
     * others denied. With dialog, the activity pauses while the dialog is shown.
     */
    private void grantFirstOnly(boolean dialog) {
        ActivityController<ExampleActivity> controller = controllers.get(controllers.size() - 1);
        // Robolectric keeps the last permission request the activity made; its code and names are
        // fed back as the result.
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PERMISSION_DENIED);
        // Example: requested [CAMERA, ACCESS_FINE_LOCATION] gives grants [GRANTED, DENIED].
        grants[0] = PERMISSION_GRANTED;
        if (dialog) {
            controller.pause();
        }
        // With a dialog, the result is delivered between pause and resume, so the activity has
        // been paused when it arrives.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        if (dialog) {
            controller.resume();
        }
    }

    @Test
    public void deniedPermissionIsHeardAfterDialog() {
        AppCompatActivity activity = start();
        manager.requestPermissions(activity, permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        // Neither permission was granted before, so both are launched in the order given.
        assertArrayEquals(new String[]{CAMERA, ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grantFirstOnly(true);
        // CAMERA is granted and ACCESS_FINE_LOCATION denied; the pause came first, so the result
        // is not blocked.
        assertEquals(List.of(ACCESS_FINE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void resultWithoutDialogIsBlockedOnlyAfterPause() {
        manager.requestPermissions(start(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        grantFirstOnly(false);
        manager.requestPermissionsWithFlags(start(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback, false, true);
        grantFirstOnly(false);
        // The default request marks a result that came without a pause as blocked; the flags
        // (false, true) give the same result unblocked.
        assertEquals(List.of(ACCESS_FINE_LOCATION, "blocked=true", ACCESS_FINE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void deniedCoarseLocationIsLeftOutOnlyWhenIgnored() {
        manager.requestPermissions(start(), permissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), callback);
        grantFirstOnly(true);
        manager.requestPermissionsWithFlags(start(), permissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), callback, true, false);
        grantFirstOnly(true);
        // The default request leaves the denied ACCESS_COARSE_LOCATION out, so only the blocked
        // marker is heard; the flags (true, false) keep it in.
        assertEquals(List.of("blocked=false", ACCESS_COARSE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void allGrantedIsHeardAtOnceWithoutLaunch() {
        // Granting at application level makes checkSelfPermission succeed for both. The request
        // therefore answers at once with nothing denied and launches nothing, leaving no recorded
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        AppCompatActivity activity = start();
        manager.requestPermissions(activity, permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        assertEquals(List.of("blocked=false"), heard);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
