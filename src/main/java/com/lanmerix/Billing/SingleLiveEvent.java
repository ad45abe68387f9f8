package com.lanmerix.Billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A live event: each value set or posted is delivered once, and not again when an observer
 * subscribes later or its owner becomes active again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    /**
     * True from setValue until an observer delivers the value. The first wrapped observer to run
     * clears it, so with several observers only one of them receives each value.
     */
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        // Raised before super.setValue, because that call dispatches to the observers at once, and
        // they must find the flag set.
        mPending.set(true);
        super.setValue(t);
    }
}
