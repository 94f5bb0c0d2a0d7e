package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finding, adding, loading, testing and rebooting cameras on the phone, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneCameraTest {
    private MainActivity activity;
    private StandInCamera cam;
    /**
     * This is a shared singleton, which is why tearDown clears it on both sides of each test.
     */
    private final LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());

    @Before
    @After
    public void tearDown() {
        if (cam != null) cam.stop();
        storage.deleteAllStreamItems();
    }

    /** Runs the main looper with the clock until the condition holds (the camera calls run on worker threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms on the looper clock plus 50 ms of real sleep, about 20 s of
        // real time in all.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // One last idle and check, so the condition is judged even when the loop ran out.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        // On failure the message lists each shown dialog with its showing flag and its text,
        // separated by |.
        for (Dialog d : ShadowDialog.getShownDialogs()) sb.append(d.isShowing() + " " + textIn(d.getWindow().getDecorView()) + "|");
        assertTrue(sb.toString(), condition.getAsBoolean());
    }

    static Dialog dialogWith(String text) throws InterruptedException {
        // Only the newest dialog counts; an older one holding the text does not satisfy the wait.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && textIn(d.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String textIn(View view) {
        // Any TextView, buttons and edit fields included, ends the descent and yields its text
        // plus a newline; groups concatenate their children depth first.
        if (view instanceof TextView) return ((TextView) view).getText().toString() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(textIn(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private View view(int id) {
        // requireView throws if the master fragment has no view, which fails the test.
        return activity.getSupportFragmentManager().findFragmentByTag("master").requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets text directly; setText still fires TextWatchers, as typing would.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling lets the transaction or dialog the item starts take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and opens the add screen. */
    private void openAdd() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.action_add);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("master") instanceof FragmentStreamAdd);
    }

    /** Find, then the manual set-up from the list of found cameras. */
    private void manual(String brand) throws InterruptedException {
        menu(R.id.action_find);
        // The list of found cameras has a not-in-list button; its positive button leads on to the
        // manual set-up offer.
        dialogWith(activity.getString(R.string.not_in_list)).findViewById(R.id.btn_positive).performClick();
        dialogWith(activity.getString(R.string.setup_manually)).findViewById(R.id.btn_positive).performClick();
        // The brand chooser is opened only when the preset brand differs; its second entry is
        // taken, and the assert confirms it was the wanted brand.
        if (!brand.equals(text(R.id.brand))) {
            view(R.id.brand).performClick();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_view)).getChildAt(1).performClick();
        }
        assertEquals(brand, text(R.id.brand));
        type(R.id.ip_address, "127.0.0.1");
    }

    private StreamItem stored(String name) {
        List<StreamItem> items = new ArrayList<>();
        storage.getStreamItems(items, name);
        assertEquals(1, items.size());
        return items.get(0);
    }

    private void load() throws InterruptedException {
        assertTrue(view(R.id.load).isEnabled());
        view(R.id.load).performClick();
        Dialog checking = ShadowDialog.getLatestDialog();
        // The checking dialog must be up at once, before any wait, which shows that loading has
        // started.
        assertTrue(textIn(checking.getWindow().getDecorView()).contains(activity.getString(R.string.checking_connection)));
        // Loading counts as done when that dialog closes, whatever the result.
        waitFor(() -> !checking.isShowing());
    }

    @Test
    public void findsCamerasOrOffersManualSetUp() throws Exception {
        openAdd();
        // No camera answers on this address.
        System.setProperty("streamshow.discovery.address", "127.0.0.3");
        try {
            menu(R.id.action_find);
            dialogWith(activity.getString(R.string.cannot_find_camera)).findViewById(R.id.btn_negative).performClick();
        } finally {
            System.setProperty("streamshow.discovery.address", "127.0.0.1");
        }

        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        menu(R.id.action_find);
        Dialog found = dialogWith(activity.getString(R.string.not_in_list));
        ViewGroup list = found.findViewById(R.id.layout_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(textIn(list.getChildAt(i)).trim());
        assertEquals(List.of("127.0.0.1 - StandIn", "127.0.0.1 - StandIn"), rows);
        // Sorted by host:port: the one on the lower port comes first.
        int onvif = cam.onvifPort < cam.netipPort ? 0 : 1;
        // 1 - onvif is the index of the NetIP row: with the Onvif port lower, onvif is 0 and row 1
        // is taken.
        list.getChildAt(1 - onvif).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StandIn", text(R.id.stream_name));
        assertEquals("XMEye", text(R.id.brand));
        assertEquals("127.0.0.1", text(R.id.ip_address));
        assertEquals(String.valueOf(cam.netipPort), text(R.id.port));
        assertEquals("0", text(R.id.channel));
        assertEquals("IPC", text(R.id.protocol));
        assertEquals("admin", text(R.id.username));
    }

    @Test
    public void addsOnvifCameraByHand() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        openAdd();
        manual("Onvif");
        type(R.id.ip_address, "camera.local");
        assertFalse(view(R.id.load).isEnabled());
        type(R.id.ip_address, "127.0.0.1");
        type(R.id.port, String.valueOf(cam.onvifPort));
        type(R.id.stream_name, "Yard");
        type(R.id.password, "wrong");
        load();
        // The wrong password ends in the connection-failed dialog, which is dismissed with its
        // negative button.
        dialogWith(activity.getString(R.string.connection_failed)).findViewById(R.id.btn_negative).performClick();

        type(R.id.password, "secret");
        load();
        // Load fills the low URL from profile_2 and the high URL from profile_1.
        assertEquals("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_2", text(R.id.low_quality_url));
        assertEquals("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_1", text(R.id.high_quality_url));
        menu(R.id.action_ok);
        StreamItem item = stored("Yard");
        assertEquals(cam.xaddrs(), item.getXaddrs());
        assertEquals("secret", item.getPassword());
        assertEquals("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_1", item.getHighQualityUrl());
    }

    @Test
    public void addsXmCameraOverRtspAndIpc() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        openAdd();
        manual("XMEye");
        assertEquals("RTSP", text(R.id.protocol));
        type(R.id.port, String.valueOf(cam.netipPort));
        type(R.id.stream_name, "Gate");
        type(R.id.password, "secret");
        load();
        String rtsp = "rtsp://127.0.0.1:" + cam.mediaPort + "/user=admin_password=";
        // Over RTSP, load builds URLs whose middle holds the password, so only the ends are
        // checked.
        assertTrue(text(R.id.low_quality_url).startsWith(rtsp) && text(R.id.low_quality_url).endsWith("_channel=0_stream=1.sdp"));

        view(R.id.protocol).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_view)).getChildAt(1).performClick();
        // Choosing the second protocol entry clears the URL loaded over RTSP.
        assertEquals("", text(R.id.low_quality_url));
        load();
        // Over this protocol the URL fields hold stream descriptions instead: resolution, codec
        // and frame rate per stream.
        assertEquals(activity.getString(R.string.native_stream_info, "D1", "H.264", 15), text(R.id.low_quality_url));
        assertEquals(activity.getString(R.string.native_stream_info, "1080P", "H.264", 25), text(R.id.high_quality_url));
        assertTrue(view(R.id.high_test_button).isEnabled());
        menu(R.id.action_ok);
        // The stored address ends in /:0, unlike the /0 form the NetIP tests use.
        assertEquals("xm://127.0.0.1:" + cam.netipPort + "/:0", stored("Gate").getXaddrs());
    }

    @Test
    public void rebootsCamerasFromTheList() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        String[] xaddrs = {cam.xaddrs(), "xm://127.0.0.1:" + cam.netipPort + "/0", "xm://127.0.0.1:" + cam.netipPort + "/:0"};
        for (String x : xaddrs) {
            StreamItem item = StorageTest.stream("Cam", "", -1);
            item.setXaddrs(x);
            item.setUsername("admin");
            item.setPassword("secret");
            storage.addStreamItem(item);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.preset_items_view);
        // Measuring and laying out by hand makes the RecyclerView create its rows, which
        // getChildAt then reaches in the order the messages array assumes.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        String[] messages = {"Rebooting in 2 seconds", activity.getString(R.string.rebooting), activity.getString(R.string.rebooting)};
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).findViewById(R.id.item_options).performClick();
            // The reboot item goes straight to the popup's listener.
            shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                    .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_reboot));
            dialogWith(activity.getString(R.string.reboot)).findViewById(R.id.btn_positive).performClick();
            // Copied into an effectively final local for the lambda; waiting on the running count
            // also proves each confirm reboots exactly one camera.
            int reboots = i + 1;
            waitFor(() -> cam.reboots == reboots && messages[reboots - 1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * The preview dialog a Test button opened: it plays (its frame is taken 3 s on) or keeps
     * trying an unreachable stream until Back stops it and the button comes back.
     */
    static void preview(View button, boolean reachable) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        StreamView preview = StreamViewTest.views(dialog.getWindow().getDecorView(), StreamView.class, new ArrayList<>()).get(0);
        // An unreachable stream runs all 100 rounds, since the loop ends early only once video
        // shows; surfaces() runs each round.
        for (int i = 0; i < 100 && !(reachable && preview.isVideoShowing()); i++) {
            StreamViewTest.surfaces(preview);
            StreamViewTest.idle(50);
        }
        // Idles well past the 3 s mark so the preview has taken its frame.
        StreamViewTest.idle(4500);
        assertEquals(reachable, preview.isVideoShowing());
        // Both outcomes keep the dialog open and the view playing, which in the unreachable case
        // means it keeps retrying.
        assertTrue(dialog.isShowing() && preview.isPlaying());
        dialog.onBackPressed();
        // Closing must stop playback and re-enable the Test button that opened the preview.
        waitFor(() -> !dialog.isShowing() && button.isEnabled() && !preview.isPlaying());
    }

    @Test
    public void testsLowAndHighStream() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 34567, 0);
        openAdd();
        type(R.id.stream_name, "Yard");
        type(R.id.low_quality_url, "rtsp://127.0.0.1:" + cam.mediaPort + "/profile_2");
        // The high URL points at a free port, where no stream answers.
        type(R.id.high_quality_url, "rtsp://127.0.0.1:" + StreamViewTest.freePort() + "/live");
        for (int id : new int[] {R.id.low_test_button, R.id.high_test_button}) {
            view(id).performClick();
            // While one preview runs, both Test buttons stay disabled.
            assertFalse(view(R.id.low_test_button).isEnabled() || view(R.id.high_test_button).isEnabled());
            preview(view(id), id == R.id.low_test_button);
        }
        menu(R.id.action_ok);
        // Robolectric's TextureView gives no picture, so the URL stream keeps the black placeholder.
        assertEquals(200, stored("Yard").getImage().getWidth());

        // XM over IPC plays through the XM SDK, whose snapshot of the camera becomes the thumbnail.
        openAdd();
        manual("XMEye");
        type(R.id.stream_name, "Gate");
        type(R.id.password, "secret");
        view(R.id.protocol).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_view)).getChildAt(1).performClick();
        load();
        view(R.id.high_test_button).performClick();
        preview(view(R.id.high_test_button), true);
        menu(R.id.action_ok);
        // The pixel at 100, 75 must be strongly blue with little red, which the black placeholder
        // cannot give.
        int pixel = stored("Gate").getImage().getPixel(100, 75);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 80);
    }
}
