package com.renlenex.studio.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ModernAsyncTask<Params, Progress, Result> {
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Thread names are numbered from 1 in creation order.
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public final Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "ModernAsyncTask #" + this.count.getAndIncrement());
        }
    };
    /**
     * The pool runs 5 core threads and queues 10 tasks, then adds threads up to 128. So 5 + 10 +
     * 123 = 138 tasks can be held before a submission is rejected. Extra idle threads end after
     * one second.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, ModernAsyncTask.sPoolWorkQueue, ModernAsyncTask.sThreadFactory);
    private static volatile Executor sDefaultExecutor;
    private FutureTask<Result> mFuture;
    private volatile Status mStatus;

    static {
        // Handler() binds to the Looper of the thread that loads this class, and throws if that
        // thread has none.
        new InternalHandler();
        sDefaultExecutor = ModernAsyncTask.sExecutor;
    }

    /**
     * Status becomes FINISHED whether or not the future was cancelled.
     */
    private void finish(final Object result) {
        this.mFuture.isCancelled();
        this.mStatus = Status.FINISHED;
    }

    protected static void onProgressUpdate() {
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED;

    }

    static final class InternalHandler extends Handler {
        private InternalHandler() {
        }

        // what 1 delivers the result, what 2 a progress update
        @Override
        public final void handleMessage(final Message message) {
            // message.obj must be a MessagePayload; for what 1, its data array needs at least one
            // element.
            final MessagePayload<?> payload = (MessagePayload<?>) message.obj;
            switch (message.what) {
                case 1:
                    payload.task.finish(payload.data[0]);
                    break;
                case 2:
                    ModernAsyncTask.onProgressUpdate();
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
