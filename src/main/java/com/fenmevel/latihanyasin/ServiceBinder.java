package com.fenmevel.latihanyasin;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, handing callers the service itself.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Only a caller in the same process can cast the binder to reach this.
     */
    public T getService() {
        return service;
    }
}
