/*
 * Wraps a service in a binder for same-process binding; a client calls serviceReference.get() and
 * has to handle null once the service has been collected.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's own services return from onBind. Clients in the same process take the
 * service from serviceReference. The reference is weak, so a client that keeps the binder does not
 * keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
