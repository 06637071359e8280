/*
 * Drives ExampleActivity under Robolectric and reads the activity service's counts to check what
 * ActivityLifecycleManager reports and how isAppInForeground combines counts. ShadowBinder fakes
 * the calling pid, so one test process can act as several app processes, each stored under its own
 * pid.
 */
package com.seltatra.commons.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.commons.activity.ActivityLifecycleManager;
import com.seltatra.commons.ipc.ActivityService;
import com.seltatra.commons.ipc.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Method;

/**
 * Reports of started activities to the activity service, and isAppInForeground.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityServiceTest {
    /** A process of the app other than this one. */
    private static final int OTHER_PID = 4242;
    /** Asks the service for its count without a count of its own. */
    private static final int READER_PID = 4343;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityLifecycleManager manager = ActivityLifecycleManager.getInstance();

    /**
     * Runs after each test. It zeroes the count stored under OTHER_PID so it does not raise later
     * sums, and it renames the process back to the package name so the next test starts as the
     * main process.
     */
    @After
    public void otherProcessHasNone() throws RemoteException {
        report(OTHER_PID, 0);
        ShadowApplication.setProcessName(app.getPackageName());
    }

    private ActivityService service() {
        // In the main process getService returns the local Stub, so asInterface gives the Stub
        // itself and calls run without a binder transaction.
        return ActivityService.Stub.asInterface(ServiceManager.getInstance().getService(app, ActivityLifecycleManager.SERVICE_NAME));
    }

    private void report(int pid, int count) throws RemoteException {
        // The service stores the count under the faked pid; reset then restores the real calling
        // pid for everything after.
        ShadowBinder.setCallingPid(pid);
        service().reportActivityStarted(app.getPackageName(), count);
        ShadowBinder.reset();
    }

    /**
     * @return the service's count for the package, summed over its processes
     */
    private int serviceCount() throws RemoteException {
        // A reader pid with count 0 adds nothing to the sum, so the result is only what the other
        // pids reported.
        ShadowBinder.setCallingPid(READER_PID);
        int count = service().countActivityStarted(app.getPackageName(), 0);
        ShadowBinder.reset();
        return count;
    }

    @Test
    public void reportsStartsAndStops() throws RemoteException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
        // start reports one started activity from this process; stop reports zero again.
        assertEquals(1, serviceCount());
        controller.stop();
        assertEquals(0, serviceCount());
        controller.destroy();
    }

    @Test
    public void foregroundWhileAnyProcessHasAStartedActivity() throws RemoteException {
        assertFalse(manager.isAppInForeground());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
        assertTrue(manager.isAppInForeground());
        controller.stop().destroy();
        assertFalse(manager.isAppInForeground());
        // With this process at zero, another pid reporting 1 is enough for the app to count as in
        // foreground.
        report(OTHER_PID, 1);
        assertTrue(manager.isAppInForeground());
    }

    @Test
    public void otherProcessReachesTheServiceThroughTheProvider() throws RemoteException {
        IBinder mainProcessService = ServiceManager.getInstance().getService(app, ActivityLifecycleManager.SERVICE_NAME);
        // From here on this is a secondary process, so getService goes through
        // ContentResolver.call and ServiceProvider. In this single test process it still yields
        // the very same binder.
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        assertSame(mainProcessService, ServiceManager.getInstance().getService(app, ActivityLifecycleManager.SERVICE_NAME));

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
        assertEquals(1, serviceCount());
        controller.stop().destroy();
        assertEquals(0, serviceCount());
        report(OTHER_PID, 1);
        assertTrue(manager.isAppInForeground());
    }

    @Test
    public void withReportingOffOnlyTheLocalCountCounts() throws RemoteException {
        // Reporting is off, so the activity's start is not sent and the 1 read below is
        // OTHER_PID's. Once the activity stops, the app counts as in background even though
        // OTHER_PID still holds 1.
        manager.setup(app, false);
        report(OTHER_PID, 1);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
        assertEquals(1, serviceCount());
        assertTrue(manager.isAppInForeground());
        controller.stop().destroy();
        assertFalse(manager.isAppInForeground());
    }

    @Test
    public void stopWithoutSeenStartLeavesCountAtZero() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        // The stop that an activity started before init would send.
        Method dispatchStopped = Application.class.getDeclaredMethod("dispatchActivityStopped", Activity.class);
        dispatchStopped.setAccessible(true);
        dispatchStopped.invoke(app, controller.get());
        // The stop with no start seen must leave the count at 0, not -1, so the later start reads
        // 1.
        assertEquals(0, serviceCount());
        controller.start();
        assertEquals(1, serviceCount());
        controller.stop().destroy();
    }
}
