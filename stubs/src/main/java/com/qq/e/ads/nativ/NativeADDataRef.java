// Stand-in for the GDT (Tencent) ad SDK: one (legacy) native ad; records its exposure and opens its page when clicked.
package com.qq.e.ads.nativ;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class NativeADDataRef extends AdItem {
    private final Context context;
    private boolean exposed;

    NativeADDataRef(Context context, String posId, int index, int patternType) {
        super(posId, index, patternType);
        this.context = context;
    }

    public void onExposured(View view) {
        exposed = view != null;
    }

    /** Opens the ad's landing page (counted only after an exposure, as the SDK does). */
    public void onClicked(View view) {
        if (!exposed) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/gdt/" + posId + "/" + index + ".html"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no browser: the click stays counted only
        }
    }
}
