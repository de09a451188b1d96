/* Stand-in for Google Play services' PendingResult (play-services-base): a result that is known
 * now, or that work on a background thread produces (network work must stay off the main
 * thread). The callback runs on the main looper; await() blocks the calling thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class PendingResult<R extends Result> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;

    private PendingResult() {
    }

    /** Stand-in only: a result that is already known. */
    public static <R extends Result> PendingResult<R> of(R result) {
        PendingResult<R> pending = new PendingResult<R>();
        pending.complete(result);
        return pending;
    }

    /** Stand-in only: a result made by work on a background thread; the work must not throw. */
    public static <R extends Result> PendingResult<R> inBackground(final Callable<R> work) {
        final PendingResult<R> pending = new PendingResult<R>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pending.complete(work.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "PendingResult");
        thread.setDaemon(true);
        thread.start();
        return pending;
    }

    private void complete(R result) {
        ResultCallback<? super R> callback;
        synchronized (this) {
            mResult = result;
            callback = mCallback;
        }
        mDone.countDown();
        if (callback != null) {
            deliver(callback);
        }
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        boolean done;
        synchronized (this) {
            mCallback = callback;
            done = mDone.getCount() == 0;
        }
        if (done) {
            deliver(callback);
        }
    }

    private void deliver(final ResultCallback<? super R> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }

    /** Blocks until the result is there; not for the main thread when work is still running. */
    public R await() {
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }
}
