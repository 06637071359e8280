package com.seltatra.commons.ipc;

/**
 * Kept in the app's main process: each process of the app reports its started-activity count.
 */
interface ActivityService {
    /**
     * Stores the calling process's count and returns the sum over the package's processes.
     */
    int countActivityStarted(String packageName, int count);

    /**
     * Stores the calling process's count.
     */
    void reportActivityStarted(String packageName, int count);
}
