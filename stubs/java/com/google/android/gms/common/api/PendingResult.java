// Stand-in for Google Play services common: PendingResult, a call's result that is worked out on a background
// thread; setResultCallback delivers it on the main looper, await blocks for it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PendingResult<R extends Result> {
    private final FutureTask<R> task;

    /** Starts work at once on its own thread. */
    public PendingResult(Callable<R> work) {
        task = new FutureTask<>(work);
        new Thread(task, "PendingResult").start();
    }

    public R await() {
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public R await(long time, TimeUnit unit) {
        try {
            return task.get(time, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final R result = await();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }, "PendingResult callback").start();
    }
}
