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
    private final PermissionRequest.PermissionCallback callback = (denied, blocked) -> {
        for (Permission permission : denied) {
            heard.add(permission.getName());
        }
        heard.add("blocked=" + blocked);
    };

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
    private ActivityController<ExampleActivity> start() {
        controllers.add(Robolectric.buildActivity(ExampleActivity.class).setup());
        return controllers.get(controllers.size() - 1);
    }

    private static Permission[] permissions(String... names) {
        Permission[] permissions = new Permission[names.length];
        for (int i = 0; i < names.length; i++) {
            permissions[i] = new Permission(names[i]);
        }
        return permissions;
    }

    /**
     * The user answers the last launch, the first permission granted and the others denied; with
     * dialog, the activity pauses while it is shown.
     */
    private static void grantFirstOnly(ActivityController<ExampleActivity> controller, boolean dialog) {
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PERMISSION_DENIED);
        grants[0] = PERMISSION_GRANTED;
        if (dialog) {
            controller.pause();
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        if (dialog) {
            controller.resume();
        }
    }

    @Test
    public void deniedPermissionIsHeardAfterDialog() {
        ActivityController<ExampleActivity> controller = start();
        manager.requestPermissions(controller.get(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        assertArrayEquals(new String[]{CAMERA, ACCESS_FINE_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        grantFirstOnly(controller, true);
        assertEquals(List.of(ACCESS_FINE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void resultWithoutDialogIsBlockedOnlyAfterPause() {
        ActivityController<ExampleActivity> first = start();
        manager.requestPermissions(first.get(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        grantFirstOnly(first, false);
        ActivityController<ExampleActivity> second = start();
        manager.requestPermissionsWithFlags(second.get(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback, false, true);
        grantFirstOnly(second, false);
        assertEquals(List.of(ACCESS_FINE_LOCATION, "blocked=true", ACCESS_FINE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void deniedCoarseLocationIsLeftOutOnlyWhenIgnored() {
        ActivityController<ExampleActivity> first = start();
        manager.requestPermissions(first.get(), permissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), callback);
        grantFirstOnly(first, true);
        ActivityController<ExampleActivity> second = start();
        manager.requestPermissionsWithFlags(second.get(), permissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), callback, true, false);
        grantFirstOnly(second, true);
        assertEquals(List.of("blocked=false", ACCESS_COARSE_LOCATION, "blocked=false"), heard);
    }

    @Test
    public void allGrantedIsHeardAtOnceWithoutLaunch() {
        ActivityController<ExampleActivity> controller = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        manager.requestPermissions(controller.get(), permissions(CAMERA, ACCESS_FINE_LOCATION), callback);
        assertEquals(List.of("blocked=false"), heard);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }
}
