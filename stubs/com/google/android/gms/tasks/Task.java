// Stand-in for Google Play services' Task: a result that comes later; listeners run on the main thread. Completed through TaskCompletionSource or Tasks.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    Task() {}

    synchronized void complete(T result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable r : pending) post(r);
        pending.clear();
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private synchronized Task<T> when(Runnable r) {
        if (complete) post(r); else pending.add(r);
        return this;
    }

    public synchronized boolean isComplete() { return complete; }
    public synchronized boolean isSuccessful() { return complete && exception == null; }
    public synchronized Exception getException() { return exception; }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> l) {
        return when(new Runnable() { public void run() { l.onComplete(Task.this); } });
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> l) {
        return when(new Runnable() { public void run() { if (isSuccessful()) l.onSuccess(result); } });
    }

    public Task<T> addOnFailureListener(final OnFailureListener l) {
        return when(new Runnable() { public void run() { if (exception != null) l.onFailure(exception); } });
    }
}
