/*
 * Tells RemoteProxy whether its service lives in this process and how to fetch it by name.
 */
package com.seltatra.commons.ipc;

public interface RemoteProxyCallbacks<T> {
    /**
     * @return true when this process holds the service itself
     */
    boolean isLocal();

    /**
     * @return the service, or null while it cannot be had
     */
    T getRemote(String serviceName);
}
