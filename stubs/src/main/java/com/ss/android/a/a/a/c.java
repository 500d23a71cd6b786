// Stand-in for the TT download library's http client interface (com.ss.android.a.a.a.c): GET/POST with a result listener.
package com.ss.android.a.a.a;

import java.util.Map;

public interface c {
    void a(String method, String url, Map<String, Object> params, g listener);
}
