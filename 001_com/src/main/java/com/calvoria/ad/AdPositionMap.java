/*
 * Groups ad slot lists by scene key from a JSON object, parsing each key's array with
 * AdPositionList. Keys whose value is not an array, or whose array yields no valid slot, are left
 * out, so getPositionGroup returns null for them just as for unknown keys.
 */
package com.calvoria.ad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告位
 */
public class AdPositionMap {
    private Map<String, AdPositionList> positions = new HashMap<>();

    public AdPositionMap(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AdPositionList list = new AdPositionList(jsonObject.optJSONArray(key));
                if (!list.isEmpty()) {
                    positions.put(key, list);
                }
            }
        }
    }

    public AdPositionList getPositionGroup(String target) {
        return positions.get(target);
    }
    public boolean isEmpty() {
        return positions.isEmpty();
    }
}
