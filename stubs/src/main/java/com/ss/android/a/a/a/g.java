// Stand-in for the TT download library's http result listener (com.ss.android.a.a.a.g).
package com.ss.android.a.a.a;

public interface g {
    void a(String response);

    void a(Throwable error);
}
