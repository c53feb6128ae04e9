package com.ixlerel.dev380605.app968673;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; they reach the service through serviceRef.
 */
public class LocalBinder<T> extends Binder {
    /**
     * A weak reference, so the binder does not keep the service alive. get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
