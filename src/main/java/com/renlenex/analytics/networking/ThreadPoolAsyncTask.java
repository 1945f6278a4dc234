/*
 * Runs a ModernAsyncTask on the shared thread pool and lets callers check pool load before
 * starting it and ask whether it is running or finished.
 */
package com.renlenex.analytics.networking;

import com.renlenex.studio.util.ModernAsyncTask;

import java.util.concurrent.RejectedExecutionException;

public abstract class ThreadPoolAsyncTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {
    public int triesToRunCount = 0;

    public void runAsyncTask(final Params... params) {
        try {
            // A rejected submission is printed and swallowed, so the task simply does not start
            // and the caller gets no signal.
            executeOnExecutor(ModernAsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public boolean canExecute() {
        // Counted on every check, including ones that return false, so this tallies attempts
        // rather than runs.
        triesToRunCount++;
        return ModernAsyncTask.THREAD_POOL_EXECUTOR.getActiveCount() < 128;
    }

    public boolean isRunning() {
        return getStatus().equals(ModernAsyncTask.Status.RUNNING);
    }

    public boolean isFinished() {
        return getStatus().equals(ModernAsyncTask.Status.FINISHED);
    }
}
