/*
 * Singleton that hooks one ActivityLifecycleCallbacks into the Application, keeps its own
 * bookkeeping for each event, then forwards the event to every registered callback in registration
 * order. The bookkeeping tracks the last resumed activity, a paused flag and a count of started
 * activities, and it pushes that count to an ActivityService reached through RemoteProxy. Call
 * setup before events arrive, because the reports and foreground queries read its context and
 * enabled flag. Call init once to start receiving events. For permission requests, each
 * AppCompatActivity gets a launcher when it is created, requestPermissions attaches a
 * PermissionRequest to it, results are routed back through the permissionRequests map, and both
 * entries are dropped when the activity is destroyed.
 */
package com.seltatra.commons.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.seltatra.commons.ipc.ActivityService;
import com.seltatra.commons.ipc.IpcSupport;
import com.seltatra.commons.ipc.RemoteProxy;
import com.seltatra.commons.ipc.RemoteProxyCallbacks;
import com.seltatra.commons.ipc.ServiceManager;
import com.seltatra.commons.permission.Permission;
import com.seltatra.commons.permission.PermissionRequest;
import com.seltatra.commons.utils.BuildUtils;
import com.seltatra.commons.utils.ClassTags;
import com.seltatra.commons.utils.Log;
import com.seltatra.commons.utils.PackageNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 监听 Activity 的生命周期，并向远程服务报告启动数量。
 */
public class ActivityLifecycleManager {
    private final static String TAG = ClassTags.of(ActivityLifecycleManager.class);
    /**
     * Used both as the RemoteProxy service name and as the key for the ServiceManager binder
     * lookup.
     */
    public static final String SERVICE_NAME = "activity_lifecycle";
    /**
     * Created eagerly, and the constructor is private, so this is the only instance and
     * getInstance never returns null.
     */
    private final static ActivityLifecycleManager INSTANCE= new ActivityLifecycleManager();
    public static ActivityLifecycleManager getInstance () {
        return INSTANCE;
    }

    /**
     * Stays false until setup passes true; while false, no remote call is made and the remote
     * count is taken as 0.
     */
    private boolean enabled = false;
    /**
     * Set only by setup and null before it; isLocal, getServiceBinder and PackageNames.get all
     * read it.
     */
    private Context context;
    /**
     * Assigned only on resume; pause, stop and destroy leave it unchanged, so it holds the most
     * recently resumed activity.
     */
    private Activity currentActivity;
    /**
     * Appended by registerCallback and never removed here; dispatch iterates a copy made by
     * callbacksOf.
     */
    private final LinkedList<ActivityLifecycleCallbacks> callbacks = new LinkedList<>();
    /**
     * Both maps hold strong references to activities until the destroy callbacks remove them.
     */
    private final Map<AppCompatActivity, ActivityResultLauncher<String[]>> resultLaunchers = new HashMap<>();
    /**
     * Holds at most one request per activity, and a newer request replaces a pending one, so a
     * result reaches whichever request is stored when it arrives.
     */
    private final Map<AppCompatActivity, PermissionRequest> permissionRequests = new HashMap<>();
    /**
     * Set true on every pause and only set back through setPaused; resume does not reset it here.
     */
    private boolean paused = false;
    private final Set<Activity> startedActivities = new HashSet<>();
    /**
     * Tracks how many started activities have not yet stopped; it moves together with
     * startedActivities, as traced in onActivityStarted.
     */
    private int startedCount = 0;
    /**
     * The callbacks report whether this is the server process and supply the service by wrapping
     * the binder that ServiceManager returns for SERVICE_NAME.
     */
    private final RemoteProxy<ActivityService> remoteProxy = new RemoteProxy<>(SERVICE_NAME, ActivityService.class,
            new RemoteProxyCallbacks<ActivityService>() {
        @Override
        public boolean isLocal() {
            return IpcSupport.isServerProcess(context);
        }

        @Override
        public ActivityService getRemote(String serviceName) {
            // A generated AIDL Stub.asInterface returns null for a null binder, so an unregistered
            // service yields a null ActivityService.
            return ActivityService.Stub.asInterface(getServiceBinder());
        }
    });

