/*
 * Receives the outcome of executeAsync: a Response on completion, or the thrown error.
 */
package com.calvoria.ij.h.net;

/**
 * 异步请求回调
 */
public interface HttpCallback {
    void onComplete(Response response);

    void onError(Throwable e);
}
