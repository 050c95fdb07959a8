/*
 * A client casts the IBinder it is given to ServiceBinder and calls reference.get(), which returns
 * null once the service has been collected.
 */
package com.mivorio.dev775341.app914411;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
