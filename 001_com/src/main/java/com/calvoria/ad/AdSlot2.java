/*
 * Reads one ad platform's slot settings from a JSON object into fields, with a default for every
 * missing key, and exposes them through getters.
 */
package com.calvoria.ad;

import org.json.JSONObject;

/**
 * 广告位：某分组下一个平台的配置
 * {"Platform":1,"AppID":"...","PositionCode":"...","Weight":50,"Order":1,"ShowClose":1,"Orientation":-1}
 */
public class AdSlot2 {
    // 平台ID(1:GDT 2:CSJ 4:FAD)，分组内按平台区分广告位
    private int platform;
    // 平台的AppID
    private String name;
    // 平台的广告位编码
    private String positionCode;
    // 权重
    private int weight;
    // 排序
    private int order;
    // 是否显示关闭按钮 1/0
    private int showClose;
    // 屏幕方向，-1=未配置
    private int orientation;

    /**
     * A null json becomes an empty object, so every field takes its default: platform -1, empty
     * AppID and code, weight, order and showClose 0, and orientation -1. optInt also reads a
     * numeric string such as "50" as 50.
     */
    public AdSlot2(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        platform = json.optInt("Platform", -1);
        name = json.optString("AppID", "");
        positionCode = json.optString("PositionCode", "");
        weight = json.optInt("Weight", 0);
        order = json.optInt("Order", 0);
        showClose = json.optInt("ShowClose", 0);
        orientation = json.optInt("Orientation", -1);
    }

    /**
     * Returns the platform id, the same value that getPlatform returns.
     */
    public int getPositionId() {
        return platform;
    }

    public int getPlatform() {
        return platform;
    }

    public String getName() {
        return name;
    }

    public String getPositionCode() {
        return positionCode;
    }

    /**
     * Returns the same value as getPositionCode.
     */
    public String getCode() {
        return positionCode;
    }

    public int getWeight() {
        return weight;
    }

    public int getOrder() {
        return order;
    }

    public int getShowClose() {
        return showClose;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Only platform, code, weight and order appear in the text; AppID, showClose and orientation
     * are left out.
     */
    @Override
    public String toString() {
        return "AdSlot2{platform=" + platform + ", code=" + positionCode + ", weight=" + weight + ", order=" + order + "}";
    }
}
