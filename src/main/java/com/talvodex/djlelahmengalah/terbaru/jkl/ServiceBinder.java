/*
 * Holds the service only weakly, so the binder does not keep a destroyed service alive; clients
 * must check the reference's get() for null.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. A client in the same process casts the IBinder it
 * receives to ServiceBinder and takes the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
