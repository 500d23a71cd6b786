/*
 * Wraps a caller's callback so that results arriving on any thread are posted to the main looper,
 * and are dropped if cancel() ran before the posted task executes.
 */
package com.ij.fad.sdk.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 进行中的广告请求: 应答在主线程交给回调, cancel() 之后不再交付
 */
public final class AdRequestHandle implements ResponseCallback {
    private final ResponseCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a cancel made on another thread is seen by the main-thread tasks.
     */
    private volatile boolean canceled;

    AdRequestHandle(ResponseCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void onResponse(final HttpResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery, not at posting, so cancel also suppresses results already
                // queued.
                if (!canceled && callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    @Override
    public void onFailure(final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!canceled && callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
}
