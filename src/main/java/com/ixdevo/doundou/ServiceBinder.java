/*
 * The service passes itself in at construction, and a client casts the IBinder it receives to
 * fetch it.
 */
package com.ixdevo.doundou;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
