/*
 * Turns a JSON array of position configurations into AdPositionMap objects keyed by PositionType,
 * then answers which ad platform id to use for a placement in two ways. The pick*Platform methods
 * take a caller-supplied random number, reduce it modulo the summed weights of the slots with ids
 * 1, 2 and 4, and look it up in a table that expands each slot's weight into consecutive integer
 * keys. Banner, interstitial, reward, splash and native custom keep that table between calls,
 * together with the placement it was built for, while reward native rebuilds it on every call. The
 * next* methods build a short fallback order of platforms once per placement and return the
 * platform after the one just tried, wrapping around. Lookups fall back from one position type to
 * another when a slot is missing, and every pick*Platform method answers 1 when nothing matches.
 */
package com.calvoria.ad;

import com.calvoria.ij.h.util.NSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据广告平台配置选择广告
 * */
public class AdPlatformSelector {
    // <adPosition, AdPositionMap>
    private Map<Integer, AdPositionMap> positionConfigs;
    /**
     * Weight table for banners: keys run from 1 to the summed weight and each maps to a platform
     * id, so a platform's share of the keys equals its share of the weight. It is reused while the
     * placement matches bannerWeightsPlacement, and the other *Weights maps use the same layout
     * for their formats.
     */
    private Map<Integer, Integer> bannerWeights;
    private Map<Integer, Integer> interstitialWeights;
    private Map<Integer, Integer> rewardWeights;
    /**
     * This table has no placement field, and pickRewardNativePlatform clears and refills it on
     * every call, so it only ever holds the table from the most recent call.
     */
    private Map<Integer, Integer> rewardNativeWeights;
    private Map<Integer, Integer> splashWeights;
    private Map<Integer, Integer> nativeCustomWeights;
    // <placement, List<platformId>>
    private Map<String, List<Integer>> interstitialOrders;
    private Map<String, List<Integer>> rewardOrders;
    private Map<String, List<Integer>> rewardNativeOrders;
    private Map<String, List<Integer>> splashOrders;
    private Map<String, List<Integer>> nativeCustomOrders;
    // 权重缓存对应的placement
    private String bannerWeightsPlacement;
    /**
     * Each of these records which placement the matching weight table was built for. A cached
     * table is only read when the requested placement equals this value under samePlacement.
     */
    private String interstitialWeightsPlacement;
    private String splashWeightsPlacement;
    private String rewardWeightsPlacement;
    private String nativeCustomWeightsPlacement;

    /**
     * All maps are created before the input is checked, so a selector built from null or an empty
     * array still works: isEmpty reports true and the lookups return null, empty strings, 1 or -1.
     */
    public AdPlatformSelector(JSONArray platformData) {
        positionConfigs = new HashMap<>();
        bannerWeights = new HashMap<>();
        interstitialWeights = new HashMap<>();
        rewardWeights = new HashMap<>();
        rewardNativeWeights = new HashMap<>();
        splashWeights = new HashMap<>();
        nativeCustomWeights = new HashMap<>();
        interstitialOrders = new HashMap<>();
        rewardOrders = new HashMap<>();
        rewardNativeOrders = new HashMap<>();
        splashOrders = new HashMap<>();
        nativeCustomOrders = new HashMap<>();
        if (null == platformData || platformData.length() <= 0) {
            return;
        }
        JSONObject item;
        JSONObject positionData;
        AdPositionMap positionMap;
        int position;
        for (int i = 0; i < platformData.length(); i++) {
            item = platformData.optJSONObject(i);
            // Entries that are not objects, or that lack either key, are skipped rather than
            // failing the whole parse.
            if (null == item || !item.has("PositionType") || !item.has("Data")) {
                continue;
            }
            // -1 doubles as the marker for a missing or non-integer PositionType, so an entry
            // whose PositionType really is -1 is dropped as well.
            position = item.optInt("PositionType", -1);
            positionData = item.optJSONObject("Data");
            if (position == -1 || null == positionData) {
                continue;
            }
            // A position whose Data yields an empty AdPositionMap is not stored, so getPosition
            // returns null for it just as for an absent type. When two entries share a
            // PositionType, the later one replaces the earlier.
            positionMap = new AdPositionMap(positionData);
            if (!positionMap.isEmpty()) {
                this.positionConfigs.put(position, positionMap);
            }
        }
    }

