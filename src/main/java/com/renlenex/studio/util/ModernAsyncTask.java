/*
 * Runs doInBackground on a shared thread pool and delivers progress and the result back on the
 * main thread. executeOnExecutor moves a task from PENDING to RUNNING, calls onPreExecute on the
 * calling thread and submits a FutureTask that wraps the worker callable. The worker posts its
 * result through the static main-thread handler. The handler calls finish, which runs either
 * onPostExecute or onCancelled and then marks the task FINISHED. Because the status never returns
 * to PENDING, a task can be executed only once.
 */
package com.renlenex.studio.util;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ModernAsyncTask<Params, Progress, Result> {
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public final Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "ModernAsyncTask #" + this.count.getAndIncrement());
        }
    };
    /**
     * Holds at most 10 waiting tasks. With 5 core threads and a maximum of 128, the pool runs 5
     * tasks, queues the next 10, then adds threads up to 128 and rejects anything beyond with
     * RejectedExecutionException. For example, 20 tasks submitted at once give 5 running on core
     * threads, 10 queued and 5 more on extra threads.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * Threads above the core five end after one idle second.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, ModernAsyncTask.sPoolWorkQueue, ModernAsyncTask.sThreadFactory);
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = sExecutor;
    /**
     * Read by execute; the static block sets it to the shared pool when the class loads.
     */
    private static volatile Executor sDefaultExecutor;
    private static final InternalHandler sHandler;
    private final Callable<Result> mWorker;
    private final FutureTask<Result> mFuture;
    private volatile Status mStatus = Status.PENDING;
    /**
     * Set by the worker as it starts, so done() can tell whether the worker already posted a
     * result.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private Params[] mParams;

    static {
        // The handler runs on the main Looper, whichever thread loads this class.
        sHandler = new InternalHandler();
        sDefaultExecutor = ModernAsyncTask.sExecutor;
    }

    public ModernAsyncTask() {
        mWorker = new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Marked before any work, so that after this point posting is left to the worker
                // and done() does not post a second time.
                mTaskInvoked.set(true);
                // Lowers the pool thread's priority so background work competes less with the main
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Result result = doInBackground(mParams);
                Binder.flushPendingCommands();
                // The result is posted even if the task was cancelled in the meantime; finish then
                // routes it to onCancelled.
                return postResult(result);
            }
        };
        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    // get() returns at once because the future is already done. If the worker ran,
                    // it has already posted, so this only posts for a task that never started.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    android.util.Log.w("ModernAsyncTask", e);
                } catch (ExecutionException e) {
                    // An exception from doInBackground is rethrown on the pool thread, so neither
                    // onPostExecute nor onCancelled runs for that task.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancelled before the worker ran: posts null, so onCancelled(null) still runs
                    // on the main thread.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private void postResultIfNotInvoked(Result result) {
        if (!mTaskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Wraps the result and this task in a one-element payload and sends message 1 to the main
     * handler. It returns the same result so the worker can also hand it back as the future's
     * value.
     */
    private Result postResult(Result result) {
        MessagePayload<Result> payload = new MessagePayload<Result>();
        payload.task = this;
        payload.data = (Result[]) new Object[]{result};
        sHandler.obtainMessage(1, payload).sendToTarget();
        return result;
    }

    public final Status getStatus() {
        return mStatus;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * Cancelling before the task starts keeps the worker from running at all. With
     * mayInterruptIfRunning true, a running worker's thread is interrupted, but doInBackground
     * stops early only if it checks isCancelled or responds to the interrupt.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final ModernAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // A second execute throws: during the first run the message says already running, and
        // after finish it says already finished.
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + (mStatus == Status.RUNNING ? "already running." : "already finished."));
        }
        mStatus = Status.RUNNING;
        onPreExecute();
        // Params are stored before the task is submitted, so the worker reads them once it starts;
        // onPreExecute has already run on the calling thread.
        mParams = params;
        exec.execute(mFuture);
        return this;
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancellation is dropped instead of being sent to the main
        // thread.
        if (!isCancelled()) {
            MessagePayload<Progress> payload = new MessagePayload<Progress>();
            payload.task = this;
            payload.data = values;
            sHandler.obtainMessage(2, payload).sendToTarget();
        }
    }

    /**
     * Runs on the main thread from the handler. A cancelled task gets onCancelled with whatever
     * result was posted, which is null if the worker never started.
     */
    private void finish(final Result result) {
        if (this.mFuture.isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // FINISHED is set only after the callback returns, so getStatus still reads RUNNING during
        // onPostExecute or onCancelled.
        this.mStatus = Status.FINISHED;
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED;

    }

    static final class InternalHandler extends Handler {
        private InternalHandler() {
            super(Looper.getMainLooper());
        }

        // what 1 delivers the result, what 2 a progress update
        @Override
        public final void handleMessage(final Message message) {
            final MessagePayload<?> payload = (MessagePayload<?>) message.obj;
            switch (message.what) {
                case 1:
                    payload.task.finish(payload.data[0]);
                    break;
                case 2:
                    payload.task.onProgressUpdate(payload.data);
                    break;
                default:
                    break;
            }
        }
    }

    static final class MessagePayload<Data> {
        ModernAsyncTask task;
        Data[] data;
    }
}
