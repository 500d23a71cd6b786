// Stand-in for the TT download library's download action interface (com.ss.android.a.a.a.d): prefetch urls, open an app url.
package com.ss.android.a.a.a;

import android.content.Context;

public interface d {
    void a(Context context, String[] urls, h listener);

    boolean a(Context context, String appUrl);
}
