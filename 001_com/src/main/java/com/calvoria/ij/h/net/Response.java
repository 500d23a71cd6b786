/*
 * Holds the result of execute: the status code, the status message and the body text. The body can
 * be the error stream's content or an empty string, and none of the fields change after
 * construction.
 */
package com.calvoria.ij.h.net;

/**
 * 请求结果：状态码、状态信息、响应体
 */
public class Response {
    private final int code;
    private final String message;
    private final String body;

    public Response(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{" + code + " " + message + ", body=" + body + "}";
    }
}
