/*
 * Drives the TV app's add screen and stream list under Robolectric against a StandInCamera on
 * 127.0.0.1. Most tests call openAdd, fill fields with type, and run load, which waits for the
 * checking dialog to close. They then save and read the item back from LocalStorage with stored.
 * emptyStorage runs around each test to stop the camera and delete every stream. The dialog,
 * preview and wait helpers come from PhoneCameraTest.
 */
package com.elsarel.streamshow;

import static com.elsarel.streamshow.PhoneCameraTest.dialogWith;
import static com.elsarel.streamshow.PhoneCameraTest.preview;
import static com.elsarel.streamshow.PhoneCameraTest.textIn;
import static com.elsarel.streamshow.PhoneCameraTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Finding, adding, loading and rebooting cameras on TV, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvCameraTest {
    /**
     * Replaced by each openAdd, so view always searches the newest activity.
     */
    private TvActivity activity;
    private StandInCamera cam;
    private final LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());

    /**
     * JUnit builds a new instance for each test, so cam is still null before a test and only the
     * storage is emptied then; after the test, the camera it started is stopped too.
     */
    @Before
    @After
    public void emptyStorage() {
        if (cam != null) cam.stop();
        storage.deleteAllStreamItems();
    }

    /**
     * The fragment tagged master is looked up on every call, so after a click swaps the fragment
     * the new one is searched; requireView throws if its view does not exist yet.
     */
    private View view(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("master").requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * setText goes through the view's text-change callbacks, which stands in for typing without a
     * keyboard.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Clicks row i of the latest list dialog. */
    private void choose(int i) {
        // Robolectric does not lay out the dialog's list, so the RecyclerView has no children
        // until it is measured and laid out. A tall frame such as 1000 by 2000 lets row 5 of the
        // seven-row reboot menu exist. The final idle runs the work the click posted.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(i).findViewById(R.id.main_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a fresh TvActivity. It opens the streams menu and takes its first row,
     * which must lead to TvStreamAddFragment.
     */
    private void openAdd() {
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.streams).performClick();
        choose(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("master") instanceof TvStreamAddFragment);
    }

    /**
     * Goes find, then not in list, then set up manually. Row 1 of the brand dialog is taken only
     * when the preset brand differs, and the assertion checks that the right brand was reached.
     */
    private void manual(String brand) throws InterruptedException {
        view(R.id.find).performClick();
        dialogWith(activity.getString(R.string.not_in_list)).findViewById(R.id.btn_positive).performClick();
        dialogWith(activity.getString(R.string.setup_manually)).findViewById(R.id.btn_positive).performClick();
        if (!brand.equals(text(R.id.brand))) {
            view(R.id.brand).performClick();
            choose(1);
        }
        assertEquals(brand, text(R.id.brand));
        type(R.id.ip_address, "127.0.0.1");
    }

    /**
     * The latest dialog is taken right after the click, so it must be the checking-connection
     * dialog. The caller checks the outcome once it closes: a failure dialog or filled URL fields.
     */
    private void load() throws InterruptedException {
        assertTrue(view(R.id.load).isEnabled());
        view(R.id.load).performClick();
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(textIn(checking.getWindow().getDecorView()).contains(activity.getString(R.string.checking_connection)));
        waitFor(() -> !checking.isShowing());
    }

    /**
     * The name filter must match exactly one stored item, so a duplicate save fails here.
     */
    private StreamItem stored(String name) {
        List<StreamItem> items = new ArrayList<>();
        storage.getStreamItems(items, name);
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void findsCamerasOrOffersManualSetUp() throws Exception {
        openAdd();
        // No camera answers on this address.
        System.setProperty("streamshow.discovery.address", "127.0.0.3");
        try {
            view(R.id.find).performClick();
            dialogWith(activity.getString(R.string.cannot_find_camera)).findViewById(R.id.btn_negative).performClick();
        } finally {
            System.setProperty("streamshow.discovery.address", "127.0.0.1");
        }

        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        view(R.id.find).performClick();
        dialogWith(activity.getString(R.string.not_in_list));
        // Sorted by host:port: the one on the lower port comes first.
        choose(cam.onvifPort < cam.netipPort ? 0 : 1);
        assertEquals("StandIn", text(R.id.stream_name));
        assertEquals("Onvif", text(R.id.brand));
        assertEquals("127.0.0.1", text(R.id.ip_address));
        assertEquals(String.valueOf(cam.onvifPort), text(R.id.port));
        assertEquals("admin", text(R.id.username));
        assertEquals(View.GONE, view(R.id.find).getVisibility());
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
        // The wrong password first yields the connection-failed dialog, dismissed with its
        // negative button. The retry with the right password then fills the URLs.
        type(R.id.password, "wrong");
        load();
        dialogWith(activity.getString(R.string.connection_failed)).findViewById(R.id.btn_negative).performClick();

        type(R.id.password, "secret");
        load();
        // The low URL on screen is profile_2. The saved item keeps profile_1 as high, along with
        // the camera's xaddrs.
        assertEquals("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_2", text(R.id.low_quality_url));
        view(R.id.save).performClick();
        StreamItem item = stored("Yard");
        assertEquals(cam.xaddrs(), item.getXaddrs());
        assertEquals("rtsp://127.0.0.1:" + cam.mediaPort + "/profile_1", item.getHighQualityUrl());
    }

    @Test
    public void addsXmCameraOverRtspAndIpc() throws Exception {
        // The XM SDK reaches a device on its default port.
        cam = StandInCamera.start("admin", "secret", 0, 34567, 0);
        openAdd();
        manual("XMEye");
        type(R.id.stream_name, "Gate");
        type(R.id.password, "secret");
        view(R.id.protocol).performClick();
        choose(0);
        load();
        // Protocol row 0 gives an RTSP URL carrying the user name in its path; row 1 puts the
        // formatted stream info in the high field.
        assertTrue(text(R.id.low_quality_url).startsWith("rtsp://127.0.0.1:" + cam.mediaPort + "/user=admin_password="));

        view(R.id.protocol).performClick();
        choose(1);
        load();
        assertEquals(activity.getString(R.string.native_stream_info, "1080P", "H.264", 25), text(R.id.high_quality_url));
        view(R.id.save).performClick();
        assertEquals("xm://127.0.0.1:34567/:0", stored("Gate").getXaddrs());
    }

    @Test
    public void rebootsCamerasFromTheList() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 34567, 0);
        // Three stored forms: the camera's ONVIF xaddrs and two xm forms that differ only in their
        // path. List row i is expected to be the i-th stored item.
        String[] xaddrs = {cam.xaddrs(), "xm://127.0.0.1:34567/0", "xm://127.0.0.1:34567/:0"};
        for (String x : xaddrs) {
            StreamItem item = StorageTest.stream("Cam", "", -1);
            item.setXaddrs(x);
            item.setUsername("admin");
            item.setPassword("secret");
            storage.addStreamItem(item);
        }
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) view(R.id.items);
        list.measure(0, 0);
        list.layout(0, 0, 1920, 1080);
        // The ONVIF reboot shows a toast of its own; both xm forms show the rebooting string.
        String[] messages = {"Rebooting in 2 seconds", activity.getString(R.string.rebooting), activity.getString(R.string.rebooting)};
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).findViewById(R.id.item_layout).performLongClick();
            choose(5);   // Edit, monitor, duplicate, move, export, reboot, delete
            dialogWith(activity.getString(R.string.reboot)).findViewById(R.id.btn_positive).performClick();
            // A local copy lets the lambda read the count. Each pass waits for exactly one more
            // reboot at the camera and its toast.
            int reboots = i + 1;
            waitFor(() -> cam.reboots == reboots && messages[reboots - 1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void testsLowAndHighStream() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 34567, 0);
        openAdd();
        type(R.id.stream_name, "Yard");
        type(R.id.low_quality_url, "rtsp://127.0.0.1:" + cam.mediaPort + "/profile_2");
        // Nothing listens on this port, so the high preview is expected to fail while the low one
        // on mediaPort succeeds.
        type(R.id.high_quality_url, "rtsp://127.0.0.1:" + StreamViewTest.freePort() + "/live");
        view(R.id.low_test_button).performClick();
        preview(view(R.id.low_test_button), true);
        view(R.id.high_test_button).performClick();
        preview(view(R.id.high_test_button), false);
        view(R.id.save).performClick();
        // No picture from Robolectric's TextureView: the placeholder.
        assertEquals(320, stored("Yard").getImage().getWidth());

        // A second activity starts; the saved Yard stays in storage, and stored still finds only
        // Gate by name.
        openAdd();
        manual("XMEye");
        type(R.id.stream_name, "Gate");
        type(R.id.password, "secret");
        view(R.id.protocol).performClick();
        choose(1);
        load();
        view(R.id.low_test_button).performClick();
        preview(view(R.id.low_test_button), true);
        view(R.id.save).performClick();
        // The XM SDK's snapshot of the camera is the thumbnail.
        int pixel = stored("Gate").getImage().getPixel(100, 75);
        // The pixel in hex is the failure message, so a wrong colour can be read from the report.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 80);
    }
}
