package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the UI thread and hands its result to onPostExecute on the UI thread.
 * All tasks share one background thread, so they run one after another in the order started.
 */
public abstract class BaseAsyncTask {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    protected abstract Object doInBackground();

    protected void onPreExecute() {
    }

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }

    public final void execute() {
        status = Status.RUNNING;
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        status = Status.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
