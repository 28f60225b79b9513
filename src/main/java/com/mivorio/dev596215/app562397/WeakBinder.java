/*
 * Binder holding its referent weakly, so the binder alone cannot keep it alive.
 */
package com.mivorio.dev596215.app562397;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakBinder<S> extends Binder {
    WeakReference<S> referent;

    public WeakBinder(S referent) {
        this.referent = new WeakReference<>(referent);
    }
}
