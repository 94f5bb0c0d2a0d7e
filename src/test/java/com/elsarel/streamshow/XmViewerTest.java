/*
 * Runs PTZ, preset and tour checks in single view against XM streams of a StandInCamera, using
 * helpers from PtzTest and StreamViewTest, whose static activity and cam this class shares. The
 * ":0" and "0" channels in xmStream pick the two ways of reaching the device. Assertions read the
 * camera's own state under its lock: pan and tilt velocities directly, and tours by reflection
 * into its private map, so the test checks what reached the camera, not only what the screen
 * shows.
 */
package com.elsarel.streamshow;

import static com.elsarel.streamshow.PtzTest.dialog;
import static com.elsarel.streamshow.PtzTest.ok;
import static com.elsarel.streamshow.PtzTest.openPtz;
import static com.elsarel.streamshow.PtzTest.row;
import static com.elsarel.streamshow.PtzTest.rows;
import static com.elsarel.streamshow.PtzTest.touch;
import static com.elsarel.streamshow.StreamViewTest.activity;
import static com.elsarel.streamshow.StreamViewTest.cam;
import static com.elsarel.streamshow.StreamViewTest.find;
import static com.elsarel.streamshow.StreamViewTest.idle;
import static com.elsarel.streamshow.StreamViewTest.playing;
import static com.elsarel.streamshow.StreamViewTest.streamViews;
import static com.elsarel.streamshow.StreamViewTest.swipe;
import static com.elsarel.streamshow.StreamViewTest.tap;
import static com.elsarel.streamshow.StreamViewTest.text;
import static com.elsarel.streamshow.StreamViewTest.views;
import static com.elsarel.streamshow.StreamViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PTZ, presets and preset tours in single view on XM cameras of the stand-in camera (on a free
 * port): through the SDK stand-in ("IPC", xm://host:port/:0) and over NetIP ("RTSP", xm://host:port/0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class XmViewerTest {

    @Before
    public void startCamera() throws Exception {
        // cam is StreamViewTest's static field, so starting it here is what that class's helpers
        // use.
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void cleanUp() {
        StreamViewTest.end();
    }

    static StreamItem xmStream(String name, String channel) {
        StreamItem item = StorageTest.stream(name, "", -1);
        item.setXaddrs("xm://127.0.0.1:" + cam.netipPort + "/" + channel);
        item.setUsername("admin");
        item.setPassword("secret");
        return item;
    }

    static float pan() {
        synchronized (cam) {
            return cam.panVelocity;
        }
    }

    /** The camera's tours as "state:preset/stay,preset/stay" (the stand-in keeps them to itself). */
    static String tour(int id) {
        try {
            Field tours = StandInCamera.class.getDeclaredField("tours");
            tours.setAccessible(true);
            synchronized (cam) {
                Object tour = ((Map<?, ?>) tours.get(cam)).get(id);
                // null when no tour has that id, as after removal.
                if (tour == null) return null;
                Field state = tour.getClass().getDeclaredField("state");
                Field spots = tour.getClass().getDeclaredField("spots");
                state.setAccessible(true);
                spots.setAccessible(true);
                StringBuilder sb = new StringBuilder(state.get(tour) + ":");
                // Each spot ends with a comma, so spots {1,7} and {2,5} in state Idle give
                // "Idle:1/7,2/5,", and a tour with no spots gives "Idle:".
                for (Object spot : (List<?>) spots.get(tour)) sb.append(((int[]) spot)[0]).append('/').append(((int[]) spot)[1]).append(',');
                return sb.toString();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Speed 50 is sent as step 5; the release stops the camera. */
    static void movesUpLeftAndStops() {
        touch(R.id.ptz_up_left, MotionEvent.ACTION_DOWN);
        // At speed 50 pan -5 and tilt +5 mean a move up and to the left.
        waitFor("moves up left", () -> pan() == -5 && cam.tiltVelocity == 5);
        touch(R.id.ptz_up_left, MotionEvent.ACTION_UP);
        waitFor("stops", () -> pan() == 0 && cam.tiltVelocity == 0);
    }

    @Test
    public void xmPlaysMovesAndStops() {
        // Gate is reached through ":0" and Yard through "0", so both ways are moved.
        openPtz(xmStream("Gate", ":0"), xmStream("Yard", "0"));
        assertTrue(streamViews().get(0) instanceof StreamViewXm);
        movesUpLeftAndStops();
        tap(R.id.ptz_back_button);
        // A 300-pixel swipe on the tile moves to the next stream, Yard.
        swipe((View) streamViews().get(0).getParent(), 300, 50);
        waitFor("Yard plays with PTZ", () -> playing(0) && text(R.id.stream_name).equals("Yard") && find(R.id.ptz_button).isShown());
        tap(R.id.ptz_button);
        movesUpLeftAndStops();
    }

    /** Over NetIP; the tour test goes through the SDK. */
    @Test
    public void xmPresetsAddGoRenameRemove() {
        openPtz(xmStream("Gate", "0"));
        PtzTest.presetsAddGoRenameRemove();
    }

    @Test
    public void xmTourCreatedEditedStartedStoppedRemoved() {
        // Presets 1 and 2 are put on the camera under its lock before the stream opens, so the
        // tour editor can list them.
        synchronized (cam) {
            cam.presets.put(1, "Porch");
            cam.presets.put(2, "Steps");
        }
        openPtz(xmStream("Gate", ":0"));
        tap(R.id.ptz_tour_button);
        waitFor("tour list", () -> find(R.id.tour_layout).isShown());
        tap(R.id.add_tour);
        waitFor("new tour", () -> rows(R.id.tour_items_view).size() == 1);
        // A new tour gets id 0, starts Idle and has no spots.
        assertEquals("Idle:", tour(0));

        row(R.id.tour_items_view, 0, R.id.edit).performClick();
        Dialog edit = dialog();
        List<EditText> stays = views(edit.findViewById(R.id.preset_list), EditText.class, new ArrayList<>());
        // Only the first stay is typed; the second keeps 5, as the stored "2/5" shows.
        stays.get(0).setText("7");
        for (CompoundButton spot : views(edit.findViewById(R.id.preset_list), CompoundButton.class, new ArrayList<>())) {
            spot.setChecked(true);
        }
        ok(edit);
        // The row shows the presets label and its number of spots, 2.
        waitFor("two spots", () -> rows(R.id.tour_items_view).equals(List.of(activity.getString(R.string.presets) + " - 2")));
        assertEquals("Idle:1/7,2/5,", tour(0));

        row(R.id.tour_items_view, 0, R.id.play).performClick();
        // Play sets the camera's tour to Touring, and pause sets it back to Idle with its spots
        // kept.
        waitFor("touring", () -> "Touring:1/7,2/5,".equals(tour(0)));
        row(R.id.tour_items_view, 0, R.id.pause).performClick();
        waitFor("stopped", () -> "Idle:1/7,2/5,".equals(tour(0)));

        row(R.id.tour_items_view, 0, R.id.remove).performClick();
        ok(dialog());
        waitFor("removed", () -> rows(R.id.tour_items_view).isEmpty());
        // Removal deletes the tour from the camera's map.
        assertEquals(null, tour(0));
    }
}
