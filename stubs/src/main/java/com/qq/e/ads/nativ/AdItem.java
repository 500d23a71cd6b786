// Stand-in for the GDT (Tencent) ad SDK: the content every native ad of a load has, made from its position id and index.
package com.qq.e.ads.nativ;

import com.qq.e.comm.pi.AdData;

import java.util.ArrayList;
import java.util.List;

abstract class AdItem implements AdData {
    final String posId;
    final int index;
    private final int patternType;

    AdItem(String posId, int index, int patternType) {
        this.posId = posId;
        this.index = index;
        this.patternType = patternType;
    }

    public String getTitle() {
        return "GDT ad " + posId + " #" + index;
    }

    public String getDesc() {
        return "GDT ad " + posId + " #" + index + " description";
    }

    public String getIconUrl() {
        return image(posId + "/" + index + "_icon.png");
    }

    public String getImgUrl() {
        return image(posId + "/" + index + ".png");
    }

    public List<String> getImgList() {
        List<String> images = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            images.add(image(posId + "/" + index + "_" + i + ".png"));
        }
        return images;
    }

    // under the ad API server stand-in's img/ when adshow.api.url points at it
    private static String image(String name) {
        String base = System.getProperty("adshow.api.url");
        return (base == null ? "http://127.0.0.1/" : base + "img/") + "gdt/" + name;
    }

    @Override
    public int getAdPatternType() {
        return patternType;
    }

    /** Odd ads of a load advertise an app (not installed: status 0, nothing downloaded). */
    public boolean isAPP() {
        return index % 2 == 1;
    }

    public int getAPPStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }
}
