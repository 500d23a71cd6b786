/*
 * Builds the ad slots for one scene from a JSON array and looks them up by position id or by
 * index. The constructor keeps an element only if its position code is non-empty and its id is not
 * -1, and adds it to both collections.
 */
package com.calvoria.ad;

import com.calvoria.ij.h.util.TsUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 广告位置管理
 */
public class AdPositionList {
    /**
     * Insertion-ordered, so first() returns the earliest id. If two kept slots share an id, the
     * later one replaces the value but keeps the first one's place, while positionList holds both:
     * with A(id 5), B(id 7), C(id 5), first() returns C but getPositionAt(0) returns A.
     */
    private LinkedHashMap<Integer, AdSlot2> positionMap = new LinkedHashMap<>();
    private List<AdSlot2> positionList = new ArrayList<>();

    /**
     * 根据JSON数组初始化广告位信息
     */
    public AdPositionList(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                AdSlot2 slot = new AdSlot2(jsonArray.optJSONObject(i));
                if(!TsUtil.isEmpty(slot.getPositionCode())&&-1 != slot.getPositionId()) {
                    positionMap.put(slot.getPositionId(),slot);
                    positionList.add(slot);
                }
            }
        }
    }

    /**
     * 获取第一个广告位
     */
    public AdSlot2 first() {
        return positionMap.isEmpty() ? null : positionMap.entrySet().iterator().next().getValue();
    }

    public AdSlot2 getPositionById(int positionId) {
        return positionMap.get(positionId);
    }
    public AdSlot2 getPositionAt(int index) {
        // Returns null for a negative or too-large index and when nothing was kept.
        return !isEmpty() && index >= 0 && index < positionList.size() ? positionList.get(index) : null;
    }

    public boolean isEmpty() {
        return positionMap.isEmpty();
    }
}
