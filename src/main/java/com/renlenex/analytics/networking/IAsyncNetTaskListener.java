package com.renlenex.analytics.networking;

/**
 * Callbacks of a request run by {@link AsyncNet}; all of them arrive on the main thread.
 */
public interface IAsyncNetTaskListener<T> {
    void onSuccess(T result, Request<T> request);

    void onFailure(Exception exception, Request<T> request);

    void onCancelRequest(T result, Request<T> request);

    void onProgressUpdate(Integer... values);
}
