package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone viewer from the app's start: streams served by the stand-in camera on 127.0.0.1 are
 * opened from the stream list as a user does. Also the shared helpers of the viewer tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class StreamViewTest {
    static StandInCamera cam;
    static MainActivity activity;

    static LocalStorage storage() {
        return LocalStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void startCamera() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void cleanUp() {
        end();
    }

    /** Closes the app, empties the storage and the settings and stops the camera. */
    static void end() {
        if (activity != null) {
            // The players stop on their own threads: let them end before the next test.
            activity.finish();
            idle(1500);
            activity = null;
        }
        storage().deleteAllStreamItems();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("show_debugtip").remove("max_streams").commit();
        cam.stop();
    }

    /** A plain URL stream of the stand-in camera: high on profile_1, low on profile_2. */
    static StreamItem urlStream(String name) {
        StreamItem item = StorageTest.stream(name, "rtsp://127.0.0.1:" + cam.mediaPort + "/profile_2", -1);
        item.setHighQualityUrl("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_1");
        return item;
    }

    static StreamItem onvifStream(String name) {
        StreamItem item = StorageTest.stream(name, "", -1);
        item.setXaddrs(cam.xaddrs());
        item.setUsername("admin");
        item.setPassword("secret");
        return item;
    }

    /** Starts the app with these streams and taps the row at index row in the list. */
    static FragmentStreamView open(int row, StreamItem... items) {
        for (StreamItem item : items) {
            storage().addStreamItem(item);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        RecyclerView list = master().requireView().findViewById(R.id.preset_items_view);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(row).findViewById(R.id.item_layout).performClick();
        idle(0);
        return (FragmentStreamView) master();
    }

    static Fragment master() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    /** Runs the main looper for about ms milliseconds of real time, for the worker threads. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        } while (System.currentTimeMillis() < end);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            surfaces();
            idle(50);
        }
    }

    /** The view with this id, the viewer's button bar first (the tiles hold an audio_button too). */
    static View find(int id) {
        View bar = activity.findViewById(R.id.button_layout);
        View view = bar == null ? null : bar.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The stream views in the grid or single view, in their order. */
    static List<StreamView> streamViews() {
        return views(find(R.id.camera_layout), StreamView.class, new ArrayList<>());
    }

    static void surfaces() {
        surfaces(activity.getWindow().getDecorView());
    }

    /** Gives each new TextureView under root its surface, as the system does once it is drawn. */
    static void surfaces(View root) {
        for (TextureView texture : views(root, TextureView.class, new ArrayList<>())) {
            if (texture.getTag() == null) {
                texture.setTag("surface");
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
            }
        }
    }

    static boolean playing(int i) {
        List<StreamView> views = streamViews();
        return views.size() > i && views.get(i).isPlaying() && views.get(i).isVideoShowing();
    }

    static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 100, 0));
        idle(0);
    }

    static void tap(int id) {
        find(id).performClick();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    static List<StreamItem> items(FragmentStreamView fragment) throws Exception {
        Field field = FragmentStreamView.class.getDeclaredField("itemList");
        field.setAccessible(true);
        return (List<StreamItem>) field.get(fragment);
    }

    @Test
    public void opensStreamAndSwipesToNextAndPrevious() throws Exception {
        FragmentStreamView fragment = open(0, onvifStream("Gate"), urlStream("Door"), urlStream("Yard"));
        // The ONVIF camera plays once its profile gave the stream URL.
        waitFor("Gate plays", () -> playing(0) && streamViews().get(0).getUrl().endsWith("/profile_2"));
        assertEquals("Gate", text(R.id.stream_name));
        assertTrue(find(R.id.button_layout).isShown());
        StreamItem gate = items(fragment).get(0);
        assertTrue(gate.proto != null);

        swipe((View) streamViews().get(0).getParent(), 300, 50);
        waitFor("Door plays", () -> playing(0) && text(R.id.stream_name).equals("Door"));
        // The camera session of the stream swiped away is closed.
        assertEquals(null, gate.proto);
        swipe((View) streamViews().get(0).getParent(), 50, 300);
        waitFor("Gate plays", () -> playing(0) && text(R.id.stream_name).equals("Gate"));
        swipe((View) streamViews().get(0).getParent(), 50, 300);
        waitFor("Yard plays", () -> playing(0) && text(R.id.stream_name).equals("Yard"));
        assertEquals(1, streamViews().size());
    }

    static int drawable(int id) {
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchesAudioQualityButtonBarAndShowsDebugTip() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("show_debugtip", "show").commit();
        StreamItem gate = urlStream("Gate");
        gate.setAudio(true);
        open(0, gate);
        waitFor("Gate plays", () -> playing(0));
        assertEquals(activity.getString(R.string.direct_connection), text(R.id.debugtip));
        // Fullscreen: no action bar and no bottom navigation, a back button instead.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(find(R.id.bottom_navigation).isShown());
        assertTrue(find(R.id.back_button).isShown());

        assertFalse(streamViews().get(0).hasAudio);
        tap(R.id.audio_button);
        assertEquals(R.drawable.ic_audio_on, drawable(R.id.audio_button));
        assertTrue(streamViews().get(0).hasAudio);
        tap(R.id.audio_button);
        assertEquals(R.drawable.ic_audio_all, drawable(R.id.audio_button));
        tap(R.id.audio_button);
        assertEquals(R.drawable.ic_audio_off, drawable(R.id.audio_button));
        assertFalse(streamViews().get(0).hasAudio);

        assertTrue(streamViews().get(0).getUrl().endsWith("/profile_2"));
        tap(R.id.quality_button);
        waitFor("high quality plays", () -> playing(0) && streamViews().get(0).getUrl().endsWith("/profile_1"));
        assertEquals(R.drawable.ic_high_quality, drawable(R.id.quality_button));
        tap(R.id.quality_button);
        waitFor("low quality plays", () -> playing(0) && streamViews().get(0).getUrl().endsWith("/profile_2"));

        // A short tap on the picture hides the button bar, another shows it.
        View tile = (View) streamViews().get(0).getParent();
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFalse(find(R.id.button_layout).isShown());
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(find(R.id.button_layout).isShown());

        // Back stops the stream and returns to the list, out of fullscreen.
        tap(R.id.back_button);
        waitFor("list", () -> master() instanceof FragmentStreamList);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(find(R.id.bottom_navigation).isShown());
    }

    /** A port of 127.0.0.1 nothing listens on. */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static MediaPlayer player(StreamView view) {
        try {
            Field field = StreamViewVlc.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unreachableStreamWaitsReconnectsAndCloses() throws Exception {
        int port = freePort();
        StreamItem shed = StorageTest.stream("Shed", "", -1);
        shed.setHighQualityUrl("rtsp://127.0.0.1:" + port + "/live");
        open(0, shed);
        // Only a high URL: the quality button says there is no low one.
        tap(R.id.quality_button);
        assertEquals(activity.getString(R.string.no_low_url), text(R.id.tooltip));
        // A slow release, as on a device: while the first player's lock is held its release waits
        // and the clock runs on to the retry, whose new player stays its own.
        waitFor("a player", () -> player(streamViews().get(0)) != null);
        MediaPlayer first = player(streamViews().get(0));
        surfaces();
        Thread.sleep(300);
        synchronized (first) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        }
        // Nothing answers: the spinner stays and the view tries again after a pause.
        waitFor("a retry is waiting", () -> !streamViews().get(0).isPlaying && streamViews().get(0).isPlaying());
        assertFalse(streamViews().get(0).isVideoShowing());
        Thread.sleep(300);
        // Back while it waits closes the viewer.
        tap(R.id.back_button);
        waitFor("list", () -> master() instanceof FragmentStreamList);

        ((RecyclerView) master().requireView().findViewById(R.id.preset_items_view)).getChildAt(0).findViewById(R.id.item_layout).performClick();
        idle(1000);
        try (ServerSocket camera = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            waitFor("reconnected", () -> playing(0));
        }
    }

    @Test
    public void storesPhotoAndRecording() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StreamShow/Gate");
        open(0, onvifStream("Gate"));
        waitFor("Gate plays", () -> playing(0) && streamViews().get(0).getUrl().endsWith("/profile_2"));
        tap(R.id.photo_button);
        waitFor("photo", () -> text(R.id.tooltip).startsWith("Gate_") && text(R.id.tooltip).endsWith(".jpg"));
        File photo = new File(dir, text(R.id.tooltip));
        assertTrue(BitmapFactory.decodeFile(photo.getPath()) != null);

        tap(R.id.video_button);
        assertEquals(activity.getString(R.string.recording_started), text(R.id.tooltip));
        assertEquals(R.drawable.circle_red, drawable(R.id.video_button));
        // The label counts real seconds, on ticks of the looper's clock.
        waitFor("a second recorded", () -> text(R.id.record_time).matches("00:0[1-9]"));
        tap(R.id.video_button);
        assertEquals(activity.getString(R.string.recording_finished), text(R.id.tooltip));
        assertEquals(R.drawable.ic_video, drawable(R.id.video_button));
        File[] videos = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }
}
