/*
 * The two request methods Request supports; only POST sends a body.
 */
package com.calvoria.ij.h.net;

public enum HttpMethod {
    GET,
    POST
}
