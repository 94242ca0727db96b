/*
 * Wraps a service object in a Binder that keeps only a weak reference to it. A bound client in the
 * same process reads service.get() and calls the object directly; get() returns null once the
 * object has been collected.
 */
package com.ixlerel.dev636428.app798604;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service running in this app's process: clients reach the service object directly.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
