/*
 * Wraps a service interface in a java.lang.reflect.Proxy whose handler looks up the current
 * service on each call and forwards the call to it by reflection. The synchronized getService
 * serializes lookups, while the forwarded call itself runs outside that lock.
 */
package com.seltatra.commons.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands out a service that is never null. Each call goes to the service that the callbacks gave,
 * kept while it is local or its binder is alive and fetched again otherwise; while no service can
 * be had, the call throws RemoteException.
 */
public class RemoteProxy<T extends IInterface> {
    private final String serviceName;
    private final RemoteProxyCallbacks<T> callbacks;
    private final T proxy;
    private T service;

    @SuppressWarnings("unchecked")
    public RemoteProxy(String serviceName, Class<T> serviceClass, RemoteProxyCallbacks<T> callbacks) {
        this.serviceName = serviceName;
        this.callbacks = callbacks;
        this.proxy = (T) Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[]{serviceClass},
                (Object target, Method method, Object[] args) -> {
                    try {
                        return method.invoke(getService(), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public T get() {
        return proxy;
    }

    private synchronized T getService() throws RemoteException {
        // Fetches again when nothing is held, or when the held service is remote and its binder is
        // dead; a local service is kept as is. A fetch that returns null clears service, so the
        // next call tries again.
        if (service == null || !(callbacks.isLocal() || service.asBinder().isBinderAlive())) {
            service = callbacks.getRemote(serviceName);
        }
        if (service == null) {
            throw new RemoteException("service " + serviceName + " is not available");
        }
        return service;
    }
}
