/*
 * Sends HTTP requests in the background and reports each result to the caller's listener.
 * addRequest wraps a Request and its listener in a NetTask. run starts the task if the pool will
 * take it; otherwise it retries on the main thread every second until it can start. In the
 * background the task opens the connection, writes the optional body as UTF-8, rejects any non-2xx
 * status and hands the response stream to the request's parser. Any exception is stored, and
 * onPostExecute then reports onFailure instead of onSuccess.
 */
package com.renlenex.analytics.networking;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs requests off the main thread on the shared task pool and answers on the main thread.
 */
public final class AsyncNet {
    private static AsyncNet instance;
    /**
     * Tied to the main looper, so retries are posted there whatever thread called addRequest.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AsyncNet() {
    }

    public static synchronized AsyncNet instance() {
        if (instance == null) {
            instance = new AsyncNet();
        }
        return instance;
    }

    public <T> void addRequest(Request<T> request, IAsyncNetTaskListener<T> listener) {
        run(new NetTask<T>(request, listener));
    }

    /**
     * There is no retry limit: a task is rescheduled every 1000 ms until canExecute returns true.
     */
    private void run(final NetTask<?> task) {
        if (task.canExecute()) {
            task.runAsyncTask();
        } else {
            // The pool is full: try again shortly.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AsyncNet.this.run(task);
                }
            }, 1000L);
        }
    }

    private static final class NetTask<T> extends ThreadPoolAsyncTask<Void, Integer, T> {
        private final Request<T> request;
        private final IAsyncNetTaskListener<T> listener;
        /**
         * Written in doInBackground and read in onPostExecute. A parser that returns null with no
         * exception still counts as a success.
         */
        private Exception error;

        NetTask(Request<T> request, IAsyncNetTaskListener<T> listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setRequestMethod(request.getMethod());
                // Only a request with a body switches to output mode; a request without one writes
                // nothing.
                if (request.getBody() != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                int code = connection.getResponseCode();
                // For example, 204 passes, while 404 or 500 become an IOException and so reach
                // onFailure.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " from " + request.getUrl());
                }
                InputStream in = connection.getInputStream();
                try {
                    return request.getParser().parse(in);
                } finally {
                    // Closed in finally, so the stream closes even when the parser throws.
                    in.close();
                }
            } catch (Exception e) {
                error = e;
                return null;
            } finally {
                if (connection != null) {
                    // Runs on every path, including failures before a connection is fully made, as
                    // long as openConnection succeeded.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(T result) {
            if (error != null) {
                listener.onFailure(error, request);
            } else {
                listener.onSuccess(result, request);
            }
        }

        @Override
        protected void onCancelled(T result) {
            listener.onCancelRequest(result, request);
        }
    }
}