    private ActivityLifecycleManager() {
    }

    /**
     * Returns a copy, so a callback may register another from inside a dispatched callback; the
     * new one gets events from the next dispatch on.
     */
    static List<ActivityLifecycleCallbacks> callbacksOf(ActivityLifecycleManager manager) {
        return new ArrayList<>(manager.callbacks);
    }

    /**
     * @return 当前启动数量
     */
    private int countStartedActivities() {
        // When disabled there is no IPC, so isAppInForeground depends on the local count alone.
        if (!enabled) {
            return 0;
        }
        String packageName = PackageNames.get(context);
        try {
            // Sends this package name and the local count, then returns whatever the service
            // answers; a RemoteException is logged and counted as 0, which reads as not in
            // foreground.
            return getRemoteService().countActivityStarted(packageName, startedCount);
        } catch (RemoteException e) {
            Log.w(TAG, "countActivityStarted failed", e);
            return 0;
        }
    }

    /**
     * Returns the live list, not a copy, unlike callbacksOf.
     */
    private List<ActivityLifecycleCallbacks> getCallbacks() {
        return callbacks;
    }

    private ActivityService getRemoteService() {
        return remoteProxy.get();
    }

    private IBinder getServiceBinder() {
        // Looks the binder up again on every call instead of caching it here.
        return ServiceManager.getInstance().getService(context, SERVICE_NAME);
    }

    /**
     * Each call adds another listener, so calling init twice would dispatch every event twice and
     * count every start twice.
     */
    private void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Looks the request up when the result arrives; if none is stored, for example after
            // the activity was removed, the result is dropped.
            private void onPermissionResult(AppCompatActivity activity, Map<String, Boolean> result) {
                PermissionRequest permissionRequest = permissionRequests.get(activity);
                if (permissionRequest != null) {
                    permissionRequest.onResult(result);
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated: %s", activity.getClass().getSimpleName());
                // registerForActivityResult must be called before the activity reaches STARTED,
                // which is why the launcher is made in onActivityCreated and not when permissions
                // are requested.
                if (activity instanceof AppCompatActivity) {
                    AppCompatActivity componentActivity = (AppCompatActivity) activity;
                    ActivityResultLauncher<String[]> resultLauncher = componentActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                            (Map<String, Boolean> result) -> onPermissionResult(componentActivity, result));
                    resultLaunchers.put(componentActivity, resultLauncher);
                }
                // Bookkeeping runs before forwarding, so listeners already find the launcher
                // registered.
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Log.d(TAG, "onActivityDestroyed: %s", activity.getClass().getSimpleName());
                // Listeners are notified before the maps are cleared, so they can still reach this
                // activity's request.
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityDestroyed(activity);
                }
                // Below API 29 no post-destroy callback comes, so the activity is released here.
                if (!BuildUtils.isAtLeastQ() && activity instanceof AppCompatActivity) {
                    resultLaunchers.remove(activity);
                    permissionRequests.remove(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // The flag is set before forwarding, so a listener that calls isPaused sees true.
                setPaused(true);
                Log.d(TAG, "onActivityPaused: %s", activity.getClass().getSimpleName());
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // Every Pre and Post method returns early below API 29 and otherwise only forwards
                // the event.
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityPostDestroyed(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostDestroyed(activity);
                }
                // On API 29 and above the maps are cleared only after the post-destroy callbacks,
                // so onActivityDestroyed listeners still find the entries.
                if (activity instanceof AppCompatActivity) {
                    resultLaunchers.remove(activity);
                    permissionRequests.remove(activity);
                }
            }

            @Override
            public void onActivityPostPaused(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostPaused(activity);
                }
            }

