package com.mivorio.dev27966.app214596;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service itself, so a bound
 * client calls it directly. get() can return null once the service is gone.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // Weak, so a client holding the binder does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
