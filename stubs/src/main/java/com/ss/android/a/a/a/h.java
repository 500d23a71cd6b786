// Stand-in for the TT download library's prefetch listener (com.ss.android.a.a.a.h).
package com.ss.android.a.a.a;

public interface h {
    void a();

    void a(String error);
}
