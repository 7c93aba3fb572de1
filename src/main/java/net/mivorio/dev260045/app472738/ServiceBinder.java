package net.mivorio.dev260045.app472738;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns to its clients in this process. The service is held
 * weakly, so the reference may yield null once the service is gone.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
