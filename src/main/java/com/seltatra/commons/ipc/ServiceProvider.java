/*
 * Answers cross-process lookups for ServiceManager: a call with the getService method and a
 * service name as arg returns a Bundle carrying that name's binder from the main process's map. It
 * serves no rows, so the table methods return null or zero.
 */
package com.seltatra.commons.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Runs in the app's main process, under the authority "{package name}.commons.services": its
 * call() hands the app's other processes the services that {@link ServiceManager} keeps there.
 */
public class ServiceProvider extends ContentProvider {
    static final String AUTHORITY_SUFFIX = ".commons.services";

    @Override
    public boolean onCreate() {
        // There is nothing to load; returning true tells Android the provider started.
        return true;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Any other method gives null, which ServiceManager.getService turns into a null binder.
        if (!ServiceManager.METHOD_GET_SERVICE.equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        // Puts null under KEY_BINDER when no service has that name, so the caller's getBinder also
        // yields null.
        result.putBinder(ServiceManager.KEY_BINDER, ServiceManager.getInstance().getLocalService(arg));
        return result;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