            @Override
            public void onActivityPostResumed(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostResumed(activity);
                }
            }

            @Override
            public void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostSaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityPostStarted(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostStarted(activity);
                }
            }

            @Override
            public void onActivityPostStopped(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPostStopped(activity);
                }
            }

            @Override
            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityPreDestroyed(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreDestroyed(activity);
                }
            }

            @Override
            public void onActivityPrePaused(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPrePaused(activity);
                }
            }

            @Override
            public void onActivityPreResumed(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreResumed(activity);
                }
            }

            @Override
            public void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreSaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityPreStarted(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreStarted(activity);
                }
            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {
                if (!BuildUtils.isAtLeastQ()) {
                    return;
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityPreStopped(activity);
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.d(TAG, "onActivityResumed: %s", activity.getClass().getSimpleName());
                // Updated before forwarding, so getCurrentActivity inside a listener returns this
                // activity.
                currentActivity = activity;
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState: %s", activity.getClass().getSimpleName());
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivitySaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.d(TAG, "onActivityStarted: %s", activity.getClass().getSimpleName());
                // Example: A starts (count 1, reported), B starts (2), A stops (1), B stops (0);
                // each change is reported before listeners run.
                startedCount += 1;
                startedActivities.add(activity);
                reportActivityStarted();
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.d(TAG, "onActivityStopped: %s", activity.getClass().getSimpleName());
                // Only a stop for an activity recorded as started lowers the count, so stops for
                // activities started before init registered the listener leave it unchanged.
                if (startedActivities.remove(activity)) {
                    startedCount -= 1;
                    reportActivityStarted();
                }
                for (ActivityLifecycleCallbacks callback: callbacksOf(ActivityLifecycleManager.this)) {
                    callback.onActivityStopped(activity);
                }
            }
        });
    }

    /**
     * 报告当前启动数量。
     */
    private void reportActivityStarted() {
        // When disabled or before setup, the report is skipped and no package name is read.
        if (!enabled) {
            return;
        }
        String packageName = PackageNames.get(context);
        try {
            // A failed report is logged and not retried; the next start or stop sends the current
            // value.
            getRemoteService().reportActivityStarted(packageName, startedCount);
        } catch (RemoteException e) {
            Log.w(TAG, "reportActivityStarted failed", e);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only events after this registration are seen, so activities created earlier get no result
     * launcher.
     */
    public void init(final Application application) {
        registerLifecycleCallbacks(application);
    }

    /**
     * @return 是否处于前台
     */
    public boolean isAppInForeground() {
        // The local count is checked first, so the remote call happens only when this process has
        // no started activity.
        if (startedCount > 0) {
            return true;
        }
        if (countStartedActivities() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Calling it again overwrites both fields; the AppInitializer registration happens only when
     * enabled and in the server process.
     */
    public void setup(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
        if (enabled && IpcSupport.isServerProcess(context)) {
            AppInitializer.getInstance().register(context);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * 发起权限申请
     * @param componentActivity Activity
     * @param permissions 权限列表
     * @param callback 回调结果
     */
    public void requestPermissions(AppCompatActivity componentActivity, Permission[] permissions, PermissionRequest.PermissionCallback callback) {
        // Uses true for both afterPause and ignoreCoarseLocation.
        requestPermissionsWithFlags(componentActivity, permissions, callback, true, true);
    }

    /**
     * 发起权限申请
     * @param componentActivity Activity
     * @param permissions 权限列表
     * @param callback 回调结果
     */
    public void requestPermissionsWithFlags(AppCompatActivity componentActivity, Permission[] permissions, PermissionRequest.PermissionCallback callback, boolean afterPause, boolean ignoreCoarseLocation) {
        // The launcher is null if the activity was created before init or has already been
        // removed; the request is stored before request() runs so a result can find it.
        PermissionRequest request = new PermissionRequest(resultLaunchers.get(componentActivity), permissions, callback)
                .setAfterPause(afterPause)
                .setIgnoreCoarseLocation(ignoreCoarseLocation);
        permissionRequests.put(componentActivity, request);
        request.request(componentActivity);
    }

    public void registerCallback(ActivityLifecycleCallbacks callback) {
        // There is no duplicate check, so adding the same callback twice delivers each event to it
        // twice; it takes effect from the next dispatch.
        callbacks.add(callback);
    }

    public void setPaused(boolean paused) {
        // Besides onActivityPaused this is the only writer, and it is the only way to clear the
        // flag.
        this.paused = paused;
    }
}
