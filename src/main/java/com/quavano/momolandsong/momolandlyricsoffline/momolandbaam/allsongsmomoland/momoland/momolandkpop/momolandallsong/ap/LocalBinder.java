package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to the client in the same process. The reference is weak, so get() may
 * return null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    /**
     * The weak reference keeps a binder that outlives its service from holding the service in
     * memory. Callers must check get() for null.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
