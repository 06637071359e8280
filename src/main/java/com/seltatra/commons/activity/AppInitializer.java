/*
 * Holds one activity service per process and registers it with ServiceManager under
 * ActivityLifecycleManager.SERVICE_NAME. The main process then reaches it locally, and the other
 * processes reach it through ServiceProvider. The service keeps the last started-activity count it
 * was sent, per package and calling pid. countActivityStarted stores the caller's count and then
 * returns the sum over all pids.
 */
package com.seltatra.commons.activity;

import android.content.Context;
import android.os.Binder;

import com.seltatra.commons.ipc.ActivityService;
import com.seltatra.commons.ipc.ServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the library's services to ServiceManager in the server process.
 */
public class AppInitializer {
    private final static AppInitializer INSTANCE = new AppInitializer();
    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    private final ActivityServiceImpl activityService = new ActivityServiceImpl();

    private AppInitializer() {
    }

    public void register(Context context) {
        ServiceManager.getInstance().addService(ActivityLifecycleManager.SERVICE_NAME, activityService);
    }

    /**
     * Keeps, per package name, the count that each calling process sent last.
     */
    private static class ActivityServiceImpl extends ActivityService.Stub {
        /**
         * Maps package name to (calling pid to count). A new report from the same pid replaces its
         * value, so repeated reports never add up.
         */
        private final Map<String, Map<Integer, Integer>> counts = new HashMap<>();

        /**
         * Example: pid 4242 holds 1 and pid 100 calls with 2, which gives {4242: 1, 100: 2} and a
         * result of 3. Both service methods lock the instance because binder calls arrive on
         * several threads and HashMap has no locking of its own.
         */
        @Override
        public synchronized int countActivityStarted(String packageName, int count) {
            int sum = 0;
            for (int processCount : store(packageName, count).values()) {
                sum += processCount;
            }
            return sum;
        }

        @Override
        public synchronized void reportActivityStarted(String packageName, int count) {
            store(packageName, count);
        }

        private Map<Integer, Integer> store(String packageName, int count) {
            Map<Integer, Integer> processCounts = counts.computeIfAbsent(packageName, name -> new HashMap<>());
            processCounts.put(Binder.getCallingPid(), count);
            return processCounts;
        }
    }
}
