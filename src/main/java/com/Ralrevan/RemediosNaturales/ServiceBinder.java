package com.Ralrevan.RemediosNaturales;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it hands a bound client in the same process the
 * service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return(service);
    }
}
