/*
 * EXECUTOR is a fixed pool of two threads, so at most two tasks handed to it run at once and the
 * rest queue. The Handler is built from the main looper rather than the calling thread, so
 * executeOnExecutor may be called from any thread; it returns at once and the result comes back
 * through that Handler.
 */
package com.lordavia.lru;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: doInBackground runs on the executor, then onPostExecute on the main
 * thread with its result.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /** Shared by the image loads and the file scans. */
    public static final Executor EXECUTOR = Executors.newFixedThreadPool(2);

    protected abstract Result doInBackground(Params... params);

    /**
     * Does nothing by default; it runs on the main thread even when the result is null.
     */
    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
