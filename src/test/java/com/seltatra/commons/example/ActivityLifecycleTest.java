/*
 * Checks that ActivityLifecycleManager passes each lifecycle event of a Robolectric-driven
 * ExampleActivity to its registered callbacks, in order and including the pre and post variants.
 * recorder builds a dynamic proxy callback that logs method names. The second test registers a
 * callback from inside a dispatch to show that it misses the current event but gets all later
 * ones.
 */
package com.seltatra.commons.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import com.seltatra.commons.activity.ActivityLifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle forwarding: each event of the example activity reaches every registered callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {
    private final ActivityLifecycleManager manager = ActivityLifecycleManager.getInstance();

    /**
     * @return a callback that adds the name of each event it gets to events, then runs then
     */
    private static ActivityLifecycleCallbacks recorder(List<String> events, Runnable then) {
        // A dynamic proxy answers every method of the interface with one handler, so no event
        // needs its own override; returning null suits the void methods.
        return (ActivityLifecycleCallbacks) Proxy.newProxyInstance(ActivityLifecycleCallbacks.class.getClassLoader(),
                new Class<?>[]{ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    then.run();
                    return null;
                });
    }

    @Test
    public void forwardsEveryEventInOrder() {
        List<String> events = new ArrayList<>();
        manager.registerCallback(recorder(events, () -> { }));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // setup() takes the activity through create, start and resume, so it is the current
        // activity here.
        assertSame(controller.get(), manager.getCurrentActivity());
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();

        List<String> expected = new ArrayList<>();
        // Each event yields three names; e.g. Created gives onActivityPreCreated,
        // onActivityCreated and onActivityPostCreated, so seven events give 21.
        for (String event : new String[]{"Created", "Started", "Resumed", "Paused", "Stopped", "SaveInstanceState", "Destroyed"}) {
            expected.add("onActivityPre" + event);
            expected.add("onActivity" + event);
            expected.add("onActivityPost" + event);
        }
        assertEquals(expected, events);
    }

    @Test
    public void callbackRegisteredDuringDispatchGetsLaterEvents() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ActivityLifecycleCallbacks secondCallback = recorder(second, () -> { });
        manager.registerCallback(recorder(first, () -> {
            // first.size() is 1 only while the first event, onActivityPreCreated, is being
            // delivered, so second is registered exactly once.
            if (first.size() == 1) {
                manager.registerCallback(secondCallback);
            }
        }));
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();

        assertEquals("onActivityPreCreated", first.get(0));
        assertEquals("onActivityPostDestroyed", first.get(first.size() - 1));
        assertEquals(first.subList(1, first.size()), second);
    }
}
