// Stand-in for the TT (ByteDance Pangle) ad SDK: a self-rendered ad (texts, images, logo) and its view registration.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TTNativeAd extends TTAdBase {
    private static final int IMAGE_MODE_LARGE_IMG = 2;

    private final int imageMode;
    private Bitmap adLogo;
    private Activity downloadActivity;

    TTNativeAd(AdSlot slot, int index) {
        super(slot, index);
        this.imageMode = index % 2 == 0 ? IMAGE_MODE_LARGE_IMG : TTAdConstant.IMAGE_MODE_GROUP_IMG;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    public String getTitle() {
        return title(index);
    }

    public String getDescription() {
        return description(index);
    }

    public int getImageMode() {
        return imageMode;
    }

    public List<TTImage> getImageList() {
        List<TTImage> images = new ArrayList<>();
        if (imageMode == TTAdConstant.IMAGE_MODE_GROUP_IMG) {
            for (int k = 0; k < 3; k++) {
                images.add(new TTImage(slot.imgAcceptedWidth, slot.imgAcceptedHeight, imageUrl(index + "_" + k)));
            }
        } else {
            images.add(new TTImage(slot.imgAcceptedWidth, slot.imgAcceptedHeight, imageUrl(String.valueOf(index))));
        }
        return images;
    }

    public TTImage getIcon() {
        int size = Math.min(slot.imgAcceptedWidth, slot.imgAcceptedHeight);
        return new TTImage(size, size, imageUrl(index + "_icon"));
    }

    // the "AD" mark drawn over the creative
    public Bitmap getAdLogo() {
        // The stub draws a plain gray 40×16 bitmap, not the SDK's real ad logo.
        if (adLogo == null) {
            adLogo = Bitmap.createBitmap(40, 16, Bitmap.Config.ARGB_8888);
            adLogo.eraseColor(Color.GRAY);
        }
        return adLogo;
    }

    public void setActivityForDownloadApp(Activity activity) {
        this.downloadActivity = activity;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        // Clicks only reach the listener here. The stub opens no landing page and starts no
        // download, and it does not use the activity from setActivityForDownloadApp.
        if (creativeViews != null) {
            for (View view : creativeViews) {
                view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
            }
        }
        if (clickViews != null) {
            for (View view : clickViews) {
                view.setOnClickListener(v -> listener.onAdClicked(v, this));
            }
        }
        onShown(container, () -> listener.onAdShow(this));
    }
}
