/*
 * Each request callback gets its own executor: it hands the request to a thread pool shared by all
 * clients, runs the blocking tryMany call there, and posts the outcome to a Handler on the
 * context's main looper. For each execute call, exactly one of onComplete or onError is posted,
 * unless an Error rather than an Exception escapes. The callback therefore never runs on the pool
 * thread.
 */
package com.solvefen.lib.turbomanage.httpclient.android;

import android.content.Context;
import android.os.Handler;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The basic-http-client for Android: requests run on a background thread and
 * their callbacks are delivered on the context's main thread.
 */
public class AndroidHttpClient extends AsyncHttpClient {

    /**
     * Static, so every client shares one pool; a cached pool starts threads on demand and reuses
     * idle ones, so concurrent requests do not queue behind each other.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public AndroidHttpClient(final Context context, String baseUrl) {
        super(new AsyncRequestExecutorFactory() {
            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
                // Bound to the main looper, so posted runnables run on the UI thread whichever
                // thread asked for the executor.
                final Handler mainHandler = new Handler(context.getMainLooper());
                return new AsyncRequestExecutor() {
                    @Override
                    public void execute(final HttpRequest request) {
                        sExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blocks this pool thread until the response or a failure; the
                                    // main thread is never held.
                                    final HttpResponse response = client.tryMany(request);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onComplete(response);
                                        }
                                    });
                                } catch (final Exception e) {
                                    // Any Exception from the request, runtime ones included, goes
                                    // to onError; an exception thrown later by onComplete is
                                    // outside this try.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(e);
                                        }
                                    });
                                }
                            }
                        });
                    }
                };
            }
        }, baseUrl);
    }
}
