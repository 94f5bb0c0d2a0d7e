package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The TV viewer (TvStreamViewFragment) from the app's start, with streams served by the stand-in
 * camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvViewerTest {
    /**
     * Started again for each test; mediaPort, netipPort and xaddrs() are read from it every time,
     * so URLs are built through rtsp() and the helpers rather than written out.
     */
    private StandInCamera cam;
    /**
     * Set by open() or by the test itself; master(), key() and the other helpers read it, so they
     * may only run once the activity is built.
     */
    private TvActivity activity;
    /**
     * The app's singleton store: what is added here is what the activity lists, and cleanUp()
     * empties it.
     */
    private final LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void startCamera() throws Exception {
        // The same credentials are put on every item by stream(), so a test that wants a refused
        // login changes the item's password afterwards.
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void cleanUp() {
        cam.stop();
        // Clears every stream, so card indexes used by open() count only the current test's
        // additions.
        storage.deleteAllStreamItems();
    }

    private StreamItem stream(String name, String url, String xaddrs) {
        StreamItem item = StorageTest.stream(name, url, -1);
        item.setXaddrs(xaddrs);
        item.setUsername("admin");
        item.setPassword("secret");
        return item;
    }

    /**
     * Items appear in the list in the order they are added, which is what open(0) and the grid's
     * slot order rely on.
     */
    private StreamItem add(String name, String url, String xaddrs) {
        StreamItem item = stream(name, url, xaddrs);
        storage.addStreamItem(item);
        return item;
    }

    private String rtsp(String path) {
        return "rtsp://127.0.0.1:" + cam.mediaPort + "/" + path;
    }

    private Fragment master() {
        // Runs posted main-looper work first, so a fragment transaction started by a click or Back
        // is committed before the lookup; without it the previous fragment could be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private View view(int id) {
        // requireView() throws if the master fragment has no view yet.
        return master().requireView().findViewById(id);
    }

    /** Starts the app and opens the stream at index in the list, as a click on its card. */
    private TvStreamViewFragment open(int index) {
        // Builds a new activity on each call, so the streams to list must already be stored.
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        RecyclerView list = (RecyclerView) view(R.id.items);
        // The list is measured and laid out by hand so that it creates its cards; without this
        // getChildAt(index) returns null, and only cards that fit in 1920x1080 exist.
        list.measure(0, 0);
        list.layout(0, 0, 1920, 1080);
        // The click must land on item_layout inside the card, not on the card's root.
        list.getChildAt(index).findViewById(R.id.item_layout).performClick();
        // Throws ClassCastException if the click did not bring up a TvStreamViewFragment.
        return (TvStreamViewFragment) master();
    }

    /** Waits up to 10 s for a condition, running the main looper and its clock meanwhile. */
    private void await(BooleanSupplier condition) {
        // The deadline uses real time (10_000_000_000 ns = 10 s), not the looper's simulated
        // clock, which idleFor moves on its own.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Moves the paused main looper's clock on by 20 ms so delayed tasks such as retries
            // and timers fire; the real sleep after it gives the background threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that callers and lambdas need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** The stream views on screen. */
    private List<StreamView> streamViews() {
        List<StreamView> views = new ArrayList<>();
        // Depth-first over child order; playing() compares this order with its URLs position by
        // position.
        collect(master().requireView(), views);
        return views;
    }

    private static void collect(View v, List<StreamView> views) {
        // A StreamView is added whole and its children are not searched, so a StreamView nested in
        // another would be missed.
        if (v instanceof StreamView) views.add((StreamView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
    }

    /** Hands every new texture its surface, as the system does once it is drawn. */
    private void surfaces() {
        // The surface listener is called by hand so that players waiting for a surface can start.
        for (StreamView sv : streamViews()) {
            for (int i = 0; i < sv.getChildCount(); i++) {
                if (sv.getChildAt(i) instanceof TextureView) {
                    TextureView tv = (TextureView) sv.getChildAt(i);
                    // The tag marks a texture that has already had its surface, so it is not
                    // called twice; a replacement TextureView has no tag and is served on the next
                    // call.
                    if (tv.getTag() == null) {
                        tv.setTag("ready");
                        // getSurfaceTextureListener() must have been set by the StreamView, or
                        // this throws NullPointerException.
                        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
                    }
                }
            }
        }
    }

    /** Waits until the stream views on screen play these URLs and show video. */
    private void playing(String... urls) {
        await(() -> {
            // Called on every poll because a StreamView may add or replace its TextureView after
            // opening.
            surfaces();
            List<StreamView> views = streamViews();
            // The count must match exactly: on a grid page with one tile, playing(a, b) keeps
            // waiting until the timeout.
            if (views.size() != urls.length) return false;
            // Each view, in tree order, must both show video and carry the URL at the same
            // position.
            for (int i = 0; i < urls.length; i++)
                if (!views.get(i).isVideoShowing() || !urls[i].equals(views.get(i).getUrl())) return false;
            return true;
        });
    }

    private String tip() {
        return ((TextView) view(R.id.tooltip)).getText().toString();
    }

    /** A remote key press (down, then up unless held) on the view with id, which takes the focus. */
    private void key(int id, int code, boolean hold) {
        // The view must be focusable for the key to reach it; events go through the activity's
        // dispatchKeyEvent, as a remote's would.
        view(id).requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // With hold true only ACTION_DOWN is sent, and the caller must send ACTION_UP itself, as
        // move() does.
        if (!hold) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on a view with id; buttons are looked up in the button bar (a stream view has its own audio icon). */
    private void click(int id) {
        // view(id) returns the first match in the whole tree, which for audio_button could be a
        // stream view's own icon, so the button bar is searched first.
        View buttons = view(R.id.button_layout);
        (buttons != null && buttons.findViewById(id) != null ? buttons.findViewById(id) : view(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleViewPlaysSwitchesWithRemoteKeysAndCyclesAudio() {
        // Turns on the debug tip read below; it is set to "noshow" at the end of the test.
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "show_debugtip", "show");
        StreamItem gate = stream("Gate", rtsp("gate"), "");
        // Only Gate has audio set, which decides what the audio button cycle does to its view.
        gate.setAudio(true);
        storage.addStreamItem(gate);
        add("Door", rtsp("door"), "");
        open(0);
        playing(rtsp("gate"));
        assertEquals("Gate", ((TextView) view(R.id.stream_name)).getText().toString());
        // A stream with empty xaddrs shows the direct_connection text in the debug tip.
        assertEquals(activity.getString(R.string.direct_connection), ((TextView) view(R.id.debugtip)).getText().toString());

        activity.onBackPressed();   // hides the buttons
        assertEquals(View.GONE, view(R.id.button_layout).getVisibility());
        // Right and left on full_layout step to the next and previous stream in list order,
        // replacing the playing URL.
        key(R.id.full_layout, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        playing(rtsp("door"));
        assertEquals("Door", ((TextView) view(R.id.stream_name)).getText().toString());
        key(R.id.full_layout, KeyEvent.KEYCODE_DPAD_LEFT, false);
        playing(rtsp("gate"));

        // Off, on (streams with audio), all, off.
        click(R.id.full_layout);   // shows the buttons
        // Taken once and checked after each click, so the audio button must change this same view
        // rather than replace it.
        StreamView view = streamViews().get(0);
        assertFalse(view.hasAudio);
        click(R.id.audio_button);
        // Gate has audio set, so the second mode turns sound on here, and the third mode keeps it
        // on; only the fourth click turns it off.
        assertTrue(view.hasAudio);
        click(R.id.audio_button);
        assertTrue(view.hasAudio);
        click(R.id.audio_button);
        assertFalse(view.hasAudio);
        // Puts the debug tip preference back for later tests.
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "show_debugtip", "noshow");
    }

    @Test
    public void qualitySwitchesBetweenUrlsAndTellsWhichIsMissing() {
        // Gate's main URL serves as its low URL, with the high one set apart; Door's main URL is
        // its high one and its low URL is empty.
        StreamItem gate = stream("Gate", rtsp("gate_low"), "");
        gate.setHighQualityUrl(rtsp("gate_high"));
        storage.addStreamItem(gate);
        StreamItem door = stream("Door", rtsp("door_high"), "");
        door.setLowQualityUrl("");
        storage.addStreamItem(door);
        open(0);
        // The low URL plays first; each quality click switches the URL the view plays.
        playing(rtsp("gate_low"));
        click(R.id.quality_button);
        playing(rtsp("gate_high"));
        click(R.id.quality_button);
        playing(rtsp("gate_low"));

        // Only a high URL: it plays, and the button says there is no low one.
        click(R.id.next_button);
        playing(rtsp("door_high"));
        // Kept to show that asking for a missing low URL leaves this player in place.
        StreamView shown = streamViews().get(0);
        click(R.id.quality_button);
        assertEquals(activity.getString(R.string.no_low_url), tip());
        // An identity check: no new StreamView was made and the old one still plays.
        assertTrue(shown.isPlaying() && streamViews().get(0) == shown);
    }

    @Test
    public void unreachableStreamWaitsAndReconnects() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed right away, so
        // connections to the port are refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        String url = "rtsp://127.0.0.1:" + port + "/yard";
        add("Yard", url, "");
        open(0);
        surfaces();
        // The first child is taken as the player's TextureView and kept to detect when a new
        // player replaces it.
        TextureView first = (TextureView) streamViews().get(0).getChildAt(0);
        // The connection is refused: the spinner stays and the view tries again with a new player.
        await(() -> {
            // Each new texture needs a surface before its player can retry.
            surfaces();
            // Compared by identity: a different child means the view made a new player.
            return streamViews().get(0).getChildAt(0) != first;
        });
        // Still no video after the retry, since nothing was listening.
        assertFalse(streamViews().get(0).isVideoShowing());
        // A socket bound again on the same port, held open only while playing(url) waits.
        try (ServerSocket camera = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            playing(url);
        }
    }

    /** The grid's tiles on screen, by slot (left to right, top to bottom), as their stream URLs. */
    private List<String> tiles() {
        List<View> tiles = new ArrayList<>();
        ViewGroup grid = (ViewGroup) view(R.id.camera_layout);
        for (int i = 0; i < grid.getChildCount(); i++) tiles.add(grid.getChildAt(i));
        // Sorts by top margin and then by left margin; e.g. a large tile at (0,0) and two right
        // tiles at (L,0) and (L,H) come out large, upper right, lower right.
        tiles.sort((a, b) -> {
            RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) a.getLayoutParams();
            RelativeLayout.LayoutParams pb = (RelativeLayout.LayoutParams) b.getLayoutParams();
            return pa.topMargin != pb.topMargin ? pa.topMargin - pb.topMargin : pa.leftMargin - pb.leftMargin;
        });
        List<String> urls = new ArrayList<>();
        for (View tile : tiles) {
            List<StreamView> views = new ArrayList<>();
            collect(tile, views);
            // A tile without a StreamView gives "", so every slot keeps its place in the list.
            urls.add(views.isEmpty() ? "" : views.get(0).getUrl());
        }
        return urls;
    }

    private View tile(String url) {
        List<StreamView> views = streamViews();
        // Returns the parent of the first StreamView with that URL, whose layout params place the
        // tile; throws AssertionError naming the URL if none matches.
        for (StreamView v : views) if (v.getUrl().equals(url)) return (View) v.getParent();
        throw new AssertionError(url);
    }

    @Test
    public void monitorGridPagesOpensSwapsAndGoesBack() {
        add("Gate", rtsp("gate"), "");
        add("Door", rtsp("door"), "");
        add("Yard", rtsp("yard"), "");
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The monitor button on the list opens a grid of the stored streams.
        click(R.id.monitor);
        playing(rtsp("gate"), rtsp("door"), rtsp("yard"));
        // Three tiles: a large one on the left and two stacked on the right.
        assertEquals(List.of(rtsp("gate"), rtsp("door"), rtsp("yard")), tiles());
        RelativeLayout.LayoutParams large = (RelativeLayout.LayoutParams) tile(rtsp("gate")).getLayoutParams();
        RelativeLayout.LayoutParams small = (RelativeLayout.LayoutParams) tile(rtsp("yard")).getLayoutParams();
        // The large tile is wider than a small one and exactly as tall as the two small ones
        // stacked.
        assertTrue(large.width > small.width && large.height == 2 * small.height);

        // A long press swaps a tile into the large slot.
        tile(rtsp("yard")).performLongClick();
        // Waits because the swap may land after further looper work.
        await(() -> tiles().get(0).equals(rtsp("yard")));
        // Yard and Gate trade slots while Door stays, so it is a swap, not a rotation.
        assertEquals(List.of(rtsp("yard"), rtsp("door"), rtsp("gate")), tiles());

        // A tile opens full screen; Back returns to the grid in the same order.
        tile(rtsp("door")).performClick();
        playing(rtsp("door"));
        // The monitor button is hidden while a grid tile is shown full screen.
        assertEquals(View.GONE, view(R.id.monitor_button).getVisibility());
        activity.onBackPressed();   // hides the buttons
        activity.onBackPressed();
        // playing() checks tree order, which the swap leaves as gate, door, yard, while tiles()
        // reports slot order.
        playing(rtsp("gate"), rtsp("door"), rtsp("yard"));
        assertEquals(List.of(rtsp("yard"), rtsp("door"), rtsp("gate")), tiles());
        // The third Back leaves the grid for the stream list.
        activity.onBackPressed();
        await(() -> master() instanceof TvStreamListFragment);

        // Two streams a page: pages of two and one, next and previous wrap.
        AppHelper.saveSharedPref(activity, "max_streams", "2");
        click(R.id.monitor);
        playing(rtsp("gate"), rtsp("door"));
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) tile(rtsp("door")).getLayoutParams();
        // The right tile's left margin equals its width, so the two columns are equal and meet.
        assertEquals(right.width, right.leftMargin);
        click(R.id.next_button);
        playing(rtsp("yard"));
        // Next from the last page wraps to the first, and previous from the first goes to the
        // last.
        click(R.id.next_button);
        playing(rtsp("gate"), rtsp("door"));
        click(R.id.prev_button);
        playing(rtsp("yard"));
        // Sets the preference to "9" before returning.
        AppHelper.saveSharedPref(activity, "max_streams", "9");
    }

    @Test
    public void gridWhereNoTilePlaysClosesOnBack() {
        // The XM device refuses the password, so its tile never starts.
        StreamItem gate = stream("Gate", "", "xm://127.0.0.1:" + cam.netipPort + "/:0");
        gate.setPassword("wrong");
        storage.addStreamItem(gate);
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.monitor);
        // The grid still opens a stream view fragment even though no tile plays.
        assertTrue(master() instanceof TvStreamViewFragment);
        activity.onBackPressed();   // hides the buttons
        activity.onBackPressed();
        // The first Back hides the buttons; the second closes the grid, since no tile is playing
        // full screen.
        await(() -> master() instanceof TvStreamListFragment);
    }

    @Test
    public void cameraInNoProxyGroupPlaysWithRemoteAccessOn() {
        // With remote access on, the ONVIF stream must still load its profile, shown by the PTZ
        // button in openCamera; the preference is set back to "no" before returning.
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "remote_enabled", "yes");
        onvif("Yard");
        openCamera(0);
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "remote_enabled", "no");
    }

    private StreamItem onvif(String name) {
        // No URL is stored: the stream is reached through the camera's xaddrs.
        return add(name, "", cam.xaddrs());
    }

    /** Opens the camera at index and waits for its profile: the PTZ button shows. */
    private void openCamera(int index) {
        open(index);
        await(() -> {
            surfaces();
            // The PTZ button becomes visible once the camera's profile is known; surfaces() keeps
            // the player going while waiting.
            return view(R.id.ptz_button).getVisibility() == View.VISIBLE;
        });
    }

    private float velocity(String axis) throws Exception {
        // Reads a private float field of the camera by name, e.g. "panVelocity" or "tiltVelocity";
        // a wrong name throws NoSuchFieldException.
        Field field = StandInCamera.class.getDeclaredField(axis);
        field.setAccessible(true);
        // The read is made while holding cam's monitor, the same lock pan() in XmViewerTest holds
        // for its read.
        synchronized (cam) {
            return field.getFloat(cam);
        }
    }

    /** Holds the remote's OK on a PTZ button until the camera moves, then lets it go until it stops. */
    private float move(int id, String axis) throws Exception {
        // Holds OK down on the PTZ button, so the camera keeps moving until the release.
        key(id, KeyEvent.KEYCODE_DPAD_CENTER, true);
        await(() -> {
            try {
                return velocity(axis) != 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The velocity is taken while the camera moves and returned after it has stopped.
        float v = velocity(axis);
        // ACTION_UP is sent straight to the activity rather than through key(), so focus stays
        // where the press put it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        await(() -> {
            try {
                return velocity(axis) == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(300);   // the lock is freed once the stop is answered
        return v;
    }

    private Dialog dialog(Class<?> type) {
        // Polls until the most recent dialog Robolectric tracks is of that type and showing.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the busy dialog of a camera operation to go. */
    private void done() {
        // Also true at once when the latest dialog is of another type, so it only waits for a busy
        // dialog that is already on top.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof TvCommonDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static List<View> rows(RecyclerView list) {
        // Exact specs of 1920x4000 bind every row; findViewHolderForAdapterPosition returns null
        // for a row not laid out, which would throw below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) views.add(list.findViewHolderForAdapterPosition(i).itemView);
        return views;
    }

    /** Chooses a row of the list dialog on top. */
    private void pick(int text) {
        // Clicks the first row whose text equals the string resource, or fails naming it.
        for (View row : rows(dialog(TvCommonListDialog.class).findViewById(R.id.recycler)))
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(activity.getString(text))) {
                row.findViewById(R.id.main_layout).performClick();
                return;
            }
        throw new AssertionError("no row " + activity.getString(text));
    }

    private List<String> names(int list) {
        List<String> names = new ArrayList<>();
        for (View row : rows((RecyclerView) view(list))) names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        return names;
    }

    @Test
    public void photoAndRecordingGoToTheStreamArchive() throws Exception {
        onvif("Yard");
        // Photos and recordings are saved under DCIM/StreamShow/<stream name>.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StreamShow/Yard");
        try {
            openCamera(0);
            playing(streamViews().get(0).getUrl());
            click(R.id.photo_button);
            // list() is null until the folder exists, so both are checked.
            await(() -> folder.list() != null && folder.list().length == 1);
            String photo = folder.list()[0];
            // The name is the stream name, an underscore, the date and time joined by dashes, and
            // .jpg.
            assertTrue(photo, photo.matches("Yard_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
            await(() -> tip().equals(photo));
            // The file must decode as an image, not just exist.
            assertTrue(BitmapFactory.decodeFile(new File(folder, photo).getPath()) != null);

            click(R.id.video_button);
            assertEquals(activity.getString(R.string.recording_started), tip());
            assertEquals(View.VISIBLE, view(R.id.record_time).getVisibility());
            // Starting a recording has already made its file, so the folder holds the photo and
            // the recording.
            assertEquals(2, folder.list().length);
            click(R.id.video_button);
            assertEquals(activity.getString(R.string.recording_finished), tip());
            assertEquals(View.GONE, view(R.id.record_time).getVisibility());
        } finally {
            // Deletes the files so the next run again finds only its own photo.
            for (String name : folder.list()) new File(folder, name).delete();
        }
    }

    @Test
    public void ptzMovesReachOnvifAndXmCamerasAndFollowTheirSettings() throws Exception {
        StreamItem yard = onvif("Yard");
        // Yard (ONVIF) is first and Gate (XM) second, so openCamera(0) opens Yard and right goes
        // to Gate.
        add("Gate", "", "xm://127.0.0.1:" + cam.netipPort + "/0");
        openCamera(0);
        click(R.id.ptz_button);
        // At the default settings left pans at -0.5 and up tilts at +0.5.
        assertEquals(-0.5f, move(R.id.ptz_left, "panVelocity"), 0.001);
        assertEquals(0.5f, move(R.id.ptz_up, "tiltVelocity"), 0.001);

        // Full speed, left and right swapped: stored with the stream and used.
        click(R.id.ptz_settings_button);
        Dialog settings = dialog(TvPtzSettingsDialog.class);
        ((TextView) settings.findViewById(R.id.speed)).setText("100");
        // Turning on horizontal reverse makes left pan in the positive direction.
        settings.findViewById(R.id.horizontal_reverse).performClick();
        settings.findViewById(R.id.btn_positive).performClick();
        // The options are reread from storage by the stream's number and parsed as key=value
        // pairs.
        Map<String, String> opts = AppHelper.parseUrl(storage.getStreamByNum(yard.getNum()).getOpts());
        assertEquals("100", opts.get("ptz_speed"));
        assertEquals("true", opts.get("horizontal_reverse"));
        // Speed 100 and the reverse together turn left into a pan of +1.
        assertEquals(1f, move(R.id.ptz_left, "panVelocity"), 0.001);

        // The XM camera over NetIP.
        activity.onBackPressed();   // the PTZ panel
        activity.onBackPressed();   // the buttons
        // Steps to Gate, whose PTZ button shows once its XM device answers.
        key(R.id.full_layout, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        await(() -> {
            surfaces();
            return "Gate".equals(((TextView) view(R.id.stream_name)).getText().toString())
                    && view(R.id.ptz_button).getVisibility() == View.VISIBLE;
        });
        click(R.id.ptz_button);
        // Right pans positive and down tilts negative over NetIP too.
        assertTrue(move(R.id.ptz_right, "panVelocity") > 0);
        assertTrue(move(R.id.ptz_down, "tiltVelocity") < 0);
    }

    @Test
    public void presetsAreAddedGoneToRenamedAndRemoved() {
        onvif("Yard");
        openCamera(0);
        click(R.id.ptz_button);
        click(R.id.ptz_preset_button);
        done();
        // The title shows the preset count against a limit of 20.
        assertEquals(activity.getString(R.string.presets) + " 0/20", ((TextView) view(R.id.preset_title)).getText().toString());
        click(R.id.add_preset);
        Dialog name = dialog(TvPresetDialog.class);
        ((TextView) name.findViewById(R.id.dialog_text)).setText("Gate");
        name.findViewById(R.id.btn_positive).performClick();
        await(() -> ((TextView) view(R.id.preset_title)).getText().toString().equals(activity.getString(R.string.presets) + " 1/20"));
        assertEquals(List.of("Gate"), names(R.id.preset_items_view));

        // A click on a preset moves the camera there; the tip must not report a failed operation.
        rows((RecyclerView) view(R.id.preset_items_view)).get(0).findViewById(R.id.item).performClick();
        done();
        assertFalse(activity.getString(R.string.operation_failed).equals(tip()));

        // A long press opens the list of actions for the preset.
        rows((RecyclerView) view(R.id.preset_items_view)).get(0).findViewById(R.id.item).performLongClick();
        pick(R.string.rename);
        name = dialog(TvPresetDialog.class);
        ((TextView) name.findViewById(R.id.dialog_text)).setText("Front gate");
        name.findViewById(R.id.btn_positive).performClick();
        await(() -> names(R.id.preset_items_view).equals(List.of("Front gate")));
        done();

        rows((RecyclerView) view(R.id.preset_items_view)).get(0).findViewById(R.id.item).performLongClick();
        pick(R.string.delete);
        // Deleting asks for confirmation first.
        dialog(TvCommonDialog.class).findViewById(R.id.btn_positive).performClick();
        await(() -> names(R.id.preset_items_view).isEmpty());
        done();
    }

    private void addPreset(String name) {
        click(R.id.add_preset);
        Dialog dialog = dialog(TvPresetDialog.class);
        ((TextView) dialog.findViewById(R.id.dialog_text)).setText(name);
        dialog.findViewById(R.id.btn_positive).performClick();
        // Waits for the add to finish, so the next preset is added only after this one.
        done();
    }

    private View tourRow() {
        // The first, and in these tests only, tour row.
        return rows((RecyclerView) view(R.id.tour_items_view)).get(0);
    }

    @Test
    public void onvifPresetTourIsCreatedEditedStartedStoppedAndRemoved() {
        onvif("Yard");
        openCamera(0);
        click(R.id.ptz_button);
        click(R.id.ptz_preset_button);
        done();
        addPreset("Gate");
        addPreset("Door");
        click(R.id.ptz_tour_button);
        done();
        click(R.id.add_tour);
        done();
        // The title shows the tour count against a limit of 4.
        assertEquals(activity.getString(R.string.preset_tours) + " 1/4", ((TextView) view(R.id.preset_tour_title)).getText().toString());

        // Both presets as its spots, 5 s each: the first typed before its tick, the second after.
        tourRow().findViewById(R.id.item).performClick();
        pick(R.string.edit);
        Dialog edit = dialog(TvPresetTourDialog.class);
        ((TextView) edit.findViewById(R.id.name)).setText("Round");
        // One child per preset, each with a spot toggle and a stay time.
        ViewGroup spots = edit.findViewById(R.id.preset_list);
        ((TextView) spots.getChildAt(0).findViewById(R.id.stay_time)).setText("5s");
        for (int i = 0; i < 2; i++) {
            // Each click on a spot selects that preset for the tour.
            spots.getChildAt(i).findViewById(R.id.spot).performClick();
        }
        ((TextView) spots.getChildAt(1).findViewById(R.id.stay_time)).setText("5s");
        edit.findViewById(R.id.btn_positive).performClick();
        done();
        await(() -> names(R.id.tour_items_view).equals(List.of("Round")));

        tourRow().findViewById(R.id.item).performClick();
        pick(R.string.start);
        done();
        // The play icon's content description reads pause while the tour runs, and play again once
        // it stops.
        await(() -> activity.getString(R.string.pause).equals(tourRow().findViewById(R.id.play).getContentDescription()));
        tourRow().findViewById(R.id.item).performClick();
        pick(R.string.stop);
        done();
        await(() -> activity.getString(R.string.play).equals(tourRow().findViewById(R.id.play).getContentDescription()));

        tourRow().findViewById(R.id.item).performClick();
        pick(R.string.delete);
        // Confirms the delete in the dialog that follows.
        dialog(TvCommonDialog.class).findViewById(R.id.btn_positive).performClick();
        await(() -> names(R.id.tour_items_view).isEmpty());
        done();
    }
}
