package com.ixlerel.dev5820.app645061;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service, through which a bound client reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() can return null once it is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
