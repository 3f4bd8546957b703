package com.drameto.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: they reach the service through serviceRef.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
