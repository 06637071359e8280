/*
 * Looks up named binders for any process of the app. The main process reads its own map. The other
 * processes send a ContentResolver.call, which ServiceProvider answers from that same map in the
 * main process. METHOD_GET_SERVICE and KEY_BINDER are the names both sides must agree on.
 */
package com.seltatra.commons.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.commons.utils.PackageNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server process (the app's main process) keeps its services by name; the app's other
 * processes ask it for them through {@link ServiceProvider}.
 */
public class ServiceManager {
    static final String METHOD_GET_SERVICE = "getService";
    static final String KEY_BINDER = "binder";
    private final static ServiceManager INSTANCE = new ServiceManager();
    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * A ConcurrentHashMap, because addService and the provider's calls can run on different
     * threads; it takes no null name or binder.
     */
    private final Map<String, IBinder> services = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    public void addService(String name, IBinder service) {
        services.put(name, service);
    }

    /**
     * @return the service kept in this process, or null
     */
    IBinder getLocalService(String name) {
        return services.get(name);
    }

    /**
     * @return the service, or null while the server process has none by that name
     */
    public IBinder getService(Context context, String name) {
        if (IpcSupport.isServerProcess(context)) {
            return getLocalService(name);
        }
        Uri uri = Uri.parse("content://" + PackageNames.get(context) + ServiceProvider.AUTHORITY_SUFFIX);
        Bundle result = context.getContentResolver().call(uri, METHOD_GET_SERVICE, name, null);
        // A null bundle means the provider did not know the method; a bundle without a binder
        // means no service has that name.
        return result == null ? null : result.getBinder(KEY_BINDER);
    }
}
