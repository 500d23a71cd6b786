/*
 * Chooses which ad platform id should serve an ad position, using a JSON array of position configs
 * keyed by a numeric position type. The constructor parses each entry into an AdPositionMap held
 * in positionConfigs, and every other method reads slots back through getPosition,
 * getPlatformGroup or getItem. The pick methods draw a platform by weight: they gather up to three
 * slots, reduce a caller-supplied number modulo the total weight, and look the result up in a
 * per-kind table that maps weight units to platform ids and is kept with the position it was built
 * for. The next methods walk a per-position order of platform ids instead; each order is built on
 * first use, kept for the life of the object, and returns the id that follows the one that last
 * ran. When nothing is configured, picks return platform 1 and next lookups return -1.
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

public class AdPlatformSelector {
    /**
     * Parsed configs keyed by the entry's PositionType; filled only by the constructor and read by
     * every lookup.
     */
    private Map<Integer, AdPositionMap> positionConfigs;
    /**
     * Weight table for banners: keys 1..total weight, each mapped to a platform id. It is rebuilt
     * when the position changes or a key is missing.
     */
    private Map<Integer, Integer> bannerWeights;
    private Map<Integer, Integer> interstitialWeights;
    /**
     * Position the banner table was last built for; a cached table is reused only when the
     * requested pos matches this value.
     */
    private String bannerWeightsPos;
    private String interstitialWeightsPos;
    private String splashWeightsPos;
    private String rewardWeightsPos;
    private String nativeCustomWeightsPos;
    private Map<Integer, Integer> rewardWeights;
    /**
     * Rebuilt on every pickRewardNativePlatform call, so unlike the other tables it has no
     * matching position field.
     */
    private Map<Integer, Integer> rewardNativeWeights;
    private Map<Integer, Integer> splashWeights;
    private Map<Integer, Integer> nativeCustomWeights;
    /**
     * Per-position rotation orders. Once a list is stored it is never replaced, and an empty list
     * is stored as well.
     */
    private Map<String, List<Integer>> interstitialOrders;
    private Map<String, List<Integer>> rewardOrders;
    private Map<String, List<Integer>> rewardNativeOrders;
    private Map<String, List<Integer>> splashOrders;
    private Map<String, List<Integer>> nativeCustomOrders;


    /**
     * Null-tolerant string equality: two nulls match, and null never matches a non-null string.
     */
    private static boolean samePos(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Cumulative-sum draw. For weights {2,0,3} the running sums are {2,2,5}, and num falls in
     * 1..5: values 1-2 return index 0, values 3-5 return index 2, and the zero-weight index 1 can
     * never win. Random.nextInt needs a positive sum, which pickWeighted checks before it calls
     * this method.
     */
    private int pickWeightedIndex(int[] weights) {
        int sum = 0;
        // Each row holds the original index and the running total up to and including that entry.
        int[][] wei = new int[weights.length][2];
        for(int i = 0; i < weights.length; ++i) {
            sum += weights[i];
            wei[i][0] = i;
            wei[i][1] = sum;
        }

        int num = (new Random()).nextInt(sum) + 1;

        for(int i = 0; i < wei.length; ++i) {
            if (num <= wei[i][1]) {
                return wei[i][0];
            }
        }
        // Only reached if no running total is at least num, which cannot happen when num is at
        // most the final sum.
        return wei[0][0];
    }
    /**
     * Builds the interstitial rotation for pos: up to three ids from type 12 (or from type 7 when
     * type 12 has no group), with gaps at the second and third place filled from type 7, and then
     * one id from the type 11 or type 1 slot with id 1 when no entry equals 1.
     */
    private List<Integer> buildInterstitialOrder(String pos) {
        List<Integer> orders = new ArrayList<>();
        // position type 12 is the primary source, type 7 fills the gaps
        AdPositionList gplist = getPlatformGroup(12, pos);
        if(gplist == null || gplist.isEmpty()) {
            gplist = getPlatformGroup(7, pos);
            if(gplist == null || gplist.isEmpty()) {
            }
            else {
                // Type 7 is used as is here, taking whatever is present at positions 0, 1 and 2 in
                // that order.
                AdSlot g0 = gplist.getPositionAt(0);
                if(g0 != null) {
                    orders.add(g0.getPlatformId());
                }
                AdSlot g1 = gplist.getPositionAt(1);
                if(g1 != null) {
                    orders.add(g1.getPlatformId());
                }
                AdSlot g2 = gplist.getPositionAt(2);
                if(g2 != null) {
                    orders.add(g2.getPlatformId());
                }
            }
        }
        else {
            AdSlot g0 = gplist.getPositionAt(0);
            if(g0 != null) {
                orders.add(g0.getPlatformId());
            }
            AdSlot g1 = gplist.getPositionAt(1);
            if(g1 != null) {
                orders.add(g1.getPlatformId());
            }
            else {
                // gplist now points at the type 7 group. That is the list the third-place lookup
                // below reads from.
                gplist = getPlatformGroup(7, pos);
                if(gplist == null || gplist.isEmpty()) {
                }
                else {
                    // add the first fallback platform not yet in the order
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
            // If the second place was filled from type 7, this third lookup reads position 2 of
            // the type 7 group rather than the type 12 group; it is null-guarded because that
            // lookup may have returned null.
            AdSlot g2 = gplist != null ? gplist.getPositionAt(2) : null;
            if(g2 != null) {
                orders.add(g2.getPlatformId());
            }
            else {
                // Same scan as above: the first type 7 platform among positions 0..2 that is not
                // already in orders is appended, and only one is added.
                gplist = getPlatformGroup(7, pos);
                if(gplist == null || gplist.isEmpty()) {
                }
                else {
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
        }

        // make sure platform 1 takes part, taken from position type 11 or else 1
        boolean have_banner = false;
        // Any entry equal to 1 skips the extra append, whatever its position in the list.
        for(int last: orders) {
            if(last == 1) {
                have_banner = true;
                break;
            }
        }
        if(!have_banner) {
            // Slot id 1 is read by id, not by position. The appended value is that slot's own
            // platform id, which may itself differ from 1.
            AdSlot g = getItem(11, pos, 1);
            if(g != null) {
                orders.add(g.getPlatformId());
            }
            else {
                g = getItem(1, pos, 1);
                if(g != null) {
                    orders.add(g.getPlatformId());
                }
            }
        }

        return orders;
    }
    /**
     * Reward rotation: platform ids at positions 0..2 of the type 8 group, in order, with no
     * fallback type and no duplicate check.
     */
    private List<Integer> buildRewardOrder(String pos) {
        List<Integer> orders = new ArrayList<>();
        AdPositionList gplist = getPlatformGroup(8, pos);
        if(gplist == null || gplist.isEmpty()) {
        }
        else {
            for (int i=0; i<3; i++) {
                AdSlot g = gplist.getPositionAt(i);
                if(g != null) {
                    orders.add(g.getPlatformId());
                }
            }
        }

        return orders;
    }
    /**
     * Reward-native rotation, built the same way as the interstitial order with type 8 as the main
     * source and type 4 as filler, and without the platform-1 append.
     */
    private List<Integer> buildRewardNativeOrder(String pos) {
        List<Integer> orders = new ArrayList<>();
        // position type 8 is the primary source, type 4 fills the gaps
        AdPositionList gplist = getPlatformGroup(8, pos);
        if(gplist == null || gplist.isEmpty()) {
            gplist = getPlatformGroup(4, pos);
            if(gplist == null || gplist.isEmpty()) {

            }
            else {

                for (int i=0; i<3; i++) {
                    AdSlot g = gplist.getPositionAt(i);
                    if(g != null) {
                        orders.add(g.getPlatformId());
                    }
                }
            }
        }
        else {
            // For example, if type 8 has slots only at positions 0 and 1, the order becomes those
            // two ids plus the first type 4 id among positions 0..2 that is not already listed.
            AdSlot g0 = gplist.getPositionAt(0);
            if(g0 != null) {
                orders.add(g0.getPlatformId());
            }
            AdSlot g1 = gplist.getPositionAt(1);
            if(g1 != null) {
                orders.add(g1.getPlatformId());
            }
            else {
                gplist = getPlatformGroup(4, pos);
                if(gplist == null || gplist.isEmpty()) {

                }
                else {
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
            // gplist may by now be the type 4 group if the second place was filled from it; that
            // group is then also the one read at position 2.
            AdSlot g2 = gplist != null ? gplist.getPositionAt(2) : null;
            if(g2 != null) {
                orders.add(g2.getPlatformId());
            }
            else {
                gplist = getPlatformGroup(4, pos);
                if(gplist == null || gplist.isEmpty()) {

                }
                else {
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
        }

        return orders;
    }

    /**
     * Splash rotation: type 9 is the main source and type 2 is the filler, with the same
     * three-place filling as the reward-native order.
     */
    private List<Integer> buildSplashOrder(String pos) {
        List<Integer> orders = new ArrayList<>();
        // position type 9 is the primary source, type 2 fills the gaps
        AdPositionList gplist = getPlatformGroup(9, pos);
        if(gplist == null || gplist.isEmpty()) {
            gplist = getPlatformGroup(2, pos);
            if(gplist == null || gplist.isEmpty()) {

            }
            else {

                for (int i=0; i<3; i++) {
                    AdSlot g = gplist.getPositionAt(i);
                    if(g != null) {
                        orders.add(g.getPlatformId());
                    }
                }
            }
        }
        else {
            // Positions 0 and 1 of type 9 are taken directly, with no duplicate check between
            // them.
            AdSlot g0 = gplist.getPositionAt(0);
            if(g0 != null) {
                orders.add(g0.getPlatformId());
            }
            AdSlot g1 = gplist.getPositionAt(1);
            if(g1 != null) {
                orders.add(g1.getPlatformId());
            }
            else {
                gplist = getPlatformGroup(2, pos);
                if(gplist == null || gplist.isEmpty()) {

                }
                else {
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
            AdSlot g2 = gplist != null ? gplist.getPositionAt(2) : null;
            if(g2 != null) {
                orders.add(g2.getPlatformId());
            }
            else {
                gplist = getPlatformGroup(2, pos);
                if(gplist == null || gplist.isEmpty()) {

                }
                else {
                    for (int i=0; i<3; i++) {
                        AdSlot g = gplist.getPositionAt(i);
                        if(g != null) {
                            boolean exist = false;
                            for (int o: orders) {
                                if (o == g.getPlatformId()) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist) {
                                orders.add(g.getPlatformId());
                                break;
                            }
                        }
                    }
                }
            }
        }

        return orders;
    }
    /**
     * Native-custom rotation: platform ids at positions 0..2 of the type 5 group, with no
     * fallback.
     */
    private List<Integer> buildNativeCustomOrder(String pos) {
        List<Integer> orders = new ArrayList<>();
        AdPositionList gplist = getPlatformGroup(5, pos);
        if(gplist == null || gplist.isEmpty()) {
        }
        else {
            for (int i=0; i<3; i++) {
                AdSlot g = gplist.getPositionAt(i);
                if(g != null) {
                    orders.add(g.getPlatformId());
                }
            }
        }

        return orders;
    }
    /**
     * Returns the interstitial platform after lastPlatform in the cached order for pos, wrapping
     * round at the end. For the order [3,1,2], lastPlatform 1 gives 2 and lastPlatform 2 gives 3.
     */
    public synchronized int interstitialNextPlatform(String pos, int lastPlatform) {
        // The order is built only when pos has no entry yet, so config lookups for a given pos
        // happen once and later calls reuse the stored list.
        if(interstitialOrders.size() == 0 || !interstitialOrders.containsKey(pos)) {
            interstitialOrders.put(pos, buildInterstitialOrder(pos));
        }
        List<Integer> orders = interstitialOrders.get(pos);
        NSLog.d("ad", "interstital platform orders:" + orders);
        if(orders != null && orders.size() > 0) {
            for (int i = 0; i< orders.size(); i++) {
                // The Integer from the list is unboxed for the comparison, and the first matching
                // index wins if an id appears twice.
                if(orders.get(i) == lastPlatform) {
                    if(i + 1 == orders.size()) {
                        return orders.get(0);
                    }
                    else {
                        return orders.get(i+1);
                    }
                }
            }
        }
        // Reached when the order is empty or lastPlatform is not in it, so callers cannot tell
        // these two cases apart.
        return -1;
    }

    /**
     * Same wrap-round lookup as interstitialNextPlatform, over the type 8 reward order.
     */
    public synchronized int nextRewardPlatform(String pos, int lastPlatform) {
        if(rewardOrders.size() == 0 || !rewardOrders.containsKey(pos)) {
            rewardOrders.put(pos, buildRewardOrder(pos));
        }
        List<Integer> orders = rewardOrders.get(pos);
        NSLog.d("ad", "reward platform orders:" + orders);
        if(orders != null && orders.size() > 0) {
            for (int i = 0; i< orders.size(); i++) {
                if(orders.get(i) == lastPlatform) {
                    if(i + 1 == orders.size()) {
                        return orders.get(0);
                    }
                    else {
                        return orders.get(i+1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same wrap-round lookup over the reward-native order built from types 8 and 4.
     */
    public synchronized int nextRewardNativePlatform(String pos, int lastPlatform) {
        if(rewardNativeOrders.size() == 0 || !rewardNativeOrders.containsKey(pos)) {
            rewardNativeOrders.put(pos, buildRewardNativeOrder(pos));
        }
        List<Integer> orders = rewardNativeOrders.get(pos);
        NSLog.d("ad", "rewardnative platform orders:" + orders);
        if(orders != null && orders.size() > 0) {
            for (int i = 0; i< orders.size(); i++) {
                if(orders.get(i) == lastPlatform) {
                    if(i + 1 == orders.size()) {
                        return orders.get(0);
                    }
                    else {
                        return orders.get(i+1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The type parameter is the last platform id: the result is the id after it in the splash
     * order, or -1 when it is absent.
     */
    public synchronized int nextSplashPlatform(String pos, int type) {
        if(splashOrders.size() == 0 || !splashOrders.containsKey(pos)) {
            splashOrders.put(pos, buildSplashOrder(pos));
        }
        List<Integer> orders = splashOrders.get(pos);
        NSLog.d("ad", "splash platform orders:" + orders);
        if(orders != null && orders.size() > 0) {
            for (int i = 0; i< orders.size(); i++) {
                if(orders.get(i) == type) {
                    if(i + 1 == orders.size()) {
                        return orders.get(0);
                    }
                    else {
                        return orders.get(i+1);
                    }
                }
            }
        }
        return -1;
    }
    /**
     * The type parameter is the last platform id, looked up in the type 5 native-custom order with
     * the same wrap-round rule.
     */
    public synchronized int nativeCustomNextPlatform(String pos, int type) {
        if(nativeCustomOrders.size() == 0 || !nativeCustomOrders.containsKey(pos)) {
            nativeCustomOrders.put(pos, buildNativeCustomOrder(pos));
        }
        List<Integer> orders = nativeCustomOrders.get(pos);
        NSLog.d("ad", "native custom platform orders:" + orders);
        if(orders != null && orders.size() > 0) {
            for (int i = 0; i< orders.size(); i++) {
                if(orders.get(i) == type) {
                    if(i + 1 == orders.size()) {
                        return orders.get(0);
                    }
                    else {
                        return orders.get(i+1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Every map is created before the input is checked, so a null or empty array still leaves a
     * usable selector whose isEmpty returns true.
     */
    public AdPlatformSelector(JSONArray adpsc) {
        positionConfigs = new HashMap<>();
        bannerWeights = new HashMap<Integer, Integer>();
        interstitialWeights = new HashMap<Integer, Integer>();
        rewardWeights = new HashMap<Integer, Integer>();
        rewardNativeWeights = new HashMap<Integer, Integer>();
        splashWeights = new HashMap<Integer, Integer>();
        nativeCustomWeights = new HashMap<Integer, Integer>();
        interstitialOrders = new HashMap<String, List<Integer>>();
        rewardOrders = new HashMap<String, List<Integer>>();
        rewardNativeOrders = new HashMap<String, List<Integer>>();
        splashOrders = new HashMap<String, List<Integer>>();
        nativeCustomOrders = new HashMap<String, List<Integer>>();

        // Null or empty input stops here with no configs; every pick then returns 1 and every next
        // lookup returns -1.
        if(adpsc == null || adpsc.length() <= 0) {
            return ;
        }

        for (int i=0; i<adpsc.length(); i++) {
            JSONObject adps = adpsc.optJSONObject(i);
            if(adps == null) {
                continue;
            }

            // An entry needs both keys. Non-object items, entries missing a key, a PositionType
            // read as -1 and a non-object Data are all skipped without error.
            if(!adps.has("PositionType") || !adps.has("Data")) {
                continue;
            }

            // optInt falls back to -1 when the value cannot be read as an int, and that -1 marks
            // the entry to skip.
            int otp = adps.optInt("PositionType", -1);
            JSONObject pdata = adps.optJSONObject("Data");
            if(otp == -1) {
                continue;
            }
            if(pdata == null) {
                continue;
            }

            // Only non-empty maps are stored; a later entry with the same PositionType replaces an
            // earlier one.
            AdPositionMap posi = new AdPositionMap(pdata);
            if(!posi.isEmpty()) {
                positionConfigs.put(otp, posi);
            }
        }
    }

    /**
     * Draws one slot from list in proportion to its weight. It returns null for a null list, an
     * empty list, or a list whose weights are all zero or negative.
     */
    public AdSlot pickWeighted(List<AdSlot> list) {
        if (list == null) {
            return null;
        }

        int[] weight = new int[list.size()];
        int total = 0;
        for (int i=0; i<list.size(); i++) {
            // Slots with a weight of zero or less keep 0 in the array, so pickWeightedIndex can
            // never return them.
            if (list.get(i).getWeight() > 0) {
                weight[i] = list.get(i).getWeight();
                total += weight[i];
            }
        }
        // Both checks keep pickWeightedIndex from calling nextInt with a zero sum.
        if (weight.length == 0 || total == 0) {
            return null;
        }
        int index = pickWeightedIndex(weight);
        return list.get(index);
    }

    public AdPositionMap getPosition(int type) {
        return positionConfigs.get(type);
    }

    /**
     * Returns null when the type was never configured; otherwise returns whatever the map holds
     * for pos.
     */
    public AdPositionList getPlatformGroup(int type, String pos) {
        AdPositionMap atm = getPosition(type);
        if(atm == null) {
            return null;
        }
        return atm.getPositionGroup(pos);
    }
    /**
     * Same two-step lookup as getItem, but takes the group's first slot rather than one selected
     * by id.
     */
    public AdSlot getPlatform(int type, String pos) {
        AdPositionMap atm = getPosition(type);
        if(atm == null) {
            return null;
        }
        AdPositionList apl = atm.getPositionGroup(pos);
        if(apl == null) {
            return null;
        }
        AdSlot adsl = apl.first();
        return adsl;
    }

    public boolean isEmpty() {
        return positionConfigs.isEmpty();
    }

    /**
     * index is a slot id passed to getPositionById, not a list position; the pick methods ask for
     * ids 1, 2 and 4.
     */
    public AdSlot getItem(int type, String pos, int index) {
        AdPositionMap atm = getPosition(type);
        if(atm == null) {
            return null;
        }
        AdPositionList apl = atm.getPositionGroup(pos);
        if(apl == null) {
            return null;
        }
        AdSlot adsl = apl.getPositionById(index);
        return adsl;
    }

    /**
     * An empty string stands for any missing type, group or slot.
     */
    public String getItemName(int type, String pos, int index) {
        AdSlot adsl = getItem(type, pos, index);
        if(adsl == null) {
            return "";
        }
        else {
            return adsl.getName();
        }
    }

    public String getItemCode(int type, String pos, int index) {
        AdSlot adsl = getItem(type, pos, index);
        if(adsl == null) {
            return "";
        }
        else {
            return adsl.getCode();
        }
    }

    /**
     * Weighted banner pick. For slot weights 3, 2 and 0, the total is 5; rand 7 gives key 2, and
     * rand 10 gives 0, which becomes 5. With priority order kept, keys 1-3 map to the first slot's
     * platform and keys 4-5 to the second.
     */
    public synchronized int pickBannerPlatform(int rand, String pos) {
        List<AdSlot> adslots = new ArrayList<>();
        // slots 1, 2 and 4 come from position type 10, else from type 0
        AdSlot adsl0 = getItem(10, pos, 1);
        if(adsl0 == null) {
            adsl0 = getItem(0, pos, 1);
        }
        if(adsl0 != null) {adslots.add(adsl0);}
        // A missing slot counts as weight 0, so it drops out of the total and of the modulo below.
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();

        AdSlot adsl1 = getItem(10, pos, 2);
        if(adsl1 == null) {
            adsl1 = getItem(0, pos, 2);
        }
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();

        AdSlot adsl2 = getItem(10, pos, 4);
        if(adsl2 == null) {
            adsl2 = getItem(0, pos, 4);
        }
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        // platform 1 (GDT) is the default
        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "banner未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        // Java's % keeps the sign of rand, so a negative rand gives a negative key that is never
        // in the table, and the method returns 1 after the rebuild.
        int ctl = rand % (adw0 + adw1 + adw2);
        // The table keys start at 1, so a remainder of 0 is mapped to the top key and stays in
        // range.
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }

        // The cached table is reused only when the same pos built it and already holds this key;
        // the slots gathered above are then not read.
        if(!bannerWeights.isEmpty() && bannerWeights.containsKey(ctl) && samePos(pos, bannerWeightsPos)) {
            return bannerWeights.get(ctl);
        }
        else {
            // The position is recorded before the empty check, so the next call for this pos
            // rebuilds again if the table stays empty.
            bannerWeights.clear();
            bannerWeightsPos = pos;

            if(adslots.size() == 0) {
                return 1;
            }

            // Sorts slots by ascending priority, so lower priority values get the lowest keys.
            Collections.sort(adslots, new Comparator<AdSlot>() {
                private int compareSlots(AdSlot lhs, AdSlot rhs) {
                    if (lhs.getPriority() >= rhs.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                @Override
                public int compare(AdSlot obj, AdSlot obj2) {
                    return compareSlots(obj, obj2);
                }


            });

            // each weight unit maps a consecutive key to the slot's platform
            for (int i=0; i<adslots.size(); i++) {
                AdSlot asl = adslots.get(i);
                if(asl != null) {
                    // The current table size is the offset. Each slot's keys continue from the
                    // previous slot's, so the keys stay contiguous from 1 to the sum of positive
                    // weights.
                    int totalw = bannerWeights.size();
                    if(asl.getWeight() > 0) {
                        for (int j=1; j<= asl.getWeight(); j++) {
                            bannerWeights.put(j + totalw, asl.getPlatformId());
                        }
                    }
                }
            }
            NSLog.d("ad", "banner platform weight:" + bannerWeights);
            // A slot with a negative weight still adds to the total used for ctl but gets no keys,
            // so ctl can fall outside the table; the method then returns 1.
            if(!bannerWeights.isEmpty() && bannerWeights.containsKey(ctl)) {
                return bannerWeights.get(ctl);
            }
            else {
                return 1;
            }
        }
    }
    /**
     * Weighted interstitial pick, using the same key scheme as pickBannerPlatform with its own
     * table and cached position.
     */
    public synchronized int pickInterstitialPlatform(int rand, String pos) {
        List<AdSlot> adslots = new ArrayList<>();
        // Slot id 1 is searched in types 12, 11, 7 and then 1, while slot ids 2 and 4 are searched
        // only in types 12 and 7.
        AdSlot adsl0 = getItem(12, pos, 1);
        if(adsl0 == null) {
            adsl0 = getItem(11, pos, 1);
            if(adsl0 == null) {
                adsl0 = getItem(7, pos, 1);
                if(adsl0 == null) {
                    adsl0 = getItem(1, pos, 1);
                }
            }
        }
        if(adsl0 != null) {adslots.add(adsl0);}
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();

        AdSlot adsl1 = getItem(12, pos, 2);
        if(adsl1 == null) {
            adsl1 = getItem(7, pos, 2);
        }
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();

        AdSlot adsl2 = getItem(12, pos, 4);
        if(adsl2 == null) {
            adsl2 = getItem(7, pos, 4);
        }
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        // Only the combined weight of the three slots is checked, so slots that are present with
        // weight 0 also lead to the default 1.
        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "插屏未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        int ctl = rand % (adw0 + adw1 + adw2);
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }

        // The cached table is hit only when the key exists and the position is unchanged; a
        // different pos always triggers a full rebuild.
        if(!interstitialWeights.isEmpty() && interstitialWeights.containsKey(ctl) && samePos(pos, interstitialWeightsPos)) {
            return interstitialWeights.get(ctl);
        }
        else {
            interstitialWeights.clear();
            interstitialWeightsPos = pos;
            if(adslots.size() == 0) {
                return 1;
            }

            Collections.sort(adslots, new Comparator<AdSlot>() {
                private int compareSlots(AdSlot lhs, AdSlot rhs) {
                    if (lhs.getPriority() >= rhs.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                @Override
                public int compare(AdSlot obj, AdSlot obj2) {
                    return compareSlots(obj, obj2);
                }


            });

            // For example, slot weights of 1 and 4 in priority order produce keys 1 for the first
            // platform and keys 2 to 5 for the second.
            for (int i=0; i<adslots.size(); i++) {
                AdSlot asl = adslots.get(i);
                if(asl != null) {
                    int totalw = interstitialWeights.size();
                    if(asl.getWeight() > 0) {
                        for (int j=1; j<= asl.getWeight(); j++) {
                            interstitialWeights.put(j + totalw, asl.getPlatformId());
                        }
                    }
                }
            }
            NSLog.d("ad", "interstitial platform weight:" + interstitialWeights);
            if(!interstitialWeights.isEmpty() && interstitialWeights.containsKey(ctl)) {
                return interstitialWeights.get(ctl);
            }
            else {
                return 1;
            }
        }
    }

    /**
     * Weighted splash pick: each of slot ids 1, 2 and 4 comes from type 9, or from type 2 when
     * type 9 lacks it.
     */
    public synchronized int pickSplashPlatform(int rand, String pos) {
        List<AdSlot> adslots = new ArrayList<>();
        AdSlot adsl0 = getItem(9, pos, 1);
        if(adsl0 == null) {
            adsl0 = getItem(2, pos, 1);
        }
        if(adsl0 != null) {adslots.add(adsl0);}
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();

        AdSlot adsl1 = getItem(9, pos, 2);
        if(adsl1 == null) {
            adsl1 = getItem(2, pos, 2);
        }
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();

        AdSlot adsl2 = getItem(9, pos, 4);
        if(adsl2 == null) {
            adsl2 = getItem(2, pos, 4);
        }
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "开屏未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        int ctl = rand % (adw0 + adw1 + adw2);
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }

        // The cached table is reused under the same position-and-key rule as the banner and
        // interstitial picks.
        if(!splashWeights.isEmpty() && splashWeights.containsKey(ctl) && samePos(pos, splashWeightsPos)) {
            return splashWeights.get(ctl);
        }
        else {
            splashWeights.clear();
            splashWeightsPos = pos;
            if(adslots.size() == 0) {
                return 1;
            }

            Collections.sort(adslots, new Comparator<AdSlot>() {
                private int compareSlots(AdSlot lhs, AdSlot rhs) {
                    if (lhs.getPriority() >= rhs.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                @Override
                public int compare(AdSlot obj, AdSlot obj2) {
                    return compareSlots(obj, obj2);
                }


            });

            for (int i=0; i<adslots.size(); i++) {
                AdSlot asl = adslots.get(i);
                if(asl != null) {
                    int totalw = splashWeights.size();
                    if(asl.getWeight() > 0) {
                        for (int j=1; j<= asl.getWeight(); j++) {
                            splashWeights.put(j + totalw, asl.getPlatformId());
                        }
                    }
                }
            }
            NSLog.d("ad", "splash platform weight:" + splashWeights);
            if(!splashWeights.isEmpty() && splashWeights.containsKey(ctl)) {
                return splashWeights.get(ctl);
            }
            else {
                return 1;
            }
        }
    }

    /**
     * Weighted reward pick from type 8 slots alone. Unlike the banner, interstitial and splash
     * picks, this method is not declared synchronized, although it clears and refills the shared
     * rewardWeights table.
     */
    public int pickRewardPlatform(int rand, String pos) {
        List<AdSlot> adslots = new ArrayList<>();
        AdSlot adsl0 = getItem(8, pos, 1);
        if(adsl0 != null) {adslots.add(adsl0);}
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();

        AdSlot adsl1 = getItem(8, pos, 2);
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();

        AdSlot adsl2 = getItem(8, pos, 4);
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "激励未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        int ctl = rand % (adw0 + adw1 + adw2);
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }

        // The cached table is returned early, so the rebuild below runs only on a position change
        // or a missing key.
        if(!rewardWeights.isEmpty() && rewardWeights.containsKey(ctl) && samePos(pos, rewardWeightsPos)) {
            return rewardWeights.get(ctl);
        }
        // The table is cleared before the empty check, so an empty slot list leaves an empty table
        // behind.
        rewardWeights.clear();
        rewardWeightsPos = pos;
        if(adslots.size() == 0) {
            return 1;
        }

        Collections.sort(adslots, new Comparator<AdSlot>() {
            private int compareSlots(AdSlot lhs, AdSlot rhs) {
                if (lhs.getPriority() >= rhs.getPriority()) {
                    return 1;
                } else {
                    return -1;
                }
            }
            @Override
            public int compare(AdSlot obj, AdSlot obj2) {
                return compareSlots(obj, obj2);
            }


        });

        for (int i=0; i<adslots.size(); i++) {
            AdSlot asl = adslots.get(i);
            if(asl != null) {
                int totalw = rewardWeights.size();
                if(asl.getWeight() > 0) {
                    for (int j=1; j<= asl.getWeight(); j++) {
                        rewardWeights.put(j + totalw, asl.getPlatformId());
                    }
                }
            }
        }
        NSLog.d("ad", "reward platform weight:" + rewardWeights);
        if(!rewardWeights.isEmpty() && rewardWeights.containsKey(ctl)) {
            return rewardWeights.get(ctl);
        }
        else {
            return 1;
        }
    }

    /**
     * Weighted reward-native pick: each of slot ids 1, 2 and 4 comes from type 8, or from type 4
     * when type 8 lacks it.
     */
    public int pickRewardNativePlatform(int rand, String pos) {
        List<AdSlot> adslots = new ArrayList<>();
        AdSlot adsl0 = getItem(8, pos, 1);
        if(adsl0 == null) {
            adsl0 = getItem(4, pos, 1);
        }
        if(adsl0 != null) {adslots.add(adsl0);}
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();
        AdSlot adsl1 = getItem(8, pos, 2);
        if(adsl1 == null) {
            adsl1 = getItem(4, pos, 2);
        }
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();
        AdSlot adsl2 = getItem(8, pos, 4);
        if(adsl2 == null) {
            adsl2 = getItem(4, pos, 4);
        }
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "预加载激励未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        // The key is worked out as in the other picks: a remainder of 0 becomes the total weight,
        // and a negative rand gives a key that cannot match.
        int ctl = rand % (adw0 + adw1 + adw2);
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }
        // the weight table is not looked up first and is rebuilt here
        rewardNativeWeights.clear();
            if(adslots.size() == 0) {
                return 1;
            }

            Collections.sort(adslots, new Comparator<AdSlot>() {
                private int compareSlots(AdSlot lhs, AdSlot rhs) {
                    if (lhs.getPriority() >= rhs.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                @Override
                public int compare(AdSlot obj, AdSlot obj2) {
                    return compareSlots(obj, obj2);
                }


            });

            for (int i=0; i<adslots.size(); i++) {
                AdSlot asl = adslots.get(i);
                if(asl != null) {
                    int totalw = rewardNativeWeights.size();
                    if(asl.getWeight() > 0) {
                        for (int j=1; j<= asl.getWeight(); j++) {
                            rewardNativeWeights.put(j + totalw, asl.getPlatformId());
                        }
                    }
                }
            }
            NSLog.d("ad", "rewardnative platform weight:" + rewardNativeWeights);
            if(!rewardNativeWeights.isEmpty() && rewardNativeWeights.containsKey(ctl)) {
                return rewardNativeWeights.get(ctl);
            }
            else {
                return 1;
            }

    }

    /**
     * Weighted native-custom pick from type 5 slots, identified by posid; it is not declared
     * synchronized.
     */
    public int pickNativeCustomPlatform(int rand, String posid) {
        List<AdSlot> adslots = new ArrayList<>();
        AdSlot adsl0 = getItem(5, posid, 1);
        if(adsl0 != null) {adslots.add(adsl0);}
        int adw0 = adsl0 == null ? 0 : adsl0.getWeight();
        AdSlot adsl1 = getItem(5, posid, 2);
        if(adsl1 != null) {adslots.add(adsl1);}
        int adw1 = adsl1 == null ? 0 : adsl1.getWeight();
        AdSlot adsl2 = getItem(5, posid, 4);
        if(adsl2 != null) {adslots.add(adsl2);}
        int adw2 = adsl2 == null ? 0 : adsl2.getWeight();

        if(adw0 == 0 && adw1 == 0 && adw2 == 0) {
            NSLog.e("ad", "原生自未找到任何平台,返回默认GDT", new Exception(""));
            return 1;
        }

        int ctl = rand % (adw0 + adw1 + adw2);
        if(ctl == 0) {
            ctl = adw0 + adw1 + adw2;
        }

        // On a cache miss the table is cleared and the position recorded, and the code then falls
        // through to the rebuild below.
        if(!nativeCustomWeights.isEmpty() && nativeCustomWeights.containsKey(ctl) && samePos(posid, nativeCustomWeightsPos)) {
            return nativeCustomWeights.get(ctl);
        }
        else {
            nativeCustomWeights.clear();
            nativeCustomWeightsPos = posid;
        }

        // adslots holds only the slots found, so it is empty only when all three lookups returned
        // null.
        if(adslots.size() == 0) {
            return 1;
        }

        Collections.sort(adslots, new Comparator<AdSlot>() {
            private int compareSlots(AdSlot lhs, AdSlot rhs) {
                if (lhs.getPriority() >= rhs.getPriority()) {
                    return 1;
                } else {
                    return -1;
                }
            }
            @Override
            public int compare(AdSlot obj, AdSlot obj2) {
                return compareSlots(obj, obj2);
            }


        });

        // The keys are laid out from 1 in ascending priority order, and the key worked out above
        // is then looked up once in the new table.
        for (int i=0; i<adslots.size(); i++) {
            AdSlot asl = adslots.get(i);
            if(asl != null) {
                int totalw = nativeCustomWeights.size();
                if(asl.getWeight() > 0) {
                    for (int j=1; j<= asl.getWeight(); j++) {
                        nativeCustomWeights.put(j + totalw, asl.getPlatformId());
                    }
                }
            }
        }
        NSLog.d("ad", "native custom platform weight:" + nativeCustomWeights);
        if(!nativeCustomWeights.isEmpty() && nativeCustomWeights.containsKey(ctl)) {
            return nativeCustomWeights.get(ctl);
        }
        else {
            return 1;
        }
    }
}
