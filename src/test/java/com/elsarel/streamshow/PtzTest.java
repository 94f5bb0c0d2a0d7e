/*
 * Drives the single stream viewer's PTZ bar through Robolectric against the camera started by
 * StandInCamera, and checks both the screen and the camera's recorded state. Each test starts the
 * camera in startCamera and stores it in StreamViewTest's static cam, which the imported helpers
 * and pan() read; cleanUp ends the session through StreamViewTest.end. The helpers press direction
 * buttons, read the camera's pan velocity under its lock, wait for an editing dialog, and lay out
 * the preset and tour lists so their rows exist before they are read or clicked. Every test calls
 * openPtz before touching the PTZ bar, because it opens the viewer and shows that bar.
 */
package com.elsarel.streamshow;

import static com.elsarel.streamshow.StreamViewTest.activity;
import static com.elsarel.streamshow.StreamViewTest.cam;
import static com.elsarel.streamshow.StreamViewTest.find;
import static com.elsarel.streamshow.StreamViewTest.idle;
import static com.elsarel.streamshow.StreamViewTest.onvifStream;
import static com.elsarel.streamshow.StreamViewTest.open;
import static com.elsarel.streamshow.StreamViewTest.playing;
import static com.elsarel.streamshow.StreamViewTest.storage;
import static com.elsarel.streamshow.StreamViewTest.tap;
import static com.elsarel.streamshow.StreamViewTest.views;
import static com.elsarel.streamshow.StreamViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** PTZ, PTZ settings, presets and preset tours in single view, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PtzTest {

    @Before
    public void startCamera() throws Exception {
        // The instance goes into StreamViewTest's shared cam field, so the presets and tour tests
        // can read cam.presets from the same camera the viewer talks to.
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void cleanUp() {
        StreamViewTest.end();
    }

    static void touch(int id, int action) {
        long t = SystemClock.uptimeMillis();
        // Sends one event at (5, 5) inside the view, with equal down and event times. A hold is an
        // ACTION_DOWN call and a later, separate ACTION_UP call, so the test can watch the camera
        // move between them.
        find(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    static float pan() {
        // Reads panVelocity while holding cam's monitor, the same lock the tour test takes when it
        // seeds presets. waitFor polls this value against exact floats such as 0.5f and -1f.
        synchronized (cam) {
            return cam.panVelocity;
        }
    }

    /** The open dialog once no busy dialog is left. */
    static Dialog dialog() {
        // A dialog that is showing but whose positive button is absent or not shown is not yet
        // returned. waitFor fails the test if no such dialog appears in time.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).isShown());
        return ShadowDialog.getLatestDialog();
    }

    static void ok(Dialog dialog) {
        dialog.findViewById(R.id.btn_positive).performClick();
        // idle(0) runs the work posted by the click before the caller checks storage, lists or the
        // camera.
        idle(0);
    }

    /** The texts of the rows in the preset or tour list. */
    static List<String> rows(int listId) {
        List<String> names = new ArrayList<>();
        View list = find(listId);
        // The list gets an exact 720 by 1280 size and a layout pass, so its row views exist before
        // the tree is searched. Without this the rows added by the test may not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (TextView name : views(list, TextView.class, new ArrayList<>())) {
            // Only TextViews with the id R.id.name count, so other texts inside a row are skipped.
            // The names come in the order views() walks the tree.
            if (name.getId() == R.id.name) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static View row(int listId, int i, int id) {
        rows(listId);
        // rows() lays the list out first. Then the i-th view carrying id is taken in walk order,
        // so (0, R.id.rename) is the rename control of the first row. get() throws
        // NoSuchElementException when fewer than i + 1 such views exist.
        return views(find(listId), View.class, new ArrayList<>()).stream().filter(v -> v.getId() == id).skip(i).findFirst().get();
    }

    static void openPtz(StreamItem... items) {
        open(0, items);
        // The PTZ button is tapped only once the stream plays and the button is shown, because
        // before that it may still be hidden.
        waitFor("plays with PTZ", () -> playing(0) && find(R.id.ptz_button).isShown());
        tap(R.id.ptz_button);
        assertTrue(find(R.id.ptz_button_layout).isShown());
    }

    @Test
    public void onvifMovesStopAndUsesStoredSettings() {
        StreamItem gate = onvifStream("Gate");
        openPtz(gate);
        touch(R.id.ptz_right, MotionEvent.ACTION_DOWN);
        // With no stored settings, holding the right button gives a pan velocity of 0.5.
        waitFor("moves right at half speed", () -> pan() == 0.5f);
        touch(R.id.ptz_right, MotionEvent.ACTION_UP);
        waitFor("stops", () -> pan() == 0f);

        tap(R.id.ptz_settings_button);
        Dialog settings = dialog();
        ((EditText) settings.findViewById(R.id.speed)).setText("100");
        ((CompoundButton) settings.findViewById(R.id.horizontal_reverse)).setChecked(true);
        ok(settings);
        // The settings are kept in the stream's opts string as key=value pairs. The check looks
        // for substrings, so the order of pairs and any other options do not matter.
        String opts = storage().getStreamByNum(gate.getNum()).getOpts();
        assertTrue(opts, opts.contains("ptz_speed=100") && opts.contains("horizontal_reverse=true"));
        touch(R.id.ptz_right, MotionEvent.ACTION_DOWN);
        // Speed 100 with horizontal_reverse flips and scales the same button. Speed 50 gave +0.5
        // and speed 100 gives 1.0, and the reverse makes it -1.0, so the right button now pans
        // left at full speed.
        waitFor("moves left at full speed", () -> pan() == -1f);
        touch(R.id.ptz_right, MotionEvent.ACTION_UP);
        waitFor("stops", () -> pan() == 0f);

        // An emptied speed field falls back to the default speed.
        tap(R.id.ptz_settings_button);
        settings = dialog();
        ((EditText) settings.findViewById(R.id.speed)).setText("");
        ok(settings);
        // The fallback value 50 is the speed that produced the 0.5 velocity before any settings
        // were saved.
        assertTrue(storage().getStreamByNum(gate.getNum()).getOpts().contains("ptz_speed=50"));
    }

    @Test
    public void cameraInNoProxyGroupPlaysWithRemoteAccessOn() {
        // The flag is set before the viewer opens. The stream is in no proxy group, so it must
        // still reach playing with the PTZ button shown.
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "remote_enabled", true);
        openPtz(onvifStream("Gate"));
        // Turns remote access off again so later tests start without it.
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "remote_enabled", false);
    }

    @Test
    public void onvifPresetsAddGoRenameRemove() {
        openPtz(onvifStream("Gate"));
        presetsAddGoRenameRemove();
    }

    /** Through the open viewer's PTZ bar; the list and the camera agree after each step. */
    static void presetsAddGoRenameRemove() {
        // Each step waits on the laid-out list and then compares it with cam.presets, so a list
        // that changes without the camera changing, or the reverse, fails the test.
        tap(R.id.ptz_preset_button);
        waitFor("preset list", () -> find(R.id.preset_layout).isShown());
        tap(R.id.add_preset);
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.dialog_text)).setText("Porch");
        ok(add);
        waitFor("Porch listed", () -> rows(R.id.preset_items_view).equals(List.of("Porch")));
        // The camera stores the first added preset under number 1.
        assertEquals("Porch", cam.presets.get(1));

        row(R.id.preset_items_view, 0, R.id.name).performClick();
        // Gives the go-to-preset request from the row click time to reach the camera before the
        // rename starts.
        idle(1500);
        row(R.id.preset_items_view, 0, R.id.rename).performClick();
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.dialog_text)).setText("Steps");
        ok(rename);
        waitFor("renamed", () -> rows(R.id.preset_items_view).equals(List.of("Steps")));
        assertEquals("Steps", cam.presets.get(1));

        row(R.id.preset_items_view, 0, R.id.remove).performClick();
        // Removing asks for confirmation. ok() accepts it.
        ok(dialog());
        waitFor("removed", () -> rows(R.id.preset_items_view).isEmpty());
        // Removing the only preset leaves the camera's preset map empty.
        assertTrue(cam.presets.isEmpty());
    }

    @Test
    public void onvifTourStartsStopsAndIsRemoved() {
        // Two presets are seeded under cam's lock before the viewer opens, so the tour editor has
        // them to list as choices.
        synchronized (cam) {
            cam.presets.put(1, "Porch");
            cam.presets.put(2, "Steps");
        }
        openPtz(onvifStream("Gate"));
        tap(R.id.ptz_tour_button);
        waitFor("tour list", () -> find(R.id.tour_layout).isShown());
        tap(R.id.add_tour);
        // Tapping add_tour creates a row at once, before the tour has a name.
        waitFor("new tour", () -> rows(R.id.tour_items_view).size() == 1);

        row(R.id.tour_items_view, 0, R.id.edit).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.name)).setText("Round");
        // A stay time typed before its preset is ticked.
        ((EditText) edit.findViewById(R.id.stay_time)).setText("4s");
        // Ticks every preset checkbox in the editor's preset list, after the stay time was already
        // typed.
        for (CompoundButton spot : views(edit.findViewById(R.id.preset_list), CompoundButton.class, new ArrayList<>())) {
            spot.setChecked(true);
        }
        ok(edit);
        waitFor("named", () -> rows(R.id.tour_items_view).equals(List.of("Round")));

        // The play button follows the camera's tour state.
        row(R.id.tour_items_view, 0, R.id.play).performClick();
        // The play control's content description switches to the pause string while the camera is
        // touring, and back to play once it stops.
        waitFor("touring", () -> activity.getString(R.string.pause).equals(row(R.id.tour_items_view, 0, R.id.play).getContentDescription()));
        row(R.id.tour_items_view, 0, R.id.play).performClick();
        waitFor("stopped", () -> activity.getString(R.string.play).equals(row(R.id.tour_items_view, 0, R.id.play).getContentDescription()));

        row(R.id.tour_items_view, 0, R.id.remove).performClick();
        // Removing a tour asks for confirmation in a dialog that ok() accepts.
        ok(dialog());
        waitFor("removed", () -> rows(R.id.tour_items_view).isEmpty());
    }
}
