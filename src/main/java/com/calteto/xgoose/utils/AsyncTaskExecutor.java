/*
 * A small replacement for AsyncTask: onPreExecute runs on the caller's thread, doInBackground on
 * a background thread, and onPostExecute on the main looper with the result.
 */
package com.calteto.xgoose.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutor<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    public void execute() {
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = doInBackground(null);
            MAIN.post(() -> onPostExecute(result));
        });
    }
}
