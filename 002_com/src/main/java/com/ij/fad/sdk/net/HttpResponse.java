/*
 * Immutable pair of an HTTP status code and the response body text.
 */
package com.ij.fad.sdk.net;

/**
 * 接口应答: 状态码和内容
 */
public final class HttpResponse {
    public final int statusCode;
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
