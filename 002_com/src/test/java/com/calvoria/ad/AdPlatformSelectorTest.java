package com.calvoria.ad;

import static org.junit.Assert.assertEquals;

import com.calvoria.stub.api.AdApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of AdPlatformSelector: weighted pick, position-type fallbacks, next platform. */
@RunWith(RobolectricTestRunner.class)
public class AdPlatformSelectorTest {
    private AdApiServer server;

    @Before
    public void startServer() throws Exception {
        // NSLog.e reports to the ad API server: point it at the stand-in.
        server = AdApiServer.start();
        // Points the logging calls at this test server instead of any real endpoint.
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * AppID and PositionCode are derived from the platform, for example "app1" and "pos1".
     */
    private static JSONObject slot(int platform, int weight, int order) throws Exception {
        return new JSONObject().put("Platform", platform).put("AppID", "app" + platform)
                .put("PositionCode", "pos" + platform).put("Weight", weight).put("Order", order);
    }

    /** One position type with the slots under the placement "GroupIndex". */
    private static JSONObject type(int positionType, JSONObject... slots) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : slots) {
            list.put(s);
        }
        return new JSONObject().put("PositionType", positionType)
                .put("Data", new JSONObject().put("GroupIndex", list));
    }

    private static AdPlatformSelector selector(JSONObject... types) {
        JSONArray data = new JSONArray();
        for (JSONObject t : types) {
            data.put(t);
        }
        return new AdPlatformSelector(data);
    }

    @Test
    public void weightedPickSplitsTheRangeInOrder() throws Exception {
        // TT comes first by Order: 1..70 -> TT, 71..100 -> GDT; a multiple of the total is the last unit.
        AdPlatformSelector s = selector(type(0, slot(1, 30, 2), slot(2, 70, 1)));
        assertEquals(2, s.pickBannerPlatform(1, "GroupIndex"));
        assertEquals(2, s.pickBannerPlatform(70, "GroupIndex"));
        assertEquals(1, s.pickBannerPlatform(71, "GroupIndex"));
        assertEquals(1, s.pickBannerPlatform(200, "GroupIndex"));
        // 101 wraps around to unit 1, back in TT's range.
        assertEquals(2, s.pickBannerPlatform(101, "GroupIndex"));
    }

    @Test
    public void positionTypesFallBackAndDefaultToGdt() throws Exception {
        // Banner takes a platform's slot of type 10 before its slot of type 0: GDT's weight 0 wins over 10.
        AdPlatformSelector s = selector(type(0, slot(1, 10, 1), slot(4, 10, 2)), type(10, slot(1, 0, 1)));
        // Platform 1's weight is 0 from type 10, so all 10 units belong to platform 4.
        assertEquals(4, s.pickBannerPlatform(5, "GroupIndex"));
        // Interstitial: 12, else 7 for TT; GDT from 11 or 1 as well.
        s = selector(type(7, slot(2, 10, 1)), type(1, slot(1, 0, 2)));
        // GDT's type-1 weight is 0, so all weight belongs to TT's type-7 slot.
        assertEquals(2, s.pickInterstitialPlatform(3, "GroupIndex"));
        // Reward native falls back to the preload type 4.
        s = selector(type(4, slot(4, 5, 1)));
        assertEquals(4, s.pickRewardNativePlatform(3, "GroupIndex"));
        // No weight anywhere, or an unknown placement: GDT.
        assertEquals(1, s.pickRewardPlatform(3, "GroupIndex"));
        assertEquals(1, s.pickBannerPlatform(3, "Other"));
    }

    @Test
    public void eachPlacementPicksByItsOwnWeights() throws Exception {
        // 同样的总权重：A 先 GDT，B 先 TT；A 建的权重表不能答 B
        JSONObject placements = new JSONObject()
                .put("A", new JSONArray().put(slot(1, 10, 1)).put(slot(2, 10, 2)))
                .put("B", new JSONArray().put(slot(2, 10, 1)).put(slot(1, 10, 2)));
        AdPlatformSelector s = selector(new JSONObject().put("PositionType", 0).put("Data", placements),
                new JSONObject().put("PositionType", 8).put("Data", placements));
        // Total weight 20 in both placements; count 5 falls in the first slot by Order.
        assertEquals(1, s.pickBannerPlatform(5, "A"));
        assertEquals(2, s.pickBannerPlatform(5, "B"));
        assertEquals(1, s.pickRewardPlatform(5, "A"));
        assertEquals(2, s.pickRewardPlatform(5, "B"));
    }

    @Test
    public void nextPlatformCyclesThroughTheOrder() throws Exception {
        // Interstitial order: type 12's slots, then GDT added from type 1 when the order lacks it.
        AdPlatformSelector s = selector(type(12, slot(2, 10, 1), slot(4, 10, 2)), type(1, slot(1, 10, 1)));
        assertEquals(4, s.interstitialNextPlatform("GroupIndex", 2));
        assertEquals(1, s.interstitialNextPlatform("GroupIndex", 4));
        assertEquals(2, s.interstitialNextPlatform("GroupIndex", 1));
        // A platform missing from the order gives -1.
        assertEquals(-1, s.interstitialNextPlatform("GroupIndex", 3));
        // Reward order is type 8's slots only.
        s = selector(type(8, slot(1, 10, 1), slot(2, 10, 2)));
        assertEquals(2, s.nextRewardPlatform("GroupIndex", 1));
        assertEquals(1, s.nextRewardPlatform("GroupIndex", 2));
        // An unknown placement has no order, so the result is -1.
        assertEquals(-1, s.nextRewardPlatform("Other", 1));
    }
}
