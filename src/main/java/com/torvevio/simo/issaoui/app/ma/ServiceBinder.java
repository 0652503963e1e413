/*
 * Lets a local bound service hand itself to clients in the same process.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. A bound client reads the service instance
 * from the weak reference, so the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // service.get() returns null once the service object has been collected, so clients must
        // check the result before each use.
        this.service = new WeakReference<>(service);
    }
}