    /**
     * True when no entry of the constructor input produced a non-empty AdPositionMap.
     */
    public boolean isEmpty() {
        return positionConfigs.isEmpty();
    }

    public AdPositionMap getPosition(int positionType) {
        return positionConfigs.get(positionType);
    }

    /**
     * 获取广告位对应分组的首个平台对象
     * */
    public AdSlot2 getPlatform(int positionType, String placement) {
        // Resolves positionType to its AdPositionMap, then the placement to its group, and returns
        // that group's first slot. A null at either step gives null.
        AdPositionMap positions = this.getPosition(positionType);
        if (null != positions) {
            AdPositionList positionSet = positions.getPositionGroup(placement);
            if(null != positionSet){
                return positionSet.first();
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as getPlatform but returns the whole group, which the build*Order
     * methods read by index.
     */
    public AdPositionList getPlatformGroup(int positionType, String placement) {
        AdPositionMap positions = this.getPosition(positionType);
        if (null != positions) {
            return positions.getPositionGroup(placement);
        }
        return null;
    }

    /**
     * The third argument is passed to getPositionById, so it picks a slot by that id within the
     * group, not by list index. The pick*Platform methods call it with 1, 2 and 4.
     */
    public AdSlot2 getItem(int positionType, String placement, int order) {
        AdPositionMap positions = this.getPosition(positionType);
        if (null != positions) {
            AdPositionList positionSet = positions.getPositionGroup(placement);
            if(null != positionSet) {
                return positionSet.getPositionById(order);
            }
        }
        return null;
    }

    /**
     * An empty string stands for a missing slot here and in getItemCode.
     */
    public String getItemName(int positionType, String placement, int order) {
        AdSlot2 position = this.getItem(positionType, placement, order);
        if (null != position) {
            return position.getName();
        }
        return "";
    }

    public String getItemCode(int positionType, String placement, int order) {
        AdSlot2 position = this.getItem(positionType, placement, order);
        if (null != position) {
            return position.getCode();
        }
        return "";
    }

    /**
     * banner广告按权重选取平台(只取前3个平台)
     * 未匹配到平台时返回默认GDT
     */
    public synchronized int pickBannerPlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtBannerWeight = 0, baddBannerWeight = 0, mtgBannerWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // Each of ids 1, 2 and 4 is looked up in position type 10 first and type 0 second,
        // independently, so the three candidates can come from different types.
        AdSlot2 gdt = getItem(10, placement, 1);
        if (null == gdt) {
            gdt = getItem(0, placement, 1);
        }
        if(null != gdt) {
            items.add(gdt);
        }
        // A missing slot counts as weight 0 and adds nothing to the total below.
        gdtBannerWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(10, placement, 2);
        if (null == badd) {
            badd = getItem(0, placement, 2);
        }
        if(null != badd) {
            items.add(badd);
        }
        baddBannerWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(10, placement, 4);
        if (null == mtg) {
            mtg = getItem(0, placement, 4);
        }
        if(null != mtg) {
            items.add(mtg);
        }
        mtgBannerWeight = null == mtg ? 0 : mtg.getWeight();

        // With all three weights zero there is nothing to weigh, so 1 is returned before the cache
        // is read or changed.
        if (gdtBannerWeight == 0 && baddBannerWeight == 0 && mtgBannerWeight == 0) {
            NSLog.e("ad", "banner未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围(随机数按总权重取模，再按各平台权重转化成的区间去匹配，确保按权重值比例出现)
        int total = gdtBannerWeight + baddBannerWeight + mtgBannerWeight;
        // Maps the random number into 1..total. With weights 3, 2 and 0 the total is 5: random 7
        // gives 7 % 5 = 2, and random 10 gives remainder 0, which becomes 5 so the top key is
        // reachable. Java's remainder keeps the sign of random, so only a non-negative random
        // lands in this range.
        int percent = random%total == 0 ? total : random%total;
        // 命中缓存直接返回
        if (samePlacement(placement, bannerWeightsPlacement) && !bannerWeights.isEmpty() && bannerWeights.containsKey(percent)) {
            return (int)bannerWeights.get(percent);
        }
        // 重置缓存
        bannerWeights.clear();
        // The table is cleared and tagged with this placement before it is refilled, so a later
        // call for a different placement fails the samePlacement check and rebuilds.
        bannerWeightsPlacement = placement;
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }
            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            // Slots with zero or negative weight get no keys and can never be returned from the
            // table.
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            // offset is the number of keys already placed, so each platform's block starts right
            // after the previous one. Sorted weights 3 then 2 fill keys 1-3 with the first
            // platform and 4-5 with the second, and percent 2 then returns the first platform.
            offset = bannerWeights.size();
            for(int wIndex = 1; wIndex <= position.getWeight(); wIndex++){
                bannerWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "banner platform weight:" + bannerWeights);
        // 再次匹配
        if (!bannerWeights.isEmpty() && bannerWeights.containsKey(percent)) {
            return (int) bannerWeights.get(percent);
        }
        return 1;
    }

    /**
     * 插屏加权候选集构建
     * 1, 只取前3个平台
     */
    public synchronized int pickInterstitialPlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtWeight = 0, baddWeight = 0, mtgWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // The slot with id 1 is searched in position types 12, 11, 7 and 1, in that order, while
        // ids 2 and 4 below only try 12 and then 7.
        AdSlot2 gdt = getItem(12, placement, 1);
        if (null == gdt) {
            gdt = getItem(11, placement, 1);
            if (null == gdt) {
                gdt = getItem(7, placement, 1);
                if(null == gdt) {
                    gdt = getItem(1, placement, 1);
                }
            }
        }
        if(null != gdt) {
            items.add(gdt);
        }
        gdtWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(12, placement, 2);
        if (null == badd) {
            badd = getItem(7, placement, 2);
        }
        if(null != badd) {
            items.add(badd);
        }
        baddWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(12, placement, 4);
        if (null == mtg) {
            mtg = getItem(7, placement, 4);
        }
        if(null != mtg) {
            items.add(mtg);
        }
        mtgWeight = null == mtg ? 0 : mtg.getWeight();

        if (gdtWeight == 0 && baddWeight == 0 && mtgWeight == 0) {
            NSLog.e("ad", "插屏未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围
        int total = gdtWeight + baddWeight + mtgWeight;
        // Same 1..total reduction as the banner pick. With a total of 4, random 9 gives percent 1
        // and random 8 gives 4.
        int percent = random%total == 0 ? total : random%total;
        // Reuses the interstitial table only when it was built for this placement and holds
        // percent. Otherwise it is cleared and rebuilt from the sorted candidates below.
        if (samePlacement(placement, interstitialWeightsPlacement) && !interstitialWeights.isEmpty() && interstitialWeights.containsKey(percent)) {
            return (int)interstitialWeights.get(percent);
        }
        interstitialWeights.clear();
        interstitialWeightsPlacement = placement;
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }
            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            // Keys are appended in sorted order, so each platform's block size equals its weight.
            // Weights 1, 1 and 2 give keys 1, 2 and 3-4.
            offset = interstitialWeights.size();
            for(int wIndex = 1; wIndex <= position.getWeight(); wIndex++){
                interstitialWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "interstitial platform weight:" + interstitialWeights);
        if (!interstitialWeights.isEmpty() && interstitialWeights.containsKey(percent)) {
            return (int) interstitialWeights.get(percent);
        }
        return 1;
    }

    // 构建插屏位最多3个平台的顺序，失败尝试顺序
    private List<Integer> buildInterstitialOrder(final String placement) {
        // Builds the fallback list used by interstitialNextPlatform. It takes up to three
        // platforms by index from position type 12, fills gaps from type 7, and finally adds a
        // slot from type 11 or type 1 when platform 1 is not yet in the list.
        List<Integer> posOrders = new ArrayList<>();
        // When type 12 has no group or an empty one, the first three entries of type 7 are taken
        // as they stand, with no duplicate check.
        AdPositionList positionList = this.getPlatformGroup(12, placement);
        if (null == positionList || positionList.isEmpty()) {
            // 插屏位缺失时取位置7的前3个平台
            positionList = this.getPlatformGroup(7, placement);
            if (null != positionList && !positionList.isEmpty()) {
                AdSlot2 position = null;
                for (int i = 0; i < 3; i++) {
                    position = positionList.getPositionAt(i);
                    if (null != position) {
                        posOrders.add(position.getPlatform());
                    }
                }
            }
        } else {
            // Index 0 of type 12 leads the list whenever it is present.
            AdSlot2 firstPosition = positionList.getPositionAt(0);
            if (null != firstPosition) {
                posOrders.add(firstPosition.getPlatform());
            }
            // When index 1 is missing, positionList is switched to type 7, and the first platform
            // among its first three entries that is not yet listed is added. At most one platform
            // is added this way.
            AdSlot2 badPosition = positionList.getPositionAt(1);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // 第二个平台缺失时从位置7补充一个未加入的平台
                positionList = this.getPlatformGroup(7, placement);
                if (null != positionList && !positionList.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionList.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            // A linear scan is enough because the list holds at most a few
                            // entries.
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
            // positionList may now be the type 7 group from the branch above, so index 2 is read
            // from whichever group is current. Example: type 12 holds only platform 2 and type 7
            // holds 1, 2 and 4. The list becomes [2], then [2, 1] from the fill-in, then [2, 1, 4]
            // from type 7's index 2.
            badPosition = null == positionList ? null : positionList.getPositionAt(2);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // With no third entry, type 7 is scanned again and its first platform not already
                // listed is appended.
                AdPositionList positionInsert = this.getPlatformGroup(7, placement);
                if (null != positionInsert && !positionInsert.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionInsert.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
        }
        // 顺序中没有GDT时补充
        boolean hasGdt = false;
        // Platform 1 is checked only after the list is built. If it is absent, the id 1 slot from
        // type 11 (or else from type 1) is appended, so the list can grow to four entries.
        for (int item: posOrders) {
            if (item == 1) {
                hasGdt = true;
                break;
            }
        }
        if (!hasGdt) {
            AdSlot2 slot = this.getItem(11, placement, 1);
            if (null != slot) {
                posOrders.add(slot.getPlatform());
            } else {
                slot = this.getItem(1, placement, 1);
                if (null != slot) {
                    posOrders.add(slot.getPlatform());
                }
            }
        }
        return posOrders;
    }

    /**
     * 插屏加载顺序平台
     * */
    public synchronized int interstitialNextPlatform(final String placement, final int lastPlatform) {
        // The list for a placement is built on first use and then reused unchanged.
        if (interstitialOrders.size() == 0 || !interstitialOrders.containsKey(placement)) {
            // 首次访问时构建该placement的备选顺序
            interstitialOrders.put(placement, buildInterstitialOrder(placement));
        }
        List<Integer> orders = interstitialOrders.get(placement);
        NSLog.d("ad", "interstital platform orders:" + orders);
        // Returns the entry after the first occurrence of lastPlatform, wrapping to the start.
        // With orders [2, 1, 4], lastPlatform 1 gives 4 and lastPlatform 4 gives 2. A one-entry
        // list returns that same platform.
        if (null != orders && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                int value = orders.get(i);
                if (value == lastPlatform) {
                    if (i+1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        // -1 means lastPlatform is not in the list or the list is empty, so a caller stepping
        // through the cycle must pass a platform taken from it.
        return -1;
    }

    /**
     * 激励视频加权候选集构建
     * 1, 只取前3个平台
     */
    public int pickRewardPlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtWeight = 0, baddWeight = 0, mtgWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // Reward candidates come only from position type 8, with no fallback type, so a missing
        // slot simply contributes weight 0.
        AdSlot2 gdt = getItem(8, placement, 1);
        if (null != gdt) {
            items.add(gdt);
        }
        gdtWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(8, placement, 2);
        if (null != badd) {
            items.add(badd);
        }
        baddWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(8, placement, 4);
        if (null != mtg) {
            items.add(mtg);
        }
        mtgWeight = null == mtg ? 0 : mtg.getWeight();

        if (gdtWeight == 0 && baddWeight == 0 && mtgWeight == 0) {
            NSLog.e("ad", "激励未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围
        int total = gdtWeight + baddWeight + mtgWeight;
        // Same 1..total reduction as the banner pick, with the cached table guarded by
        // rewardWeightsPlacement.
        int percent = random%total == 0 ? total : random%total;
        if (samePlacement(placement, rewardWeightsPlacement) && rewardWeights.size() > 0 && rewardWeights.containsKey(percent)) {
            return (int)rewardWeights.get(percent);
        }
        rewardWeights.clear();
        rewardWeightsPlacement = placement;
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }

            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            // Fills consecutive key blocks per platform in getOrder order, exactly as the banner
            // table does.
            offset = rewardWeights.size();
            for(int wIndex = 1; wIndex <= position.getWeight(); wIndex++){
                rewardWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "reward platform weight:" + rewardWeights);
        if (!rewardWeights.isEmpty() && rewardWeights.containsKey(percent)) {
            return (int) rewardWeights.get(percent);
        }
        return 1;
    }
    // 构建激励位最多3个平台的顺序
    private List<Integer> buildRewardOrder(final String placement) {
        // Builds the reward fallback list from the first three entries of type 8 by index. An
        // absent or empty group yields an empty list, and nextRewardPlatform then returns -1.
        List<Integer> posOrders = new ArrayList<>();
        AdPositionList positionList = this.getPlatformGroup(8, placement);
        if (null != positionList && !positionList.isEmpty()) {
            AdSlot2 position = null;
            for (int i = 0; i < 3; i++) {
                position = positionList.getPositionAt(i);
                if (null != position) {
                    posOrders.add(position.getPlatform());
                }
            }
        }
        return posOrders;
    }
    /**
     * 激励加载顺序平台
     * */
    public synchronized int nextRewardPlatform(final String placement, final int lastPlatform) {
        // Same lazy per-placement build and wrap-around step as interstitialNextPlatform, applied
        // to rewardOrders.
        if (rewardOrders.size() == 0 || !rewardOrders.containsKey(placement)) {
            // 首次访问时构建该placement的备选顺序
            rewardOrders.put(placement, buildRewardOrder(placement));
        }
        List<Integer> orders = rewardOrders.get(placement);
        NSLog.d("ad", "reward platform orders:" + orders);
        if (null != orders && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                int value = orders.get(i);
                if (value == lastPlatform) {
                    if (i+1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 预加载激励加权候选集构建，优先取激励位，缺失时取预加载位
     * 1, 只取前3个平台
     */
    public int pickRewardNativePlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtWeight = 0, baddWeight = 0, mtgWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // Each id is looked up in type 8 first and type 4 second, independently, so the three
        // candidates can mix the two types.
        AdSlot2 gdt = getItem(8, placement, 1);
        // 激励位缺失时取预加载位
        if (null == gdt) {
            gdt = getItem(4, placement, 1);
        }
        if (null != gdt) {
            items.add(gdt);
        }
        gdtWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(8, placement, 2);
        if (null == badd) {
            badd = getItem(4, placement, 2);
        }
        if (null != badd) {
            items.add(badd);
        }
        baddWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(8, placement, 4);
        if (null == mtg) {
            mtg = getItem(4, placement, 4);
        }
        if (null != mtg) {
            items.add(mtg);
        }
        mtgWeight = null == mtg ? 0 : mtg.getWeight();

        if (gdtWeight == 0 && baddWeight == 0 && mtgWeight == 0) {
            NSLog.e("ad", "预加载激励未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围
        int total = gdtWeight + baddWeight + mtgWeight;
        int percent = random%total == 0 ? total : random%total;
        // This pick has no placement check and no cache-hit path: the table is cleared and rebuilt
        // on each call.
        rewardNativeWeights.clear();
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }
            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            // Key blocks work as in the other tables. Weights 2 and 3 in getOrder order give keys
            // 1-2 and 3-5, so percent 3 selects the second platform.
            offset = rewardNativeWeights.size();
            for (int wIndex = 1; wIndex <= position.getWeight(); wIndex++) {
                rewardNativeWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "rewardnative platform weight:" + rewardNativeWeights);
        if (!rewardNativeWeights.isEmpty() && rewardNativeWeights.containsKey(percent)) {
            return (int) rewardNativeWeights.get(percent);
        }
        return 1;
    }
    // 构建预加载激励位最多3个平台的顺序
    private List<Integer> buildRewardNativeOrder(final String placement) {
        List<Integer> posOrders = new ArrayList<>();
        // Follows the same steps as buildInterstitialOrder, with type 8 as the main group and type
        // 4 as the fill-in, but has no final step that adds platform 1.
        AdPositionList positionList = this.getPlatformGroup(8, placement);
        if (null == positionList || positionList.isEmpty()) {
            // 未找到激励位，尝试预加载位
            positionList = this.getPlatformGroup(4, placement);
            if (null != positionList && !positionList.isEmpty()) {
                AdSlot2 position = null;
                for (int i = 0; i < 3; i++) {
                    position = positionList.getPositionAt(i);
                    if (null != position) {
                        posOrders.add(position.getPlatform());
                    }
                }
            }
        } else {
            AdSlot2 firstPosition = positionList.getPositionAt(0);
            if (null != firstPosition) {
                posOrders.add(firstPosition.getPlatform());
            }
            AdSlot2 badPosition = positionList.getPositionAt(1);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // 切换成预加载位
                positionList = this.getPlatformGroup(4, placement);
                // positionList now points to type 4, and at most one unseen platform from its
                // first three entries is added.
                if (null != positionList && !positionList.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionList.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
            // Index 2 comes from type 4 when the branch above switched groups, and from type 8
            // otherwise.
            badPosition = null == positionList ? null : positionList.getPositionAt(2);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // When index 2 is missing, type 4 is scanned for the first of its first three
                // platforms not yet listed.
                AdPositionList positionInsert = this.getPlatformGroup(4, placement);
                if (null != positionInsert && !positionInsert.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionInsert.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return posOrders;
    }
    /**
     * 预加载激励加载顺序平台
     * */
    public synchronized int nextRewardNativePlatform(final String placement, final int lastPlatform) {
        // Lazy per-placement build of the reward-native order, then the same wrap-around step as
        // the other next* methods.
        if (rewardNativeOrders.size() == 0 || !rewardNativeOrders.containsKey(placement)) {
            // 首次访问时构建该placement的备选顺序
            rewardNativeOrders.put(placement, buildRewardNativeOrder(placement));
        }
        List<Integer> orders = rewardNativeOrders.get(placement);
        NSLog.d("ad", "rewardnative platform orders:" + orders);
        if (null != orders && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                int value = orders.get(i);
                if (value == lastPlatform) {
                    if (i+1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 开屏加权候选集构建
     * 1, 只取前3个平台
     */
    public synchronized int pickSplashPlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtWeight = 0, baddWeight = 0, mtgWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // Splash candidates try type 9 first and type 2 second for each of ids 1, 2 and 4.
        AdSlot2 gdt = getItem(9, placement, 1);
        if (null == gdt) {
            gdt = getItem(2, placement, 1);
        }
        if (null != gdt) {
            items.add(gdt);
        }
        gdtWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(9, placement, 2);
        if (null == badd) {
            badd = getItem(2, placement, 2);
        }
        if (null != badd) {
            items.add(badd);
        }
        baddWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(9, placement, 4);
        if (null == mtg) {
            mtg = getItem(2, placement, 4);
        }
        if (null != mtg) {
            items.add(mtg);
        }
        mtgWeight = null == mtg ? 0 : mtg.getWeight();

        if (gdtWeight == 0 && baddWeight == 0 && mtgWeight == 0) {
            NSLog.e("ad", "开屏未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围
        int total = gdtWeight + baddWeight + mtgWeight;
        // Reduces random into 1..total. Random 0 gives percent equal to total, which is the last
        // key.
        int percent = random%total == 0 ? total : random%total;
        // Reuses the splash table only when splashWeightsPlacement matches and the table contains
        // percent. Otherwise it is rebuilt below.
        if (samePlacement(placement, splashWeightsPlacement) && splashWeights.size() > 0 && splashWeights.containsKey(percent)) {
            return (int)splashWeights.get(percent);
        }
        splashWeights.clear();
        splashWeightsPlacement = placement;
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }

            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            // Each platform's block starts after the keys already placed, so the blocks never
            // overlap.
            offset = splashWeights.size();
            for(int wIndex = 1; wIndex <= position.getWeight(); wIndex++){
                splashWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "splash platform weight:" + splashWeights);
        if (!splashWeights.isEmpty() && splashWeights.containsKey(percent)) {
            return (int) splashWeights.get(percent);
        }
        return 1;
    }
    // 构建开屏位最多3个平台的顺序，失败尝试顺序
    private List<Integer> buildSplashOrder(final String placement) {
        List<Integer> posOrders = new ArrayList<>();
        // Same steps as buildInterstitialOrder, with type 9 as the main group and type 2 as the
        // fill-in, and no step that adds platform 1.
        AdPositionList positionList = this.getPlatformGroup(9, placement);
        if (null == positionList || positionList.isEmpty()) {
            // 开屏位缺失时取位置2的前3个平台
            positionList = this.getPlatformGroup(2, placement);
            if (null != positionList && !positionList.isEmpty()) {
                AdSlot2 position = null;
                for (int i = 0; i < 3; i++) {
                    position = positionList.getPositionAt(i);
                    if (null != position) {
                        posOrders.add(position.getPlatform());
                    }
                }
            }
        } else {
            AdSlot2 firstPosition = positionList.getPositionAt(0);
            if (null != firstPosition) {
                posOrders.add(firstPosition.getPlatform());
            }
            AdSlot2 badPosition = positionList.getPositionAt(1);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // 第二个平台缺失时从位置2补充一个未加入的平台
                positionList = this.getPlatformGroup(2, placement);
                if (null != positionList && !positionList.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionList.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
            // Reads index 2 from whichever group is current, which is type 2 when the index 1
            // fill-in switched to it.
            badPosition = null == positionList ? null : positionList.getPositionAt(2);
            if (null != badPosition) {
                posOrders.add(badPosition.getPlatform());
            } else {
                // When index 2 is missing, type 2 is scanned for the first of its first three
                // platforms not yet listed.
                AdPositionList positionInsert = this.getPlatformGroup(2, placement);
                if (null != positionInsert && !positionInsert.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        AdSlot2 item = positionInsert.getPositionAt(i);
                        if (null != item) {
                            // 不存在则加入
                            boolean isHad = false;
                            for (int tmpPlatform : posOrders) {
                                if (tmpPlatform == item.getPlatform()) {
                                    isHad = true;
                                    break;
                                }
                            }
                            if (!isHad) {
                                posOrders.add(item.getPlatform());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return posOrders;
    }
    /**
     * 开屏加载顺序平台
     * */
    public synchronized int nextSplashPlatform(final String placement, final int lastPlatform) {
        // Lazy per-placement build of the splash order, then the entry after lastPlatform with
        // wrap-around, or -1 when it is not found.
        if (splashOrders.size() == 0 || !splashOrders.containsKey(placement)) {
            // 首次访问时构建该placement的备选顺序
            splashOrders.put(placement, buildSplashOrder(placement));
        }
        List<Integer> orders = splashOrders.get(placement);
        NSLog.d("ad", "splash platform orders:" + orders);
        if (null != orders && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                int value = orders.get(i);
                if (value == lastPlatform) {
                    if (i+1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 原生自定义加权候选集构建
     * 1, 只取前3个平台
     */
    public int pickNativeCustomPlatform(int random, final String placement) {
        int adPlatform = -1;
        int gdtWeight = 0, baddWeight = 0, mtgWeight = 0;
        List<AdSlot2> items = new ArrayList<>();
        // Native custom candidates come only from type 5, with no fallback type.
        AdSlot2 gdt = getItem(5, placement, 1);
        if(null != gdt) {
            items.add(gdt);
        }
        gdtWeight = null == gdt ? 0 : gdt.getWeight();

        AdSlot2 badd = getItem(5, placement, 2);
        if(null != badd) {
            items.add(badd);
        }
        baddWeight = null == badd ? 0 : badd.getWeight();

        AdSlot2 mtg = getItem(5, placement, 4);
        if(null != mtg) {
            items.add(mtg);
        }
        mtgWeight = null == mtg ? 0 : mtg.getWeight();

        if (gdtWeight == 0 && baddWeight == 0 && mtgWeight == 0) {
            NSLog.e("ad", "原生自未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }
        // 1-总权重的范围
        int total = gdtWeight + baddWeight + mtgWeight;
        int percent = random%total == 0 ? total : random%total;
        // Reuses the native custom table only when nativeCustomWeightsPlacement matches and the
        // table holds percent.
        if (samePlacement(placement, nativeCustomWeightsPlacement) && nativeCustomWeights.size() > 0 && nativeCustomWeights.containsKey(percent)) {
            return (int)nativeCustomWeights.get(percent);
        }
        nativeCustomWeights.clear();
        nativeCustomWeightsPlacement = placement;
        if (items.size() == 0) {
            return 1;
        }
        // 排序
        Collections.sort(items, new Comparator<AdSlot2>() {
            public int compareOrder(AdSlot2 aItem, AdSlot2 bItem) {
                int aOrder = aItem.getOrder(), bOrder = bItem.getOrder();
                return aOrder >= bOrder ? 1 : -1;
            }

            @Override
            public int compare(AdSlot2 aItem, AdSlot2 bItem) {
                return compareOrder(aItem, bItem);
            }
        });
        int index;
        AdSlot2 position;
        int offset;
        for (index = 0; index < items.size(); index++) {
            position = items.get(index);
            if (null == position || position.getWeight() <= 0) {
                continue;
            }
            offset = nativeCustomWeights.size();
            for(int wIndex = 1; wIndex <= position.getWeight(); wIndex++){
                nativeCustomWeights.put(wIndex + offset, position.getPlatform());
            }
        }
        NSLog.d("ad", "native custom platform weight:" + nativeCustomWeights);
        if (!nativeCustomWeights.isEmpty() && nativeCustomWeights.containsKey(percent)) {
            return (int) nativeCustomWeights.get(percent);
        }
        return 1;
    }
    // 构建原生自定义位最多3个平台的顺序
    private List<Integer> buildNativeCustomOrder(final String placement) {
        List<Integer> posOrders = new ArrayList<>();
        // Takes the first three entries of type 5 by index. An empty result makes
        // nativeCustomNextPlatform return -1 for every lastPlatform.
        AdPositionList positionList = this.getPlatformGroup(5, placement);
        if (null != positionList && !positionList.isEmpty()) {
            AdSlot2 position = null;
            for (int i = 0; i < 3; i++) {
                position = positionList.getPositionAt(i);
                if (null != position) {
                    posOrders.add(position.getPlatform());
                }
            }
        }
        return posOrders;
    }
    /**
     * 原生自定义加载顺序平台
     * */
    public synchronized int nativeCustomNextPlatform(final String placement, final int lastPlatform) {
        // Same lazy build and wrap-around lookup as the other next* methods, applied to
        // nativeCustomOrders.
        if (nativeCustomOrders.size() == 0 || !nativeCustomOrders.containsKey(placement)) {
            // 首次访问时构建该placement的备选顺序
            nativeCustomOrders.put(placement, buildNativeCustomOrder(placement));
        }
        List<Integer> orders = nativeCustomOrders.get(placement);
        NSLog.d("ad", "native custom platform orders:" + orders);
        if (null != orders && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                int value = orders.get(i);
                if (value == lastPlatform) {
                    if (i+1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Null-tolerant equality used by the cache checks, so a null placement matches a table that
     * was built for null.
     */
    private static boolean samePlacement(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 按权重随机选取候选下标
     * */
    private int pickWeightedIndex(int[] weights) {
        // Each row stores the candidate index and the running total up to and including it.
        // Weights [3, 0, 2] give running totals 3, 3 and 5.
        int[][] newWeight = new int[weights.length][2];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total+=weights[i];
            newWeight[i][0] = i;
            newWeight[i][1] = total;
        }
        // An empty array or all-zero weights give a total of 0 and a result of -1, which
        // pickWeighted turns into null.
        if (total <= 0) {
            return -1;
        }
        // nextInt(total) yields 0..total-1, and adding 1 shifts it to 1..total so it can be
        // compared with the inclusive running totals.
        int randnum = new Random().nextInt(total);
        randnum += 1;
        // The first row whose running total reaches randnum wins. With totals 3, 3 and 5, randnum
        // 1-3 picks index 0 and 4-5 picks index 2, so the zero-weight index 1 is never chosen.
        for(int i = 0; i < newWeight.length; i++) {
            if(randnum <= newWeight[i][1]){
                return newWeight[i][0];
            }
        }
        // Only reached if no running total reaches randnum, which cannot happen when all weights
        // are non-negative, because the last running total equals total.
        return newWeight[0][0];
    }

    /**
     * 按权重计算候选集，并返回对应slot
     * */
    public AdSlot2 pickWeighted(List<AdSlot2> slots) {
        // A null list gives null. Each element is asked for its weight, so elements must be
        // non-null.
        if (null == slots) {
            return null;
        }
        int[] weights = new int[slots.size()];
        // Non-positive weights stay 0 in the array, so those slots can never be picked.
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).getWeight() > 0) {
                weights[i] = slots.get(i).getWeight();
            }
        }
        // An empty slots list returns null here, before the index pick.
        if (weights.length == 0) {
            return null;
        }
        // Draws from a fresh Random on each call rather than from a caller-supplied number, as the
        // pick*Platform methods use. A -1 from the index pick maps to null.
        int index = this.pickWeightedIndex(weights);
        return index < 0 ? null : slots.get(index);
    }
}
