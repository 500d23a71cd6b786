/*
 * Tests ADShow's native video ads in three forms: a block of several ads in a container, a list of
 * ad data shown through a RecyclerView adapter, and a paster with play callbacks. As in the other
 * suites, one local ad API server per class supplies its base URL through a system property. Each
 * test gets a freshly set-up activity and ADShow.init("demo"). Tests advance Robolectric's main
 * looper and then check several things: the event strings, the view classes in the rendered
 * layout, and whether the video ad data reports playing across onStop, onResume and destroy.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2I2T;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.calvoria.ij.h.widget.NativeMediaRecyclerAdapter;
import com.calvoria.stub.api.AdApiServer;
import com.qq.e.ads.nativ.NativeMediaADData;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 小视频、小视频列表与贴片：ADShow.addNativeMedia / addNativeMediaList / addNativeMediaPaster 到 GDT 原生视频的 stand-in，
 * 再回到调用方的 listener 与界面
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowNativeMediaTest {
    private static AdApiServer server;

    private Activity activity;
    /**
     * Listeners append one string per callback, so a sequence is compared in one assertEquals on
     * toString().
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdApiServer.start();
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADShow.init("demo", activity);
    }

    @Test
    public void nativeMedia() {
        // The container is attached to the live window through container(), so the ad views have a
        // parent that gets laid out.
        FrameLayout container = container();
        // The count of 4 yields the four views checked below; the listener logs onClose with the
        // closed view's index.
        ADShow.ADNativeMedia media = ADShow.getInstance().addNativeMedia(activity, container, true, true, false, 4, new ADNativeMediaListener() {
            public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
            public void onSuccess() { events.add("success"); }
            public void onClose(int index, View view) { events.add("close " + index); }
        });
        // Runs the main looper for 200 ms of simulated time, so loading completes and onSuccess
        // fires before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[success]", events.toString());
        // 4 条：视频、双图双文、三图、单图双文，竖排
        LinearLayout list = (LinearLayout) container.getChildAt(0);
        assertEquals(4, list.getChildCount());
        // The first view is the video ad, laid out with the two-image two-text view; its title
        // comes from the gdt-5 slot.
        AdNative2Image2Text video = (AdNative2Image2Text) list.getChildAt(0);
        assertEquals("GDT ad gdt-5 #0", video.titleView.getText().toString());
        assertTrue(list.getChildAt(2) instanceof AdNative3Image);
        assertTrue(list.getChildAt(3) instanceof AdNative1Image2Text);
        // 视频素材加载完成后绑定到 MediaView 并播放
        assertEquals(View.VISIBLE, video.mediaView.getVisibility());
        assertEquals("GDT ad gdt-5 #0", ((TextView) video.mediaView.getChildAt(0)).getText().toString());
        // mediaAd is a private field of the view, so it is read by reflection to check playback on
        // the bound ad data.
        NativeMediaADData ad = (NativeMediaADData) field(video, "mediaAd");
        assertTrue(ad.isPlaying());

        // onStop pauses the bound video and onResume starts it again, as isPlaying shows.
        media.onStop();
        assertTrue(!ad.isPlaying());
        media.onResume();
        assertTrue(ad.isPlaying());
        media.setVolumeOn(true);

        // Hiding acts on the caller's container, which is shown again before the close click
        // below.
        media.setVisible(false);
        assertEquals(View.GONE, container.getVisibility());
        media.setVisible(true);

        // 关闭第 2 条
        ((AdNative2Image2Text) list.getChildAt(1)).buttonView.performClick();
        // Closing the second view reports index 1 to onClose and removes it, so three views
        // remain.
        assertEquals("[success, close 1]", events.toString());
        assertEquals(3, list.getChildCount());

        media.destroy();
        // destroy leaves the container empty.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void nativeMediaListInRecyclerView() {
        // Final so the anonymous listener can add the loaded ad data to it.
        final List<NativeMediaADData> ads = new ArrayList<>();
        ADShow.getInstance().addNativeMediaList(activity, new ADNativeMediaListListener() {
            public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
            public void onLoaded(List<NativeMediaADData> list) { events.add("loaded " + list.size()); ads.addAll(list); }
        }).loadAd(2);
        // Draining the looper lets the load finish, so onLoaded has logged two ads before the
        // adapter is built.
        shadowOf(getMainLooper()).idle();
        assertEquals("[loaded 2]", events.toString());

        NativeMediaRecyclerAdapter adapter = new NativeMediaRecyclerAdapter(activity) {
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                return new RecyclerView.ViewHolder(new TextView(activity)) { };
            }

            public void bindToViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }
        };
        // Three data items plus ads at rows 0 and 2 give 5 rows: ad, item 1, ad, item 3, item 4.
        // Data rows show their row position, as bindToViewHolder sets "item " + position.
        adapter.setData(new ArrayList<Object>(Arrays.asList("a", "b", "c")));
        Map<Integer, NativeMediaADData> positions = new HashMap<>();
        positions.put(0, ads.get(0));
        positions.put(2, ads.get(1));
        adapter.setAdPosition(positions, true, true);

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Without an item animator, a removal shows up in the next layout pass instead of running
        // an animation, so child counts are exact at once.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(getMainLooper()).idle();
        // The manual measure and layout at 480 by 8000 px gives the RecyclerView enough height to
        // lay out all five rows as children.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 8000);

        assertEquals(5, adapter.getItemCount());
        assertEquals(5, recyclerView.getChildCount());
        // Ad rows are ViewGroups whose first child is the ad view.
        AdNative2Image2Text video = (AdNative2Image2Text) ((ViewGroup) recyclerView.getChildAt(0)).getChildAt(0);
        assertEquals("GDT ad gdt-5 #0", video.titleView.getText().toString());
        assertEquals("item 1", ((TextView) recyclerView.getChildAt(1)).getText().toString());
        AdNative2Image2Text second = (AdNative2Image2Text) ((ViewGroup) recyclerView.getChildAt(2)).getChildAt(0);
        // The second ad data is shown in its own view with the #1 title.
        assertEquals("GDT ad gdt-5 #1", second.titleView.getText().toString());

        // 关闭按钮移除该条广告
        second.buttonView.performClick();
        // Measure and layout are repeated so that the removal shows up among the children.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 8000);
        // The close click removed one ad row from the adapter, leaving 4 rows.
        assertEquals(4, adapter.getItemCount());
        assertEquals(4, recyclerView.getChildCount());
        // 重新绑定时视频素材已加载：绑定到 MediaView 并播放
        video = (AdNative2Image2Text) ((ViewGroup) recyclerView.getChildAt(0)).getChildAt(0);
        // After rebinding, the first ad's video is shown in the MediaView and is playing again.
        assertEquals(View.VISIBLE, video.mediaView.getVisibility());
        assertTrue(ads.get(0).isPlaying());
        // The adapter forwards onStop and onResume to the ad data it holds, which pauses and then
        // restarts the video.
        adapter.onStop();
        assertTrue(!ads.get(0).isPlaying());
        adapter.onResume();
        assertTrue(ads.get(0).isPlaying());
        adapter.onDestroy();
        // onDestroy empties the MediaView of the bound video.
        assertEquals(0, video.mediaView.getChildCount());
    }

    @Test
    public void nativeMediaPaster() {
        FrameLayout container = container();
        // The paster goes into the caller's container; its listener only reports play events.
        ADShow.ADNativeMediaPaster paster = ADShow.getInstance().addNativeMediaPaster(activity, container, true, true, 2, new ADNativeMediaPasterListener() {
            public void onPlayStart() { events.add("start"); }
            public void onPlayStop() { events.add("stop"); }
            public void onPlayComplete() { events.add("complete"); }
            public void onPlayError(ADError error) { events.add("error " + error.getErrorCode()); }
        });
        shadowOf(getMainLooper()).idle();
        // Playback starts as soon as loading finishes, without any call from the test.
        assertEquals("[start]", events.toString());
        AdNative2I2T view = (AdNative2I2T) container.getChildAt(0);
        assertEquals(View.VISIBLE, view.mediaView.getVisibility());
        assertEquals("GDT ad gdt-5 #0", ((TextView) view.mediaView.getChildAt(0)).getText().toString());
        // While the video plays, the close button is hidden.
        assertEquals(View.GONE, view.buttonView.getVisibility());

        paster.onStop();
        paster.onResume();
        paster.setVolumeOn(true);
        shadowOf(getMainLooper()).idle();
        // onStop logs stop and onResume logs start again; setVolumeOn adds no event.
        assertEquals("[start, stop, start]", events.toString());

        // 播放完后显示关闭按钮
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        // After 16 simulated seconds playback has ended, onPlayComplete has fired and the close
        // button is visible.
        assertEquals("[start, stop, start, complete]", events.toString());
        assertEquals(View.VISIBLE, view.buttonView.getVisibility());
        view.buttonView.performClick();
        // Clicking close removes the paster view from the container.
        assertEquals(0, container.getChildCount());
    }

    /**
     * Adds an empty FrameLayout to the activity content, at full width and wrapped height, and
     * returns it for use as an ad container.
     */
    private FrameLayout container() {
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    /**
     * getDeclaredField only looks at the target's own class, not its superclasses. Any reflection
     * failure becomes an AssertionError, so the test fails instead of throwing a checked
     * exception.
     */
    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
