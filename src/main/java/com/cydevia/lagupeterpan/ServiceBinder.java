/*
 * Lets a client that binds the service call the service object directly, within the same process.
 */
package com.cydevia.lagupeterpan;

import android.os.Binder;

/**
 * Hands a local service to whoever binds it.
 */
final class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
