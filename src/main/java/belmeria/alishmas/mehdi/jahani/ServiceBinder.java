/*
 * Holds the service weakly, so a client that keeps the binder doesn't keep the service alive;
 * get() yields null once the service is collected.
 */
package belmeria.alishmas.mehdi.jahani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients; they reach the service through it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
