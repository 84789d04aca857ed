package id.pritafen.laguindiaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself. The reference is weak so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    /**
     * serviceRef.get() gives null once the service has been collected; holders must check for it.
     */
    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
