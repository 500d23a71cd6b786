/*
 * Prefetches a batch of URLs through PrefetchHelper and forwards success or the error text to the
 * listener. It also opens an app URL through the AdLinkHandler singleton and returns that
 * handler's result. A null or empty URL array skips prefetching.
 */
package com.bytedance.sdk.openadsdk.downloadnew.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.sdk.openadsdk.core.AppGlobals;
import com.bytedance.sdk.openadsdk.core.link.AdLinkHandler;
import com.bytedance.sdk.openadsdk.util.PrefetchHelper;
import com.ss.android.a.a.a.d;
import com.ss.android.a.a.a.h;

import java.lang.ref.WeakReference;

/**
 * 预下载和打开微小应用的实现
 */

public class DownloadActionHandler implements d {

    private final WeakReference<Context> contextRef;

    public DownloadActionHandler(Context context) {
        contextRef = new WeakReference<Context>(context);
    }


    @Override
    public void a(@Nullable Context context, @NonNull String[] fakeUrl, final h listener) {


        if (fakeUrl != null && fakeUrl.length > 0) {
            // The key is this handler's hashCode plus each URL's hash, summed in a long, so the
            // URL order does not change it. For example, base 100 with URL hashes 5 and 7 gives
            // "112". Every element must be non-null because hashCode is called on each.
            long code = hashCode();
            for (String s : fakeUrl) {
                code += s.hashCode();
            }

            PrefetchHelper.prefetch(String.valueOf(code), fakeUrl, new PrefetchHelper.PrefetchListener() {
                @Override
                public void onSuccess() {
                    if (listener != null)
                        listener.a();
                }

                @Override
                public void onError(String error) {
                    if (listener != null)
                        listener.a(error);
                }
            });
        } else {
            // With nothing to prefetch, the listener still gets the success callback at once.
            if (listener != null)
                listener.a();
        }
    }

    @Override
    public boolean a(@Nullable Context context, @NonNull String appUrl) {
        // Falls back to the application context when the caller passes none.
        if (context == null)
            context = AppGlobals.getContext();

        return AdLinkHandler.getInstance().openAppUrl(context, appUrl);
    }
}
