/*
 * Tests ADShow's native express ads end to end under Robolectric. A local ad API server starts
 * once for the class, and its base URL is published through the adshow.api.url system property.
 * Each test then initialises ADShow with "demo" on a fresh activity, requests ads and drains the
 * main looper so the load callbacks fire. It checks the recorded event strings and the view tree
 * the ads land in: a container, a window overlay, a ListView adapter or a RecyclerView adapter.
 * JUnit creates a new instance for each test, so the events and loaded lists start empty every
 * time.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.widget.NativeExpressBaseAdapter;
import com.calvoria.ij.h.widget.NativeExpressRecyclerAdapter;
import com.calvoria.stub.api.AdApiServer;
import com.qq.e.ads.nativ.NativeExpressADView;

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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 原生模板：ADShow.addNativeExpress / addNativeExpressList 到 GDT 的 NativeExpressAD（stand-in），再回到回调与容器/列表
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowNativeExpressTest {
    private static AdApiServer server;

    private Activity activity;
    /**
     * Each callback appends one short string, so a whole callback sequence is checked with a
     * single assertEquals on toString(), e.g. "[success, close GDT ad gdt-3 #0]".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled by the list listener's onLoaded; tests take views from it by index and place them
     * into adapters.
     */
    private final List<NativeExpressADView> loaded = new ArrayList<>();
    /**
     * Listener for ads placed in a container or window; onClose logs the closed view's title, so
     * the test can tell which of two ads was closed.
     */
    private final ADNativeExpressListener expressListener = new ADNativeExpressListener() {
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onClose(NativeExpressADView view) { events.add("close " + title(view)); }
    };
    /**
     * Listener for ad lists; onLoaded both logs the count and keeps the views for later placement.
     */
    private final ADNativeExpressListListener listListener = new ADNativeExpressListListener() {
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onLoaded(List<NativeExpressADView> list) { events.add("loaded " + list.size()); loaded.addAll(list); }
        public void onClosed(NativeExpressADView view) { events.add("closed " + title(view)); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs before every @Before, so the property is already set when setUp calls
        // ADShow.init.
        server = AdApiServer.start();
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it has a window that
        // views can be added to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADShow.init("demo", activity);
    }

    @Test
    public void nativeExpressInContainer() {
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The container overload with an ad count of 2; the test later finds exactly two ad views
        // in the container's column.
        ADShow.ADNativeExpress ad = ADShow.getInstance().addNativeExpress(activity, 300, 200, container, true, false, 2, expressListener);
        // idleFor runs the queued main-looper tasks and any tasks delayed up to 200 ms; after that
        // the load has finished and onSuccess has fired.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[success]", events.toString());
        // 两条广告：竖排在容器的 LinearLayout 里，已渲染 gdt-3 的标题
        LinearLayout column = (LinearLayout) container.getChildAt(0);
        assertEquals(2, column.getChildCount());
        // With more than one ad, each ad view sits in the column and shows its title in its first
        // child, indexed from #0.
        NativeExpressADView first = (NativeExpressADView) column.getChildAt(0);
        assertEquals("GDT ad gdt-3 #0", title(first));
        assertEquals("GDT ad gdt-3 #1", title((NativeExpressADView) column.getChildAt(1)));

        // setAdSize takes dp; the expected pixel width is 100 times the display density, rounded.
        // For example, it is 100 at density 1.0 and 150 at density 1.5, checked on the first ad's
        // first child.
        ad.setAdSize(100, 50);
        assertEquals(Math.round(100 * activity.getResources().getDisplayMetrics().density), first.getChildAt(0).getLayoutParams().width);
        // Hiding acts on the caller's container itself, not on the ad views inside it.
        ad.setVisible(false);
        assertEquals(View.GONE, container.getVisibility());

        // 关闭一条：回调 onClose，容器里只剩另一条
        first.getChildAt(1).performClick();
        // The ad view's second child acts as its close button. Clicking it fires onClose with that
        // ad's title and removes only that view, so one ad is left in the column.
        assertEquals("[success, close GDT ad gdt-3 #0]", events.toString());
        assertEquals(1, column.getChildCount());

        // 再拉一条：回到可见，换成单条广告
        ad.loadAd(1);
        // A plain idle() is enough here; no delayed task has to pass.
        shadowOf(getMainLooper()).idle();
        // Reloading makes the container visible again. With a count of one, the single ad sits
        // directly in the container rather than in a column, and its title index restarts at #0.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("GDT ad gdt-3 #0", title((NativeExpressADView) container.getChildAt(0)));

        ad.destroy();
        // destroy removes every child from the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void nativeExpressListThroughAdapter() {
        // The list handle loads on demand, so no request is made until loadAd(2) runs.
        ADShow.ADNativeExpressList ad = ADShow.getInstance().addNativeExpressList(activity, false, listListener);
        ad.loadAd(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("[loaded 2]", events.toString());

        // 列表：数据 4 条，第 1、3 位插入广告
        NativeExpressBaseAdapter adapter = new NativeExpressBaseAdapter(activity) {
            // Only data rows are built here; ad rows come from the views mapped through
            // setAdPosition.
            public View bindToViewHolder(int position, View convertView, ViewGroup parent) {
                TextView text = new TextView(activity);
                text.setText((String) getItem(position));
                return text;
            }
        };
        adapter.setData(new ArrayList<Object>(Arrays.asList("item 0", "item 1", "item 2", "item 3")));
        // Keys are row positions in the combined list: 4 data items plus 2 ads give 6 rows, with
        // the ads at rows 1 and 3.
        Map<Integer, View> positions = new HashMap<>();
        positions.put(1, loaded.get(0));
        positions.put(3, loaded.get(1));
        adapter.setAdPosition(positions);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        activity.setContentView(listView);
        // Idle so the ListView's layout pass creates its row views before they are counted.
        shadowOf(getMainLooper()).idle();

        assertEquals(6, listView.getChildCount());
        assertEquals("item 0", ((TextView) listView.getChildAt(0)).getText().toString());
        // assertSame shows that the adapter returns the loaded ad view itself as the row, not a
        // wrapper around it.
        assertSame(loaded.get(0), listView.getChildAt(1));
        assertEquals("GDT ad gdt-3 #0", title(loaded.get(0)));
        assertEquals("GDT ad gdt-3 #1", title((NativeExpressADView) listView.getChildAt(3)));
        assertTrue(adapter.isAd(3));

        // Clicking the second ad's close child fires onClosed with that ad's title.
        loaded.get(1).getChildAt(1).performClick();
        assertEquals("[loaded 2, closed GDT ad gdt-3 #1]", events.toString());
        // Destroying the list handle empties the loaded ad views, as checked on the first one.
        ad.destory();
        assertEquals(0, loaded.get(0).getChildCount());
    }

    @Test
    public void nativeExpressInWindow() {
        // 位置形式（第6个参数传到 NativeExpressAd 的 isVideo）：视频模板位 gdt-6，窗口里的容器
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The starting child count lets the test find the one window view the ad adds and confirm
        // that destroy removes it again.
        int before = content.getChildCount();
        // Passing x 10 and y 20 instead of a container makes ADShow add its own view to the
        // activity's content.
        ADShow.ADNativeExpress ad = ADShow.getInstance().addNativeExpress(activity, 300, 200, 10, 20, true, true, 2, expressListener);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[success]", events.toString());
        assertEquals(before + 1, content.getChildCount());
        ViewGroup window = (ViewGroup) content.getChildAt(before);
        // The added view holds a ScrollView, whose only child is the LinearLayout column of ads.
        LinearLayout column = (LinearLayout) ((ScrollView) window.getChildAt(0)).getChildAt(0);
        assertEquals("GDT ad gdt-6 #1", title((NativeExpressADView) column.getChildAt(1)));

        ad.destroy();
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void nativeExpressListThroughRecyclerAdapter() {
        // Loads a single ad, which arrives as loaded.get(0) through the list listener.
        ADShow.getInstance().addNativeExpressList(activity, false, listListener).loadAd(1);
        shadowOf(getMainLooper()).idle();
        NativeExpressRecyclerAdapter adapter = new NativeExpressRecyclerAdapter(activity) {
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                return new RecyclerView.ViewHolder(new TextView(activity)) { };
            }
            public void bindToViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }
        };
        // Three data items plus one ad at row 1 give four rows.
        adapter.setData(new ArrayList<Object>(Arrays.asList("item 0", "item 1", "item 2")));
        Map<Integer, View> positions = new HashMap<>();
        positions.put(1, loaded.get(0));
        adapter.setAdPosition(positions);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, recyclerView.getChildCount());
        // Unlike the ListView adapter, the recycler adapter wraps each ad view in a FrameLayout
        // row.
        assertSame(loaded.get(0), ((FrameLayout) recyclerView.getChildAt(1)).getChildAt(0));
        assertEquals("GDT ad gdt-3 #0", title(loaded.get(0)));
        // Removing the ad row at position 1 leaves only the three data rows in the item count.
        adapter.removeADView(1, loaded.get(0));
        assertEquals(3, adapter.getItemCount());
    }

    /**
     * Reads the text of the ad view's first child, which holds the rendered title in every test
     * above.
     */
    private static String title(NativeExpressADView view) {
        return ((TextView) view.getChildAt(0)).getText().toString();
    }
}
