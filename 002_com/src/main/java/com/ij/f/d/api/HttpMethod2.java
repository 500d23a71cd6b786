/*
 * The two request methods HttpRequest supports; only POST ever sends a body.
 */
package com.ij.f.d.api;

public enum HttpMethod2 {
    GET, POST
}
