package com.mivorio.dev396765.app377067;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the app's bound services; it holds the service weakly so a
 * client that outlives it does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
