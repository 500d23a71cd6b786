/*
 * Receives either the response or the error of one request.
 */
package com.ij.fad.sdk.net;

public interface ResponseCallback {

    void onResponse(HttpResponse response);

    void onFailure(Throwable error);
}
