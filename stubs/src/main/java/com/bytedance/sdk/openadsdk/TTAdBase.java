// Stand-in for the TT (ByteDance Pangle) ad SDK: what every filled ad shares here (creative made from code id and index).
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

abstract class TTAdBase {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final AdSlot slot;
    final int index;
    final int interactionType;
    TTAppDownloadListener downloadListener;

    TTAdBase(AdSlot slot, int index) {
        this.slot = slot;
        this.index = index;
        this.interactionType = ((slot.codeId.hashCode() + index) & 1) == 0
                ? TTAdConstant.INTERACTION_TYPE_BROWSER : TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    public int getInteractionType() {
        return interactionType;
    }

    String title(int i) {
        return "TT ad " + slot.codeId + " #" + i;
    }

    String description(int i) {
        return "TT description " + slot.codeId + " #" + i;
    }

    String imageUrl(String name) {
        // under the ad API server stand-in's img/ when adshow.api.url points at it
        String base = System.getProperty("adshow.api.url");
        return (base == null ? "http://127.0.0.1/" : base + "img/") + "tt/" + slot.codeId + "/" + name + ".png";
    }

    // runs the exposure once the view is on screen, after the caller has set its listeners
    static void onShown(View view, final Runnable exposure) {
        if (view.isAttachedToWindow()) {
            MAIN.post(exposure);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                MAIN.post(exposure);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
