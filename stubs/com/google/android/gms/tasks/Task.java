// Stand-in for Google Play services' Task: the outcome of a call, made by Tasks; listeners run on the main thread, as with the real one.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) { this.result = result; this.exception = exception; }

    private Task<T> post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
        return this;
    }

    public boolean isSuccessful() { return exception == null; }

    public T getResult() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> l) { return post(() -> l.onComplete(this)); }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> l) {
        return post(() -> { if (exception == null) l.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(final OnFailureListener l) {
        return post(() -> { if (exception != null) l.onFailure(exception); });
    }
}
