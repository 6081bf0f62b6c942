package com.melvevik.oussamaansalmane;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; it holds the service weakly so a client can't leak it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
