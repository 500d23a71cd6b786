/*
 * Robolectric tests that request native self-render ads through ADShow.addNativeCustom,
 * adNativeCustom and addNativeCustomList, across the GDT, TT and FAD platforms. They also cover
 * the list adapters that mix loaded ads into data rows. The first test runs a fixed order of
 * requests with one ADShow instance, re-seeding the platform counter between steps, so each step
 * depends on the ones before it. Helpers drive the main looper until the listener has the expected
 * number of events or an image view has the server's 64 by 64 bitmap, then walk the view tree for
 * texts and the close button.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.calvoria.ij.h.widget.NativeCustomBaseAdapter;
import com.calvoria.ij.h.widget.NativeCustomRecyclerAdapter;
import com.calvoria.stub.api.AdApiServer;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 原生自渲染：ADShow.addNativeCustom / adNativeCustom 经平台选择到 GDT / TT / FAD，
 * 以及 addNativeCustomList 经列表适配器上屏，再回到调用方的 listener
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowNativeCustomTest {
    private static AdApiServer server;

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final ADNativeCustomListener listener = new ADNativeCustomListener() {
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onClose(int index, View view) { events.add("close " + index); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // demo 的数据，另加媒体 "nogdt"：没有 GDT 的 AppID，GDT 的原生自渲染答无广告
        JSONObject data = new JSONObject(AdApiServer.data());
        // Deep copy of demo through a string round trip, so emptying AppIDs does not touch the
        // demo medium.
        JSONObject nogdt = new JSONObject(data.getJSONObject("media").getJSONObject("demo").toString());
        nogdt.put("AppID", "");
        JSONArray positions = nogdt.getJSONArray("Positions");
        for (int i = 0; i < positions.length(); i++) {
            // Only position type 5 loses its GDT AppID, so other ad types for this medium stay
            // unchanged.
            if (positions.getJSONObject(i).getInt("PositionType") == 5) {
                positions.getJSONObject(i).getJSONObject("Data").getJSONArray("GroupIndex").getJSONObject(0).put("AppID", "");
            }
        }
        data.getJSONObject("media").put("nogdt", nogdt);
        server = AdApiServer.start(data.toString());
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void nativeCustomOnEveryPlatform() throws Exception {
        ADShow.init("demo", activity);
        ADShow ad = ADShow.getInstance();

        // 第1次 → GDT(权重 GDT 1..50 / TT 51..80 / FAD 81..100)，原生版本1 → NativeCustomAd2 (NativeAD)，三条广告(三种模板)，可关闭
        FrameLayout container = container();
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT; 3 is the number of ads asked
        // for, which gives the three child views checked below.
        ADShow.ADNativeCustom custom = ad.addNativeCustom(activity, -1, -2, container, true, true, 3, "GroupIndex", listener);
        waitFor(1);
        assertEquals("[success]", events.toString());
        // The container's first child holds one view per ad, in order, each using a different
        // layout class.
        ViewGroup list = (ViewGroup) container.getChildAt(0);
        assertEquals(3, list.getChildCount());
        assertTrue(list.getChildAt(0) instanceof AdNative2Image2Text);
        assertTrue(list.getChildAt(1) instanceof AdNative1Image2Text);
        assertTrue(list.getChildAt(2) instanceof AdNative3Image);
        // The third ad carries item index 2 in its title.
        assertTrue(texts(list.getChildAt(2)).contains("GDT ad gdt-5 #2"));
        // The image comes from the server asynchronously, so hasServedImage waits for it instead
        // of checking once.
        assertTrue(hasServedImage(((AdNative2Image2Text) list.getChildAt(0)).imageView));

        // 关闭按钮：移除该条，listener 得到它的下标
        clickClose((ViewGroup) list.getChildAt(1));
        assertEquals("[success, close 1]", events.toString());
        assertEquals(2, list.getChildCount());

        custom.setVisible(false);
        assertEquals(View.GONE, container.getVisibility());
        // destroy empties the container but keeps custom usable for the reloads below.
        custom.destroy();
        assertEquals(0, container.getChildCount());

        // 首次 loadAd：同一广告重新拉取
        events.clear();
        custom.loadAd(1);
        waitFor(1);
        assertEquals("[success]", events.toString());
        // One ad was requested, so its title carries index 0.
        assertTrue(texts(container).contains("GDT ad gdt-5 #0"));

        // 再次 loadAd：重新选平台，第2次 → GDT，原生版本2 → NativeCustomAd3 (NativeUnifiedAD)
        events.clear();
        ADShow.setNativeVersion(activity, 2);
        // Two ads are requested, so the second view carries index 1.
        custom.loadAd(2);
        waitFor(1);
        assertEquals("[success]", events.toString());
        list = (ViewGroup) container.getChildAt(0);
        assertTrue(texts(list.getChildAt(1)).contains("GDT ad gdt-5 #1"));
        // With native version 2 each ad view is a NativeAdContainer, which clickClose searches the
        // same way.
        clickClose((NativeAdContainer) list.getChildAt(1));
        assertEquals("[success, close 1]", events.toString());
        assertEquals(1, list.getChildCount());

        // 第51次 → TT，NativeCustomAd4
        events.clear();
        pick(51);
        FrameLayout ttContainer = container();
        // A null group name is accepted; the container is 100 high.
        ad.addNativeCustom(activity, -1, 100, ttContainer, true, false, 1, null, listener);
        waitFor(1);
        assertEquals("[success]", events.toString());
        // toString joins the list, so tt-5 only has to appear inside some text, not equal a whole
        // entry.
        assertTrue(texts(ttContainer).toString().contains("tt-5"));

        // 第81次 → FAD，NativeCustomAd (FADNative 从广告 API 取数据)，指定位置：浮层容器加到窗口
        events.clear();
        pick(81);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // No container is passed; a floating container is appended to the content frame, which the
        // child count below checks.
        ADShow.ADNativeCustom window = ad.adNativeCustom(activity, 300, 100, 10, 20, true, true, 1, "GroupIndex", listener);
        waitFor(1);
        assertEquals("[success]", events.toString());
        assertEquals(before + 1, content.getChildCount());
        ViewGroup floating = (ViewGroup) content.getChildAt(before);
        assertTrue(hasServedImage(((AdNative2Image2Text) floating.getChildAt(0)).imageView));
        // destroy removes the floating container from the content frame again.
        window.destroy();
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void gdtNoAdFallsBackToTt() throws Exception {
        ADShow.init("nogdt", activity);
        FrameLayout container = container();
        ADShow.getInstance().addNativeCustom(activity, -1, -2, container, true, false, 1, "GroupIndex", listener);
        waitFor(1);
        assertEquals("[success]", events.toString());
        // The TT position code shows that the request fell back from GDT.
        assertTrue(texts(container).toString().contains("tt-5"));
    }

    @Test
    public void nativeCustomListThroughAdapters() throws Exception {
        ADShow.init("demo", activity);
        final List<NativeADDataRef> loaded = new ArrayList<>();
        ADShow.ADNativeCustomList customList = ADShow.getInstance().addNativeCustomList(activity, new ADNativeCustomListListener() {
            public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
            public void onLoaded(List<NativeADDataRef> list) { loaded.addAll(list); events.add("loaded " + list.size()); }
        });
        // Two ads are asked for, and the listener reports how many arrived.
        customList.loadAd(2);
        waitFor(1);
        assertEquals("[loaded 2]", events.toString());
        // Keys are list positions: the first ad goes at 1 and the second at 3.
        Map<Integer, NativeADDataRef> positions = new HashMap<>();
        positions.put(1, loaded.get(0));
        positions.put(3, loaded.get(1));

        // ListView 的适配器：数据 a b c d，广告插在第1、3位
        NativeCustomBaseAdapter base = new NativeCustomBaseAdapter(activity) {
            public View bindToViewHolder(int position, View convertView, ViewGroup parent) {
                TextView text = new TextView(activity);
                text.setText(String.valueOf(getItem(position)));
                return text;
            }
        };
        List<Object> data = new ArrayList<Object>(Arrays.asList("a", "b", "c", "d"));
        // Setting the same list twice must keep all four items, as the count below shows.
        base.setData(data);
        // 同一列表再设一次，数据不丢
        base.setData(data);
        base.setAdPosition(positions, true);
        // 4 data items plus 2 ads gives 6 rows.
        assertEquals(6, base.getCount());
        assertTrue(base.isAd(1));
        assertTrue(texts(base.getView(1, null, null)).contains("GDT ad gdt-5 #0"));
        AdNative1Image2Text second = (AdNative1Image2Text) base.getView(3, null, null);
        assertTrue(texts(second).contains("GDT ad gdt-5 #1"));
        // 广告按钮：点击移除该条
        second.buttonView.performClick();
        assertEquals(5, base.getCount());
        // 移除后广告位置随之前移：第3位已是数据 c
        assertTrue(base.isAd(1));
        assertFalse(base.isAd(3));

        // RecyclerView 的适配器
        NativeCustomRecyclerAdapter recycler = new NativeCustomRecyclerAdapter(activity) {
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                return new RecyclerView.ViewHolder(new TextView(activity)) { };
            }

            public void bindToViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }
        };
        recycler.setData(new ArrayList<Object>(Arrays.asList("a", "b", "c", "d")));
        recycler.setAdPosition(positions, false);
        // The same 4 items and 2 ads give 6 rows here too.
        assertEquals(6, recycler.getItemCount());
        // The view type of position 3 selects the ad holder, so binding that position fills it
        // with the second ad.
        RecyclerView.ViewHolder adHolder = recycler.onCreateViewHolder(new FrameLayout(activity), recycler.getItemViewType(3));
        recycler.onBindViewHolder(adHolder, 3);
        assertTrue(texts(adHolder.itemView).contains("GDT ad gdt-5 #1"));
    }

    // 第 times 次取原生自渲染平台
    private void pick(int times) {
        // commit writes synchronously, so the counter is stored before the next request reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ij_nativecustom_times", times).commit();
    }

    private FrameLayout container() {
        FrameLayout container = new FrameLayout(activity);
        // Appended to the content frame at full width with wrap-content height.
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    // 驱动主线程，等 listener 收到 count 个事件（FAD 走 HTTP 线程）
    private void waitFor(int count) throws InterruptedException {
        // Up to 100 rounds of 200 ms looper time and 20 ms real sleep, for callbacks from both the
        // main thread and HTTP threads.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // One more 200 ms advance after the count is reached, so tasks posted by the callback also
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // 驱动主线程，等图片视图拿到广告 API 服务(stand-in)画的 64x64 图
    private static boolean hasServedImage(ImageView view) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds, idling the looper so the decoded bitmap can
        // be set on the view.
        for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The 64 px width tells the server's image apart from any other bitmap the view might
        // hold.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
    }

    // 广告视图里的关闭按钮(╳)
    private static void clickClose(ViewGroup adView) {
        // Only direct children are searched, so a close button nested deeper ends in the
        // AssertionError below.
        for (int i = 0; i < adView.getChildCount(); i++) {
            View child = adView.getChildAt(i);
            if (child instanceof TextView && "╳".equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no close button");
    }

    /**
     * Depth-first collection of the text of every TextView, including subclasses such as Button,
     * in child order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
