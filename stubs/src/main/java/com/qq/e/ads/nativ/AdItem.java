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
        return "http://127.0.0.1/gdt/" + posId + "/" + index + "_icon.png";
    }

    public String getImgUrl() {
        return "http://127.0.0.1/gdt/" + posId + "/" + index + ".png";
    }

    public List<String> getImgList() {
        List<String> images = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            images.add("http://127.0.0.1/gdt/" + posId + "/" + index + "_" + i + ".png");
        }
        return images;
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
