package com.elsarel.streamshow;

import static com.elsarel.streamshow.StreamViewTest.activity;
import static com.elsarel.streamshow.StreamViewTest.find;
import static com.elsarel.streamshow.StreamViewTest.idle;
import static com.elsarel.streamshow.StreamViewTest.master;
import static com.elsarel.streamshow.StreamViewTest.playing;
import static com.elsarel.streamshow.StreamViewTest.streamViews;
import static com.elsarel.streamshow.StreamViewTest.tap;
import static com.elsarel.streamshow.StreamViewTest.text;
import static com.elsarel.streamshow.StreamViewTest.urlStream;
import static com.elsarel.streamshow.StreamViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/** The monitor grid, opened from the bottom navigation, with streams of the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class MonitorTest {

    @Before
    public void startCamera() throws Exception {
        // Kept in StreamViewTest's static field, where the XM test below reads its NetIP port.
        StreamViewTest.cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void cleanUp() {
        StreamViewTest.end();
    }

    static FragmentStreamView openMonitor(String maxStreams, StreamItem... items) {
        // commit() writes synchronously, so the limit is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("max_streams", maxStreams).commit();
        // Streams are stored before the activity is built, so they are present when it starts.
        for (StreamItem item : items) {
            StreamViewTest.storage().addStreamItem(item);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        tap(R.id.multi_monitor);
        // The cast fails the test if the tap did not leave a FragmentStreamView as master.
        return (FragmentStreamView) master();
    }

    /** The stream names of the tiles by screen position, top left first. */
    static String tileAt(int left, int top) {
        // Offsets are those of the tile within its container and are compared exactly, so callers
        // pass values read from another tile; null means no tile sits there.
        for (StreamView view : streamViews()) {
            View tile = (View) view.getParent();
            if (tile.getLeft() == left && tile.getTop() == top) {
                return name(view);
            }
        }
        return null;
    }

    static String name(StreamView view) {
        // The greedy match drops everything up to the last slash: a URL ending in /profile_2?4
        // gives profile_2?4.
        return view.getUrl().replaceFirst(".*/", "");
    }

    /** Presses the middle of the tile of this stream view for ms milliseconds. */
    static void press(StreamView view, long ms) {
        View tile = (View) view.getParent();
        View cameras = find(R.id.camera_layout);
        // Adds camera_layout's offset to the tile's, giving the tile centre in the coordinates
        // handed to main_layout below.
        float x = cameras.getLeft() + tile.getLeft() + tile.getWidth() / 2f;
        float y = cameras.getTop() + tile.getTop() + tile.getHeight() / 2f;
        View main = find(R.id.main_layout);
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        SystemClock.sleep(0);
        try {
            // The hold is real time between down and up: 0 ms serves as a tap, 450 ms as a long
            // press.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Set<Integer> columns() {
        // Collects distinct left edges, so the size is the column count: four tiles in a 2 by 2
        // grid give 2.
        Set<Integer> lefts = new HashSet<>();
        for (StreamView view : streamViews()) {
            lefts.add(((View) view.getParent()).getLeft());
        }
        return lefts;
    }

    @Test
    public void pagesSwapsOpensTileAndGoesBack() {
        StreamItem[] items = new StreamItem[7];
        for (int i = 0; i < items.length; i++) {
            items[i] = urlStream("Cam" + i);
            // The ?i suffix makes each low-quality URL distinct, so name() tells tiles apart, such
            // as profile_2?4 for stream 4.
            items[i].setLowQualityUrl(items[i].getLowQualityUrl() + "?" + i);
        }
        // A limit of 4 splits the seven streams into pages of four and three.
        openMonitor("4", items);
        assertEquals(activity.getString(R.string.monitor), activity.getSupportActionBar().getTitle().toString());
        waitFor("4 tiles play", () -> playing(0) && playing(3));
        assertEquals(4, streamViews().size());
        assertEquals(2, columns().size());
        assertTrue(find(R.id.next_button).isShown());

        // Page 2 holds the other 3 streams: one large tile and two small ones.
        tap(R.id.next_button);
        // Page 2 begins with stream 4, shown in the large tile.
        waitFor("page 2 plays", () -> streamViews().size() == 3 && playing(0) && playing(2));
        assertEquals("profile_2?4", name(streamViews().get(0)));
        View large = (View) streamViews().get(0).getParent();
        int left = large.getLeft();
        int top = large.getTop();
        // A tap on a small tile swaps it into the large one.
        press(streamViews().get(2), 0);
        idle(1000);
        // Stream 6, third on page 2, now fills the large tile's spot.
        assertEquals("profile_2?6", tileAt(left, top));

        // A long press opens it in single view; back returns to the grid as it was.
        press(streamViews().get(2), 450);
        // The single view shows Cam6, so index 2 still held stream 6's view after the swap.
        waitFor("single view", () -> streamViews().size() == 1 && playing(0));
        assertEquals("Cam6", text(R.id.stream_name));
        tap(R.id.back_button);
        waitFor("grid again", () -> streamViews().size() == 3 && playing(0) && playing(2));
        idle(500);
        // The swap survives the trip through single view.
        assertEquals("profile_2?6", tileAt(left, top));

        // Next wraps round to the first page; back leaves the grid for the list.
        tap(R.id.next_button);
        // From the last page, next wraps to the four-tile first page.
        waitFor("page 1 again", () -> streamViews().size() == 4 && playing(0));
        tap(R.id.back_button);
        waitFor("list", () -> master() instanceof FragmentStreamList);
    }

    @Test
    public void gridWithNoPlayingTileStillCloses() {
        // A camera of the native XM kind that refuses the login never starts playing.
        StreamItem shed = StorageTest.stream("Shed", "", -1);
        shed.setXaddrs("xm://127.0.0.1:" + StreamViewTest.cam.netipPort + "/:0");
        shed.setUsername("admin");
        shed.setPassword("wrong");
        openMonitor("4", shed);
        // Three seconds give the refused login time to play out while the tile stays idle.
        idle(3000);
        assertTrue(!streamViews().get(0).isPlaying());
        // Back must still close the grid even though no tile ever played.
        tap(R.id.back_button);
        waitFor("list", () -> master() instanceof FragmentStreamList);
    }
}
